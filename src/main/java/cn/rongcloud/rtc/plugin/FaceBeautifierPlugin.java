package cn.rongcloud.rtc.plugin;

import android.content.Context;

import cn.rongcloud.rtc.api.stream.RCRTCVideoFrameType;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;

/** Optional beauty filter, loaded by PluginUtils when a plugin is on the classpath. */
public interface FaceBeautifierPlugin {

    /**
     * Implementations need a public no-argument constructor, because PluginUtils creates them by
     * reflection.
     */
    void init(Context context);

    void unInit();

    void start();

    void stop();

    /** Edits the frame in place; facing is 1 for the front camera, 0 for the back one. */
    void processFrame(RCRTCVideoFrame frame, RCRTCVideoFrameType type, int facing);
}
