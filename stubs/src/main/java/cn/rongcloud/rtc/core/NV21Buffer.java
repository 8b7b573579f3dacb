// Stand-in for the WebRTC NV21 buffer: NV21 bytes with plain-Java conversion to I420 and RGBA.
package cn.rongcloud.rtc.core;

public class NV21Buffer extends VideoFrame.RefCountedBuffer {
    private byte[] mData;
    private final int mWidth;
    private final int mHeight;

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        super(releaseCallback);
        mData = data;
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    // NV21 is the Y plane followed by interleaved V/U pairs, one pair per 2x2 block.
    public VideoFrame.I420Buffer toI420() {
        VideoFrame.ByteI420Buffer out = VideoFrame.ByteI420Buffer.allocate(mWidth, mHeight);
        byte[] dst = out.getData();
        int ySize = mWidth * mHeight;
        int cw = (mWidth + 1) / 2;
        int chroma = out.chromaSize();
        System.arraycopy(mData, 0, dst, 0, ySize);
        for (int i = 0; i < chroma; i++) {
            int src = ySize + (i / cw) * cw * 2 + (i % cw) * 2;
            dst[ySize + chroma + i] = mData[src];
            dst[ySize + i] = mData[src + 1];
        }
        return out;
    }

    public JavaRGBABuffer toRGBA() {
        byte[] rgba = new byte[mWidth * mHeight * 4];
        int ySize = mWidth * mHeight;
        int cw = (mWidth + 1) / 2;
        for (int row = 0; row < mHeight; row++) {
            for (int col = 0; col < mWidth; col++) {
                int uv = ySize + (row / 2) * cw * 2 + (col / 2) * 2;
                int c = 298 * ((mData[row * mWidth + col] & 0xff) - 16);
                int v = (mData[uv] & 0xff) - 128;
                int u = (mData[uv + 1] & 0xff) - 128;
                int p = (row * mWidth + col) * 4;
                rgba[p] = clamp((c + 409 * v + 128) >> 8);
                rgba[p + 1] = clamp((c - 100 * u - 208 * v + 128) >> 8);
                rgba[p + 2] = clamp((c + 516 * u + 128) >> 8);
                rgba[p + 3] = (byte) 0xff;
            }
        }
        return JavaRGBABuffer.wrapFromData(mWidth, mHeight, rgba);
    }

    static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }
}
