package cn.rongcloud.rtc.plugin.soundEffect;

/** A link of a sound-effect chain. */
public interface ISounEffectOperation {
    /**
     * Results come back through the chain head's operated().
     */
    void operate(byte[] pcm);
}
