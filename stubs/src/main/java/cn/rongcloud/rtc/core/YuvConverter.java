// Stand-in for the WebRTC YUV converter: texture buffers carry one, the GL conversion itself is not rebuilt.
package cn.rongcloud.rtc.core;

public class YuvConverter {
}
