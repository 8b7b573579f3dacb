// Stand-in for the IM client library's RTC callbacks: the users of an RTC room with their key-values.
package io.rong.imlib;

import io.rong.imlib.model.RTCUser;
import java.util.List;

public interface IRongCoreRTCCallback {
    interface IRTCJoinRoomCallbackEx<T> {
        void onSuccess(List<RTCUser> users, T extra);

        void onError(IRongCoreEnum.CoreErrorCode code);
    }
}
