package cn.rongcloud.rtc.custom;

public interface OnPcmAvailableListener {

    /**
     * The time is the chunk's position in the file; it restarts at 0 with each loop.
     */
    void onPcm(byte[] data, long presentationTimeUs);

    /** All loops are decoded. */
    void onPcmEnd();

    /**
     * More loops follow; decoding restarts from the file's start.
     */
    void onOneLoopEnd();
}
