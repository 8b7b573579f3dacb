package cn.rongcloud.rtc.signal;

/**
 * Receives the UDP obfuscation key that the media server sends with its SDP answers.
 */
public interface IUpdateUdpObfuscationKeyListener {
    /**
     * Called with the key as the server sent it; the implementation decides what to do with it.
     */
    void onUpdate(String udpObfuscationKey);
}
