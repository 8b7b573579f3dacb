/*
 * Builds structured log records for RTC events and passes them to LogSplitUtil.write. Each public
 * helper picks a prefix for the layer that logs (app or lib) and a suffix for the record kind
 * (task, result, error, operate, status). It then calls report, which joins the prefix, the TAG's
 * string and the suffix into one tag and chooses a level. Error helpers can add an RTCErrorCode's
 * value and reason to the caller's key and values through getCommonParams. Some of them also lower
 * the level to 2 when a value matches one of two HTTP error codes. The two toString helpers turn
 * stream lists into one line of text for these records, and no state is kept between calls.
 */
package cn.rongcloud.rtc.utils;

import android.text.TextUtils;
import android.util.Pair;

import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.common.fwlog.LogSplitUtil;

import java.util.Arrays;
import java.util.List;

public class ReportUtil {

    /**
     * Names each event that can be logged. The string given to each constant, not the constant's
     * name, becomes the middle of the log tag. Renaming a constant leaves the output unchanged,
     * but changing its string changes every record that uses it.
     */
    public static enum TAG {
        JOINROOM("joinRoom"),                   // 加入房间
        JOINRTCROOMANDGETDATA("joinRTCRoomAndGetData"),      // 加入音视频房间并获取数据
        VIEWERJOINROOM("viewerJoinRoom"),
        CHATROOMKVSYNC("ChatRoomKVSync"), //聊天室信息拉取
        HATROOMKVUPDATE("ChatRoomKVUpdate"), //聊天室更新
        CHATROOMKVREMOVE("ChatRoomKVRemove"), //聊天室删除
        VIEWERQUITROOM("viewerQuitRoom"),
        REJOINROOM("rejoinRoom"),
        RELEASEROOM("releaseRoom"),
        LEAVEROOM("leaveRoom"),
        LEAVELIVE("leaveLive"),
        CREATEOFFER("createOffer"),
        SETLOCALSDP("setLocalSDP"),
        CREATEANSWER("createAnswer"),
        SETREMOTESDP("setRemoteSDP"),
        PUBLISHAVSTREAM("publishAVStream"),             //音视频流推送
        PUBLISHLIVEAVSTREAM("publishLiveAVStream"),                 //设置混流推送的流对象
        UNPUBLISHLIVEAVSTREAM("unpublishLiveAVStream"),
        SDPEXCHANGE("SDPExchange"),
        RTCPUTINNERDATA("RTCPutInnerData"),
        RTCPUTOUTERDATA("RTCPutOuterData"),
        ENGINESUBSCRIBESTREAMS("engineSubscribeStreams"), //订阅音视频流
        SUBSCRIBEAVSTREAM("subscribeAVStream"),         //订阅音视频流
        SUBSCRIBELIVEURL("subscribeLiveUrl"),           // 混流回调的音视频流对象解析为流对象并订阅
        GETRTCTOKEN("getRtcToken"),
        ENGINESUBSCRIBELIVESTREAM("engineSubscribeLiveStream"),
        SUBSCRIBELIVESTREAM("subscribeLiveStream"),     // 订阅混流推送音视频流回调
        UNSUBSCRIBEAVSTREAM("unsubscribeAVStream"),
        UNSUBSCRIBELIVESTREAM("unsubscribeLiveStream"),
        UNPUBLISHAVSTREAM("unpublishAVStream"),
        SETMICROPHONEDISABLE("setMicrophoneDisable"),
        STARTCAPTURE("startCapture"),
        STOPCAPTURE("stopCapture"),
        SWITCHCAMERA("switchCamera"),
        USESPEAKER("useSpeaker"),
        CREATEHDVIDEODECODER("createHDVideoDecoder"),  //视频解码器
        FIRSTDECODEDFRAME("firstDecodedFrame"), //第一帧解码
        DECODER("decoder"),
        CREATEHDVIDEOENCODER("createHDVideoEncoder"), //视频编码器
        RTCCONFIG("RTCConfig"),       // 记录RTC配置参数值
        RTCAUDIOCONFIG("RTCAudioConfig"),       // 输入到mediaServer的音频config参数
        RTCVIDEOCONFIG("RTCVideoConfig"),   // 输入到mediaServer的视频config参数
        RTCINIT("RTCInit"),     // RTCInit函数信息
        RTCUNINIT("RTCUnInit"), // RTCUnInit函数信息
        CHANGEAUDIOSCENARIO("changeAudioScenario"),
        SETAUDIOQUALITY("setAudioQuality"),
        ONREMOTEUSERPUBLISHRESOURCE("onRemoteUserPublishResource"),    // 远端有音视频流
        ONREMOTEUSERUNPUBLISHRESOURCE("onRemoteUserUnpublishResource"), // 远端音视频流取消推流
        ONPUBLISHLIVERESOURCE("onPublishLiveStreams"),
        ONPUBLISHCDNSTREAM("onPublishCDNStream"),
        ONUNPUBLISHCDNSTREAM("onUnpublishCDNStream"),
        ONUNPUBLISHLIVERESOURCE("onUnpublishLiveStreams"),
        ONREMOTEUSERMODIFYRESOURCE("onRemoteUserModifyResource"),
        ONREMOTEUSERJOINED("onRemoteUserJoined"),
        ONREMOTEUSERLEFT("onRemoteUserLeft"),
        ONREMOTEUSEROFFLINE("onRemoteUserOffline"),
        ONADDTRACK("onAddTrack"),
        ONFIRSTFRAME("onFirstFrame"),
        ONFIRSTAUDIOFRAMERECEIVED("onFirstAudioFrameReceived"),
        ONRECORDCAPTUREEVENT("onRecordCaptureEvent"),     // 录屏回调
        AUDIORECORDMONITOR("audioRecordMonitor"),         // 音频异常情况回调监控
        AUDIORECORDSTATUS("audioRecordStatus"),           // 音视频对象创建及核心对象释放时操作记录
        CAMERASTATUS("cameraStatus"),     // 摄像头状态回调记录
        RECORDCALLBACKMANGERLOCKER("RecordCallBackMangerLocker"),
        PINGFAILED4TIMESLEAVEROOM("pingFailed4TimesLeaveRoom"),
        IMLOGOUT("IMLogout"),
        KICKEDBYOTHERCLIENT("kickedByOtherClient"),
        RESETICE("resetICE"),
        ONICECONNECTIONCHANGE("onICEConnectionChange"),
        ONREMOVEREMOTESTREAM("onRemoveRemoteStream"),     // onRemoveRemoteStream结果
        SETMIXCONFIG("setMixConfig"),
        SETAUDIOQUALITYMIXCONFIG("setAudioQualityMixConfig"),
        SETMIXINPUTFILTERBYSTREAMS("setMixInputFilterByStreams"),
        SETMIXINPUTFILTERBYROOMIDS("setMixInputFilterByRoomIds"),
        MCUCONFIGREQUEST("mCUConfigRequest"),
        ADDPUBLISHSTREAMURL("addPublishStreamUrl"),
        REMOVEPUBLISHSTREAMURL("removePublishStreamUrl"),
        MONITORRECEIVESTAT("monitorReceiveStat"),
        MONITORLOSSSTAT("monitorLossStat"),
        MODIFYRESOURCE("modifyResource"),
        DIFFDATA("diffData"),
        DIFFSTREAM("diffStream"),
        RTCNAVIDATA("RTCNaviData"),
        MUTEALLREMOTEAUDIO("muteAllRemoteAudio"),
        KICKEDFROMSERVER("kickedFromServer"),
        SETROOMATTRIBUTEVALUE("setRoomAttributeValue"),
        DELETEROOMATTRIBUTE("deleteRoomAttribute"),
        PUT_INNER_DATA("putInnerData"),
        GETROOMATTRIBUTE("getRoomAttribute"),
        SETATTRIBUTEVALUE("setAttributeValue"),
        DELETEATTRIBUTE("deleteAttribute"),
        GETATTRIBUTE("getAttribute"),
        SETMEDIASERVERURL("setMediaServerUrl"),
        INITVIDEOVIEW("initVideoView"),
        BINDVIDEOVIEW("bindVideoView"),
        DESTROYVIDEOVIEW("destroyVideoView"),
        SETREMOTERENDERVIEW("setRemoteRenderView"),
        SETLOCALRENDERVIEW("setLocalRenderView"),
        CREATEVIDEOVIEW("createVideoView"),
        HTTP_REQUEST("httpRequest"),
        GETRTCUSERDATA("getRTCUserData"),
        REMOTEUSERTOTALCONTENTTAG("remoteUserTotalContent"),   // 远端音视频流配置信息
        SENDEVENTMESSAGE("sendEventMessage"),   // 上抛事件
        UNHANDLEDMESSAGE("unhandledMessage"),   // 未处理消息
        TRANSITIONTOSTATE("transitionToState"), // 状态机转移
        STATEMACHINE("stateMachine"),
        IMLOGIN("IMLogin"),
        PUBSUBQUEUEOFFER("PubSubQueueOffer"),
        PUBSUBQUEUECANCEL("PubSubQueueCancel"),
        PUBSUBQUEUEPOLL("PubSubQueuePoll"),
        RESUBSCRIBESTREAMS("resubscribeStreams"),
        SWITCHSTREAMTINYORNORMAL("switchStreamTinyOrNormal"),
        CREATEFILEVIDEOOUTSTREAM("createFileVideoOutStream"),
        EXCHANGEVIDEOSIZE("exchangeVideoSize"),
        RESOLUTIONCHANGED("resolutionChanged"),
        ENABLE_EAR_MONITOR("enableEarMonitor"),
        RECLAIM_EAR_MONITOR("reclaimEarMonitor"),
        OPENSLES_DEVICE_ERR("OpenSLESDeviceError"),
        JOINOTHERROOM("joinOtherRoom"),
        LEAVEOTHERROOM("leaveOtherRoom"),
        REQUESTJOINOTHERROOM("requestJoinOtherRoom"),
        RESPONSEJOINOTHERROOM("responseJoinOtherRoom"),
        FINISHOTHERROOM("finishOtherRoom"),
        CANCELREQUESTJOINOTHERROOM("cancelRequestJoinOtherRoom"),
        INVITETIMEOUT("inviteTimeout"),
        INVITE("invite"),
        ANSWER_INVITE("answerInvite"),
        CANCEL_INVITE("cancelInvite"),
        PINGFAILED4TIMESLEAVEOTHERROOM("pingFailed4TimesLeaveOtherRoom"),
        END_INVITE("endInvite"),
        INVALID_PROTOCOL("InvalidProtocol"),
        SIGNAL_NOTIFY_MSG("RtcNotifyMsg"),
        PULL_KV("PullKV"),
        UNSUB_CDN_STREAM("unSubCDNStream"),
        GET_CDN_URI("getCDNUri"),
        PLAYER_STATE("playerState"),
        PLAYER_MUTE("playerMute"),
        MCU_CONFIG("mcuConfig"),
        BROADCAST_CDN_SERVER("broadcastCDNServer"),
        ENABLE_INNER_CDN("enableInnerCDN"),
        CHANGE_CDN_VIDEO_SIZE("changeCDNVideoSize"),
        PLAYER_RECONNECT("playerReconnect"),
        SETWATERMARK("setWatermark"),
        INITWATERMARKENV("initWatermarkEnv"),
        REINITWATERMARKENV("reInitWatermarkEnv"),
        DESTROYWATERMARKENV("destroyWatermarkEnv"),
        HARDWARE_ENCODE("hardwareEncode"),
        HARDWARE_DECODE("hardwareDecode"),
        SOFT_ENCODE("softEncode"),
        SOFT_DECODE("softDecode"),
        ENCODER_SELECTED("encoderSelected"),
        DECODER_SELECTED("decoderSelected"),
        STARTMIX("startMix"),
        VIDEOVIEW_STATUS("VideoViewStatus"),
        SETMIXINGVOLUME("setMixingVolume"),
        SETPLAYBACKVOLUME("setPlaybackVolume"),
        SETPLAYBACK("setMixingPlayback"),
        SEEKTO("setMixingSeekTo"),
        STOPMIX("stopMix"),
        RESUMEMIX("resumeMix"),
        PAUSEMIX("pauseMix"),
        MIXLOOPCOUNT("setMixLoopCount"),
        MIXINGSTATECHANGED("mixingStateChanged"),
        MIXWRITE("mixWrite"),
        SETAUDIODUALMONOMODE("setAudioDualMonoMode"),
        INITSWICTHAUDIOCHANNEL("initSwitchAudioChannel"),
        DESTROYSWICTHAUDIOCHANNEL("destroySwitchAudioChannel"),
        FACE_BEAUTY_LOAD("face_bueaty_load"),
        FACE_BEAUTY_INIT("face_beauty_init"),
        FACE_BEAUTY_UNINIT("face_beauty_unInit"),
        FACE_BEAUTY_SUPPORT("face_beauty_support"),
        FACE_BEAUTY_SET_BEAUTY_OPTION("face_beauty_setBeautyOptions"),
        FACE_BEAUTY_SET_FILTER_INTENSITY("face_beauty_setFilterIntensity"),
        FACE_BEAUTY_SET_BEAUTY_FILTER("face_beauty_setBeautyFilter"),
        VOICE_BEAUTIFIER_LOAD("voice_beautifier_load"),
        VOICE_BEAUTIFIER_INIT("voice_beautifier_init"),
        VOICE_BEAUTIFIER_INIT_INTERNAL("voice_beautifier_init_internal"),
        VOICE_BEAUTIFIER_START("voice_beautifier_start"),
        VOICE_BEAUTIFIER_START_INTERNAL("voice_beautifier_start_internal"),
        VOICE_BEAUTIFIER_STOP("voice_beautifier_stop"),
        VOICE_BEAUTIFIER_UNINIT("voice_beautifier_uninit"),
        VOICE_BEAUTIFIER_ENBALE("voice_beautifier_enable"),
        VOICE_BEAUTIFIER_PROCESS("voice_beautifier_process"),
        VOICE_BEAUTIFIER_PRESET("voice_beautifier_preset"),
        VOICE_BEAUTIFIER_REPORT("voice_beautifier_report"),
        NETSTARTMIX("netstartMix"),
        NETSTOPMIX("netstopMix"),
        NETPAUSEMIX("netpauseMix"),
        NETRESUMEMIX("netresumeMix"),
        NETSEEKTO("netsetMixingSeekTo"),
        NETSETMIXINGVOLUME("netsetMixingVolume"),
        NETSETPLAYBACKVOLUME("netsetPlaybackVolume"),
        NETMIXINGSTATECHANGED("netmixingStateChanged"),
        NETPLAYERPLAY("netplayerplay"),
        NETPLAYERSTOP("netplayerstop"),
        NETPLAYERPAUSE("netplayerpause"),
        NETPLAYERRESUME("netplayerresume"),
        NETPLAYERSETVOLUME("netplayersetvolume"),
        NETPLAYERSEEK("netplayerseek"),
        NETPLAYREPORTPROGRESS("netplayreportprogress"),
        FFMPEGAUDIOMIXINIT("ffmpegAudioMixInit"),
        FFMPEGAUDIOMIXDATAINVALID("ffmpegAudioMixDataInvalid"),
        FFMPEGAUDIOMIXUNINIT("ffmpegAudioMixUninit"),
        SOUND_EFFECT_INIT("sound_effect_int"),
        SOUND_EFFECT_PROCESS("sound_effect_process"),
        SOUND_EFFECT_PITCH("sound_effect_pitch"),
        SOUND_EFFECT_TEMPO("sound_effect_tempo"),
        SOUND_EFFECT_RATE("sound_effect_rate"),
        SOUND_EFFECT_RELEASE("sound_effect_release"),
        AUDIO_ROUTE("audioroute"),
        AUDIO_DEVICE_STATUS("audioDeviceStatus"),
        AUDIO_ROUTE_TYPE("audioRouteType"),
        AUDIO_ROUTE_RESET("audioRouteReset"),
        AUDIO_ROUTE_STATE("audioRouteState"),
        AUDIO_ROUTE_HEADSET_CHANGE("audioRouteHeadsetChange"),
        AUDIO_ROUTE_BT_CHANGE("audioRouteBTChange"),
        UNLOADALLEFFECTS("unloadAllEffects"),
        UNLOADEFFECT("unloadEffect"),
        EFFECTFINISHED("effectFinished"),
        PRELOADEFFECT("preloadEffect"),
        PLAYEFFECT("playEffect"),
        PAUSEEFFECT("pauseEffect"),
        PAUSEALLEFFECTS("pauseAllEffects"),
        RESUMEEFFECT("resumeEffect"),
        RESUMEALLEFFECTS("resumeAllEffects"),
        STOPEFFECT("stopEffect"),
        STOPALLEFFECTS("stopAllEffects"),
        SETEFFECTSVOLUME("setEffectsVolume"),
        SETEFFECTVOLUMEBYID("setEffectVolumeById"),
        SET_STREAM_MUTE("setStreamMute"),
        SETCAMERAPREVIEWMIRROR("setCameraPreviewMirror"),
        SETVIDEOVIEW("setVideoView"),
        SETTRACK("setTrack"),
        UNBINDINGSINK("unbindingSink"),
        CREATEEGLFAILED("CreateEglFailed"),
        GLAPIERROR("glapierror"),
        SETVIDEOCONFIG("setVideoConfig"),   //设置音视频码率
        SETCAMERADISPLAYORIENTATION("setCameraDisplayOrientation"),
        SETFRAMEORIENTATION("setFrameOrientation"),
        ENABLETINYSTREAM("enableTinyStream"),
        SETTINYVIDEOCONFIG("setTinyVideoConfig"),
        SETCAMERAEXPOSUREPOSITIONINPREVIEW("setCameraExposurePositionInPreview"),
        SETCAMERAFOCUSPOSITIONINPREVIEW("setCameraFocusPositionInPreview"),
        ADJUSTRECORDINGVOLUME("adjustRecordingVolume"),
        SETCAMERAPARAMS("setCameraParams"),
        CAMERARUNNABLE("cameraRunnable"),
        START_SCREEN_CAPTURE("startScreenCapture"),
        STOP_SCREEN_CAPTURE("stopScreenCapture"),
        SCREEN_CAPTURE_CONFIG("screenCaptureConfig"),
        START_SCREEN_CAPTURE_ACTIVITY("startScreenCaptureActivity"),
        STOP_SCREEN_CAPTURE_ACTIVITY("stopScreenCaptureActivity"),
        RELEASERTCENGINE("ReleaseRTCEngine"),
        SWITCH_TO_AUDIENCE("switchToAudience"),
        SWITCH_TO_BROADCASTER("switchToBroadcaster"),
        SWITCH_ROLE("onSwitchRole"),
        RESETAUDIOINPUT("resetAudioInput"),
        CHANGEAUDIOINPUT("changeAudioInput"),
        AUDIOINPUTSTATUS("audioinputStatus"),
        MCU_CLIENT_ACTION("mcuClientAction"),
        QUERY_JOINED_ROOM("QueryJoinedRoom"),
        START_AUDIO_CAPTURE("startAudioCapture"),
        STOP_AUDIO_CAPTURE("stopAudioCapture"),
        EARPHONE_ENABLE("earphone_enable"),
        EARPHONE_MUSIC_MODE("earphone_music_mode"),
        EARPHONE_AUDIO_SOURCE("earphone_audio_source"),
        MEMORYHELPER("memoryhelper"),
        STARTPROBEFORENGINE("startProbeForEngine"),
        GETPROBERTCTOKEN("getProbeRTCToken"),
        STARTPROBEFORIMPL("startProbeForImpl"),
        STARTPROBEMEDIASERVER("startProbeForMediaServer"),
        STOPPROBEMEDIASERVER("stopProbeForMediaServer"),
        STOPPROBEFORIMPL("stopProbeForImpl"),
        STOPPROBEFORENGINE("stopProbeForEngine"),
        START_STATE_MACHINE("start_state_machine"),
        TIMERHEARTBEAT("TimerHeartBeat");

