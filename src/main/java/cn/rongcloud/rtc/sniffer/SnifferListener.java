/*
 * Callback for a sniff: success delivers the ordered hosts, failure carries nothing.
 */
package cn.rongcloud.rtc.sniffer;

public interface SnifferListener {
    void onSuccess(SnifferInfo info);

    void onFailed();
}
