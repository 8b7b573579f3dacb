package cn.rongcloud.rtc.center.stream;

import android.content.Context;

import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;

/**
 * A video stream read from a network URL (http, rtmp, rtsp), decoded as the file stream decodes a local file.
 */
public class RCNetFileVideoOutStreamImpl extends RCFileVideoOutStreamImpl {

    public RCNetFileVideoOutStreamImpl(Context context, String url, boolean replace, boolean playback, String tag,
                                       String userId, RCRTCConfigImpl config, RCMicOutputStreamImpl micStream) {
        // The URL goes where the file stream takes its path; decoding, playback and the mic mix
        // are all inherited.
        super(context, url, replace, playback, tag, userId, config, micStream);
    }
}