        /**
         * Read directly as tag.tag by report; set only by the constructor.
         */
        private String tag;

        TAG(String tag) {
            this.tag = tag;
        }

        /**
         * Exposes the same string that report joins into the log tag.
         */
        public String getTag() {
            return tag;
        }
    }

    /**
     * Prefixes mark which layer wrote the record, and report puts one before the TAG string. For
     * example, PREFIX_APP with JOINROOM and SUFFIX_TASK gives "A-joinRoom-T".
     */
    public static final String PREFIX_APP = "A-";
    public static final String PREFIX_LIB = "L-";

    /**
     * No helper here passes this prefix; it reaches the log only through the public report
     * overloads.
     */
    public static final String PREFIX_PROTOCOL = "P-";

    /**
     * Suffixes mark the record kind and end the tag. SUFFIX_ERROR is also the only suffix that
     * makes the report overload without a level pick level 1 instead of 3.
     */
    public static final String SUFFIX_OPERATE = "-O";
    public static final String SUFFIX_STATUS = "-S";
    public static final String SUFFIX_TASK = "-T";
    public static final String SUFFIX_RESULT = "-R";
    public static final String SUFFIX_ERROR = "-E";

    /**
     * Keys are pipe-separated field names matched by position to the values array. So
     * KEY_ROOMIDCODE expects exactly two values: a room id, then a code.
     */
    public static final String KEY_ROOMID = "roomId";
    public static final String KEY_CODE = "code";
    /**
     * Code written by the success shortcuts appRes(tag, roomId), libTask(tag) and both libRes
     * shortcuts.
     */
    public static final int CODE_SUCCESS = 0;
    public static final String KEY_ROOMIDCODE = "roomId|code";

