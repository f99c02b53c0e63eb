/*
 * A hook that NetClient calls last, after every other header has been set.
 */
package service;

import java.util.Map;

/**
 * Sees each request's url and headers before it is sent, and may change the headers.
 */
public interface NetworkInterceptor {
    void intercept(String url, Map<String, String> headers);
}
