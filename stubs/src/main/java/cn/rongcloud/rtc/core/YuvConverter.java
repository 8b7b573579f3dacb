// Stand-in for the WebRTC YUV converter: texture buffers carry one; it does no GL conversion.
package cn.rongcloud.rtc.core;

public class YuvConverter {
}
