/*
 * Stand-in for the DJI SDK and its aircraft (see README): the completion callbacks its calls
 * answer through.
 */
package dji.v5.common.callback;

import dji.v5.common.error.IDJIError;

public final class CommonCallbacks {
    private CommonCallbacks() {}

    public interface CompletionCallback {
        void onSuccess();
        void onFailure(IDJIError error);
    }

    public interface CompletionCallbackWithParam<T> {
        void onSuccess(T value);
        void onFailure(IDJIError error);
    }

    public interface CompletionCallbackWithProgress<T> {
        void onProgressUpdate(T progress);
        void onSuccess();
        void onFailure(IDJIError error);
    }
}
