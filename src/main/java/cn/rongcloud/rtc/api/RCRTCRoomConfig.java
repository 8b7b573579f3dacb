package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.base.RCRTCJoinType;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCRoomType;

import java.util.Map;

/**
 * Options for joining a room: room type and, in a live room, the role. The defaults are a meeting
 * room as broadcaster, with no user data and no join type (both may stay null).
 */
public class RCRTCRoomConfig {
    /**
     * All fields are final and set from the builder only once.
     */
    private final RCRTCRoomType mRoomType;
    private final RCRTCLiveRole mLiveRole;
    private final Map<String, String> mLocalUserDatas;
    private final RCRTCJoinType mJoinType;

    private RCRTCRoomConfig(Builder builder) {
        mRoomType = builder.mRoomType;
        mLiveRole = builder.mLiveRole;
        // The caller's map is kept by reference, not copied. Later changes to that map show
        // through this config.
        mLocalUserDatas = builder.mLocalUserDatas;
        mJoinType = builder.mJoinType;
    }

    public RCRTCRoomType getRoomType() {
        return mRoomType;
    }

    public RCRTCLiveRole getLiveRole() {
        return mLiveRole;
    }

    public Map<String, String> getLocalUserDatas() {
        return mLocalUserDatas;
    }

    public RCRTCJoinType getJoinType() {
        return mJoinType;
    }

    public static class Builder {
        private RCRTCRoomType mRoomType = RCRTCRoomType.MEETING;
        private RCRTCLiveRole mLiveRole = RCRTCLiveRole.BROADCASTER;
        private Map<String, String> mLocalUserDatas;
        private RCRTCJoinType mJoinType;

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setRoomType(RCRTCRoomType roomType) {
            // A null type keeps the current value, MEETING by default, so the room type is never
            // null.
            if (roomType != null) {
                mRoomType = roomType;
            }
            return this;
        }

        /** AUDIENCE joins a live room as a viewer of its live stream. */
        public Builder setLiveRole(RCRTCLiveRole liveRole) {
            // A null role keeps the current value, BROADCASTER by default, so the role is never
            // null.
            if (liveRole != null) {
                mLiveRole = liveRole;
            }
            return this;
        }

        /** User key-values stored in the room on join (and again on rejoin). */
        public Builder setLocalUserDatas(Map<String, String> localUserDatas) {
            // Null is allowed and means no user data. The map is stored as given.
            mLocalUserDatas = localUserDatas;
            return this;
        }

        public Builder setJoinType(RCRTCJoinType joinType) {
            // Null is allowed and means no join type.
            mJoinType = joinType;
            return this;
        }

        /**
         * Every build makes a new config, but all configs share the builder's user-data map.
         */
        public RCRTCRoomConfig build() {
            return new RCRTCRoomConfig(this);
        }
    }
}
