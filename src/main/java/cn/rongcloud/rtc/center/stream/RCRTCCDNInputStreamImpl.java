/*
 * Holds the state of a room's CDN live stream: fixed server parameters set at construction, plus
 * server limits and current and desired video settings that can change later, and the attached
 * view and mute flag. Mute and video-config requests update the local fields first and then post a
 * coded message to the engine singleton, which carries the app's callback. All mutable fields are
 * volatile, so other threads read the latest write without locks.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.ReportUtil;

/**
 * The room's CDN (RTMP) live stream. It is played by the player plugin, not by WebRTC, so it only
 * holds the CDN server parameters, the highest size and fps the server offers, the size and fps the
 * app wants, the playback address and the mute flag.
 */
public class RCRTCCDNInputStreamImpl extends RCInputStreamImpl implements RCRTCCDNInputStream {
    private static final String CDN_TAG = "CDN";
    private final String mCDNServer;
    private final boolean mPullSafe;
    /**
     * Highest size and fps offered, kept apart from mResolution and mFps, which hold the values
     * last set through setStreamConfig.
     */
    private volatile RCRTCParamsType.RCRTCVideoResolution mHighestResolution;
    private volatile RCRTCParamsType.RCRTCVideoFps mHighestFPS;
    private volatile int mOriginalMaxWidth;
    private volatile int mOriginalMaxHeight;
    private volatile RCRTCParamsType.RCRTCVideoResolution mResolution;
    private volatile RCRTCParamsType.RCRTCVideoFps mFps;
    /**
     * Desired size and fps start as 0, 0 and null until setDesiredVideoResolution or
     * setVideoConfig runs.
     */
    private volatile int mDesiredWidth;
    private volatile int mDesiredHeight;
    private volatile RCRTCParamsType.RCRTCVideoFps mDesiredFPS;
    /**
     * Starts empty, so toString prints an empty last field rather than null before any address is
     * set.
     */
    private volatile String mPlaybackAddress = "";
    private volatile boolean mMute;
    /**
     * The view the app attached for playing this stream; it is only stored here.
     */
    private volatile RCRTCVideoView mVideoView;

    /** The room id stands in for the user id: the stream belongs to the room, not to a member. */
    public RCRTCCDNInputStreamImpl(String cdnServer, RCRTCRoomType roomType, String roomId,
                                   RCRTCParamsType.RCRTCVideoResolution highestResolution,
                                   RCRTCParamsType.RCRTCVideoFps highestFps, boolean pullSafe,
                                   int originalMaxWidth, int originalMaxHeight) {
        // The stream id joins room id and tag, so room "r1" gives "r1_CDN"; the CDN server also
        // serves as the uri.
        super(roomId, CDN_TAG, RCRTCMediaType.VIDEO, makeStreamId(roomId, CDN_TAG), cdnServer);
        mCDNServer = cdnServer;
        mHighestResolution = highestResolution;
        mHighestFPS = highestFps;
        mPullSafe = pullSafe;
        mOriginalMaxWidth = originalMaxWidth;
        mOriginalMaxHeight = originalMaxHeight;
    }

    @Override
    public RCRTCStream.RCRTCType getType() {
        // LIVE replaces the base class's NORMAL for this stream.
        return RCRTCStream.RCRTCType.LIVE;
    }

    public String getCDNServer() {
        return mCDNServer;
    }

    public boolean isPull_safe() {
        return mPullSafe;
    }

    public RCRTCParamsType.RCRTCVideoResolution getHighestResolution() {
        return mHighestResolution;
    }

    public void setHighestResolution(RCRTCParamsType.RCRTCVideoResolution resolution) {
        mHighestResolution = resolution;
    }

    public RCRTCParamsType.RCRTCVideoFps getHighestFPS() {
        return mHighestFPS;
    }

    public void setHighestFPS(RCRTCParamsType.RCRTCVideoFps fps) {
        mHighestFPS = fps;
    }

    public int getOriginalMaximumWidth() {
        return mOriginalMaxWidth;
    }

    public int getOriginalMaximumHeight() {
        return mOriginalMaxHeight;
    }

    public void setOriginalMaximum(int width, int height) {
        mOriginalMaxWidth = width;
        mOriginalMaxHeight = height;
    }

    public void setCurrentPlaybackAddress(String address) {
        mPlaybackAddress = address;
    }

    /** Either value may be null, meaning not chosen yet. */
    public void setStreamConfig(RCRTCParamsType.RCRTCVideoResolution resolution, RCRTCParamsType.RCRTCVideoFps fps) {
        mResolution = resolution;
        mFps = fps;
    }

    @Override
    public RCRTCParamsType.RCRTCVideoResolution getVideoResolution() {
        return mResolution;
    }

    @Override
    public RCRTCParamsType.RCRTCVideoFps getVideoFps() {
        return mFps;
    }

    /** A null fps means none is wanted. */
    public void setDesiredVideoResolution(int width, int height, RCRTCParamsType.RCRTCVideoFps fps) {
        mDesiredWidth = width;
        mDesiredHeight = height;
        mDesiredFPS = fps;
    }

    public int getDesiredWidth() {
        return mDesiredWidth;
    }

    public int getDesiredHeight() {
        return mDesiredHeight;
    }

    public RCRTCParamsType.RCRTCVideoFps getDesiredFPS() {
        return mDesiredFPS;
    }

    public boolean isMute() {
        return mMute;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    @Override
    public void setVideoView(RCRTCVideoView videoView) {
        mVideoView = videoView;
    }

    @Override
    public RCRTCVideoView getVideoView() {
        return mVideoView;
    }

    @Override
    public void mute(boolean mute, IRCRTCResultCallback callback) {
        // The local flag changes first, before the engine handles message 5040 with the same value
        // and the callback.
        setMute(mute);
        RTCEngineImpl.getInstance().sendMessage(5040, mute, callback);
    }

    /** Kept as what the app wants: the subscription's answer (5033) does not replace it and getRTMP asks for it. */
    @Override
    public void setVideoConfig(RCRTCParamsType.RCRTCVideoResolution resolution, RCRTCParamsType.RCRTCVideoFps fps,
                               IRCRTCResultCallback callback) {
        // Both arguments must be non-null, since the report reads width, height and fps before any
        // state changes.
        ReportUtil.appTask(ReportUtil.TAG.CHANGE_CDN_VIDEO_SIZE, "width|height|fps",
                resolution.getWidth(), resolution.getHeight(), fps.getFps());
        // The choice is stored both as the current config and as the desired width, height and
        // fps; the engine then gets 5043 with the plain numbers, e.g. 640, 480 and 15.
        setStreamConfig(resolution, fps);
        setDesiredVideoResolution(resolution.getWidth(), resolution.getHeight(), fps);
        RTCEngineImpl.getInstance().sendMessage(5043, resolution.getWidth(), resolution.getHeight(), fps.getFps(), callback);
    }

    @Override
    public String toString() {
        // Appends the playback address to the base fields, separated by the same bar.
        return super.toString() + "|" + mPlaybackAddress;
    }
}