    public static void appTask(TAG tag, String key, Object... values) {
        report(PREFIX_APP, tag, SUFFIX_TASK, key, values);
    }


    /**
     * Shortcut for a successful app result in a room: logs key "roomId|code" with values roomId
     * and 0, at level 3 through report.
     */
    public static void appRes(TAG tag, String roomId) {
        appRes(tag, KEY_ROOMIDCODE, roomId, CODE_SUCCESS);
    }

    /**
     * Written at level 3; the values must line up with the pipe-separated names in key.
     */
    public static void appRes(TAG tag, String key, Object... values) {
        report(PREFIX_APP, tag, SUFFIX_RESULT, key, values);
    }

    /**
     * Adds the code's value and reason to key and values, but the level depends on the code alone.
     * If the code is one of the two HTTP error codes checked by degradeLogLevel, the record is
     * written at 2; otherwise it is written at 1. The caller's other values never affect the level
     * here.
     */
    public static void appError(TAG tag, RTCErrorCode code, String key, Object... values) {
        Pair<String, Object[]> params = getCommonParams(code, key, values);
        int errorCode = code.getValue();
        int degradeLevel = degradeLogLevel(errorCode + "");
        report(PREFIX_APP, tag, SUFFIX_ERROR, degradeLevel, params.first, params.second);
    }

