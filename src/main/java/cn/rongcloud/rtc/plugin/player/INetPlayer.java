/*
 * Declares a player contract. The caller fills a Builder with a URL, a loop count and a 0..1
 * volume, hands it to play, and then drives playback with seek, pause, resume and stopSync.
 * Preparation, errors, loop completions and decoded PCM come back through the listener set
 * beforehand.
 */
package cn.rongcloud.rtc.plugin.player;

/** Network audio player plugin: plays a URL locally and hands its PCM to the listener. */
public interface INetPlayer {

    void setListener(INetPlayerListener listener);

    void play(Builder builder, boolean async);

    /** 0..100. */
    void setVolume(int volume);

    long getDuration();

    long getCurrentPosition();

    void seek(long position);

    void stopSync();

    void resume();

    void pause();

    class Builder {
        private String mUrl;
        /**
         * Defaults when unset: a single play at full volume.
         */
        private int mPlayCount = 1;
        private float mVolume = 1f;

        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }

        public Builder setPlayCount(int playCount) {
            mPlayCount = playCount;
            return this;
        }

        /** 0..1. */
        public Builder setVolume(float volume) {
            mVolume = volume;
            return this;
        }

        public String getUrl() {
            return mUrl;
        }

        public int getPlayCount() {
            return mPlayCount;
        }

        public float getVolume() {
            return mVolume;
        }
    }

    class MediaInfo {
    }

    interface INetPlayerListener {

        /**
         * Two onPrepared overloads, one carrying a MediaInfo, which declares no fields.
         */
        void onPrepared(MediaInfo mediaInfo);

        void onPrepared();

        void onError(int error);

        /** remainingCount 0: the last loop has finished. */
        void onCompletion(int remainingCount);

        void onPcm(byte[] data, int offsetInBytes, int sizeInBytes, int sampleRate, int channelCount, int audioFormat);
    }
}
