// Stand-in for the IM client library's callbacks (results arrive on the IM dispatch thread).
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCoreCallback {
    interface ConnectCallback {
        void onSuccess(String userId);

        void onError(IRongCoreEnum.CoreErrorCode code);
    }

    interface OperationCallback {
        void onSuccess();

        void onError(IRongCoreEnum.CoreErrorCode code);
    }

    interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(IRongCoreEnum.CoreErrorCode code);
    }

    interface ISendMessageCallback {
        void onSuccess(Message message);

        void onError(Message message, IRongCoreEnum.CoreErrorCode code);
    }
}
