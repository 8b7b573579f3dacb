// Stand-in for the native-driven AudioRecord capture input: keeps its listeners and settings; capture is later work.
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioManager;

import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;

public class CustomAudioRecord implements IAudioInput {

    /** The object that owns the Android AudioRecord (RongAudioRecord). */
    public interface AudioRecordProxy {
    }

    private final OnAudioBufferAvailableListener mPreListener;
    private final OnAudioBufferAvailableListener mPostListener;
    private final Context mContext;
    private final AudioManager mAudioManager;
    private final AudioRecordProxy mProxy;
    private final int mAudioSource;
    private final int mAudioFormat;
    private AudioMixerSourceEvents mMixerSourceEvents;
    private boolean mMute;
    private boolean mEcho;
    private VoiceBeautifierPlugin mVoiceBeautifier;

    public CustomAudioRecord(OnAudioBufferAvailableListener preListener, OnAudioBufferAvailableListener postListener,
                             Context context, AudioManager audioManager, AudioRecordProxy proxy,
                             int audioSource, int audioFormat) {
        mPreListener = preListener;
        mPostListener = postListener;
        mContext = context;
        mAudioManager = audioManager;
        mProxy = proxy;
        mAudioSource = audioSource;
        mAudioFormat = audioFormat;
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
