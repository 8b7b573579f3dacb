// Stand-in for the native-backed microphone recorder: keeps its settings; capture is later work.
package cn.rongcloud.rtc.core;

import android.media.AudioManager;

import cn.rongcloud.rtc.core.audio.CustomAudioRecord;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.recordcallback.RecordCallBackManger;

public class RongAudioRecord implements CustomAudioRecord.AudioRecordProxy {

    private final AudioManager mAudioManager;
    private final RecordCallBackManger mRecordCallBackManger;
    private boolean mRecording;
    private boolean mProbe;
    private boolean mEarphone;
    private int mAudioSource;

    public RongAudioRecord(AudioManager audioManager, RecordCallBackManger recordCallBackManger) {
        mAudioManager = audioManager;
        mRecordCallBackManger = recordCallBackManger;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void enableRTCProbe(boolean enable) {
        mProbe = enable;
    }

    public void setEarphoneState(boolean earphone) {
        mEarphone = earphone;
    }

    /** Re-selects the record source the engine currently wants. */
    public void switchAudioSource() {
        mAudioSource = RTCEngineImpl.getInstance().getRecordAudioSource();
    }
}
