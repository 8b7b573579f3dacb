/*
 * Declares what the engine asks of its media layer: listeners and probe control, audio settings,
 * and renegotiations. Each renegotiation takes the full publish and subscribe lists, which one
 * offer describes together. Each renegotiation carries its room, session and callback in a
 * MediaCommonParams, while the live-subscribe methods take those values directly.
 */
package cn.rongcloud.rtc.webrtc;

import android.util.Pair;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.probe.IRCRTCProbeTestListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.List;

/**
 * The WebRTC peer connection engine: it builds the local offer for the current publish and
 * subscribe lists, exchanges it with the media server and applies the answer. Callbacks may come
 * on any thread.
 */
public interface IWebRTCCore {
    void setRTCProbeTestListener(IRCRTCProbeTestListener listener);

    /**
     * A non-null listener gets status reports about once a second; null stops them.
     */
    void setRTCStatusReportListener(IRCRTCStatusReportListener listener);

    /** The network probe against the media server's echo endpoints; its reports go to the probe listener. */
    void startProbeTest(IRCRTCResultCallback callback);

    void stopProbeTest(IRCRTCResultCallback callback);

    void updateAudioConstraints(MediaConstraints constraints);

    void setEarphoneOn(boolean on, IRCRTCResultCallback callback);

    /**
     * allPubStreams is every stream that stays published and newStreams the ones just added; the
     * callback gets the server's publish list and, when the answer's urls have one, the live info.
     */
    void publishStream(List<? extends RCRTCOutputStream> allPubStreams, List<? extends RCRTCOutputStream> newStreams,
                       List<? extends IStreamResource> subStreams,
                       MediaCommonParams<IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>>> params);

    /**
     * The offer is built from the remaining streams; the callback gets the server's publish list.
     */
    void unpublishedStreams(List<? extends RCRTCOutputStream> remainingPubStreams, List<? extends IStreamResource> subStreams,
                            List<? extends RCRTCOutputStream> unpublishedStreams,
                            MediaCommonParams<IRCRTCResultDataCallback<List<MediaResourceInfo>>> params);

    void subscribeStreams(List<? extends RCRTCOutputStream> pubStreams, List<? extends IStreamResource> allSubStreams,
                          MediaCommonParams<IRCRTCResultCallback> params);

    /**
     * With needExchangeSDP false, the removed streams' tracks are released locally and success is
     * reported without contacting the server.
     */
    void unsubscribeStreams(List<? extends RCRTCOutputStream> pubStreams, List<? extends IStreamResource> remainingSubStreams,
                            List<? extends RCRTCInputStream> removedStreams, boolean needExchangeSDP,
                            MediaCommonParams<IRCRTCResultCallback> params);

    /**
     * Only the published streams' sizes go to the server, through signaling rather than an SDP
     * offer.
     */
    void exchangeVideoSize(List<? extends IStreamResource> pubStreams, List<? extends IStreamResource> subStreams,
                           MediaCommonParams<IRCRTCResultCallback> params);

    /**
     * The callback gets the whole exchange result, including the answer SDP, the urls and the
     * publish list.
     */
    void exchangeRemoteSDP(boolean forceSendSignal, List<? extends RCRTCOutputStream> pubStreams,
                           List<? extends IStreamResource> subStreams,
                           MediaCommonParams<IRCRTCResultDataCallback<ExchangeSDPDataResult>> params);

    /**
     * Renegotiates with the current lists after a reconnect; the callback receives what
     * publishStream's callback would.
     */
    void reconnectConnection(boolean forceSendSignal, List<? extends RCRTCOutputStream> pubStreams,
                             List<? extends IStreamResource> subStreams,
                             MediaCommonParams<IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>>> params);

    /**
     * Subscribes as audience to a live url; the callback gets the live mix entries that the server
     * publishes.
     */
    void subscribeLiveUrl(String liveUrl, RCRTCAVStreamType avStreamType, String roomId,
                          List<? extends IStreamResource> subscribedStreams, String sessionId, String clientSessionId,
                          IRCRTCResultDataCallback<List<MediaResourceInfo>> callback);

    void subscribeLiveStream(List<? extends IStreamResource> subStreams, String sessionId, String clientSessionId,
                             RCRTCAVStreamType avStreamType, IRCRTCResultCallback callback);
}
