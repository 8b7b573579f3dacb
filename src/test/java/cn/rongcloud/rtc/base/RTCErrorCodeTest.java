package cn.rongcloud.rtc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class RTCErrorCodeTest {

    @Test
    public void valueOfMapsKnownServerAndUnknownCodes() {
        RTCErrorCode expired = RTCErrorCode.RongRTCCodeTokenExpired;
        assertSame(expired, RTCErrorCode.valueOf(expired.getValue()));
        // AudienceState compares the CDN answer's code with 60000: it must come back unchanged.
        assertEquals(60000, RTCErrorCode.valueOf(60000).getValue());
        // A missing resultCode is passed as -1 and the callers read getValue() at once.
        assertSame(RTCErrorCode.UnknownError, RTCErrorCode.valueOf(-1));
        // A code nobody listed keeps its number, and callers compare results with ==.
        assertEquals(123456, RTCErrorCode.valueOf(123456).getValue());
        assertSame(RTCErrorCode.valueOf(123456), RTCErrorCode.valueOf(123456));
    }
}
