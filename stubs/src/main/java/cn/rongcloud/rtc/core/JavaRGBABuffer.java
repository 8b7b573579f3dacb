// Stand-in for the media engine's RGBA buffer: RGBA bytes with plain-Java conversion to I420.
package cn.rongcloud.rtc.core;

public class JavaRGBABuffer extends VideoFrame.RefCountedBuffer {
    private final int mWidth;
    private final int mHeight;
    private final byte[] mData;

    private JavaRGBABuffer(int width, int height, byte[] data) {
        super(null);
        mWidth = width;
        mHeight = height;
        mData = data;
    }

    public static JavaRGBABuffer wrapFromData(int width, int height, byte[] data) {
        return new JavaRGBABuffer(width, height, data);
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

    // BT.601 limited range; each U/V sample is taken from the top-left pixel of its 2x2 block.
    public VideoFrame.I420Buffer toI420() {
        VideoFrame.ByteI420Buffer out = VideoFrame.ByteI420Buffer.allocate(mWidth, mHeight);
        byte[] dst = out.getData();
        int ySize = mWidth * mHeight;
        int cw = (mWidth + 1) / 2;
        int chroma = out.chromaSize();
        for (int row = 0; row < mHeight; row++) {
            for (int col = 0; col < mWidth; col++) {
                int p = (row * mWidth + col) * 4;
                int r = mData[p] & 0xff;
                int g = mData[p + 1] & 0xff;
                int b = mData[p + 2] & 0xff;
                dst[row * mWidth + col] = NV21Buffer.clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (row % 2 == 0 && col % 2 == 0) {
                    int i = (row / 2) * cw + col / 2;
                    dst[ySize + i] = NV21Buffer.clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    dst[ySize + chroma + i] = NV21Buffer.clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }
}
