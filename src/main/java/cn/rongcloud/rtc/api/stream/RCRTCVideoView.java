package cn.rongcloud.rtc.api.stream;

import android.content.Context;
import android.util.AttributeSet;

import cn.rongcloud.rtc.api.stream.view.RCRTCBaseView;

/**
 * The surface-style video view; it is also where the live player draws a CDN stream, which sets the
 * video size and sample aspect ratio.
 */
public class RCRTCVideoView extends RCRTCBaseView {
    private int mVideoWidth;
    private int mVideoHeight;
    private int mSarNum;
    private int mSarDen;

    public RCRTCVideoView(Context context) {
        super(context);
    }

    public RCRTCVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each setter requests a new layout, so the view measures itself again with the new values.
     */
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        requestLayout();
    }

    /**
     * num:den is the pixel shape of the video, for example 1:1 for square pixels.
     */
    public void setVideoSampleAspectRatio(int num, int den) {
        mSarNum = num;
        mSarDen = den;
        requestLayout();
    }
}
