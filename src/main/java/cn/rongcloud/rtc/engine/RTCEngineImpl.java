/*
 * Provides the process-wide RTC engine as a message-driven state machine. Most public calls check
 * their arguments and report them through ReportUtil, then post a numbered message with its
 * arguments and a wrapped callback. The registered state objects handle those messages, and
 * unhandledMessage deals with any message no state takes. The fields mConfig, mRoom, mUserId,
 * mContext and the default streams are read here and kept package-visible so the states can use
 * them. User-facing results are posted to a dedicated "RTCCallback" handler thread. UI work goes
 * to the main looper. The states must be registered before start(), and init blocks its caller
 * until initialization finishes or times out.
 */
package cn.rongcloud.rtc.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import cn.rongcloud.rtc.RongRTCExtensionModule;
import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.api.RCRTCAudioRouteManager;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCKickedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.probe.IRCRTCProbeTestListener;
import cn.rongcloud.rtc.api.probe.RTCProbeTestListenerWrapper;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCScreenShareOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.audioroute.RTCAudioRouteManagerImpl;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCAudioEventCode;
import cn.rongcloud.rtc.base.RCRTCJoinedRoomInfo;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCVideoEventCode;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCEngineEventListenerWrapper;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.RCStatusReportListenerWrapper;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.config.RCServerConfig;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCFileVideoOutStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCNetFileVideoOutStreamImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCScreenShareOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoOutStreamImpl;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.EglBase14;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteMessageElement;
import cn.rongcloud.rtc.module.HardwareTestManager;
import cn.rongcloud.rtc.plugin.FaceBeautifierPlugin;
import cn.rongcloud.rtc.plugin.PluginUtils;
import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;
import cn.rongcloud.rtc.plugin.player.IPlayer;
import cn.rongcloud.rtc.proxy.message.InviteMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.sniffer.SnifferManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetState;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.utils.UUID22;
import cn.rongcloud.rtc.webrtc.IWebRTCCore;

