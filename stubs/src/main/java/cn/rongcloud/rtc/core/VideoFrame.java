// Stand-in for the WebRTC video frame: a buffer with rotation, timestamp and the encoder mirror flag.
package cn.rongcloud.rtc.core;

import android.graphics.Matrix;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoFrame {
    private Buffer mBuffer;
    private final int mRotation;
    private final long mTimestampNs;
    private boolean mMirror;

    public interface Buffer {
        int getWidth();

        int getHeight();

        I420Buffer toI420();

        void retain();

        void release();
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();

        // The three planes Y, U, V back to back.
        byte[] getData();

        void updateData(byte[] data);
    }

    public interface TextureBuffer extends Buffer {
        enum Type { OES, RGB }

        int getTextureId();

        Matrix getTransformMatrix();
    }

    /**
     * A null buffer or a rotation that is not a multiple of 90 is accepted here, unlike WebRTC,
     * whose constructor throws IllegalArgumentException.
     */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        mBuffer = buffer;
        mRotation = rotation;
        mTimestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return mBuffer;
    }

    public void setBuffer(Buffer buffer) {
        mBuffer = buffer;
    }

    public int getRotation() {
        return mRotation;
    }

    public long getTimestampNs() {
        return mTimestampNs;
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    // Reference count shared by the buffers: starts at 1, the release callback runs when it reaches 0.
    abstract static class RefCountedBuffer implements Buffer {
        private final AtomicInteger mRefCount = new AtomicInteger(1);
        private final Runnable mReleaseCallback;

        RefCountedBuffer(Runnable releaseCallback) {
            mReleaseCallback = releaseCallback;
        }

        public void retain() {
            mRefCount.incrementAndGet();
        }

        public void release() {
            if (mRefCount.decrementAndGet() == 0 && mReleaseCallback != null) {
                mReleaseCallback.run();
            }
        }
    }

    // I420 frame in one byte array: Y (width x height), then U and V (each half width x half height).
    static final class ByteI420Buffer extends RefCountedBuffer implements I420Buffer {
        private final int mWidth;
        private final int mHeight;
        private byte[] mData;

        ByteI420Buffer(int width, int height, byte[] data) {
            super(null);
            mWidth = width;
            mHeight = height;
            mData = data;
        }

        /**
         * The planes live in a heap byte array here, unlike WebRTC's JavaI420Buffer.allocate,
         * which takes a direct buffer from native memory.
         */
        static ByteI420Buffer allocate(int width, int height) {
            return new ByteI420Buffer(width, height, new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)]);
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public ByteBuffer getDataY() {
            return ByteBuffer.wrap(mData, 0, mWidth * mHeight).slice();
        }

        public ByteBuffer getDataU() {
            return ByteBuffer.wrap(mData, mWidth * mHeight, chromaSize()).slice();
        }

        public ByteBuffer getDataV() {
            return ByteBuffer.wrap(mData, mWidth * mHeight + chromaSize(), chromaSize()).slice();
        }

        public int getStrideY() {
            return mWidth;
        }

        public int getStrideU() {
            return (mWidth + 1) / 2;
        }

        public int getStrideV() {
            return (mWidth + 1) / 2;
        }

        public byte[] getData() {
            return mData;
        }

        public void updateData(byte[] data) {
            mData = data;
        }

        public I420Buffer toI420() {
            retain();
            return this;
        }

        int chromaSize() {
            return ((mWidth + 1) / 2) * ((mHeight + 1) / 2);
        }
    }
}