    /**
     * Adds code and reason like the overload above, but uses the caller's level as given, with no
     * HTTP check.
     */
    public static void appError(TAG tag, int degradeLevel, RTCErrorCode code, String key, Object... values) {
        Pair<String, Object[]> params = getCommonParams(code, key, values);
        appError(tag, degradeLevel, params.first, params.second);
    }

    /**
     * Logs only the code's value and reason under "code|desc"; the level is then chosen by the int
     * overload below.
     */
    public static void appError(TAG tag, RTCErrorCode code) {
        appError(tag, code.getValue(), code.getReason());
    }

    /**
     * Same record as the overload above, but at the caller's level.
     */
    public static void appError(TAG tag, int degradeLevel, RTCErrorCode code) {
        appError(tag, degradeLevel, code.getValue(), code.getReason());
    }

    /**
     * Turns the code into text so degradeLogLevel can compare it. The value of
     * RongRTCCodeHttpTimeoutError gives level 2, and any other code gives 1.
     */
    public static void appError(TAG tag, int code, String desc) {
        int degradeLevel = degradeLogLevel(code + "");
        report(PREFIX_APP, tag, SUFFIX_ERROR, degradeLevel, "code|desc", code, desc);
    }

    public static void appError(TAG tag, int degradeLevel, int code, String desc) {
        report(PREFIX_APP, tag, SUFFIX_ERROR, degradeLevel, "code|desc", code, desc);
    }

