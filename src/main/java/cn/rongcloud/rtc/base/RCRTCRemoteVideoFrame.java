/*
 * Wraps one decoded remote VideoFrame together with an app-facing form chosen by the constructor:
 * raw only, three I420 plane buffers, or an RGB texture described by RTCRGBTextureBuffer. The
 * frame type records which form was built, and getters for the other forms return null. Every
 * reference is stored as passed; nothing here copies, retains or releases the frame or its
 * buffers.
 */
package cn.rongcloud.rtc.base;

import android.graphics.Matrix;

import cn.rongcloud.rtc.core.VideoFrame;

import java.nio.ByteBuffer;

/**
 * A decoded remote frame handed to the app: the raw frame, copied I420 planes (buffers reused
 * for the next frame), or an RGB texture converted from the OES one.
 */
public class RCRTCRemoteVideoFrame {

    /**
     * RAW and I420 are set by their own constructors; the texture constructor stores whatever type
     * its caller passes.
     */
    public enum RCRTCVideoFrameType {
        TEXTURE_2D,
        I420,
        RAW
    }

    /** An RGB texture with its size and matrices. */
    public static class RTCRGBTextureBuffer {
        private final int mTextureId;
        /**
         * The transform is held both as an Android Matrix and as the original float array; both
         * are stored as given and never checked against each other.
         */
        private final Matrix mTransformMatrix;
        private final float[] mOriginalMatrix;
        private final int mWidth;
        private final int mHeight;

        public RTCRGBTextureBuffer(int textureId, Matrix transformMatrix, float[] originalMatrix, int width, int height) {
            mTextureId = textureId;
            mTransformMatrix = transformMatrix;
            mOriginalMatrix = originalMatrix;
            mWidth = width;
            mHeight = height;
        }

        public int getTextureId() {
            return mTextureId;
        }

        public Matrix getTransformMatrix() {
            return mTransformMatrix;
        }

        public float[] getOriginalMatrix() {
            return mOriginalMatrix;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    private final VideoFrame mFrame;
    private final RCRTCVideoFrameType mFrameType;
    /**
     * Null unless built with the texture constructor.
     */
    private RTCRGBTextureBuffer mTextureBuffer;
    /**
     * The planes are null unless built with the I420 constructor, and they point at the caller's
     * buffers, whose contents change when those buffers are reused.
     */
    private ByteBuffer mDataY;
    private ByteBuffer mDataU;
    private ByteBuffer mDataV;

    public RCRTCRemoteVideoFrame(VideoFrame frame) {
        mFrame = frame;
        mFrameType = RCRTCVideoFrameType.RAW;
    }

    public RCRTCRemoteVideoFrame(VideoFrame frame, ByteBuffer dataY, ByteBuffer dataU, ByteBuffer dataV) {
        mFrame = frame;
        mFrameType = RCRTCVideoFrameType.I420;
        mDataY = dataY;
        mDataU = dataU;
        mDataV = dataV;
    }

    /**
     * frameType is taken as passed, so getFrameType reports the caller's choice rather than
     * anything read from textureBuffer; the plane getters stay null.
     */
    public RCRTCRemoteVideoFrame(VideoFrame frame, RTCRGBTextureBuffer textureBuffer, RCRTCVideoFrameType frameType) {
        mFrame = frame;
        mTextureBuffer = textureBuffer;
        mFrameType = frameType;
    }

    public VideoFrame getFrame() {
        return mFrame;
    }

    public RCRTCVideoFrameType getFrameType() {
        return mFrameType;
    }

    public RTCRGBTextureBuffer getTextureBuffer() {
        return mTextureBuffer;
    }

    public ByteBuffer getDataY() {
        return mDataY;
    }

    public ByteBuffer getDataU() {
        return mDataU;
    }

    public ByteBuffer getDataV() {
        return mDataV;
    }
}
