package cn.rongcloud.rtc.center.stream;

import android.content.Context;

import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;

/**
 * A video stream read from a local media file. The file's audio replaces or is mixed into the
 * microphone stream (replace) and may be played locally (playback).
 */
public class RCFileVideoOutStreamImpl extends RCVideoOutStreamImpl implements RCRTCFileVideoOutputStream {
    protected final Context mContext;
    protected final String mPath;
    protected final boolean mReplace;
    protected final boolean mPlayback;
    protected final RCRTCConfigImpl mConfig;
    protected final RCMicOutputStreamImpl mMicStream;

    public RCFileVideoOutStreamImpl(Context context, String path, boolean replace, boolean playback, String tag,
                                    String userId, RCRTCConfigImpl config, RCMicOutputStreamImpl micStream) {
        super(tag, userId);
        mContext = context;
        mPath = path;
        mReplace = replace;
        mPlayback = playback;
        mConfig = config;
        mMicStream = micStream;
    }
}
