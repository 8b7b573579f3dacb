// Stand-in for the native JNI helpers of the WebRTC engine: there is no native object to release.
package cn.rongcloud.rtc.core;

public class JniCommon {
    public static void nativeReleaseRef(long nativePointer) {
    }
}
