package cn.rongcloud.rtc.core.audio;

/** errorCode -1: engine, -2: recorder, -3: player failure of the OpenSL ES device. */
public interface OnAudioDeviceErrorListener {
    void onAudioDeviceError(int errorCode);
}
