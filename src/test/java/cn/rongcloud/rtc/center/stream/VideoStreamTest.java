package cn.rongcloud.rtc.center.stream;

import static cn.rongcloud.rtc.TestCallback.waitUntil;
import static cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_240_320;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCRect;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.EngineTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Camera, custom and file video streams: frames reach the frame listeners and the views. */
public class VideoStreamTest extends EngineTestBase {
    // A device whose external storage is unavailable: it has no external cache.
    private final Context mContext = new ContextWrapper(RuntimeEnvironment.getApplication()) {
        @Override
        public File getExternalCacheDir() {
            return null;
        }
    };
    private final List<VideoFrame> mViewFrames = new CopyOnWriteArrayList<>();
    private final List<RCRTCVideoFrame> mListenerFrames = new CopyOnWriteArrayList<>();
    private final RCRTCVideoView mView = new RCRTCVideoView(RuntimeEnvironment.getApplication()) {
        @Override
        public void onFrame(VideoFrame frame) {
            super.onFrame(frame);
            mViewFrames.add(frame);
        }
    };

    @Override
    public void setUp() throws Exception {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        super.setUp();
        waitUntil("default streams", () -> mEngine.getDefaultVideoStream() != null);
    }

    /** No media server: local streams need none. */
    @Override
    protected void init(RCRTCConfig config) {
        mEngine.init(mContext, config);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    // Only the engine's own streams have a track before publishing: the test gives the others the one a publish would.
    private void bind(RCVideoOutStreamImpl stream) {
        if (stream.getTrackId() == null) {
            stream.setTrack(new VideoTrack(stream.getStreamId() + "_video", new VideoSource()));
        }
        stream.setVideoView(mView);
        stream.setVideoFrameListener(frame -> {
            mListenerFrames.add(frame);
            return frame;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Camera camera(RCCameraOutputStreamImpl stream) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(stream, "mCameraManager"), "mCamera");
    }

    @Test
    public void cameraFramesReachListenerAndViewUntilStopped() throws Exception {
        recordEngineEvents();
        RCCameraOutputStreamImpl stream = (RCCameraOutputStreamImpl) mEngine.getDefaultVideoStream();
        bind(stream);
        TestCallback<Boolean> started = new TestCallback<>();
        stream.startCamera(started);
        assertNull(started.await());
        assertTrue(started.data);
        assertEquals("onLocalVideoEventNotify CAMERA_OPENED", nextEngineEvent());
        Camera camera = camera(stream);
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(1, mListenerFrames.size());
        // 480x640 (portrait) is captured as the landscape preview 640x480 turned by the front sensor's 270.
        assertEquals(640, mListenerFrames.get(0).getWidth());
        assertEquals(480, mListenerFrames.get(0).getHeight());
        assertEquals(270, mListenerFrames.get(0).getRotation());
        assertEquals(1, mViewFrames.size());

        // A smaller config at the same fps keeps the camera at 640x480; its source scales the frames to 320x240.
        stream.setVideoConfig(RCRTCVideoStreamConfig.Builder.create().setVideoResolution(RESOLUTION_240_320).build());
        assertSame(camera, camera(stream));
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(320, mViewFrames.get(1).getBuffer().getWidth());
        assertEquals(240, mViewFrames.get(1).getBuffer().getHeight());

        stream.stopCamera();
        assertFalse(stream.isCapturing());
        assertTrue(shadowOf(camera).isReleased());
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(2, mViewFrames.size());
        assertEquals("onLocalVideoEventNotify CAMERA_CLOSED", nextEngineEvent());
    }

    @Test
    public void cameraFramesReachAStreamEventListenerAlone() throws Exception {
        RCCameraOutputStreamImpl stream = (RCCameraOutputStreamImpl) mEngine.getDefaultVideoStream();
        stream.setStreamEventListener((s, frame) -> {
            mListenerFrames.add(frame);
            return frame;
        });
        TestCallback<Boolean> started = new TestCallback<>();
        stream.startCamera(started);
        assertNull(started.await());
        shadowOf(camera(stream)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(1, mListenerFrames.size());
    }

    @Test
    public void switchCameraFlipsFacingAndFailsWithOneCamera() throws Exception {
        RCCameraOutputStreamImpl stream = (RCCameraOutputStreamImpl) mEngine.getDefaultVideoStream();
        bind(stream);
        TestCallback<Boolean> started = new TestCallback<>();
        stream.startCamera(started);
        assertNull(started.await());
        TestCallback<Boolean> switched = new TestCallback<>();
        stream.switchCamera(handler(switched));
        assertNull(switched.await());
        assertFalse(switched.data);
        assertFalse(stream.isFrontCamera());
        assertTrue(stream.isCapturing());
        // Back to the front camera, unmirrored as asked.
        TestCallback<Boolean> front = new TestCallback<>();
        stream.switchCamera(1, false, handler(front));
        assertNull(front.await());
        assertTrue(front.data);
        assertFalse(ReflectionHelpers.<Boolean>getField(mView, "mMirror"));

        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        TestCallback<Boolean> failed = new TestCallback<>();
        stream.switchCamera(handler(failed));
        assertNotNull(failed.await());
    }

    private static CameraVideoCapturer.CameraSwitchHandler handler(final TestCallback<Boolean> callback) {
        return new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                callback.onSuccess(isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                callback.onFailed(cn.rongcloud.rtc.base.RTCErrorCode.UnknownError);
            }
        };
    }

    @Test
    public void publishedCameraFeedsItsTinyStreamWithNoListener() throws Exception {
        mEngine.setMediaServerUrl(mServer.start());
        join("video");
        RCCameraOutputStreamImpl stream = (RCCameraOutputStreamImpl) mEngine.getDefaultVideoStream();
        TestCallback<Void> published = new TestCallback<>();
        mEngine.publishStreams(new ArrayList<RCRTCOutputStream>(Collections.singletonList(stream)), published);
        assertNull(published.await());
        List<VideoFrame> tinyFrames = new CopyOnWriteArrayList<>();
        ((VideoTrack) stream.getTinyVideoOutStream().track).addSink(tinyFrames::add);
        TestCallback<Boolean> started = new TestCallback<>();
        stream.startCamera(started);
        assertNull(started.await());
        shadowOf(camera(stream)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(1, tinyFrames.size());
        // The tiny config is 180x240, taken by its source in the camera's orientation.
        assertEquals(240, tinyFrames.get(0).getBuffer().getWidth());
        assertEquals(180, tinyFrames.get(0).getBuffer().getHeight());
    }

    @Test
    public void customStreamPassesWrittenFramesAndRefusesBadTags() {
        RCRTCVideoStreamConfig config = RCRTCVideoStreamConfig.Builder.create().build();
        assertNull(mEngine.createVideoStream("", config));
        assertNull(mEngine.createVideoStream("bad tag", config));
        assertNull(mEngine.createVideoStream("RongCloudRTC", config));
        RCRTCVideoOutputStream stream = mEngine.createVideoStream("custom1", config);
        bind((RCVideoOutStreamImpl) stream);
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        ((RCVideoOutStreamImpl) stream).writeYuvData(nv21, 4, 2, 90);
        assertEquals(1, mListenerFrames.size());
        assertArrayEquals(nv21, mListenerFrames.get(0).getData());
        assertEquals(4, mViewFrames.get(0).getBuffer().getWidth());
        assertEquals(90, mViewFrames.get(0).getRotation());
    }

    @Test
    public void watermarkIsKeptWithoutExternalStorage() {
        RCRTCVideoOutputStream stream = mEngine.createVideoStream("custom2", RCRTCVideoStreamConfig.Builder.create().build());
        RCRTCRect rect = new RCRTCRect();
        rect.width = 0.5f;
        assertTrue(stream.setWatermark(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), rect));
        assertTrue(new File(mContext.getCacheDir(), "custom2_rc_wm_logo.png").isFile());
    }

    @Test
    public void remoteFrameListenerWithNoViewStopsWithItsTrack() {
        RCVideoInputStreamImpl stream = new RCVideoInputStreamImpl("bob", "RongCloudRTC", "bob_RongCloudRTC");
        VideoSource first = new VideoSource();
        stream.setTrack(new VideoTrack("t1", first));
        List<Object> frames = new CopyOnWriteArrayList<>();
        stream.setVideoFrameListener(frames::add);
        VideoFrame frame = new VideoFrame(new NV21Buffer(new byte[12], 4, 2, null).toI420(), 0, 1);
        first.getCapturerObserver().onFrameCaptured(frame);
        VideoSource second = new VideoSource();
        stream.setTrack(new VideoTrack("t2", second));
        first.getCapturerObserver().onFrameCaptured(frame);
        assertEquals(1, frames.size());
        second.getCapturerObserver().onFrameCaptured(frame);
        stream.release();
        second.getCapturerObserver().onFrameCaptured(frame);
        assertEquals(2, frames.size());
    }

    @Test
    public void fileStreamNeedsAnExistingFileAndDecodesItsVideo() throws Exception {
        RCRTCVideoStreamConfig config = RCRTCVideoStreamConfig.Builder.create().build();
        File file = File.createTempFile("clip", ".mp4");
        assertNull(mEngine.createFileVideoOutputStream(file.getPath() + "x", false, false, "file1", config));
        // Robolectric decodes nothing itself: its extractor and codec are told the file's one I420 4x2 frame.
        byte[] i420 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        new FileOutputStream(file).close();
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 4, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, i420);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(12, 12, (in, out) -> out.put(in)));
        RCFileVideoOutStreamImpl stream = (RCFileVideoOutStreamImpl)
                mEngine.createFileVideoOutputStream(file.getPath(), false, false, "file1", config);
        bind(stream);
        stream.start();
        waitUntil("decoded frame", () -> mListenerFrames.size() == 1);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 11, 9, 12, 10}, mListenerFrames.get(0).getData());
        stream.release();
    }
}
