// Stand-in for the native OpenSL ES low-latency capture input with ear-monitor echo: captures like the AudioRecord input, through an AudioRecord of its own.
package cn.rongcloud.rtc.core.audio;

import android.media.AudioFormat;

import cn.rongcloud.rtc.core.RongAudioRecord;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

public class CustomEchoAudioRecorder extends CustomAudioRecord {

    public CustomEchoAudioRecorder(OnAudioBufferAvailableListener preListener, OnAudioBufferAvailableListener postListener,
                                   OnAudioDeviceErrorListener errorListener) {
        super(preListener, postListener, null, null, new RongAudioRecord(null, null),
                RTCEngineImpl.getInstance().getRecordAudioSource(), AudioFormat.ENCODING_PCM_16BIT);
    }
}
