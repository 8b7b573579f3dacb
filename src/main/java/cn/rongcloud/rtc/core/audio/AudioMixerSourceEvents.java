package cn.rongcloud.rtc.core.audio;

/**
 * Callback interface for notifying when an audio mixer source is started or stopped.
 */
public interface AudioMixerSourceEvents {

    /**
     * Called when the audio mixer source starts.
     */
    void onSourceStarted();

    /**
     * Called when the audio mixer source stops.
     */
    void onSourceStopped();

}
