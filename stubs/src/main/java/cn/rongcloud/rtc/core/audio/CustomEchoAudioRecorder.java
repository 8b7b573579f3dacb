// Stand-in for the native OpenSL ES low-latency capture input with ear-monitor echo: keeps its listeners and settings.
package cn.rongcloud.rtc.core.audio;

import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;

public class CustomEchoAudioRecorder implements IAudioInput {

    private final OnAudioBufferAvailableListener mPreListener;
    private final OnAudioBufferAvailableListener mPostListener;
    private final OnAudioDeviceErrorListener mErrorListener;
    private AudioMixerSourceEvents mMixerSourceEvents;
    private boolean mMute;
    private boolean mEcho;
    private VoiceBeautifierPlugin mVoiceBeautifier;

    public CustomEchoAudioRecorder(OnAudioBufferAvailableListener preListener, OnAudioBufferAvailableListener postListener,
                                   OnAudioDeviceErrorListener errorListener) {
        mPreListener = preListener;
        mPostListener = postListener;
        mErrorListener = errorListener;
    }

    @Override
    public void setMixerSourceEventsListener(AudioMixerSourceEvents events) {
        mMixerSourceEvents = events;
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        mMute = mute;
    }

    @Override
    public void setEcho(boolean enable) {
        mEcho = enable;
    }

    @Override
    public void setVoiceBeautifier(VoiceBeautifierPlugin plugin) {
        mVoiceBeautifier = plugin;
    }
}
