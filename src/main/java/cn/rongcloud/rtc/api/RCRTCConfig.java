package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;

/**
 * Engine configuration; read through RCRTCConfigImpl.
 */
public abstract class RCRTCConfig {

    public static class Builder {
        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public RCRTCConfig build() {
            return new RCRTCConfigImpl();
        }
    }
}
