package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.RCRTCAudioMixingStateChangeListener;

/**
 * Mixes a local file, a network stream or pushed PCM into the microphone audio, or replaces it.
 */
public abstract class RCRTCAudioMixer {

    /** MIX adds the file audio to the microphone; REPLACE sends the file audio only. */
    public enum Mode {
        MIX,
        REPLACE
    }

    public enum MixingState {
        PLAY,
        PAUSED,
        STOPPED,
        ERROR,
        PREPAREING
    }

    public enum MixingStateReason {
        STARTED_BY_USER,
        STOPPED_BY_USER,
        PAUSED_BY_USER,
        RESUMED_BY_USER,
        ONE_LOOP_COMPLETED,
        START_NEW_LOOP,
        ALL_LOOPS_COMPLETED,
        MEDIA_ERROR_IO,
        MEDIA_ERROR_TIMED_OUT,
        MEDIA_ERROR_UNSUPPORTED,
        MEDIA_ERROR_BYUSER,
        MEDIA_ERROR_INFO_VIDEO_INTERRUPT,
        MEDIA_ERROR_UNKNOWN
    }

    /**
     * Mixing plays path in the given mode, also locally when playback is true, for loopCount
     * loops. Returns false when it does not start.
     */
    public abstract boolean startMix(String path, Mode mode, boolean playback, int loopCount);

    public abstract boolean start();

    /**
     * Pushed PCM is written between startWrite and stopWrite.
     */
    public abstract boolean startWrite();

    public abstract void stopWrite();

    /**
     * The format of data is given with each call: sampleRate, channelCount and audioFormat. Mode
     * has the same meaning as for files.
     */
    public abstract void write(byte[] data, int sampleRate, int channelCount, int audioFormat, int volume, Mode mode);

    public abstract void setAudioMixingStateChangeListener(RCRTCAudioMixingStateChangeListener listener);

    /**
     * Sets whether the mixed audio is also heard locally.
     */
    public abstract void setPlayback(boolean playback);

    public abstract void setMixingVolume(int volume);

    public abstract int getMixingVolume();

    public abstract void setPlaybackVolume(int volume);

    public abstract int getPlaybackVolume();

    public abstract int getDurationMillis();

    /**
     * Returns the length in milliseconds of the file at path.
     */
    public abstract int getDurationMillis(String path);

    /** The play position as a fraction 0..1 of the duration. */
    public abstract float getCurrentPosition();

    /**
     * The position is a fraction 0..1 of the duration, the same scale that getCurrentPosition
     * returns.
     */
    public abstract void seekTo(float position);

    public abstract void stop();

    public abstract void resume();

    public abstract void pause();

    public abstract void setVolume(int volume);

    /** Semitones, -12..12. */
    public abstract void setPitch(int pitch);

    /** A percentage, 50..400. */
    public abstract void setPlaybackSpeed(int speed);

    public abstract void setAudioDualMonoMode(AudioDualMonoMode mode);
}
