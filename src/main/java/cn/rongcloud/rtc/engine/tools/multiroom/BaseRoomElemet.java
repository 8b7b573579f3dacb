/*
 * Looks up joined rooms by room id or by remote user id, checking the engine's current room first
 * and then a concurrent map of the other rooms. Other rooms are added with put and dropped with
 * remove or otherRoomRelease. The stream collectors walk only the other rooms' remote users.
 */
package cn.rongcloud.rtc.engine.tools.multiroom;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCBaseRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.center.RCOtherRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The joined rooms by room id: the main room is always the engine's current room; the other
 * (cross-room) rooms are kept here.
 */
public class BaseRoomElemet {
    private final RTCEngineImpl mEngine;
    /**
     * ConcurrentHashMap rejects null keys and values, so put needs both; the null checks in get
     * and remove avoid the same exception.
     */
    private final Map<String, RCRTCBaseRoom> mOtherRooms = new ConcurrentHashMap<>();

    public BaseRoomElemet(RTCEngineImpl engine) {
        mEngine = engine;
    }

    public RCRTCBaseRoom get(String roomId) {
        RCRTCBaseRoom main = mEngine.getRoom();
        // A matching main room wins even if the map also holds that id.
        if (main != null && TextUtils.equals(main.getRoomId(), roomId)) {
            return main;
        }
        return roomId == null ? null : mOtherRooms.get(roomId);
    }

    public void put(String roomId, RCRTCBaseRoom room) {
        mOtherRooms.put(roomId, room);
    }

    public RCRTCBaseRoom remove(String roomId) {
        return roomId == null ? null : mOtherRooms.remove(roomId);
    }

    public RCRTCBaseRoom getRoomByUserId(String userId) {
        RCRTCBaseRoom main = mEngine.getRoom();
        // The main room is checked first, then the other rooms in the map's iteration order; a
        // user in several rooms yields the first found, and a user in none gives null.
        if (main != null && main.getRemoteUser(userId) != null) {
            return main;
        }
        for (RCRTCBaseRoom room : mOtherRooms.values()) {
            if (room.getRemoteUser(userId) != null) {
                return room;
            }
        }
        return null;
    }

    public String getMainRoomId() {
        RCRTCBaseRoom main = mEngine.getRoom();
        return main == null ? "" : main.getRoomId();
    }

    // The ids of the other rooms; each is then released with otherRoomRelease.
    public List<String> leaveAllOtherRoom() {
        // A snapshot copy, so the caller can release rooms one by one while looping without
        // changing the list it walks.
        return new ArrayList<>(mOtherRooms.keySet());
    }

    public void otherRoomRelease(String otherRoomId) {
        RCRTCBaseRoom room = remove(otherRoomId);
        // The room is removed from the map either way; only an RCOtherRoomImpl has its own release
        // run.
        if (room instanceof RCOtherRoomImpl) {
            ((RCOtherRoomImpl) room).release();
        }
    }

    public List<RCRTCInputStream> getOtherRoomInputStreams() {
        return collectStreams(false);
    }

    public List<RCRTCInputStream> getOtherRoomSubscribedStreams() {
        return collectStreams(true);
    }

    public void clear() {
        // Drops the rooms without releasing them.
        mOtherRooms.clear();
    }

    private List<RCRTCInputStream> collectStreams(boolean subscribedOnly) {
        List<RCRTCInputStream> result = new ArrayList<>();
        for (RCRTCBaseRoom room : mOtherRooms.values()) {
            if (room.getRemoteUsers() == null) {
                continue;
            }
            for (RCRTCRemoteUser user : room.getRemoteUsers()) {
                if (user.getStreams() == null) {
                    continue;
                }
                for (RCRTCInputStream stream : user.getStreams()) {
                    // The subscribed filter casts each stream to RCInputStreamImpl; remote-user
                    // lists and stream lists that are null are skipped above.
                    if (!subscribedOnly || ((RCInputStreamImpl) stream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                        result.add(stream);
                    }
                }
            }
        }
        return result;
    }
}
