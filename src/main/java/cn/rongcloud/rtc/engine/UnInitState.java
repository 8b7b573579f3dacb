package cn.rongcloud.rtc.engine;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCScreenShareOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoOutStreamImpl;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.module.camera.CameraManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetUtils;
import cn.rongcloud.rtc.webrtc.WebRTCCoreImpl;

/**
 * The initial state: the engine is not initialised. It takes the init (1000) and the IM login (1010);
 * everything else falls through to RTCEngineImpl.unhandledMessage.
 */
public class UnInitState extends AbstractBaseState {
    private static final String TAG = "UnInitState";

    public UnInitState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public String getName() {
        return "UnInitState";
    }

    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper obj) {
        switch (msg.what) {
            case 1000: {
                Context context = (Context) obj.getData(0);
                // Config and user data are set before initDefaultStreams, which does nothing
                // without mConfig.
                mEngine.mContext = context;
                mEngine.mConfig = (RCRTCConfigImpl) obj.getData(1);
                mEngine.mAudioConfig = (RCAudioStreamConfigImpl) obj.getData(2);
                mEngine.mRTCCore = new WebRTCCoreImpl();
                initDefaultStreams();
                mEngine.initFaceBeautyPlugin(context);
                mEngine.initVoiceBeautyPlugin(context);
                NetUtils.registerNetStateListener(context);
                // A waiter may wake before the transition to IdleState takes effect. Whatever it
                // sends queues behind this message, so IdleState receives it.
                mEngine.notifyAndReInitCountDownLatch();
                transitionTo(mEngine.mIdleState);
                return true;
            }
            case 1010:
                // A login before init only records the user. The streams wait for init.
                imLogin((String) obj.getData(0), (String) obj.getData(1));
                return true;
            default:
                return false;
        }
    }

    /** A login of another user drops the streams of the last one; the new user's come with init. */
    void imLogin(String userId, String token) {
        // Logging in again as the same user keeps the existing streams.
        if (!TextUtils.equals(userId, mEngine.mUserId)) {
            releaseDefaultStreams();
        }
        mEngine.mUserId = userId;
        mEngine.mToken = token;
    }

    /**
     * The engine's own microphone, camera and screen-share streams of the logged-in user. They need
     * the init's config and the user id, so they are made by whichever of init and login comes last.
     */
    void initDefaultStreams() {
        // Nothing happens until both config and user id exist, or once the audio stream exists.
        // Calling it twice is harmless.
        if (mEngine.mConfig == null || TextUtils.isEmpty(mEngine.mUserId) || mEngine.mDefaultAudioStream != null) {
            return;
        }
        FinLog.d(TAG, "initDefaultStreams userId: " + mEngine.mUserId);
        mEngine.mDefaultAudioStream = new RCMicOutputStreamImpl(mEngine.mUserId, mEngine.mAudioConfig);
        mEngine.mDefaultVideoStream = new RCCameraOutputStreamImpl(mEngine.mUserId, new CameraManager(mEngine.mContext));
        giveVideoTrack(mEngine.mDefaultVideoStream);
        mEngine.bindCameraBeauty();
        // Below LOLLIPOP, screenShareOutputStream stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mEngine.screenShareOutputStream = new RCScreenShareOutputStreamImpl(mEngine.mUserId);
            giveVideoTrack(mEngine.screenShareOutputStream);
        }
    }

    /**
     * The engine's own video streams have their track from the start, so a view shows the capture before publishing;
     * their source hands its frames to the stream's pre-encode hook (the camera's feeds its tiny stream).
     */
    private static void giveVideoTrack(RCVideoOutStreamImpl stream) {
        VideoSource source = new VideoSource();
        source.setPreVideoEncodeSink(stream);
        // The track id is the stream id plus "_video".
        stream.setTrack(new VideoTrack(stream.getStreamId() + "_video", source));
    }

    void releaseDefaultStreams() {
        release(mEngine.mDefaultAudioStream);
        release(mEngine.mDefaultVideoStream);
        release(mEngine.screenShareOutputStream);
        // The fields are nulled so that initDefaultStreams can build new streams. release skips
        // streams that are already null.
        mEngine.mDefaultAudioStream = null;
        mEngine.mDefaultVideoStream = null;
        mEngine.screenShareOutputStream = null;
    }

    private static void release(RCStreamImpl stream) {
        if (stream != null) {
            stream.release();
        }
    }

    /** The IM user signed out or was logged in elsewhere: the engine forgets the user and its streams. */
    void imSignOut() {
        FinLog.i(TAG, "imSignOut userId: " + mEngine.mUserId);
        // With mUserId null, initDefaultStreams makes nothing until the next login.
        releaseDefaultStreams();
        mEngine.mUserId = null;
        mEngine.mToken = null;
    }
}
