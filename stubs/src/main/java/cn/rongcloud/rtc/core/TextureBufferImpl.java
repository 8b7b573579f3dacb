// Stand-in for the WebRTC texture buffer: a GL texture id with its type, size and transform (no GL here).
package cn.rongcloud.rtc.core;

import android.graphics.Matrix;
import android.os.Handler;

import java.util.Arrays;

public class TextureBufferImpl extends VideoFrame.RefCountedBuffer implements VideoFrame.TextureBuffer {
    private final int mWidth;
    private final int mHeight;
    private Type mType;
    private int mTextureId;
    private Matrix mTransformMatrix;
    private final float[] mOriginalMatrix;

    /**
     * toI420Handler and yuvConverter are ignored; WebRTC's toI420 runs that converter on that
     * handler.
     */
    public TextureBufferImpl(int width, int height, Type type, int textureId, Matrix transformMatrix,
                             Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        super(releaseCallback);
        mWidth = width;
        mHeight = height;
        mType = type;
        mTextureId = textureId;
        mTransformMatrix = transformMatrix;
        mOriginalMatrix = transformMatrix == null ? new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}
                : RendererCommon.convertMatrixFromAndroidGraphicsMatrix(transformMatrix);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getTextureId() {
        return mTextureId;
    }

    public void setTextureId(int textureId) {
        mTextureId = textureId;
    }

    public void setType(Type type) {
        mType = type;
    }

    public Matrix getTransformMatrix() {
        return mTransformMatrix;
    }

    public void setTransformMatrix(Matrix transformMatrix) {
        mTransformMatrix = transformMatrix;
    }

    // The 4x4 transform as given at construction; callers may write into it.
    public float[] getOriginalMatrix() {
        return mOriginalMatrix;
    }

    // Without GL the texture cannot be read back: the result is a black frame of the same size.
    public VideoFrame.I420Buffer toI420() {
        VideoFrame.ByteI420Buffer out = VideoFrame.ByteI420Buffer.allocate(mWidth, mHeight);
        Arrays.fill(out.getData(), mWidth * mHeight, out.getData().length, (byte) 128);
        return out;
    }
}
