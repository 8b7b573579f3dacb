/*
 * Adds no behaviour over RCRTCBaseView: both constructors only pass through, so rendering and
 * frame handling all come from the base view.
 */
package cn.rongcloud.rtc.api.stream;

import android.content.Context;
import android.util.AttributeSet;

import cn.rongcloud.rtc.api.stream.view.RCRTCBaseView;

/**
 * The texture-style video view.
 */
public class RCRTCTextureView extends RCRTCBaseView {
    public RCRTCTextureView(Context context) {
        super(context);
    }

    public RCRTCTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
