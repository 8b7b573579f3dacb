package cn.rongcloud.rtc.core.audio;

/** The capture implementation: AudioRecord (CustomAudioRecord) or OpenSL ES (CustomEchoAudioRecorder). */
public enum EAudioInput {
    /**
     * Both choices record through an IAudioInput implementation.
     */
    AUDIORECORD,
    OPENSLES
}
