/*
 * Declares the engine's public API as abstract methods, and getInstance hands back RTCEngineImpl's
 * instance, so every call lands in that implementation. init takes a Context and a built
 * RCRTCConfig, and unInit is its counterpart. The engine supplies local streams, joins a main room
 * and other rooms beside it, and carries listeners for events and statistics. Asynchronous calls
 * report back through callbacks that split into success and an RTCErrorCode failure.
 */
package cn.rongcloud.rtc.api;

import android.content.Context;
import android.opengl.EGLContext;

import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.probe.IRCRTCProbeTestListener;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCScreenShareOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCJoinedRoomInfo;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

/**
 * The public engine API; RTCEngineImpl is the process-wide implementation.
 */
public abstract class RCRTCEngine {
    /** major.minor.patch; must match the IM library's version. */
    private static final String VERSION = "5.2.4";

    /**
     * Keeps no instance of its own: each call delegates to RTCEngineImpl.getInstance().
     */
    public static RCRTCEngine getInstance() {
        return RTCEngineImpl.getInstance();
    }

    /**
     * Static and returns a constant, so it needs no engine and works before init.
     */
    public static String getVersion() {
        return VERSION;
    }

    public abstract void init(Context context, RCRTCConfig config);

    public abstract void unInit();

    /**
     * Getters for the default camera, screen-share and microphone streams. Extra video streams
     * come from createVideoStream and createFileVideoOutputStream, and each of those takes a tag
     * and an RCRTCVideoStreamConfig.
     */
    public abstract RCRTCCameraOutputStream getDefaultVideoStream();

    public abstract RCRTCScreenShareOutputStream getScreenShareVideoStream();

    public abstract RCRTCMicOutputStream getDefaultAudioStream();

    public abstract RCRTCFileVideoOutputStream createFileVideoOutputStream(String path, boolean replace, boolean playback,
                                                                           String tag, RCRTCVideoStreamConfig config);

    public abstract RCRTCVideoOutputStream createVideoStream(String tag, RCRTCVideoStreamConfig config);

    /**
     * The RCRTCLiveCallback gets success or failure, plus the video and audio input streams
     * received from liveUrl.
     */
    public abstract void subscribeLiveStream(String liveUrl, RCRTCAVStreamType avStreamType, RCRTCLiveCallback callBack);

    public abstract void unsubscribeLiveStream(String liveUrl, IRCRTCResultCallback callBack);

    public abstract RCRTCRoom getRoom();

    public abstract void enableSpeaker(boolean enable);

    /**
     * The three overloads differ in how the room is described: by id alone, by id with an
     * RCRTCRoomType, or by id with a full RCRTCRoomConfig that carries role, user data and join
     * type.
     */
    public abstract void joinRoom(String roomId, IRCRTCResultDataCallback<RCRTCRoom> callBack);

    public abstract void joinRoom(String roomId, RCRTCRoomType type, IRCRTCResultDataCallback<RCRTCRoom> callBack);

    public abstract void joinRoom(String roomId, RCRTCRoomConfig roomConfig, IRCRTCResultDataCallback<RCRTCRoom> callBack);

    public abstract void leaveRoom(IRCRTCResultCallback callBack);

    public abstract void queryJoinedRoom(IRCRTCResultDataCallback<RCRTCJoinedRoomInfo[]> callBack);

    /**
     * Succeeds with an RCRTCOtherRoom, which is later left through leaveOtherRoom with the same
     * roomId.
     */
    public abstract void joinOtherRoom(String roomId, IRCRTCResultDataCallback<RCRTCOtherRoom> callBack);

    public abstract void leaveOtherRoom(String roomId, boolean notifyFinished, IRCRTCResultCallback callBack);

    public abstract void registerStatusReportListener(IRCRTCStatusReportListener listener);

    public abstract void unregisterStatusReportListener();

    public abstract void registerEventListener(IRCRTCEngineEventListener listener);

    public abstract void unregisterEventListener();

    public abstract IAudioEffectManager getAudioEffectManager();

    /**
     * Gives two views of the EGL context: the library's EglBase.Context wrapper and the raw
     * Android EGLContext.
     */
    public abstract EglBase.Context getEglBaseContext();

    public abstract EGLContext getEglContext();

    /**
     * With the microphone disabled through RCRTCConfig.Builder.enableMicrophone(false), no echo
     * test runs.
     */
    public abstract void startEchoTest(int internalInSeconds);

    public abstract void stopEchoTest();

    /**
     * Probe statistics, completion and failure arrive on this listener, while start and stop
     * report only their own outcome through their callback.
     */
    public abstract void setRTCProbeTestListener(IRCRTCProbeTestListener listener);

    public abstract void startRTCProbeTest(IRCRTCResultCallback callback);

    public abstract void stopRTCProbeTest(IRCRTCResultCallback callback);

    public abstract void setMediaServerUrl(String mediaServerUrl);
}
