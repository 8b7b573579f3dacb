package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCOtherRoomEventsListener;

/**
 * A room joined beside the main room (cross-room session).
 */
public interface RCRTCOtherRoom extends RCRTCBaseRoom {
    void registerOtherRoomEventsListener(IRCRTCOtherRoomEventsListener listener);

    /**
     * Unregistering takes no argument, so each other room holds one listener.
     */
    void unregisterOtherRoomEventsListener();
}