    /**
     * Checks every value, not only a code field. Any value whose text equals one of the HTTP error
     * codes lowers the whole record to level 2.
     */
    public static void appError(TAG tag, String key, Object... values) {
        int degradeLevel = degradeLogLevel(values);
        report(PREFIX_APP, tag, SUFFIX_ERROR, degradeLevel, key, values);
    }

    /**
     * Either branch writes at level 2 when a value matches an HTTP error code, and at 1 otherwise.
     */
    public static void appError(TAG tag, boolean preview, String key, Object... values) {
        if (!preview) {
            appError(tag, key, values);
        } else {
            int degradeLevel = degradeLogLevel(values);
            report(PREFIX_APP, tag, SUFFIX_ERROR, degradeLevel, key, values);
        }
    }

    /**
     * Starts at 1 and returns 2 at the first non-null value whose toString equals the decimal text
     * of RongRTCCodeHttpTimeoutError or RongRTCCodeHttpError. Null entries are skipped, and an
     * empty array keeps 1. Matching needs the exact text, so a code number inside a longer string
     * does not match.
     */
    private static int degradeLogLevel(Object... values) {
        int degradeLevel = 1;
        // Stops at the first match, since one match is enough to lower the level.
        for (Object object : values) {
            if (object != null) {
                String text = object.toString();
                if (text.equals(RTCErrorCode.RongRTCCodeHttpTimeoutError.getValue() + "") || text.equals(RTCErrorCode.RongRTCCodeHttpError.getValue() + "")) {
                    degradeLevel = 2; //http 超时 降级为WARN
                    break;
                }
            }
        }
        return degradeLevel;
    }

