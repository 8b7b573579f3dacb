package cn.rongcloud.rtc.plugin.soundEffect;

import java.nio.ByteBuffer;

/** The head of a sound-effect chain: gets the processed PCM back. */
public interface IPreSoundEffectOperation {

    /**
     * length counts the valid bytes in processed.
     */
    void operated(ByteBuffer processed, int length);

    /**
     * SoundEffectOperation.linkPreOperation calls this to register itself.
     */
    void addNext(ISounEffectOperation next);
}
