// Stand-in for the native KTV channel handler: keeps the left, the right or the average of stereo 16-bit PCM on both channels.
package cn.rongcloud.rtc.jni.audio;

import cn.rongcloud.rtc.api.AudioDualMonoMode;

public class RCAudioChannelHandler {

    private static final int LEFT = AudioDualMonoMode.getValue(AudioDualMonoMode.AUDIO_DUAL_MONO_L);
    private static final int RIGHT = AudioDualMonoMode.getValue(AudioDualMonoMode.AUDIO_DUAL_MONO_R);
    private static final int MIX = AudioDualMonoMode.getValue(AudioDualMonoMode.AUDIO_DUAL_MONO_MIX);

    private boolean mInit;

    public boolean isNativeAudioTrackInit() {
        return mInit;
    }

    public void createAudioTrackHandler() {
        mInit = true;
    }

    public void destroyAudioTrackHandler() {
        mInit = false;
    }

    /** Changes stereoPcm in place and returns it; other modes leave it as it is. */
    public byte[] handleKtvTrackMode(byte[] stereoPcm, int dualMonoMode) {
        if (stereoPcm == null || (dualMonoMode != LEFT && dualMonoMode != RIGHT && dualMonoMode != MIX)) {
            return stereoPcm;
        }
        for (int i = 0; i + 3 < stereoPcm.length; i += 4) {
            int l = (short) ((stereoPcm[i] & 0xff) | (stereoPcm[i + 1] << 8));
            int r = (short) ((stereoPcm[i + 2] & 0xff) | (stereoPcm[i + 3] << 8));
            int s = dualMonoMode == LEFT ? l : dualMonoMode == RIGHT ? r : (l + r) / 2;
            stereoPcm[i] = stereoPcm[i + 2] = (byte) s;
            stereoPcm[i + 1] = stereoPcm[i + 3] = (byte) (s >> 8);
        }
        return stereoPcm;
    }
}
