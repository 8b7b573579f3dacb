package cn.rongcloud.rtc.base;

/**
 * Media parameter presets.
 */
public class RCRTCParamsType {

    /** The audio scenario; the value is sent to the media server as "audioScenario". */
    public enum AudioScenario {
        /**
         * Each value goes out unchanged: 0, 1 or 2.
         */
        DEFAULT(0),
        MUSIC_CLASSROOM(1),
        MUSIC_CHATROOM(2);

        private final int mValue;

        AudioScenario(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** Audio quality with its bitrate in kbps. */
    public enum AudioQuality {
        SPEECH(32),
        MUSIC(64),
        MUSIC_HIGH(128);

        private final int mBitrate;

        AudioQuality(int bitrate) {
            mBitrate = bitrate;
        }

        public int getBitrate() {
            return mBitrate;
        }
    }

    /** Frame rate; the multiplier scales a resolution's bitrates (15 fps is the base). */
    public enum RCRTCVideoFps {
        /**
         * 10 and 15 fps keep the base rate; 24 and 30 fps scale it by 1.5, so a 1500 kbps maximum
         * becomes 2250.
         */
        FPS_10(10, 1.0f),
        FPS_15(15, 1.0f),
        FPS_24(24, 1.5f),
        FPS_30(30, 1.5f);

        private final int mFps;
        private final float mMultiplier;

        RCRTCVideoFps(int fps, float multiplier) {
            mFps = fps;
            mMultiplier = multiplier;
        }

        public int getFps() {
            return mFps;
        }

        public float getMultiplier() {
            return mMultiplier;
        }

        /** The preset nearest to fps (the lower one on a tie). */
        public static RCRTCVideoFps parseVideoFps(int fps) {
            // Values ascend and the comparison is strict, so the first best match wins. For
            // example, 27 gives FPS_24, 20 gives FPS_24, and 0 or a negative value gives FPS_10.
            RCRTCVideoFps best = FPS_10;
            for (RCRTCVideoFps value : values()) {
                if (Math.abs(value.mFps - fps) < Math.abs(best.mFps - fps)) {
                    best = value;
                }
            }
            return best;
        }
    }

    /**
     * Resolution presets named width_height with the shorter side as width, with their bitrate
     * limits in kbps.
     */
    public enum RCRTCVideoResolution {
        /**
         * The first value is the shorter side. A size in landscape order misses the exact match,
         * so use getVideoResolution for it.
         */
        RESOLUTION_144_176(144, 176, 120, 80),
        RESOLUTION_144_256(144, 256, 150, 80),
        RESOLUTION_180_180(180, 180, 150, 80),
        RESOLUTION_180_240(180, 240, 200, 80),
        RESOLUTION_180_320(180, 320, 250, 80),
        RESOLUTION_240_240(240, 240, 250, 80),
        RESOLUTION_240_320(240, 320, 300, 80),
        RESOLUTION_360_360(360, 360, 400, 150),
        RESOLUTION_360_480(360, 480, 500, 150),
        RESOLUTION_360_640(360, 640, 600, 150),
        RESOLUTION_480_480(480, 480, 600, 200),
        RESOLUTION_480_640(480, 640, 700, 200),
        RESOLUTION_480_720(480, 720, 800, 200),
        RESOLUTION_480_848(480, 848, 900, 200),
        RESOLUTION_720_960(720, 960, 1200, 250),
        RESOLUTION_720_1280(720, 1280, 1500, 250),
        RESOLUTION_1080_1920(1080, 1920, 2500, 400);

        private final int mWidth;
        private final int mHeight;
        private final int mMaxBitRate;
        private final int mMinBitRate;

        RCRTCVideoResolution(int width, int height, int maxBitRate, int minBitRate) {
            mWidth = width;
            mHeight = height;
            mMaxBitRate = maxBitRate;
            mMinBitRate = minBitRate;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getMaxBitRate() {
            return mMaxBitRate;
        }

        public int getMinBitRate() {
            return mMinBitRate;
        }

        /** As parseVideoResolution, for a size in either orientation (1280x720 gives 720_1280). */
        public static RCRTCVideoResolution getVideoResolution(int width, int height) {
            return parseVideoResolution(Math.min(width, height), Math.max(width, height));
        }

        /**
         * The preset of exactly this width and height, else the one nearest in pixel count;
         * null when a side is not positive.
         */
        public static RCRTCVideoResolution parseVideoResolution(int width, int height) {
            // Returns null so callers can tell a bad size apart from a real preset.
            if (width <= 0 || height <= 0) {
                return null;
            }
            RCRTCVideoResolution best = null;
            // The area is a long so that large sides cannot overflow int multiplication.
            long area = (long) width * height;
            for (RCRTCVideoResolution value : values()) {
                // An exact match wins at once, before any nearest-area comparison.
                if (value.mWidth == width && value.mHeight == height) {
                    return value;
                }
                // On equal distance the earlier row is kept. Example: 720x720 (518400 px) is
                // nearest to 480_848 (407040 px).
                if (best == null || Math.abs((long) value.mWidth * value.mHeight - area)
                        < Math.abs((long) best.mWidth * best.mHeight - area)) {
                    best = value;
                }
            }
            return best;
        }
    }

    public enum RCRTCKickedReason {
        SERVER,
        OTHER_CLIENT_LOGIN,
        IM_DISCONNECTED
    }

    /** Echo cancellation: MODE0 off, MODE1 the standard canceller, MODE2 the DA canceller. */
    public enum AECMode {
        AEC_MODE0,
        AEC_MODE1,
        AEC_MODE2
    }

    /** Noise suppression: MODE0 off, MODE1 experimental only, MODE2 standard, MODE3 both. */
    public enum NSMode {
        NS_MODE0(0),
        NS_MODE1(1),
        NS_MODE2(2),
        NS_MODE3(3);

        private final int mValue;

        NSMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** Noise suppression strength, sent as the suppression level. */
    public enum NSLevel {
        NS_LOW(0),
        NS_MODERATE(1),
        NS_HIGH(2),
        NS_VERYHIGH(3);

        private final int mValue;

        NSLevel(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
