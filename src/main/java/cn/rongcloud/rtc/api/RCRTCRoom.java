package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;

/**
 * The engine's main room.
 */
public interface RCRTCRoom extends RCRTCBaseRoom {
    /** The room's CDN live stream, or null. */
    RCRTCCDNInputStream getCDNStream();

    /**
     * Unregistering takes no argument, so the room holds one listener.
     */
    void registerRoomListener(IRCRTCRoomEventsListener listener);

    void unregisterRoomListener();
}
