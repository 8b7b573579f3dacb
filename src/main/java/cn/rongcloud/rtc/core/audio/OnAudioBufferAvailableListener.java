package cn.rongcloud.rtc.core.audio;

import java.nio.ByteBuffer;

/** Called for every captured buffer; implementations may change the PCM in place. */
public interface OnAudioBufferAvailableListener {
    void onAudioBuffer(ByteBuffer byteBuffer, int sizeInBytes, int sampleRate, int channelCount, int audioFormat);
}
