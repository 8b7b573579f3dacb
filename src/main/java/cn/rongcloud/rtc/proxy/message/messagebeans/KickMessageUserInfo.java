package cn.rongcloud.rtc.proxy.message.messagebeans;

/**
 * One entry of a kick message. type 1: kicked by the server, 2: the user logged in elsewhere.
 */
public class KickMessageUserInfo {
    private final int mType;

    public KickMessageUserInfo(int type) {
        // 0 when the message carried no type, which is neither known kind.
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
