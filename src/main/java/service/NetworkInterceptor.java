package service;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Sees each request's url and headers before it is sent, and may change the headers.
 */
public interface NetworkInterceptor {
    void intercept(@NonNull String url, @NonNull Map<String, String> headers);
}
