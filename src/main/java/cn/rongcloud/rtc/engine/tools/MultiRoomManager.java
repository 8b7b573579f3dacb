/*
 * Groups the four cross-room stores under one owner: the room map, the PK relations, the outgoing
 * invitations and the received invitations. The relation store is built on the room map so that it
 * can read the main room's id.
 */
package cn.rongcloud.rtc.engine.tools;

import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.engine.tools.multiroom.BaseRoomElemet;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteMessageElement;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteNotifyMessageElement;
import cn.rongcloud.rtc.engine.tools.multiroom.RoomAttributesElement;

/**
 * The cross-room bookkeeping of the main room: joined rooms, PK relations and invitations.
 */
public class MultiRoomManager {
    private final BaseRoomElemet mBaseRoomElemet;
    private final RoomAttributesElement mRoomAttributesElement;
    private final InviteMessageElement mInviteMessageElement = new InviteMessageElement();
    private final InviteNotifyMessageElement mInviteNotifyMessageElement = new InviteNotifyMessageElement();

    public MultiRoomManager(RTCEngineImpl engine) {
        mBaseRoomElemet = new BaseRoomElemet(engine);
        mRoomAttributesElement = new RoomAttributesElement(mBaseRoomElemet);
    }

    public BaseRoomElemet getBaseRoomElemet() {
        return mBaseRoomElemet;
    }

    public RoomAttributesElement getRoomAttributesElement() {
        return mRoomAttributesElement;
    }

    public InviteMessageElement getInviteMessageElement() {
        return mInviteMessageElement;
    }

    public InviteNotifyMessageElement getInviteNotifyMessageElement() {
        return mInviteNotifyMessageElement;
    }

    /**
     * Clearing the room map drops the other rooms without calling otherRoomRelease on any of them.
     */
    public void release() {
        mBaseRoomElemet.clear();
        mRoomAttributesElement.clear();
        mInviteMessageElement.clear();
        mInviteNotifyMessageElement.clear();
    }
}
