// Stand-in for the IM client library's enums: the error codes of the in-memory IM server
// (the same numbers as the engine's RTCErrorCode, which maps server codes by value).
package io.rong.imlib;

public interface IRongCoreEnum {
    enum CoreErrorCode {
        UNKNOWN(-1), NOT_CONNECTED(50006), PARAMETER_ERROR(50001), NOT_IN_RTC_ROOM(50004);

        private final int mValue;

        CoreErrorCode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
