// Stand-in for the WebRTC audio device module interface (handle to the native capture/playout module).
package cn.rongcloud.rtc.core.audio;

import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;

public interface AudioDeviceModule {

    long getNativeAudioDeviceModulePointer();

    void release();

    void setSpeakerMute(boolean mute);

    void setMicrophoneMute(boolean mute);

    void setEcho(boolean enable);

    void setVoiceBeautifier(VoiceBeautifierPlugin plugin);

    void changeAudioInput(CustomAudioDeviceModule.Builder builder);
}
