// Stand-in for the native-driven AudioTrack playout output: keeps its settings.
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioManager;

public class CustomAudioTrack {

    /** The object that owns the Android AudioTrack (RongAudioTrack). */
    public interface AudioTrackProxy {
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final AudioTrackProxy mProxy;
    private boolean mSpeakerMute;

    public CustomAudioTrack(Context context, AudioManager audioManager, AudioTrackProxy proxy) {
        mContext = context;
        mAudioManager = audioManager;
        mProxy = proxy;
    }

    public void setSpeakerMute(boolean mute) {
        mSpeakerMute = mute;
    }
}
