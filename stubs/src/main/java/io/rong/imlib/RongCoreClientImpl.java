// Stand-in for the IM client library's core implementation: this replacement is never a private-cloud build.
package io.rong.imlib;

public class RongCoreClientImpl {
    public static boolean isPrivateSDK() {
        return false;
    }
}
