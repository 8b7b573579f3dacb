package cn.rongcloud.rtc.core.audio;

import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;

/** Common face of the capture implementations; settings are re-applied after each input swap. */
public interface IAudioInput {

    void setMixerSourceEventsListener(AudioMixerSourceEvents events);

    void setMicrophoneMute(boolean mute);

    void setEcho(boolean enable);

    void setVoiceBeautifier(VoiceBeautifierPlugin plugin);

    /**
     * Starts capturing 10 ms frames (what the native module calls); each frame, after the post
     * listener, goes to sender (what the module sends). False if the device cannot record.
     */
    boolean startRecording(int sampleRate, int channels, OnAudioBufferAvailableListener sender);

    /**
     * Ends the frames going to the sender given in startRecording.
     */
    void stopRecording();
}
