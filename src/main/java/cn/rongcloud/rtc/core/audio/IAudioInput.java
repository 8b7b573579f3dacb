package cn.rongcloud.rtc.core.audio;

import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;

/** Common face of the capture implementations; settings are re-applied after each input swap. */
public interface IAudioInput {

    void setMixerSourceEventsListener(AudioMixerSourceEvents events);

    void setMicrophoneMute(boolean mute);

    void setEcho(boolean enable);

    void setVoiceBeautifier(VoiceBeautifierPlugin plugin);
}