import io.rong.common.SystemUtils;
import io.rong.imlib.IMLibExtensionModuleManager;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.RongCoreClientImpl;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.navigation.NavigationCacheHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class RTCEngineImpl extends AbstractRTCEngineImpl {
    private static final String TAG = "RTCEngineImpl";
    /**
     * 长度不超过 64 ，支持数字、大小写字母、+、=、-、_。"^[A-Za-z0-9+=\\-_]+$"
     */
    final private static String ROOM_ID_REGEX = "^[A-Za-z0-9+=\\-_]+$";
    /**
     * String.matches needs the whole tag to match, so the missing end anchor changes nothing: only
     * ASCII letters and digits, at least one. For example "cam1" passes, while "cam_1" and ""
     * fail.
     */
    private static final String STREAM_TAG_REGEX = "^[A-Za-z0-9]+";
    /**
     * The room id regex has no length bound, so joinRoomBeforeCheck tests this limit separately. A
     * 65-character id made only of letters passes the regex but is still rejected.
     */
    private final static int MAX_ROOM_ID_LENGTH = 64;
    /**
     * Given to waitInitComplete in init. 10 * 1000 = 10000 ms is the longest time the thread
     * calling init stays blocked.
     */
    private static final long WAIT_INIT_TIMEOUT = 10 * 1000L;
    /**
     * Static and set by each init call from the application's FLAG_DEBUGGABLE bit. When true,
     * checkVersionMatching runs during init, and checkIsOnEngineThread throws instead of logging.
     */
    private static boolean isDebug = false;

    @Deprecated
    ObserverState mObserverState; // 当前已不用该状态
    UnInitState mUnInitState;
    IdleState mIdleState;
    AudienceState mAudienceState;
    InRoomState mInRoomState;
    DisconnectingState mDisConnectingState;
    SwitchingState mSwitching;
    IWebRTCCore mRTCCore;
    /**
     * May be null. validateFilePath, getAudioManager and joinRoomBeforeCheck each test it before
     * use.
     */
    Context mContext;
    /**
     * When null, the audio getters below fall back to RCServerConfig, and isMicrophoneEnabled
     * returns false.
     */
    RCRTCConfigImpl mConfig;
    RCAudioStreamConfigImpl mAudioConfig;
    String mUserId;
    String mToken;
    RCRoomImpl mRoom;

    RCCameraOutputStreamImpl mDefaultVideoStream;
    RCScreenShareOutputStreamImpl screenShareOutputStream;
    /**
     * Maps an EAudioSource module name to an audio source value. getRecordAudioSource reads it in
     * a fixed priority order before falling back to the config.
     */
    private ConcurrentHashMap<String, Integer> recordAudioSourceMap = new ConcurrentHashMap<>();

    /**
     * 获取是否使用麦克风
     *
     * @return 是否使用
     */
    public boolean isMicrophoneEnabled() {
        // With no config yet, the microphone counts as disabled, so startEchoTest refuses to run.
        if (mConfig != null) {
            return mConfig.isMicrophoneEnable();
        }
        return false;
    }

    /**
     * 返回当前音频采样率
     *
     * @return 音频采样率
     */
    public int getAudioSampleRate() {
        if (mConfig != null) {
            return mConfig.getAudioSampleRate();
        }
        // init calls these getters to set up the hardware test manager before it posts its init
        // message. At that point they may return the RCServerConfig values.
        return RCServerConfig.getAudioSampleRate();
    }

    /**
     * 返回当前音频source
     *
     * @return 音频source
     */
    public int getAudioSource() {
        if (mConfig != null) {
            return mConfig.getAudioSource();
        }
        return RCServerConfig.getAudioSource();
    }

    /**
     * 返回当前是否双声道
     *
     * @return 是否双声道
     */
    public boolean isStereo() {
        if (mConfig != null) {
            return mConfig.isStereo();
        }
        return RCServerConfig.isStereo();
    }


    public ConcurrentHashMap<String, String> version2UserIDs = new ConcurrentHashMap<>();

    public RCRTCConfigImpl getRTCConfig() {
        return mConfig;
    }

    /**
     * Holder-class idiom: the JVM builds the single instance thread-safely the first time
     * getInstance touches RTCEngineHolder, so the private constructor and its start() run then.
     */
    private static class RTCEngineHolder {
        static RTCEngineImpl instance = new RTCEngineImpl();
    }

    public static RTCEngineImpl getInstance() {
        return RTCEngineHolder.instance;
    }

    /**
     * Defaults to true. setEnableTinyStream changes it only while the engine is not in the in-room
     * state.
     */
    boolean mEnableTinyStream = true;
    /**
     * The last network state seen. Null means none seen yet, so onNetStateChanged forwards nothing
     * for the first report.
     */
    private NetState mNetState = null;
    /**
     * mEglBase and mEglContext are created together, lazily, inside the synchronized
     * getEglBaseContext, and then shared by every caller.
     */
    EglBase mEglBase;
    EglBase.Context mEglContext;
    private FaceBeautifierPlugin mFaceBeautifierPlugin;
    VoiceBeautifierPlugin mVoiceBeautifierPlugin;
    IPlayer mPlayer;

    /**
     * The main-looper handler, the callback thread and the plugins are all set before start(), so
     * any message handling that follows can post callbacks and reach the plugins.
     */
    private RTCEngineImpl() {
        IMLibExtensionModuleManager.getInstance().registerModulesByName(Collections.singletonList(RongRTCExtensionModule.class.getName()));
        mUIHandler = new Handler(Looper.getMainLooper());
        initCallBackHandler();
        loadPlugins();
        // 注册状态机状态，须在 start() 前
        initStates();
        // 启动状态机
        start();
    }

    /**
     * Either plugin may come back null. Every later use in this class checks for null first.
     */
    private void loadPlugins() {
        mFaceBeautifierPlugin = PluginUtils.loadFaceBeautyPlugin();
        mVoiceBeautifierPlugin = PluginUtils.loadVoiceBeautyPlugin();
    }

    /**
     * A separate looper thread serves postCallback and the listener wrappers. User callbacks
     * therefore run neither on the main thread nor on the engine's message thread.
     */
    private void initCallBackHandler() {
        HandlerThread handlerThread = new HandlerThread("RTCCallback");
        handlerThread.start();
        mCallbackHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * All seven states take this engine as their owner. The observer state is still registered
     * even though its field is marked deprecated. The machine starts in the uninitialized state.
     */
    private void initStates() {
        mUnInitState = new UnInitState(this);
        mIdleState = new IdleState(this);
        mObserverState = new ObserverState(this);
        mAudienceState = new AudienceState(this);
        mSwitching = new SwitchingState(this);
        mInRoomState = new InRoomState(this);
        mDisConnectingState = new DisconnectingState(this);
        addState(mUnInitState);
        addState(mIdleState);
        addState(mAudienceState);
        addState(mObserverState);
        addState(mSwitching);
        addState(mInRoomState);
        addState(mDisConnectingState);
        setInitialState(mUnInitState);
    }

    /**
     * Only reports the login and posts the user id and token. The state that handles the message
     * decides what to do with them; this method sets no field itself.
     */
    public void onIMLogin(String userId, String token) {
        ReportUtil.libStatus(ReportUtil.TAG.IMLOGIN, "userId", userId);
        sendMessage(1010, userId, token);
    }

    @Override
    public void init(Context application, RCRTCConfig config) {
        init(application, config, null);
    }

    /**
     * Runs on the caller's thread and returns only after the posted init message finishes or the
     * wait times out. A timeout or an interrupt is reported and does not throw.
     */
    public void init(Context application, RCRTCConfig config, RCRTCAudioStreamConfig audioStreamConfig) {
        long startTime = System.nanoTime();

        // The current and main process names are used only in the init report.
        String currentProcess = SystemUtils.getCurrentProcessName(application);
        String mainProcess = application.getPackageName();
        isDebug = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        ReportUtil.appTask(ReportUtil.TAG.RTCINIT, "currentProcess|mainProcess|isDebug", currentProcess, mainProcess, isDebug);


        // A new HardwareTestManager is created on every init call. unInit releases the one that is
        // current.
        RongRTCSessionManager.getInstance().init(application);
        SnifferManager.getInstance().init();
        mHardwareTestManager = new HardwareTestManager();
        mHardwareTestManager.init(getAudioSource(), getAudioSampleRate(), isStereo(), 2);

        // A null config is replaced with the builder's defaults, so the casts below always see an
        // RCRTCConfigImpl.
        if (config == null) {
            config = RCRTCConfig.Builder.create().build();
        }
        // The version check runs only in debuggable apps whose config has not enabled version
        // mismatch. A mismatch then throws from init.
        if (isDebug && !((RCRTCConfigImpl) config).isEnableVersionMismatch()) {
            String imVer;
            try {
                // If the IM library has no getVersion method, a fixed version string is compared
                // instead.
                imVer = RongCoreClient.getVersion();
            } catch (NoSuchMethodError e) {
                imVer = "5.2.4";
            }
            checkVersionMatching(imVer, RCRTCEngine.getVersion());
        }
        ((RCRTCConfigImpl) config).updateServerConfig();
        // The current state handles this message. If no state takes it, unhandledMessage releases
        // the init wait at once instead of letting it run the full timeout.
        sendMessage(1000, application, config, audioStreamConfig);

        try {
            // The boolean only decides which report is written; init returns normally either way.
            boolean res = waitInitComplete(WAIT_INIT_TIMEOUT);
            // Converts the elapsed nanoseconds to milliseconds. For example, 2,500,000 ns gives
            // 2.5 ms.
            float useTime = ((System.nanoTime() - startTime) * 1.f) / 1000000.f;
            if (res) {
                ReportUtil.appRes(ReportUtil.TAG.RTCINIT, "useTime", useTime);
            } else {
                ReportUtil.appError(ReportUtil.TAG.RTCINIT, "code|desc", RTCErrorCode.RTC_INIT_TIMEOUT.getValue(), "init RTCLib Timeout, Time: " + useTime + "ms");

            }
        } catch (InterruptedException e) {
            ReportUtil.appError(ReportUtil.TAG.RTCINIT, "code|desc", RTCErrorCode.UnknownError.getValue(), "init RTCLib InterruptedException");
            // Restores the interrupt flag that the wait cleared, so the caller can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }


    void checkVersionMatching(String imVersion, String rtcVersion) {
        if (!TextUtils.isEmpty(imVersion) && !TextUtils.isEmpty(rtcVersion)) {
            String[] imArr = imVersion.split("\\.");
            String[] rtcArr = rtcVersion.split("\\.");
            if (imArr.length >= 3 && rtcArr.length >= 3) {
                for (int i = 0; i < 3; i++) {
                    if (!TextUtils.equals(imArr[i].trim(), rtcArr[i].trim())) {
                        throw new RuntimeException("im or rtc sdk version mismatch, rtc=" + rtcVersion + " , im=" + imVersion);
                    }
                }
            } else {
                throw new RuntimeException("im or rtc sdk version length less thant 3, rtc=" + rtcVersion + " , im=" + imVersion);
            }
        } else {
            throw new RuntimeException("im or rtc sdk version is null, rtc=" + rtcVersion + " , im=" + imVersion);
        }
    }

    /**
     * Attaches the face plugin to the camera stream. The warning is logged when either the stream
     * or the plugin is missing.
     */
    void bindCameraBeauty() {
        if (mDefaultVideoStream != null && mFaceBeautifierPlugin != null) {
            mDefaultVideoStream.setBeautyPlugin(mFaceBeautifierPlugin);
        } else {
            FinLog.w(TAG, "default Video Stream is null for bind beautyPlug");
        }
    }

    /**
     * SignalManager sees every status change first. Only sign-out or being kicked by another
     * client, which carries the room id, and reconnection become engine messages; other statuses
     * stop here. If no state handles the sign-out message, unhandledMessage passes it to the
     * uninitialized state.
     */
    public void onIMConnectChanged(IRongCoreListener.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        SignalManager.getInstance().onIMConnectChanged(connectionStatus);
        if (IRongCoreListener.ConnectionStatusListener.ConnectionStatus.SIGN_OUT == connectionStatus ||
                IRongCoreListener.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT == connectionStatus) {
            sendMessage(1011, connectionStatus, getRoomId());
        } else if (IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED == connectionStatus) {
            sendMessage(1012, new Object[0]);
        }
    }

    /**
     * 设置 AppKey
     *
     * @param appKey 融云后台申请的 AppKey
     */
    public void setAppKey(String appKey) {
        mAppKey = appKey;
    }

    private String mAppKey;

    /**
     * 获取默认视频流(摄像头)
     *
     * @return 返回摄像头视频流
     */
    @Override
    public RCRTCCameraOutputStream getDefaultVideoStream() {
        return mDefaultVideoStream;
    }

    @Override
    public RCRTCScreenShareOutputStream getScreenShareVideoStream() {
        return screenShareOutputStream;
    }

    public boolean isNetProtocol(String path) {
        boolean ret = false;
        if (path.startsWith("http")) {
            ret = true;
        } else if (path.startsWith("rtmp")) {
            ret = true;
        } else if (path.startsWith("rtsp")) {
            ret = true;
        }
        return ret;
    }

    public boolean validateFilePath(String path) {
        boolean ret = true;
        if (mContext == null) {
            FinLog.e(TAG, "- validateFilePath() mContext=null !");
            return false;
        }
        final String ASSET_DESCRIPTOR = "file:///android_asset/";
        final String ASSET_FLUTTER = "flutter_assets/";
        final String FILE_URI = "file://";
        AssetFileDescriptor afd = null;
        ParcelFileDescriptor pfd = null;
        try {
            if (path.startsWith(ASSET_DESCRIPTOR)) {
                String assetFilePath = path.substring(ASSET_DESCRIPTOR.length());
                afd = mContext.getAssets().openFd(assetFilePath);
            } else if (path.startsWith(ASSET_FLUTTER)) {
                afd = mContext.getAssets().openFd(path);
            } else if (path.startsWith(FILE_URI)) {
                File file = new File(Uri.parse(path).getPath());
                pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                File file = new File(path);
                pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        } catch (Exception e) {
            FinLog.e(TAG, "- validateFilePath() ex:" + e);
            ret = false;
        } finally {
            // 显性关闭，防止泄漏
            try {
                if (pfd != null) {
                    pfd.close();
                }
                if (afd != null) {
                    afd.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public RCRTCFileVideoOutputStream createFileVideoOutputStream(String path, boolean replace,
                                                                  boolean playback,
                                                                  String tag,
                                                                  RCRTCVideoStreamConfig config) {
        // Error reports use the literal string "null" when there is no room, while getRoomId
        // returns an empty string.
        String roomId = "null";
        if (mRoom != null) {
            roomId = mRoom.getRoomId();
        }
        // A single error report covers all these preconditions: a valid tag that is not the one
        // excluded fixed string, a user id, a context, a config and the default microphone stream
        // that the file stream is built with.
        if (TextUtils.isEmpty(tag)
                || !tag.matches(STREAM_TAG_REGEX)
                || "RongCloudRTC".equals(tag)
                || TextUtils.isEmpty(mUserId)
                || null == mContext
                || null == mConfig
                || null == mDefaultAudioStream) {
            ReportUtil.libError(ReportUtil.TAG.CREATEFILEVIDEOOUTSTREAM, RTCErrorCode.RongRTCCodeParameterError, "roomId|desc", roomId, "stream tag is illegal, it must be :[A-Za-z0-9]");
            return null;
        }
        if (TextUtils.isEmpty(path)) {
            ReportUtil.libError(ReportUtil.TAG.CREATEFILEVIDEOOUTSTREAM, RTCErrorCode.RongRTCCodeParameterError, "roomId|desc", roomId, "- createFileVideoOutputStream() path=null");
            return null;
        }
        RCRTCFileVideoOutputStream videoOutStream = null;
        // Network URLs need the player plugin and skip the file check. Local paths must open
        // successfully first. Both stream kinds share the same constructor arguments.
        if (isNetProtocol(path)) {
            boolean hasPlayer = PluginUtils.hasPlayerPlugin();
            if (!hasPlayer) {
                ReportUtil.libError(ReportUtil.TAG.CREATEFILEVIDEOOUTSTREAM, RTCErrorCode.RongRTCCodeParameterError, "roomId|desc", roomId, "- createFileVideoOutputStream() hasPlayerPlugin=false");
                return null;
            }
            // packed live stream
            videoOutStream = new RCNetFileVideoOutStreamImpl(mContext, path, replace, playback, tag, mUserId, mConfig, mDefaultAudioStream);
        } else {
            // packed local file stream
            if (!validateFilePath(path)) {
                ReportUtil.libError(ReportUtil.TAG.CREATEFILEVIDEOOUTSTREAM, RTCErrorCode.RongRTCCodeParameterError, "roomId|desc", roomId, "- createFileVideoOutputStream() path is invalid or not existed !");
                return null;
            }
            videoOutStream = new RCFileVideoOutStreamImpl(mContext, path, replace, playback, tag, mUserId, mConfig, mDefaultAudioStream);
        }
        videoOutStream.setVideoConfig(config);
        return videoOutStream;
    }

    /**
     * 获取默认音频流(麦克风)
     *
     * @return 返回麦克风音频流
     */
    @Override
    public RCRTCMicOutputStream getDefaultAudioStream() {
        return mDefaultAudioStream;
    }

    RCMicOutputStreamImpl mDefaultAudioStream;

    /**
     * 创建自定义视频流
     *
     * @param tag    自定义流的标签
     * @param config 视频配置
     * @return {@link RCRTCVideoOutputStream}
     */
    @Override
    public RCRTCVideoOutputStream createVideoStream(String tag, RCRTCVideoStreamConfig config) {
        // Custom video streams need only a valid tag and a user id. Unlike file streams, they do
        // not need a context, a config or an audio stream.
        if (TextUtils.isEmpty(tag)
                || !tag.matches(STREAM_TAG_REGEX)
                || "RongCloudRTC".equals(tag)
                || TextUtils.isEmpty(mUserId)) {
            FinLog.e(TAG, "stream tag is illegal, it must be : " + "[A-Za-z0-9]");
            return null;
        }
        RCVideoOutStreamImpl videoOutputStream = new RCVideoOutStreamImpl(tag, mUserId);
        videoOutputStream.setVideoConfig(config);
        return videoOutputStream;
    }

    /**
     * checkStreams may remove null entries from the caller's own list. If nothing is left, the
     * callback fails and no message is sent. Otherwise the wrapper carries the report tag and the
     * room id at call time, so the result can be reported.
     */
    public void subscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callBack) {
        ReportUtil.appTask(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|streams", getRoomId(), ReportUtil.resourceToString(streams));
        if (checkStreams(streams, ReportUtil.TAG.SUBSCRIBEAVSTREAM, callBack)) {
            return;
        }
        sendMessage(4000, streams, new RTCResultCallbackWrapper(callBack, ReportUtil.TAG.SUBSCRIBEAVSTREAM, getRoomId()));
    }

    public void unsubscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callBack) {
        ReportUtil.appTask(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, "roomId|streams", getRoomId(), ReportUtil.resourceToString(streams));
        if (checkStreams(streams, ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, callBack)) {
            return;
        }
        sendMessage(4040, streams, new RTCResultCallbackWrapper(callBack, ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, getRoomId()));
    }

    /**
     * Follows the same pattern as subscribeStreams. Only the room id goes into the task report;
     * the stream list does not.
     */
    public void publishStreams(List<? extends RCRTCOutputStream> streams, IRCRTCResultCallback callBack) {
        ReportUtil.appTask(ReportUtil.TAG.PUBLISHAVSTREAM, "roomId", getRoomId());
        if (checkStreams(streams, ReportUtil.TAG.PUBLISHAVSTREAM, callBack)) {
            return;
        }
        sendMessage(3000, streams, new RTCResultCallbackWrapper(callBack, ReportUtil.TAG.PUBLISHAVSTREAM, getRoomId()));

    }

    /**
     * 取消发布本地流
     *
     * @param streams  需要取消发布的本地流
     * @param callBack 返回取消结果的回调
     */
    public void unpublishStreams(List<RCRTCOutputStream> streams, IRCRTCResultCallback callBack) {
        ReportUtil.appTask(ReportUtil.TAG.UNPUBLISHAVSTREAM, "roomId", getRoomId());
        if (checkStreams(streams, ReportUtil.TAG.UNPUBLISHAVSTREAM, callBack)) {
            return;
        }
        sendMessage(3080, streams, new RTCResultCallbackWrapper(callBack, ReportUtil.TAG.UNPUBLISHAVSTREAM, getRoomId()));
    }

    /**
     * Removes null elements from the given list in place, then treats a null or empty list as a
     * parameter error that is posted to the callback thread. For example, [a, null] becomes [a]
     * and returns false, while [null] becomes [] and returns true. True means the caller must
     * stop.
     */
    private <T> boolean checkStreams(List<T> streams, ReportUtil.TAG tag, IRCRTCResultCallback callBack) {
        if (streams != null) {
            for (Iterator iterator = streams.iterator(); iterator.hasNext(); ) {
                T t = (T) iterator.next();
                if (t == null) {
                    iterator.remove();
                }
            }
        }
        if (RongRTCUtils.isEmpty(streams)) {
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            String roomId = "null";
            if (mRoom != null) {
                roomId = mRoom.getRoomId();
            }
            ReportUtil.appError(tag, 2, RTCErrorCode.RongRTCCodeParameterError, "roomId", roomId);
            return true;
        }
        return false;
    }

    /**
     * Same as the overload above, for callbacks that carry a result value.
     */
    private <T, U> boolean checkStreams(List<T> streams, ReportUtil.TAG tag, IRCRTCResultDataCallback<U> callback) {
        if (streams != null) {
            for (Iterator iterator = streams.iterator(); iterator.hasNext(); ) {
                T t = (T) iterator.next();
                if (t == null) {
                    iterator.remove();
                }
            }
        }
        if (RongRTCUtils.isEmpty(streams)) {
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
            String roomId = "null";
            if (mRoom != null) {
                roomId = mRoom.getRoomId();
            }
            ReportUtil.appError(tag, 2, RTCErrorCode.RongRTCCodeParameterError, "roomId", roomId);
            return true;
        }
        return false;
    }

    /**
     * 发布默认的摄像头或者mic直播流
     *
     * @param streams  需要发布的直播默认流
     * @param callBack 返回直播结果的回调
     */
    public void publishDefaultLiveStreams(List<RCRTCOutputStream> streams, IRCRTCResultDataCallback<RCRTCLiveInfo> callBack) {
        ReportUtil.appTask(ReportUtil.TAG.PUBLISHLIVEAVSTREAM, "roomId", getRoomId());
        if (checkStreams(streams, ReportUtil.TAG.PUBLISHLIVEAVSTREAM, callBack)) {
            return;
        }
        if (mRoom != null) {
            // Any non-live room type fails with ILLEGALSTATE before a message is posted.
            if (mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO_VIDEO && mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO) {
                String roomId = "null";
                if (mRoom != null) {
                    roomId = mRoom.getRoomId();
                }
                ReportUtil.appError(ReportUtil.TAG.PUBLISHLIVEAVSTREAM, 2, RTCErrorCode.ILLEGALSTATE, "roomId", roomId);
                onFailedCallback(RTCErrorCode.ILLEGALSTATE, callBack);
                return;
            } else {
                List<RCRTCOutputStream> ret = new ArrayList<>();
                if(mRoom.getRoomType() == RCRTCRoomType.LIVE_AUDIO){
                    for(RCRTCOutputStream stream :streams){
                        if(stream != null){
                            if(stream.getMediaType() == RCRTCMediaType.AUDIO){
                                ret.add(stream);
                            }
                        }
                    }
                }
                if (!ret.isEmpty()){
                    sendMessage(3010, ret, new RTCResultDataCallbackWrapper(callBack, ReportUtil.TAG.PUBLISHLIVEAVSTREAM, getRoomId()));
                    return;
                }
                sendMessage(3010, streams, new RTCResultDataCallbackWrapper(callBack, ReportUtil.TAG.PUBLISHLIVEAVSTREAM, getRoomId()));
            }
        } else {
            // Without a room the current state answers, as for publishLiveStreams.
            sendMessage(3010, streams, new RTCResultDataCallbackWrapper(callBack, ReportUtil.TAG.PUBLISHLIVEAVSTREAM, getRoomId()));
        }
    }

    /**
     * 取消发布本地直播流
     *
     * @param streams  需要取消发布的本地直播流
     * @param callBack 取消结果回调
     */
    public void unpublishDefaultLiveStreams(List<RCRTCOutputStream> streams, IRCRTCResultCallback callBack) {
        ReportUtil.appTask(ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM, "roomId", getRoomId());
        if (checkStreams(streams, ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM, callBack)) {
            return;
        }
        if (mRoom != null) {
            if (mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO_VIDEO && mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO) {
                String roomId = "null";
                if (mRoom != null) {
                    roomId = mRoom.getRoomId();
                }
                ReportUtil.appError(ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM, 2, RTCErrorCode.ILLEGALSTATE, "roomId", roomId);
                onFailedCallback(RTCErrorCode.ILLEGALSTATE, callBack);
                return;
            }else {
                List<RCRTCOutputStream> ret = new ArrayList<>();
                if(mRoom.getRoomType() == RCRTCRoomType.LIVE_AUDIO){
                    for(RCRTCOutputStream stream :streams){
                        if(stream != null){
                            if(stream.getMediaType() == RCRTCMediaType.AUDIO){
                                ret.add(stream);
                            }
                        }
                    }
                }
                if (!ret.isEmpty()){
                    sendMessage(3083, ret, new RTCResultCallbackWrapper(callBack, ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM, getRoomId()));
                    return;
                }
                sendMessage(3083, streams, new RTCResultCallbackWrapper(callBack, ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM, getRoomId()));
            }
        } else {
            // Without a room the current state answers, as for unpublishLiveStreams.
            sendMessage(3083, streams, new RTCResultCallbackWrapper(callBack, ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM, getRoomId()));
        }
    }

    /**
     * 发布本地直播流
     *
     * @param streams  需要发布的本地直播流
     * @param callBack 返回直播结果的回调
     */
    public void publishLiveStreams(List<RCRTCOutputStream> streams, IRCRTCResultDataCallback<RCRTCLiveInfo> callBack) {
        ReportUtil.appTask(ReportUtil.TAG.PUBLISHLIVEAVSTREAM, "roomId", getRoomId());
        if (checkStreams(streams, ReportUtil.TAG.PUBLISHLIVEAVSTREAM, callBack)) {
            return;
        }
        if (mRoom != null) {
            if (mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO_VIDEO && mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO) {
                String roomId = "null";
                if (mRoom != null) {
                    roomId = mRoom.getRoomId();
                }
                ReportUtil.appError(ReportUtil.TAG.PUBLISHLIVEAVSTREAM, 2, RTCErrorCode.ILLEGALSTATE, "roomId", roomId);
                onFailedCallback(RTCErrorCode.ILLEGALSTATE, callBack);
                return;
            }else {
                if(mRoom.getRoomType() == RCRTCRoomType.LIVE_AUDIO){
                    for(RCRTCOutputStream stream :streams){
                        if(stream != null){
                            if(stream.getMediaType() != RCRTCMediaType.AUDIO){
                                String roomId = "null";
                                if (mRoom != null) {
                                    roomId = mRoom.getRoomId();
                                }
                                ReportUtil.appError(ReportUtil.TAG.PUBLISHLIVEAVSTREAM, 2, RTCErrorCode.RongRTCCodeParameterError, "roomId", roomId);
                                onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
                                return;
                            }
                        }
                    }
                }
            }
        }
        // Reached when there is no room, or when every room-type check passed.
        sendMessage(3010, streams, new RTCResultDataCallbackWrapper(callBack, ReportUtil.TAG.PUBLISHLIVEAVSTREAM, getRoomId()));
    }

    /**
     * 取消发布本地直播流
     *
     * @param streams  需要取消发布的本地直播流
     * @param callBack 取消结果回调
     */
    public void unpublishLiveStreams(List<RCRTCOutputStream> streams, IRCRTCResultCallback callBack) {
        ReportUtil.appTask(ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM, "roomId", getRoomId());
        if (checkStreams(streams, ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM, callBack)) {
            return;
        }
        if (mRoom != null) {
            if (mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO_VIDEO && mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO) {
                String roomId = "null";
                if (mRoom != null) {
                    roomId = mRoom.getRoomId();
                }
                ReportUtil.appError(ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM, 2, RTCErrorCode.ILLEGALSTATE, "roomId", roomId);
                onFailedCallback(RTCErrorCode.ILLEGALSTATE, callBack);
                return;
            }else {
                if(mRoom.getRoomType() == RCRTCRoomType.LIVE_AUDIO){
                    for(RCRTCOutputStream stream :streams){
                        if(stream != null){
                            if(stream.getMediaType() != RCRTCMediaType.AUDIO){
                                String roomId = "null";
                                if (mRoom != null) {
                                    roomId = mRoom.getRoomId();
                                }
                                ReportUtil.appError(ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM, 2, RTCErrorCode.RongRTCCodeParameterError, "roomId", roomId);
                                onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
                                return;
                            }
                        }
                    }
                }
            }
        }
        sendMessage(3083, streams, new RTCResultCallbackWrapper(callBack, ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM, getRoomId()));
    }

    /**
     * 订阅直播流
     *
     * @param liveUrl      直播地址
     * @param avStreamType 直播流类型
     * @param callBack     订阅回调
     */
    @Override
    public void subscribeLiveStream(String liveUrl,
                                    RCRTCAVStreamType avStreamType,
                                    final RCRTCLiveCallback callBack) {
        // A missing stream type fails at once, before the task report, because the report reads
        // fields from it.
        if (avStreamType == null) {
            ReportUtil.appError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, 2, "code|desc", RTCErrorCode.RongRTCCodeParameterError.getValue(), "RCRTCAVStreamType is null ");
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            return;
        }
        ReportUtil.appTask(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|liveType|simulcast", liveUrl, avStreamType.getMediaType(), avStreamType.getSimulcast());
        // The inner callback reports success or failure before it forwards each event. Every
        // forward checks the user's callback for null, so a null callback still gets the results
        // reported.
        sendMessage(5000, liveUrl, avStreamType, new RCRTCLiveCallback() {
            @Override
            public void onSuccess() {
                ReportUtil.appRes(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "code", ReportUtil.CODE_SUCCESS);
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }

            @Override
            public void onVideoStreamReceived(RCRTCVideoInputStream stream) {
                if (callBack != null) {
                    callBack.onVideoStreamReceived(stream);
                }
            }

            @Override
            public void onAudioStreamReceived(RCRTCAudioInputStream stream) {
                if (callBack != null) {
                    callBack.onAudioStreamReceived(stream);
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.appError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, errorCode);
                if (callBack != null) {
                    callBack.onFailed(errorCode);
                }
            }
        });
    }

    @Override
    public void unsubscribeLiveStream(String liveUrl, IRCRTCResultCallback callBack) {
        // The wrapper here gets no room id, unlike the room-scoped calls.
        ReportUtil.appTask(ReportUtil.TAG.UNSUBSCRIBELIVESTREAM, "liveUrl|userId", liveUrl, getUserId());
        sendMessage(5010, liveUrl, new RTCResultCallbackWrapper(callBack, ReportUtil.TAG.UNSUBSCRIBELIVESTREAM));
    }

    /**
     * 获取当前房间
     *
     * @return 当前房间对象
     */
    @Override
    public RCRTCRoom getRoom() {
        return mRoom;
    }

    /**
     * 获取当前用户名
     *
     * @return 返回当前用户名
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * 启用扬声器,从听筒切换到扬声器，或者扬声器切换到听筒
     *
     * @param enable true 启用扬声器  false 听筒
     */
    @Override
    public void enableSpeaker(boolean enable) {
        // Without an initialized audio route manager, the system AudioManager is switched directly
        // and needs a context. Otherwise the route manager decides, and any exception it throws is
        // reported rather than passed on.
        ReportUtil.appStatus(ReportUtil.TAG.USESPEAKER, "useSpeaker ", enable);
        if (!RCRTCAudioRouteManager.getInstance().hasInit()) {
            AudioManager audioManager = getAudioManager();
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(enable);
            } else {
                ReportUtil.appError(ReportUtil.TAG.USESPEAKER, "code|desc", -1, "AudioManager is Null");
            }
        } else {
            try {
                RTCAudioRouteManagerImpl.getInstance().setSpeakerphoneOn(enable);
            } catch (Exception e) {
                ReportUtil.appError(ReportUtil.TAG.USESPEAKER, "code|desc", -1, "AudioRouteManager unInit");
            }
        }
    }

    /**
     * Written by storePreSpeakerphoneState and restored by resetPreSpeakerphoneState. It is false
     * if no store happened first.
     */
    private boolean speakerPhoneStore; // 存下之前的扬声器状态

    /**
     * Records the speaker state before the engine changes it. Without a context nothing is
     * recorded.
     */
    void storePreSpeakerphoneState() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            speakerPhoneStore = audioManager.isSpeakerphoneOn();
        }
    }

    /**
     * Puts back the speaker state from the last store. It does nothing when no context is set.
     */
    void resetPreSpeakerphoneState() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            // 恢复扬声器状态
            audioManager.setSpeakerphoneOn(speakerPhoneStore);
        }
    }

    /**
     * The plugin init and unInit helpers below do nothing when their plugin failed to load.
     */
    void initFaceBeautyPlugin(Context context) {

        if (mFaceBeautifierPlugin != null) {
            mFaceBeautifierPlugin.init(context);
        }
    }

    void unInitFaceBeautyPlugin() {
        if (mFaceBeautifierPlugin != null) {
            mFaceBeautifierPlugin.unInit();
        }
    }

    void initVoiceBeautyPlugin(Context context) {
        if (mVoiceBeautifierPlugin != null) {
            mVoiceBeautifierPlugin.init(context);
        }
    }

    void unInitVoiceBeautyPlugin() {
        if (mVoiceBeautifierPlugin != null) {
            mVoiceBeautifierPlugin.unInit();
        }
    }

    public VoiceBeautifierPlugin getVoiceBeautyPlugin() {
        return mVoiceBeautifierPlugin;
    }

    /**
     * Null when no context is set. Both speakerphone helpers and enableSpeaker handle that case.
     */
    private AudioManager getAudioManager() {
        if (mContext == null) {
            return null;
        }
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * With no type given, the room type defaults to MEETING.
     */
    @Override
    public void joinRoom(String roomId, IRCRTCResultDataCallback<RCRTCRoom> callBack) {
        joinRoom(roomId, RCRTCRoomType.MEETING, callBack);
    }

    /**
     * @hide
     */
    @Override
    public void joinRoom(String roomId, RCRTCRoomType type, IRCRTCResultDataCallback<RCRTCRoom> callBack) {
        joinRoom(roomId, RCRTCRoomConfig.Builder.create().setRoomType(type).build(), callBack);
    }

    /**
     * 加入房间
     *
     * @param roomId     房间ID
     * @param roomConfig 房间配置
     * @param callBack   房间加入回调
     */
    @Override
    public void joinRoom(String roomId, RCRTCRoomConfig roomConfig, IRCRTCResultDataCallback<RCRTCRoom> callBack) {
        // A null room config becomes the builder default, so the report and the posted message
        // always have a config.
        if (roomConfig == null)
            roomConfig = RCRTCRoomConfig.Builder.create().build();
        ReportUtil.appTask(ReportUtil.TAG.JOINROOM, "roomId|uid|roomType|role", roomId, mUserId, roomConfig.getRoomType(), roomConfig.getLiveRole());
        // If the check fails, it has already notified the callback and reported the error.
        if (!joinRoomBeforeCheck(roomId, callBack)) {
            return;
        }
        sendMessage(2000, roomId, roomConfig, new RTCResultDataCallbackWrapper(callBack, ReportUtil.TAG.JOINROOM, roomId));
    }

    /**
     * Checks in order: a public SDK must not face a private-cloud navigation config; the room id
     * must be non-empty, match the pattern and be at most 64 characters ("room 1" fails on its
     * space); the IM signal must be connected; and VoIP must be enabled. Each failure posts a
     * distinct error code.
     */
    protected boolean joinRoomBeforeCheck(String roomId, IRCRTCResultDataCallback<RCRTCRoom> callBack) {
        if (!RongCoreClientImpl.isPrivateSDK()&& null != mContext
                && NavigationCacheHelper.getPrivateCloudConfig(mContext)) {
            onFailedCallback(RTCErrorCode.INCOMPATIBLE_WITH_PRIVATE_SERVER, callBack);
            ReportUtil.appError(ReportUtil.TAG.JOINROOM, 2, "roomId|code|desc", roomId, RTCErrorCode.INCOMPATIBLE_WITH_PRIVATE_SERVER.getValue(), "Public sdk can't be used as private");
            return false;
        }
        if (TextUtils.isEmpty(roomId)
                || !roomId.matches(ROOM_ID_REGEX)
                || roomId.length() > MAX_ROOM_ID_LENGTH) {
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            ReportUtil.appError(ReportUtil.TAG.JOINROOM, 2, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue(), "RoomId Not Available");
            return false;
        }

        if (!SignalManager.getInstance().imSignalIsConnected()) {
            onFailedCallback(RTCErrorCode.RongRTCCodeSignalServerNotConnect, callBack);
            // 没有建立 im 连接
            ReportUtil.appError(ReportUtil.TAG.JOINROOM, RTCErrorCode.RongRTCCodeSignalServerNotConnect, "roomId", roomId);
            return false;
        }
        if (!SignalManager.getInstance().voipIsEnable()) {
            FinLog.e(TAG, "Can't get VoIP info: please check whether is VoIP service available!!");
            // VoIP服务不可用
            ReportUtil.appError(ReportUtil.TAG.JOINROOM, RTCErrorCode.ServiceNotOpened, "roomId", roomId);
            onFailedCallback(RTCErrorCode.RongRTCCodeVoIPNotAvailable, callBack);
            return false;
        }
        // A side effect of a check that passes: the voice plugin receives the server flag just
        // before the join message is posted.
        if (null != mVoiceBeautifierPlugin) {
            VoiceBeautifierPlugin.ServerConfig serverConfig = new VoiceBeautifierPlugin.ServerConfig();
            serverConfig.isOpen = SignalManager.getInstance().wisseIsEnable();
            mVoiceBeautifierPlugin.setServerConfig(serverConfig);
        }
        return true;
    }

    /**
     * 离开房间
     *
     * @param callBack 离开房间回调
     */
    @Override
    public void leaveRoom(IRCRTCResultCallback callBack) {
        // Room id and callback wrapper are taken now, so they reflect the room at call time, not
        // when the message is handled.
        ReportUtil.appTask(ReportUtil.TAG.LEAVEROOM, "roomId|uid", getRoomId(), mUserId);
        sendMessage(9000, new RTCResultCallbackWrapper(callBack, ReportUtil.TAG.LEAVEROOM, getRoomId()));
    }

    /**
     * 释放资源
     */
    @Override
    public void unInit() {
        // The uninit message is only queued, while the listener and hardware test manager are
        // released right away on the caller's thread. The engine thread may therefore handle the
        // message after these releases have run.
        ReportUtil.appOperate(ReportUtil.TAG.RTCUNINIT, "", "");
        sendMessage(10000, new Object[]{});
        internalRelease();
        if (mHardwareTestManager != null) {
            mHardwareTestManager.unInit();
        }
    }

    /**
     * 释放引擎事件监听
     */
    private void internalRelease() {
        // Releases the wrapper and drops it, so engineError and the notify methods find no
        // listener afterwards.
        if (engineEventListenerWrapper != null) {
            engineEventListenerWrapper.release();
        }
        engineEventListenerWrapper = null;
    }

    /**
     * 获取设备唯一 id
     *
     * @return 设备唯一 id
     */
    public synchronized String getClientId() {
        String uuid = RongRTCSessionManager.getInstance().getString("RongRTC_uuid");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID22.getUUID22();
            RongRTCSessionManager.getInstance().put("RongRTC_uuid", uuid);
        }
        return uuid;
    }

    /**
     * 设置 RCRTCStatusReportListener 的回调
     *
     * @param statusReportListener SDK回调给用户当前状态的监听
     */
    @Override
    public void registerStatusReportListener(IRCRTCStatusReportListener statusReportListener) {
        // The wrapper routes status reports onto the callback thread. Registering and
        // unregistering both go through the state machine.
        sendMessage(2010, new RCStatusReportListenerWrapper(mCallbackHandler, statusReportListener));
    }

    @Override
    public void unregisterStatusReportListener() {
        sendMessage(2011, new Object[0]);
    }

    private RCEngineEventListenerWrapper engineEventListenerWrapper;

    /**
     * 设置引擎事件的回调
     *
     * @param engineEventListener SDK回调给用户引擎事件的监听
     */
    @Override
    public void registerEventListener(IRCRTCEngineEventListener engineEventListener) {
        // A null listener is ignored. A non-null one replaces any previous wrapper.
        if (engineEventListener != null) {
            engineEventListenerWrapper = new RCEngineEventListenerWrapper(mCallbackHandler, engineEventListener);
        }
    }

    @Override
    public void unregisterEventListener() {
        // Clears only the inner listener. The wrapper object stays, so getEngineEventListener
        // still returns it.
        if (engineEventListenerWrapper != null) {
            engineEventListenerWrapper.setEventsListener(null);
        }
    }

    @Override
    public IAudioEffectManager getAudioEffectManager() {
        // Null until a default microphone stream exists.
        if (mDefaultAudioStream != null) {
            return mDefaultAudioStream.getAudioEffectManager();
        }
        return null;
    }

    /**
     * The checks run in order: empty id, not in the main room, same id as the main room. Their
     * failures call the callback directly on the caller's thread rather than through postCallback.
     */
    @Override
    public void joinOtherRoom(String roomId, IRCRTCResultDataCallback<RCRTCOtherRoom> callBack) {
        ReportUtil.appTask(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId", roomId);
        if (TextUtils.isEmpty(roomId)) {
            if (callBack != null)
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            ReportUtil.appError(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId|code", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue());
            return;
        }
        if (!isInRoom()) {
            if (callBack != null)
                callBack.onFailed(RTCErrorCode.NOT_JOINED_MAIN_ROOM);
            ReportUtil.appError(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId|code", roomId, RTCErrorCode.NOT_JOINED_MAIN_ROOM.getValue());
            return;
        }
        if (TextUtils.equals(getRoomId(), roomId)) {
            if (callBack != null)
                callBack.onFailed(RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM);
            ReportUtil.appError(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId|code", roomId, RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM.getValue());
            return;
        }
        sendMessage(2070, roomId, new RTCResultDataCallbackWrapper(callBack, false));
    }

    @Override
    public void leaveOtherRoom(String roomId, boolean notifyFinished, IRCRTCResultCallback callBack) {
        String keys = "otherRoomId|notifyFinished|code";
        ReportUtil.appTask(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId|notifyFinished", roomId, notifyFinished);
        if (TextUtils.isEmpty(roomId)) {
            if (callBack != null)
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            ReportUtil.appError(ReportUtil.TAG.LEAVEOTHERROOM, keys, roomId, notifyFinished, RTCErrorCode.RongRTCCodeParameterError.getValue());
            return;
        }
        if (!isInRoom()) {
            if (callBack != null)
                callBack.onFailed(RTCErrorCode.NOT_JOINED_MAIN_ROOM);
            ReportUtil.appError(ReportUtil.TAG.LEAVEOTHERROOM, keys, roomId, notifyFinished, RTCErrorCode.NOT_JOINED_MAIN_ROOM.getValue());
            return;
        }
        if (TextUtils.equals(getRoomId(), roomId)) {
            if (callBack != null)
                callBack.onFailed(RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM);
            ReportUtil.appError(ReportUtil.TAG.LEAVEOTHERROOM, keys, roomId, notifyFinished, RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM.getValue());
            return;
        }
        sendMessage(2072, roomId, notifyFinished, new RTCResultCallbackWrapper(callBack, false));
    }


    /**
     * Compares the current thread with the engine handler's looper thread. In debuggable apps a
     * mismatch throws IllegalStateException; otherwise it is logged and false is returned.
     */
    public boolean checkIsOnEngineThread() {
        Thread thread = Thread.currentThread();
        if (thread != getHandler().getLooper().getThread()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Current Thread is ").append(thread.getName()).append(", ");
            builder.append("Not on Engine thread!");
            if (isDebug) {
                throw new IllegalStateException(builder.toString());
            } else {
                FinLog.e(TAG, builder.toString());
                return false;
            }
        }

        return true;
    }

    /**
     * 设置是否启用小流
     *
     * @param enable true 启用， false 不启用
     */
    public void setEnableTinyStream(final boolean enable) {
        // A call made while in the room is dropped, not saved for later.
        if (getCurrentState() != mInRoomState) {
            mEnableTinyStream = enable;
        }
    }

    /**
     * Synchronized lazy creation, so every caller shares one EGL context.
     */
    @Override
    public synchronized EglBase.Context getEglBaseContext() {
        if (mEglContext == null) {
            mEglBase = EglBase.create();
            mEglContext = mEglBase.getEglBaseContext();
        }
        return mEglContext;
    }

    @Override
    public EGLContext getEglContext() {
        // Only the EglBase14 variant exposes an Android EGLContext. Any other variant gives null.
        EglBase.Context baseContext = getEglBaseContext();
        if (baseContext != null && baseContext instanceof EglBase14.Context) {
            return ((EglBase14.Context) baseContext).getEglContext();
        }
        return null;
    }

    private HardwareTestManager mHardwareTestManager;

    @Override
    public void startEchoTest(int internalInSeconds) {
        // Without a config or with the microphone disabled, the echo test only logs and returns.
        // No callback exists to notify.
        if (!isMicrophoneEnabled()) {
            String msg = String.format("- isMicrophoneEnabled failed ! errorCode:%s", RTCErrorCode.START_PRETEST_HARDWARE_FAILED);
            Logging.e(TAG, msg);
            return;
        }
        sendMessage(2101, mHardwareTestManager, internalInSeconds);
    }

    @Override
    public void stopEchoTest() {
        sendMessage(2102, mHardwareTestManager);
    }

    @Override
    public void setRTCProbeTestListener(IRCRTCProbeTestListener callback) {
        // Null is posted on purpose, so the listener can be cleared. If no state handles the
        // message, unhandledMessage applies the value to mRTCCore directly.
        if (callback == null) {
            sendMessage(2068, (Object) null);
        } else {
            sendMessage(2068, new RTCProbeTestListenerWrapper(callback, mCallbackHandler));
        }
    }

    @Override
    public void startRTCProbeTest(IRCRTCResultCallback callback) {
        ReportUtil.appTask(ReportUtil.TAG.STARTPROBEFORENGINE, "", "");
        sendMessage(2066, new RTCResultCallbackWrapper(callback, ReportUtil.TAG.STARTPROBEFORENGINE));
    }

    @Override
    public void stopRTCProbeTest(IRCRTCResultCallback callback) {
        ReportUtil.appTask(ReportUtil.TAG.STOPPROBEFORENGINE, "", "");
        sendMessage(2067, new RTCResultCallbackWrapper(callback, ReportUtil.TAG.STOPPROBEFORENGINE));
    }

    @Override
    public void queryJoinedRoom(IRCRTCResultDataCallback<RCRTCJoinedRoomInfo[]> callBack) {
        // With no room, an empty room id is queried.
        String roomId = "";
        if (getRoom() != null) {
            roomId = getRoom().getRoomId();
        }
        queryJoinedRoom(roomId, getUserId(), callBack);
    }

    /**
     * The IM connection is checked on the caller's thread. If it is not connected, the IM
     * not-connected code is mapped to an RTCErrorCode and the callback is called directly.
     * Otherwise SignalManager runs the query, and the result is reported before it is forwarded.
     */
    protected void queryJoinedRoom(String roomId, String userId, final IRCRTCResultDataCallback<RCRTCJoinedRoomInfo[]> callBack) {
        RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus = RongIMClient.getInstance().getCurrentConnectionStatus();
        ReportUtil.appTask(ReportUtil.TAG.QUERY_JOINED_ROOM, "roomId|userId|connectionStatus", roomId, userId, connectionStatus.getValue());
        if (connectionStatus != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            RTCErrorCode errorCode = RTCErrorCode.valueOf(RongIMClient.ErrorCode.APP_NOT_CONNECT.getValue());
            FinLog.e(ReportUtil.TAG.QUERY_JOINED_ROOM.getTag(), "errorCode : " + errorCode.getValue());
            if (callBack != null) {
                callBack.onFailed(errorCode);
            }
            return;
        }
        SignalManager.getInstance().queryJoinedRoom(roomId, userId, new IRCRTCResultDataCallback<RCRTCJoinedRoomInfo[]>() {
            @Override
            public void onSuccess(RCRTCJoinedRoomInfo[] data) {
                ReportUtil.appRes(ReportUtil.TAG.QUERY_JOINED_ROOM, "code", ReportUtil.CODE_SUCCESS);
                if (callBack != null) {
                    callBack.onSuccess(data);
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.appError(ReportUtil.TAG.QUERY_JOINED_ROOM, "code", errorCode.getValue());
                if (callBack != null) {
                    callBack.onFailed(errorCode);
                }
            }
        });
    }


    public void changeVideoSize() {
        sendMessage(3050, new Object[0]);
    }

    /**
     * The stream's resource state changes at once (muting gives DISABLED, unmuting gives NORMAL)
     * before the message is handled. The report logs the opposite of isMute as "isOpen".
     */
    public void modifyResource(RCOutputStreamImpl stream, boolean isMute) {
        ReportUtil.appOperate(ReportUtil.TAG.MODIFYRESOURCE, "media|isOpen", stream.getMediaType().getDescription(), !isMute);
        stream.setResourceState(isMute ? RCRTCResourceState.DISABLED : RCRTCResourceState.NORMAL);
        sendMessage(3100, stream, isMute);
    }


    public void switchStream(boolean tiny, RCRTCInputStream stream, IRCRTCResultCallback callBack) {
        ReportUtil.appTask(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "roomId|isTiny", getRoomId(), tiny);
        // A null stream is reported as a missing resource and not as a parameter error.
        if (stream == null) {
            ReportUtil.appError(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, RTCErrorCode.RongRTCCodeSubscribeNotExistResources);
            onFailedCallback(RTCErrorCode.RongRTCCodeSubscribeNotExistResources, callBack);
            return;
        }
        sendMessage(3090, tiny, stream, new RTCResultCallbackWrapper(callBack, ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL));
    }

    /**
     * Every incoming IM message goes through the state machine, so the current state decides how
     * it is handled.
     */
    public void onReceivedMessage(final Message message) {
        sendMessage(7000, message);
    }

    @Override
    public void setMediaServerUrl(String mediaServerUrl) {
        ReportUtil.appOperate(ReportUtil.TAG.SETMEDIASERVERURL, "mediaUrl", mediaServerUrl);
        // Set directly on SignalManager without going through the state machine, so it takes
        // effect in any state.
        SignalManager.getInstance().setMediaServerUrl(mediaServerUrl);
    }

    /**
     * Forwards only a real change to a state other than NONE, and always records the new state.
     * The first report A sends nothing, A to NONE sends nothing, NONE to A sends a message, and A
     * to A sends nothing.
     */
    public void onNetStateChanged(NetState state) {
        FinLog.v(TAG, "onNetStateChanged state = " + state);
        if (mNetState != null && mNetState != state) {
            if (NetState.NONE != state) {
                sendMessage(8000, state);
            }
        }
        mNetState = state;
    }

    /**
     * @hide
     */
    @Deprecated
    public void onFirstFrameRendered(String userId, String tag) {
        ReportUtil.libStatus(ReportUtil.TAG.ONFIRSTFRAME, "roomId|uid|tag", getRoomId(), userId, tag);
        // Uses the same message code as the four-argument overload below, but with only user id
        // and tag.
        sendMessage(3301, userId, tag);
    }


    public void onFirstFrameRendered(String userId, String tag, int width, int height) {
        ReportUtil.libStatus(ReportUtil.TAG.ONFIRSTFRAME, "roomId|uid|width|height", getRoomId(), userId, width, height);
        sendMessage(3301, userId, tag, width, height);
    }

    public void onReportFirstFrame(RCRTCInputStream stream, RCRTCMediaType mediaType) {
        ReportUtil.libStatus(ReportUtil.TAG.ONFIRSTFRAME, "roomId|streamId|mediaType|tag", getRoomId(), stream.getStreamId(), mediaType.getValue(), stream.getTag());
        sendMessage(5052, stream, mediaType);
    }

    /**
     * The report keeps only the exception's message. The whole exception travels with the posted
     * message.
     */
    public void onCreateEglFailed(String userId, String tag, Exception e) {
        ReportUtil.libStatus(ReportUtil.TAG.CREATEEGLFAILED, "roomId|uid|tag|desc", getRoomId(), userId, tag, e.getMessage());
        sendMessage(3302, userId, tag, e);
    }

    /**
     * Key, value and room id must all be non-empty, or the callback fails directly with a
     * parameter error. The report tag depends on whether the type is ROOM, and the message content
     * is encoded to a string only for the report.
     */
    public void setAttributeValue(String roomId, RCAttributeType type, String key, String value, MessageContent message, IRCRTCResultCallback callback) {
        ReportUtil.TAG tag = (type == RCAttributeType.ROOM) ? ReportUtil.TAG.SETROOMATTRIBUTEVALUE : ReportUtil.TAG.SETATTRIBUTEVALUE;

        ReportUtil.appTask(tag, "roomId|value|key|content", roomId, value, key, message != null ? new String(message.encode()) : "");
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && !TextUtils.isEmpty(roomId)) {
            sendMessage(3303, type, key, value, message, new RTCResultCallbackWrapper(callback, tag, roomId), roomId);
        } else {
            ReportUtil.appError(tag, "roomId|value|key|code", roomId, value, key, RTCErrorCode.RongRTCCodeParameterError.getValue());
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
        }
    }

    /**
     * Posts without checking its arguments, so the state that handles it deals with empty keys or
     * a missing room.
     */
    public void deleteAttributes(String roomId, RCAttributeType type, List<String> attributeKeys, MessageContent message, IRCRTCResultCallback callback) {
        ReportUtil.TAG tag = (type == RCAttributeType.ROOM) ? ReportUtil.TAG.DELETEROOMATTRIBUTE : ReportUtil.TAG.DELETEATTRIBUTE;

        ReportUtil.appTask(tag, "roomId|keys|content", roomId, AttributeListtoString(attributeKeys), message != null ? new String(message.encode()) : "");

        sendMessage(3304, type, attributeKeys, message, new RTCResultCallbackWrapper(callback, tag, roomId), roomId);
    }

    /**
     * Uses the current room id and reads type.getValue() for the report, so type must not be null.
     */
    public void putInnerData(RCAttributeType type, String key, String value, MessageContent message, IRCRTCResultCallback callback) {
        ReportUtil.appTask(ReportUtil.TAG.PUT_INNER_DATA, "roomId|type|key|value|content", getRoomId(), type.getValue(), key, value, message != null ? new String(message.encode()) : "");
        sendMessage(3307, type, key, value, message, new RTCResultCallbackWrapper(callback, ReportUtil.TAG.PUT_INNER_DATA, getRoomId()));
    }

    /**
     * Builds JSON array text for reports, such as ["a","b"] for keys a and b. Null or an empty
     * list gives an empty string.
     */
    private String AttributeListtoString(List<String> attributeKeys) {
        String keyStr = "";
        if (attributeKeys != null && !attributeKeys.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (String attributeKey : attributeKeys) {
                jsonArray.put(attributeKey);
            }
            keyStr = jsonArray.toString();
        }
        return keyStr;
    }

    /**
     * Only the room id is checked; a null or empty key list is passed on as given.
     */
    public void getAttributes(String roomId, RCAttributeType type, List<String> attributeKeys, IRCRTCResultDataCallback<Map<String, String>> callback) {
        ReportUtil.TAG tag = (type == RCAttributeType.ROOM) ? ReportUtil.TAG.GETROOMATTRIBUTE : ReportUtil.TAG.GETATTRIBUTE;

        ReportUtil.appTask(tag, "roomId|keys", roomId, AttributeListtoString(attributeKeys));

        if (TextUtils.isEmpty(roomId)) {
            ReportUtil.appError(tag, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue(), "roomId is empty.");
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        sendMessage(3305, type, attributeKeys, new RTCResultDataCallbackWrapper(callback, tag, roomId), roomId);
    }

    public void sendIMSignal(MessageContent messageContent, IRongCoreCallback.ISendMessageCallback callback) {
        sendMessage(3306, messageContent, callback);
    }

    public String getAppKey() {
        return mAppKey;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Does nothing when the callback or the code is null. Otherwise the failure always runs later
     * on the callback thread, never inside the caller's own call.
     */
    public void onFailedCallback(final RTCErrorCode code, final IRCRTCFailedCallback callback) {
        if (callback == null || code == null) return;
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailed(code);
                }
            }
        });
    }

    public void onKickedCallback(final IRCRTCKickedCallback callback) {
        if (callback == null) return;
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onKicked();
                }
            }
        });
    }

    /**
     * Raw callback type: the result object is passed to onSuccess without any type check.
     */
    public void onSuccessCallback(final Object result, final IRCRTCResultDataCallback callback) {
        if (callback == null) return;
        postCallback(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    public void onSuccessCallback(final IRCRTCResultCallback callback) {
        if (callback == null) return;
        postCallback(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /**
     * Only the in-room state counts. Audience, switching and the other states all return false,
     * which blocks the multi-room calls below.
     */
    public boolean isInRoom() {
        return getCurrentState() == mInRoomState;
    }

    Handler mCallbackHandler;

    /**
     * mCallbackHandler is created in the constructor, so it exists before any call. A null
     * runnable is skipped when it runs.
     */
    public void postCallback(final Runnable runnable) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Returns an empty string with no room. Several error paths instead use the literal "null" for
     * their reports.
     */
    protected String getRoomId() {
        String roomId = "";
        if (mRoom != null) {
            roomId = mRoom.getRoomId();
        }
        return roomId;
    }

    private Handler mUIHandler;

    public void postUIThread(final Runnable runnable) {
        mUIHandler.post(runnable);
    }

    /**
     * Called for messages that no state handled. The init message releases and re-arms the wait
     * that init blocks on. A sign-out message goes to the uninitialized state. The probe listener
     * is applied straight to the core. Anything else fails every callback found in the message
     * payload with ILLEGALSTATE.
     */
    @Override
    public void unhandledMessage(android.os.Message msg) {
        super.unhandledMessage(msg);
        switch (msg.what) {
            case 1000:
                notifyAndReInitCountDownLatch();
                break;
            case 1011:
                mUnInitState.imSignOut();
                break;
            case 2068:
                if (mRTCCore == null)
                    break;
                mRTCCore.setRTCProbeTestListener((IRCRTCProbeTestListener) new MsgObjectWraper(msg.obj).getData());
                break;
            default:
                // 未处理的消息：通知其中携带的回调状态非法
                MsgObjectWraper obj = new MsgObjectWraper(msg.obj);
                if (obj.getData() instanceof IRCRTCFailedCallback) {
                    ((IRCRTCFailedCallback) obj.getData()).onFailed(RTCErrorCode.ILLEGALSTATE);
                } else if (obj.getData() instanceof Object[]) {
                    Object[] data = (Object[]) obj.getData();
                    for (Object v : data) {
                        if (v instanceof IRCRTCFailedCallback) {
                            ((IRCRTCFailedCallback) v).onFailed(RTCErrorCode.ILLEGALSTATE);
                        }
                    }
                } else if (obj.getData() instanceof Map) {
                    Map data = (Map) obj.getData();
                    for (Object v : data.values()) {
                        if (v instanceof IRCRTCFailedCallback) {
                            ((IRCRTCFailedCallback) v).onFailed(RTCErrorCode.ILLEGALSTATE);
                        }
                    }
                }
                break;
        }

    }

    /**
     * Only one value is kept per module; a second call replaces the first.
     */
    public void addAudioSource(EAudioSource src, int audioSource) {
        recordAudioSourceMap.put(src.getModule(), audioSource);
    }

    public void removeAudioSource(EAudioSource src) {
        recordAudioSourceMap.remove(src.getModule());
    }

    /**
     * Each constant's module string is its key in recordAudioSourceMap.
     */
    public enum EAudioSource {
        // 指定录音源的模块
        HUAWEIEAR("HuaweiEar"),
        MUSICMODE("MusicMode");

        String module;

        EAudioSource(String module) {
            this.module = module;
        }

        public String getModule() {
            return module;
        }
    }

    /**
     * @hide
     *
     * @return 当前使用的录音源
     */
    public int getRecordAudioSource() {
        Integer ret = null;
        ret = recordAudioSourceMap.get(EAudioSource.HUAWEIEAR.getModule());
        if (ret != null) {
            return ret;
        }
        ret = recordAudioSourceMap.get(EAudioSource.MUSICMODE.getModule());
        if (ret != null) {
            return ret;
        }
        return mConfig.getAudioSource();
    }


    /**
     * The field is copied to a local once, so an unInit or re-register that changes it between the
     * null check and the call cannot make the call land on a null reference.
     */
    public void engineError(RTCErrorCode code) {
        // Read once, as in engineLocalVideoEventNotify.
        RCEngineEventListenerWrapper engineEventListenerWrapper = this.engineEventListenerWrapper;
        if (null != engineEventListenerWrapper) {
            engineEventListenerWrapper.onError(code);
        }
    }

    public void engineLocalAudioEventNotify(RCRTCAudioEventCode event) {
        ReportUtil.libStatus(ReportUtil.TAG.AUDIORECORDSTATUS, "status", event);
        RCEngineEventListenerWrapper engineEventListenerWrapper = this.engineEventListenerWrapper;
        if (null != engineEventListenerWrapper) {
            engineEventListenerWrapper.onLocalAudioEventNotify(event);
        }
    }

    public void engineLocalVideoEventNotify(RCRTCVideoEventCode event) {
        ReportUtil.libStatus(ReportUtil.TAG.VIDEOVIEW_STATUS, "status", event);
        RCEngineEventListenerWrapper engineEventListenerWrapper = this.engineEventListenerWrapper;
        if (null != engineEventListenerWrapper) {
            engineEventListenerWrapper.onLocalVideoEventNotify(event);
        }
    }


    public RCEngineEventListenerWrapper getEngineEventListener() {
        return engineEventListenerWrapper;
    }

    /**
     * The caller must be in the main room and must invite into a different room. Each request gets
     * a new invite session id, which a later cancel looks up through the multi-room manager.
     */
    public void requestJoinOtherRoom(String inviteeRoomId, String inviteeUserId, int inviteeTimeoutTime, boolean inviterUserAutoMix, String extra, IRCRTCResultCallback callback) {
        if (!isInRoom()) {
            if (callback != null)
                callback.onFailed(RTCErrorCode.NOT_JOINED_MAIN_ROOM);
            ReportUtil.appError(ReportUtil.TAG.REQUESTJOINOTHERROOM,
                    RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "code"),
                    inviteeRoomId, inviteeUserId, RTCErrorCode.NOT_JOINED_MAIN_ROOM.getValue());
            return;
        }
        if (TextUtils.equals(inviteeRoomId, getRoomId())) {
            if (callback != null)
                callback.onFailed(RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM);
            ReportUtil.appError(ReportUtil.TAG.REQUESTJOINOTHERROOM,
                    RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "code"),
                    inviteeRoomId, inviteeUserId, RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM.getValue());
            return;
        }
        String inviteSessionId = RongRTCUtils.createInviteSessionId();
        sendMessage(2073,
                inviteeRoomId, inviteeUserId, inviteeTimeoutTime, inviterUserAutoMix, inviteSessionId, extra,
                new RTCResultCallbackWrapper(callback, false));
    }

    /**
     * Checks the room ids before in-room status, unlike the request and response methods. It looks
     * up the session id stored for the invitee user; with no stored session, the cancel fails with
     * CANCELLED_INVITATION_DOES_NOT_EXIST. The key parameter is used as the report's key list.
     */
    public void cancelRequestJoinOtherRoom(String inviteeRoomId, String inviteeUserId, String extra, String key, IRCRTCResultCallback callback) {
        if (TextUtils.equals(inviteeRoomId, getRoomId())) {
            if (callback != null)
                callback.onFailed(RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM);
            ReportUtil.appError(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
                    key,
                    inviteeRoomId, inviteeUserId, RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM.getValue());
            return;
        }
        if (!isInRoom()) {
            if (callback != null)
                callback.onFailed(RTCErrorCode.NOT_JOINED_MAIN_ROOM);
            ReportUtil.appError(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
                    key,
                    inviteeRoomId, inviteeUserId, RTCErrorCode.NOT_JOINED_MAIN_ROOM.getValue());
            return;
        }
        InviteMessageElement.InviteTimeoutStatistics inviteTimeoutStatistics = mInRoomState.getMultiRoomManager().getInviteMessageElement().get(inviteeUserId);
        String inviteSessionId = "";
        if (inviteTimeoutStatistics != null) {
            inviteSessionId = inviteTimeoutStatistics.getInviteSessionId();
        }
        if (TextUtils.isEmpty(inviteSessionId)) {
            if (callback != null)
                callback.onFailed(RTCErrorCode.CANCELLED_INVITATION_DOES_NOT_EXIST);
            ReportUtil.appError(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
                    key,
                    inviteeRoomId, inviteeUserId, RTCErrorCode.CANCELLED_INVITATION_DOES_NOT_EXIST.getValue());
            return;
        }
        sendMessage(2074,
                inviteeRoomId, inviteeUserId, inviteSessionId, extra,
                new RTCResultCallbackWrapper(callback, false));
    }

    /**
     * Looks up the stored invite from the inviter user. The invite must have both a session id and
     * invite info, and both are sent back with the answer.
     */
    public void responseJoinOtherRoom(String inviterRoomId, String inviterUserId, boolean agree,
                                      boolean inviteeUserAutoMix, String extra, IRCRTCResultCallback callback) {
        if (!isInRoom()) {
            if (callback != null)
                callback.onFailed(RTCErrorCode.NOT_JOINED_MAIN_ROOM);
            ReportUtil.appError(ReportUtil.TAG.RESPONSEJOINOTHERROOM,
                    RongRTCUtils.append("inviterRoomId", "inviterUserId", "code"),
                    inviterRoomId, inviterUserId, RTCErrorCode.NOT_JOINED_MAIN_ROOM.getValue());
            return;
        }
        if (TextUtils.equals(inviterRoomId, getRoomId())) {
            if (callback != null)
                callback.onFailed(RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM);
            ReportUtil.appError(ReportUtil.TAG.RESPONSEJOINOTHERROOM,
                    RongRTCUtils.append("inviterRoomId", "inviterUserId", "code"),
                    inviterRoomId, inviterUserId, RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM.getValue());
            return;
        }
        InviteMessage inviteMessage = mInRoomState.getMultiRoomManager().getInviteNotifyMessageElement().get(inviterUserId);
        if (inviteMessage == null || TextUtils.isEmpty(inviteMessage.getInviteSessionId()) || inviteMessage.getInviteInfo() == null) {
            if (callback != null)
                callback.onFailed(RTCErrorCode.RESPONDING_INVITATION_DOES_NOT_EXIST);
            ReportUtil.appError(ReportUtil.TAG.RESPONSEJOINOTHERROOM,
                    RongRTCUtils.append("inviterRoomId", "inviterUserId", "code"),
                    inviterRoomId, inviterUserId, RTCErrorCode.RESPONDING_INVITATION_DOES_NOT_EXIST.getValue());
            return;
        }
        String inviteSessionId = inviteMessage.getInviteSessionId();
        InviteInfo inviteInfo = inviteMessage.getInviteInfo();
        sendMessage(2075,
                inviterRoomId, inviterUserId, agree, inviteeUserAutoMix, inviteSessionId, inviteInfo, extra,
                new RTCResultCallbackWrapper(callback, false));
    }


    /**
     * 设置RTC全局用户自定义属性
     *
     * @param key      用户自定义属性名
     * @param value    用户自定义属性值
     * @param message  设置属性信息的内容，需要继承于MessageContent的自定义消息
     * @param callback 返回设置用户状态是否成功的回调
     */
    public void setUserAttributeValue(String key, String value, MessageContent message, IRCRTCResultCallback callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.SETATTRIBUTEVALUE;
        ReportUtil.appTask(tag, "roomId|value|key|content", getRoomId(), value, key, message != null ? new String(message.encode()) : "");
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            sendMessage(3303,
                    RCAttributeType.USER, key, value, message,
                    new RTCResultCallbackWrapper(callback, tag, getRoomId()), getRoomId());
        } else {
            ReportUtil.appError(tag, "value|key|code", value, key, RTCErrorCode.RongRTCCodeParameterError.getValue());
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
        }
    }

    /**
     * 删除RTC全局用户自定义属性
     *
     * @param attributeKeys 用户自定义属性名集合
     * @param message       删除属性通知内容，需要继承于MessageContent的自定义消息
     * @param callback      返回删除属性是否成功的回调
     */
    public void deleteUserAttributes(List<String> attributeKeys, MessageContent message, IRCRTCResultCallback callback) {
        // Posts the user-scope delete with the current room id and no argument check.
        ReportUtil.TAG tag = ReportUtil.TAG.DELETEATTRIBUTE;
        ReportUtil.appTask(tag, "roomId|keys|content", getRoomId(), AttributeListtoString(attributeKeys), message != null ? new String(message.encode()) : "");
        sendMessage(3304,
                RCAttributeType.USER, attributeKeys, message,
                new RTCResultCallbackWrapper(callback, tag, getRoomId()), getRoomId());
    }

    /**
     * 获取RTC全局用户自定义属性
     *
     * @param attributeKeys 属性名集合
     * @param callback      返回属性Map的回调
     */
    public void getUserAttributes(List<String> attributeKeys, IRCRTCResultDataCallback<Map<String, String>> callback) {
        // Posts the user-scope read with the current room id and no argument check.
        ReportUtil.TAG tag = ReportUtil.TAG.GETATTRIBUTE;
        ReportUtil.appTask(tag, "roomId|keys", getRoomId(), AttributeListtoString(attributeKeys));
        sendMessage(3305,
                RCAttributeType.USER, attributeKeys,
                new RTCResultDataCallbackWrapper(callback, tag, getRoomId()), getRoomId());
    }

    /**
     * Posts only the mute flag and no callback, so no result is returned to the caller.
     */
    public void sendModifyResourceToMediaServer(boolean isMute) {
        sendMessage(5076, isMute);
    }
}
