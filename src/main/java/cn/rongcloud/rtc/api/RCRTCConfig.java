/*
 * Builds the engine configuration: Builder.create() starts a builder, and build() copies its
 * options into a new RCRTCConfigImpl, which is returned as the abstract RCRTCConfig.
 */
package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;

/**
 * Engine configuration; read through RCRTCConfigImpl.
 */
public abstract class RCRTCConfig {

    public static class Builder {
        /**
         * Starts as true, so a builder that never calls enableMicrophone keeps the microphone on.
         */
        private boolean mMicrophoneEnable = true;

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        /** false: no microphone capture and no echo test. */
        public Builder enableMicrophone(boolean enable) {
            mMicrophoneEnable = enable;
            return this;
        }

        public RCRTCConfig build() {
            RCRTCConfigImpl config = new RCRTCConfigImpl();
            config.setMicrophoneEnable(mMicrophoneEnable);
            return config;
        }
    }
}
