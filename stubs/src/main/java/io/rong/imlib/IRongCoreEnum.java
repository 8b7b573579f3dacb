// Stand-in for the IM client library's enums: the error codes of the in-memory IM server.
package io.rong.imlib;

public interface IRongCoreEnum {
    enum CoreErrorCode {
        UNKNOWN(-1), NOT_CONNECTED(30001), PARAMETER_ERROR(30002), NOT_IN_RTC_ROOM(30003);

        private final int mValue;

        CoreErrorCode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
