package cn.rongcloud.rtc.custom;

import android.content.Context;
import android.media.AudioFormat;

import cn.rongcloud.rtc.utils.FinLog;

/**
 * Decodes an audio file on its own thread and pushes PCM to the listener, repeating loops.
 * Decoding is later work: init() keeps the settings and reports that the file cannot be decoded,
 * so callers take their error path.
 */
public class MediaAudioDecoder {

    private static final String TAG = "MediaAudioDecoder";

    private String mPath;
    private Context mContext;
    private long mDurationUs;
    private int mSampleRate = 44100;
    private int mChannelCount = 2;
    private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private OnPcmAvailableListener mListener;
    private int mRepeatCount = 1;
    private long mSeekUs;
    private boolean mStarted;

    public boolean init(String path, Context context) {
        mPath = path;
        mContext = context;
        FinLog.w(TAG, "init: no decoder available for " + path);
        return false;
    }

    public long getDurationUs() {
        return mDurationUs;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getChannelCount() {
        return mChannelCount;
    }

    public int getAudioFormat() {
        return mAudioFormat;
    }

    public void setPcmAvailableListener(OnPcmAvailableListener listener) {
        mListener = listener;
    }

    public void setRepeatCount(int loops) {
        mRepeatCount = loops;
    }

    public void start() {
        mStarted = true;
    }

    public void stop() {
        mStarted = false;
    }

    public void release() {
        mStarted = false;
        mListener = null;
    }

    public void seekTo(long presentationTimeUs) {
        mSeekUs = presentationTimeUs;
    }
}
