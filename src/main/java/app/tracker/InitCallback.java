/*
 * Initialization-completion callback that may be invoked on any thread; its result carries an app
 * id that may be null.
 */
package app.tracker;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface InitCallback {

    /**
     * 通知初始化完成
     */
    @AnyThread
    void onInit(@NonNull InitResult result);

    /**
     * 初始化结果
     */
    final class InitResult {

        @Nullable
        public final String appId;

        public InitResult(@Nullable String appId) {
            this.appId = appId;
        }
    }
}