    /**
     * Writes at the caller's level with no HTTP check, and adds no code or reason.
     */
    public static void appError(TAG tag, int degradeLevel, String key, Object... values) {
        report(PREFIX_APP, tag, SUFFIX_ERROR, degradeLevel, key, values);
    }

    /**
     * Operate and status records go through the report overload without a level, so they are
     * always written at level 3.
     */
    public static void appOperate(TAG tag, String key, Object... values) {
        report(PREFIX_APP, tag, SUFFIX_OPERATE, key, values);
    }

    public static void appStatus(TAG tag, String key, Object... values) {
        report(PREFIX_APP, tag, SUFFIX_STATUS, key, values);
    }

    /**
     * Success shortcut: key "code" with value 0, written at level 3.
     */
    public static void libTask(TAG tag) {
        libTask(tag, KEY_CODE, CODE_SUCCESS);
    }

    /**
     * Task records from the lib layer, written at level 3.
     */
    public static void libTask(TAG tag, String key, Object... values) {
        report(PREFIX_LIB, tag, SUFFIX_TASK, key, values);
    }

    public static void libRes(TAG tag) {
        libRes(tag, KEY_CODE, CODE_SUCCESS);
    }

    /**
     * Logs key "roomId|code" with roomId and 0, matching appRes(tag, roomId) but with the lib
     * prefix.
     */
    public static void libRes(TAG tag, String roomId) {
        libRes(tag, KEY_ROOMIDCODE, roomId, CODE_SUCCESS);
    }

