// Stand-in for the media engine's EGL context failure: thrown when an EGL context cannot be made.
package cn.rongcloud.rtc.core;

public class CreateEglContextException extends RuntimeException {
    public CreateEglContextException(String message) {
        super(message);
    }
}
