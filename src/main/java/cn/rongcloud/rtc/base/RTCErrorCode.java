/*
 * Maps integer error codes to shared named constants that carry a reason text. Each constructor
 * call registers its instance in a static map keyed by the code, so the listed constants fill the
 * map during class initialisation. valueOf(int) looks codes up in that map and, for a code not
 * listed, creates and registers a named placeholder. Because a code yields the same instance every
 * time, instances can be compared with ==.
 */
package cn.rongcloud.rtc.base;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's error vocabulary. 10000 is the media server's success code and is not listed here;
 * 4xxxx and 60000 are codes a server or plugin sends, 5xxxx are raised by the engine itself. A code
 * that is not listed comes back from valueOf(int) as itself, one shared instance per code.
 */
public final class RTCErrorCode {
    /**
     * This must stay declared above the constants, because static initialisers run in textual
     * order and each constructor puts itself here; a map created later would still be null at that
     * point. Keys are codes, so a second instance with the same code would replace the first.
     */
    private static final Map<Integer, RTCErrorCode> CODES = new HashMap<>();

    /**
     * Code -1 lies outside the server and engine ranges the class comment gives.
     */
    public static final RTCErrorCode UnknownError = new RTCErrorCode("UnknownError", -1, "Unknown error");
    public static final RTCErrorCode RongRTCCodeTokenExpired = new RTCErrorCode("RongRTCCodeTokenExpired", 40001, "RTC token expired");
    public static final RTCErrorCode RongRTCCodeTokenNotInRoom = new RTCErrorCode("RongRTCCodeTokenNotInRoom", 40002, "RTC token does not belong to this room");
    public static final RTCErrorCode SERVER_NOT_CONFIG_WISSE = new RTCErrorCode("SERVER_NOT_CONFIG_WISSE", 40003, "Voice beautifier service is not configured on the server");
    public static final RTCErrorCode RongRTCCodeParameterError = new RTCErrorCode("RongRTCCodeParameterError", 50001, "Invalid parameter");
    public static final RTCErrorCode JsonParseError = new RTCErrorCode("JsonParseError", 50002, "JSON parse error");
    public static final RTCErrorCode ILLEGALSTATE = new RTCErrorCode("ILLEGALSTATE", 50003, "Operation not allowed in the current state");
    public static final RTCErrorCode RongRTCCodeNotInRoom = new RTCErrorCode("RongRTCCodeNotInRoom", 50004, "Not in the room");
    public static final RTCErrorCode RongRTCCodeRTCTokenIsNull = new RTCErrorCode("RongRTCCodeRTCTokenIsNull", 50005, "RTC token is empty");
    public static final RTCErrorCode RongRTCCodeSignalServerNotConnect = new RTCErrorCode("RongRTCCodeSignalServerNotConnect", 50006, "IM is not connected");
    public static final RTCErrorCode RongRTCCodeVoIPNotAvailable = new RTCErrorCode("RongRTCCodeVoIPNotAvailable", 50007, "Audio/video service is not available");
    public static final RTCErrorCode ServiceNotOpened = new RTCErrorCode("ServiceNotOpened", 50008, "Audio/video service is not opened");
    public static final RTCErrorCode RongRTCCodeSubscribeNotExistResources = new RTCErrorCode("RongRTCCodeSubscribeNotExistResources", 50009, "Subscribed resource does not exist");
    public static final RTCErrorCode RongRTCCodeHttpTimeoutError = new RTCErrorCode("RongRTCCodeHttpTimeoutError", 50010, "HTTP request timed out");
    public static final RTCErrorCode RongRTCCodeHttpError = new RTCErrorCode("RongRTCCodeHttpError", 50011, "HTTP request failed");
    public static final RTCErrorCode RECONNECT_ERROR = new RTCErrorCode("RECONNECT_ERROR", 50012, "Reconnect failed");
    public static final RTCErrorCode RTC_INIT_TIMEOUT = new RTCErrorCode("RTC_INIT_TIMEOUT", 50013, "Engine initialisation timed out");
    public static final RTCErrorCode INCOMPATIBLE_WITH_PRIVATE_SERVER = new RTCErrorCode("INCOMPATIBLE_WITH_PRIVATE_SERVER", 50014, "Public SDK cannot join a private-cloud server");
    public static final RTCErrorCode NOT_JOINED_MAIN_ROOM = new RTCErrorCode("NOT_JOINED_MAIN_ROOM", 50015, "Not joined to the main room");
    public static final RTCErrorCode OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM = new RTCErrorCode("OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM", 50016, "Other room id must differ from the main room id");
    public static final RTCErrorCode CANCELLED_INVITATION_DOES_NOT_EXIST = new RTCErrorCode("CANCELLED_INVITATION_DOES_NOT_EXIST", 50017, "Invitation to cancel does not exist");
    public static final RTCErrorCode RESPONDING_INVITATION_DOES_NOT_EXIST = new RTCErrorCode("RESPONDING_INVITATION_DOES_NOT_EXIST", 50018, "Invitation to answer does not exist");
    public static final RTCErrorCode CAMERA_IS_RELEASED = new RTCErrorCode("CAMERA_IS_RELEASED", 50019, "Camera stream is released");
    public static final RTCErrorCode PLAYER_MODULE_NOT_FOUND = new RTCErrorCode("PLAYER_MODULE_NOT_FOUND", 50020, "Player module not found");
    public static final RTCErrorCode PLAYER_MODULE_INIT_ERROR = new RTCErrorCode("PLAYER_MODULE_INIT_ERROR", 50021, "Player module failed to initialise");
    public static final RTCErrorCode START_PRETEST_HARDWARE_FAILED = new RTCErrorCode("START_PRETEST_HARDWARE_FAILED", 50022, "Echo test could not start the audio hardware");
    public static final RTCErrorCode CDN_STREAM_NOT_EXIST = new RTCErrorCode("CDN_STREAM_NOT_EXIST", 60000, "CDN stream does not exist");

    /**
     * This name is returned by toString, so logs show the constant's name, or "RTCErrorCode(code)"
     * for an unlisted code.
     */
    private final String mName;
    private final int mValue;
    private final String mReason;

    private RTCErrorCode(String name, int value, String reason) {
        mName = name;
        mValue = value;
        mReason = reason;
        // This registration is what lets valueOf return an instance it created earlier instead of
        // building a new one.
        CODES.put(value, this);
    }

    public int getValue() {
        return mValue;
    }

    public String getReason() {
        return mReason;
    }

    /** The constant of a server, IM, HTTP or player code; never null. */
    public static synchronized RTCErrorCode valueOf(int code) {
        // valueOf is synchronized on the class because an unknown code makes the constructor write
        // to this plain HashMap.
        RTCErrorCode errorCode = CODES.get(code);
        // For example, valueOf(40001) returns RongRTCCodeTokenExpired. The first valueOf(12345)
        // builds an instance named "RTCErrorCode(12345)" with reason "Error code 12345", which the
        // constructor stores, so the next valueOf(12345) returns that same object.
        return errorCode != null ? errorCode : new RTCErrorCode("RTCErrorCode(" + code + ")", code, "Error code " + code);
    }

    @Override
    public String toString() {
        // Only the name is returned; the reason is not part of the string.
        return mName;
    }
}