    public static void libRes(TAG tag, String key, Object... values) {
        report(PREFIX_LIB, tag, SUFFIX_RESULT, key, values);
    }

    /**
     * Warning variant: adds the code's value and reason like libError, but always writes at level
     * 2, whatever the code is.
     */
    public static void libErrorW(TAG tag, RTCErrorCode code, String key, Object... values) {
        Pair<String, Object[]> params = getCommonParams(code, key, values);
        libError(tag, 2, params.first, params.second);
    }

    /**
     * Adds code and reason, then goes through the report overload without a level. So the level is
     * 1, and unlike appError, an HTTP error code does not lower it.
     */
    public static void libError(TAG tag, RTCErrorCode code, String key, Object... values) {
        Pair<String, Object[]> params = getCommonParams(code, key, values);
        libError(tag, params.first, params.second);
    }

    /**
     * Written at level 1, because report maps SUFFIX_ERROR to 1.
     */
    public static void libError(TAG tag, String key, Object... values) {
        report(PREFIX_LIB, tag, SUFFIX_ERROR, key, values);
    }


    public static void libError(TAG tag, int degradeLevel, String key, Object... values) {
        report(PREFIX_LIB, tag, SUFFIX_ERROR, degradeLevel, key, values);
    }

    /**
     * With preview false, the record is written at the fixed error level 1. With true, the level
     * drops to 2 when any value matches an HTTP error code.
     */
    public static void libError(TAG tag, boolean preview, String key, Object... values) {
        if (!preview) {
            libError(tag, key, values);
        } else {
            int degradeLevel = degradeLogLevel(values);
            report(PREFIX_LIB, tag, SUFFIX_ERROR, degradeLevel, key, values);
        }
    }

