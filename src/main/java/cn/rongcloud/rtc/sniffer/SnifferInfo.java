package cn.rongcloud.rtc.sniffer;

import java.util.List;

/**
 * The result of a sniff: media server hosts, best first.
 */
public class SnifferInfo {
    /**
     * Held as given, not copied. An empty list means there is nothing to reorder.
     */
    private final List<String> mOrderedHosts;

    public SnifferInfo(List<String> orderedHosts) {
        mOrderedHosts = orderedHosts;
    }

    public List<String> getOrderedHosts() {
        return mOrderedHosts;
    }
}
