package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.core.VideoFrame;

/**
 * A custom capture source; it pushes its frames into the consumer given in onInit.
 */
public interface IRCRTCVideoSource {
    /**
     * Keep the consumer. Frames are pushed into it between onStart and onStop.
     */
    void onInit(IRCVideoConsumer consumer);

    void onStart();

    void onStop();

    void onDispose();

    interface IRCVideoConsumer {
        void writeFrame(VideoFrame frame);

        /**
         * Frames come in three forms: a VideoFrame, an OES texture with its transform matrix, or
         * NV21 bytes.
         */
        void writeTexture(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp);

        void writeYuvData(byte[] nv21, int width, int height, int rotation);
    }
}
