package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType.AECMode;
import cn.rongcloud.rtc.base.RCRTCParamsType.AudioScenario;
import cn.rongcloud.rtc.base.RCRTCParamsType.NSLevel;
import cn.rongcloud.rtc.base.RCRTCParamsType.NSMode;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;

/**
 * Audio processing (3A) presets of the microphone stream; read through RCAudioStreamConfigImpl.
 */
public abstract class RCRTCAudioStreamConfig {

    public static class Builder {
        /**
         * The private constructor and the three presets are the only ways to get a config.
         */
        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        /** Speech: full echo cancellation, noise suppression and gain control. */
        public RCRTCAudioStreamConfig buildDefaultMode() {
            // The presets differ in scenario, flags and modes. The trailing 3, 9 and 1.0f are the
            // same in all three.
            return new RCAudioStreamConfigImpl(AudioScenario.DEFAULT, true, AECMode.AEC_MODE1, false,
                    NSMode.NS_MODE2, NSLevel.NS_MODERATE, true, 3, 9, true, 1.0f);
        }

        /** Music teaching: echo cancellation kept, no noise suppression or gain control to keep the music intact. */
        public RCRTCAudioStreamConfig buildMusicClassRoomMode() {
            return new RCAudioStreamConfigImpl(AudioScenario.MUSIC_CLASSROOM, false, AECMode.AEC_MODE1, false,
                    NSMode.NS_MODE0, NSLevel.NS_LOW, false, 3, 9, false, 1.0f);
        }

        /** Music chat: echo cancellation with the extra echo filter and light noise suppression. */
        public RCRTCAudioStreamConfig buildMusicChatRoomMode() {
            return new RCAudioStreamConfigImpl(AudioScenario.MUSIC_CHATROOM, false, AECMode.AEC_MODE1, true,
                    NSMode.NS_MODE1, NSLevel.NS_LOW, false, 3, 9, false, 1.0f);
        }
    }
}
