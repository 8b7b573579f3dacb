/*
 * Holds one local frame's size, rotation, timestamp, and either texture details or a byte array,
 * in a mutable holder. The texture constructor delegates to the byte constructor with null data,
 * then fills the texture fields, so a texture frame carries no bytes. A byte frame keeps textureId
 * at -1 and a null texture type. Each setter replaces a field in place, and arrays are kept by
 * reference.
 */
package cn.rongcloud.rtc.base;

/**
 * A local capture frame, either a GL texture (textureId != -1) or NV21/I420/RGBA bytes, that
 * frame listeners and the beauty plugin may edit or replace. The holder is reused for every frame.
 */
public class RCRTCVideoFrame {

    public enum Type {
        RGB,
        OES
    }

    private int mWidth;
    private int mHeight;
    private int mRotation;
    private long mTimestamp;
    /**
     * Stays -1 for the byte and no-argument constructors, since only the texture constructor
     * overwrites it.
     */
    private int mTextureId = -1;
    private Type mTextureType;
    private float[] mTransformMatrix;
    private byte[] mData;

    /**
     * Leaves the sizes, rotation and timestamp at 0 and the data and texture type null, for a
     * holder filled through setters.
     */
    public RCRTCVideoFrame() {
    }

    public RCRTCVideoFrame(int width, int height, int rotation, long timestamp, int textureId, Type type,
                           float[] transformMatrix) {
        // The shared fields and null data are set first, and the texture fields are written
        // afterwards, so the chained call cannot reset them.
        this(width, height, rotation, timestamp, null);
        mTextureId = textureId;
        mTextureType = type;
        mTransformMatrix = transformMatrix;
    }

    public RCRTCVideoFrame(int width, int height, int rotation, long timestamp, byte[] data) {
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
        mTimestamp = timestamp;
        mData = data;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getRotation() {
        return mRotation;
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public int getTextureId() {
        return mTextureId;
    }

    public void setTextureId(int textureId) {
        mTextureId = textureId;
    }

    public Type getTextureType() {
        return mTextureType;
    }

    public void setTextureType(Type textureType) {
        mTextureType = textureType;
    }

    public float[] getTransformMatrix() {
        return mTransformMatrix;
    }

    public void setTransformMatrix(float[] transformMatrix) {
        mTransformMatrix = transformMatrix;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }
}
