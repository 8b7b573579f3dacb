package cn.rongcloud.rtc.plugin;

import android.content.Context;

import cn.rongcloud.rtc.plugin.soundEffect.SoundEffectOperation;

import java.nio.ByteBuffer;

/** Optional voice beautifier, loaded by PluginUtils; also makes per-stream sound-effect chains. */
public interface VoiceBeautifierPlugin {

    /**
     * Implementations need a public no-argument constructor, because PluginUtils creates them by
     * reflection.
     */
    void init(Context context);

    void unInit();

    /** 0 on success, RTCErrorCode.SERVER_NOT_CONFIG_WISSE's value when the server has it off. */
    int sdkEnable(boolean enable);

    void setServerConfig(ServerConfig config);

    /** Processes captured PCM in place. */
    void process(ByteBuffer pcm, int sizeInBytes);

    SoundEffectOperation createSoundEffect();

    class ServerConfig {
        public boolean isOpen;
    }
}