    public static void libStatus(TAG tag, String key, Object... values) {
        report(PREFIX_LIB, tag, SUFFIX_STATUS, key, values);
    }

    /**
     * The level defaults to 3 and becomes 1 only for SUFFIX_ERROR; every other suffix, including
     * unknown ones, keeps 3. The tag is plain concatenation: "L-" + "startCapture" + "-S" gives
     * "L-startCapture-S".
     */
    public static void report(String prefix, TAG tag, String suffix, String key, Object... values) {
        int level = 3;
        if (SUFFIX_ERROR.equals(suffix)) {
            level = 1;
        }
        write(level, prefix + tag.tag + suffix, key, values);
    }

    /**
     * Builds the tag the same way but takes the level as given, which is how lowered error levels
     * reach the log.
     */
    public static void report(String prefix, TAG tag, String suffix, int level, String key, Object... values) {
        write(level, prefix + tag.tag + suffix, key, values);
    }

    /**
     * values is null only when a caller passes a null array itself, for example a lone null
     * argument to a varargs overload. It is then replaced by one empty string, so the writer never
     * receives a null array.
     */
    private static void write(int level, String tag, String key, Object... values) {
        if (values == null) {
            LogSplitUtil.write(level, tag, key, "");
        } else {
            LogSplitUtil.write(level, tag, key, values);
        }
    }

    /**
     * Extends the caller's key with "code|desc" and the values with the code's value and reason,
     * so names and values stay in step. Key "roomId" with values ["r1"] becomes "roomId|code|desc"
     * with ["r1", value, reason]. Key "roomId|" gives the same key without a doubled separator,
     * and a null or empty key gives "code|desc".
     */
    private static Pair<String, Object[]> getCommonParams(RTCErrorCode code, String key, Object... values) {
        if (TextUtils.isEmpty(key)) {
            key = "code|desc";
        } else {
            key = key + (key.endsWith("|") ? "code|desc" : "|code|desc");
        }

        Object[] _values;
        // Arrays.copyOf returns a new array two slots longer, padded with nulls, so the caller's
        // array is left untouched. A null array starts from two empty slots instead.
        if (values != null) {
            _values = Arrays.copyOf(values, values.length + 2);
        } else {
            _values = new Object[2];
        }
        // The last two slots are always filled here, so the code and its reason always come after
        // the caller's values.
        _values[_values.length - 2] = code.getValue();
        _values[_values.length - 1] = code.getReason();

        return Pair.create(key, _values);
    }

    /**
     * Joins each stream's toString with " , "; a null or empty list gives "".
     */
    public static String streamToString(List<? extends RCRTCStream> streams) {
        if (streams == null || streams.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (RCRTCStream stream : streams) {
            builder.append(stream.toString()).append(" , ");
        }

        // Removes only the final character of the last separator, so the result ends in " ,". For
        // two streams a and b it is "a , b ,".
        return builder.toString().substring(0, builder.length() - 1);
    }

    /**
     * Same joining as streamToString, except that null entries are skipped.
     */
    public static String resourceToString(List<? extends IStreamResource> resources) {
        if (resources == null || resources.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (IStreamResource stream : resources) {
            if (stream != null) {
                builder.append(stream.toString()).append(" , ");
            }
        }
        // Covers a list made only of nulls, where nothing was appended and the result is "".
        // Otherwise the same one-character trim leaves a trailing " ,".
        if (builder.length() > 0) {
            return builder.toString().substring(0, builder.length() - 1);
        }
        return "";
    }


}
