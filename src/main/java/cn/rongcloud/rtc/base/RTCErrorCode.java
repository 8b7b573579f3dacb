package cn.rongcloud.rtc.base;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's error vocabulary. 10000 is the media server's success code and is not listed here;
 * 4xxxx and 60000 are codes a server or plugin sends, 5xxxx are raised by the engine itself.
 */
public enum RTCErrorCode {
    UnknownError(-1, "Unknown error"),
    RongRTCCodeTokenExpired(40001, "RTC token expired"),
    RongRTCCodeTokenNotInRoom(40002, "RTC token does not belong to this room"),
    SERVER_NOT_CONFIG_WISSE(40003, "Voice beautifier service is not configured on the server"),
    RongRTCCodeParameterError(50001, "Invalid parameter"),
    JsonParseError(50002, "JSON parse error"),
    ILLEGALSTATE(50003, "Operation not allowed in the current state"),
    RongRTCCodeNotInRoom(50004, "Not in the room"),
    RongRTCCodeRTCTokenIsNull(50005, "RTC token is empty"),
    RongRTCCodeSignalServerNotConnect(50006, "IM is not connected"),
    RongRTCCodeVoIPNotAvailable(50007, "Audio/video service is not available"),
    ServiceNotOpened(50008, "Audio/video service is not opened"),
    RongRTCCodeSubscribeNotExistResources(50009, "Subscribed resource does not exist"),
    RongRTCCodeHttpTimeoutError(50010, "HTTP request timed out"),
    RongRTCCodeHttpError(50011, "HTTP request failed"),
    RECONNECT_ERROR(50012, "Reconnect failed"),
    RTC_INIT_TIMEOUT(50013, "Engine initialisation timed out"),
    INCOMPATIBLE_WITH_PRIVATE_SERVER(50014, "Public SDK cannot join a private-cloud server"),
    NOT_JOINED_MAIN_ROOM(50015, "Not joined to the main room"),
    OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM(50016, "Other room id must differ from the main room id"),
    CANCELLED_INVITATION_DOES_NOT_EXIST(50017, "Invitation to cancel does not exist"),
    RESPONDING_INVITATION_DOES_NOT_EXIST(50018, "Invitation to answer does not exist"),
    CAMERA_IS_RELEASED(50019, "Camera stream is released"),
    PLAYER_MODULE_NOT_FOUND(50020, "Player module not found"),
    PLAYER_MODULE_INIT_ERROR(50021, "Player module failed to initialise"),
    START_PRETEST_HARDWARE_FAILED(50022, "Echo test could not start the audio hardware"),
    RongRTCCodeCDNStreamNotExist(60000, "CDN stream does not exist");

    private static final Map<Integer, RTCErrorCode> CODES = new HashMap<>();

    static {
        for (RTCErrorCode code : values()) {
            CODES.put(code.mValue, code);
        }
    }

    private final int mValue;
    private final String mReason;

    RTCErrorCode(int value, String reason) {
        mValue = value;
        mReason = reason;
    }

    public int getValue() {
        return mValue;
    }

    public String getReason() {
        return mReason;
    }

    /** Maps any server, IM, HTTP or player code to its constant; codes not listed give UnknownError. */
    public static RTCErrorCode valueOf(int code) {
        RTCErrorCode errorCode = CODES.get(code);
        return errorCode == null ? UnknownError : errorCode;
    }
}
