/*
 * Sends the RTC signaling HTTP calls to a media server and turns the JSON answers into callback
 * results: SDP exchange on joining or publishing, live subscription, leaving, resolution reports,
 * MCU and CDN configuration, client actions, echo probes and billing reports. The server address
 * comes from one of three sources: a cluster address learned from a successful answer, a URL set
 * by the caller, or the IM client's navigation. Navigation is parsed into an ordered list whose
 * first entry is the primary and whose other entries are backups, and a sniff on reconnect can put
 * discovered hosts in front. sendSDPOffer, subscribeLive, changeResolution and quit move along
 * that list by backupIndex when a request fails, and sendSDPOffer also refreshes a rejected token
 * once through the IM signal wrapper. The token, the server list, the cluster address and the
 * static mediaServer are shared by these calls, and a resultCode of 10000 in the body marks
 * success.
 */
package cn.rongcloud.rtc.signal;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.SubscribeLiveDataResult;
import cn.rongcloud.rtc.sniffer.SnifferInfo;
import cn.rongcloud.rtc.sniffer.SnifferListener;
import cn.rongcloud.rtc.sniffer.SnifferManager;
import cn.rongcloud.rtc.utils.DeviceUtils;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.ILocalVideoStreamResource;
import cn.rongcloud.rtc.webrtc.IRemoteVideoStreamResource;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.common.RLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaSignalWrapper {

  private static final String TAG = "MediaSignalWrapper";

  // 第三方私有云配置地址
  private static String RONG_RTC_CONFIG_SERVER_URL = "MESERVER";
  /**
   * Sent as the RoomType header by subscribeLive whatever room the caller is in; quitLive passes
   * its own roomType argument instead.
   */
  private static final int LIVE_ROOM_TYPE = 2;

  /**
   * Value of resultCode in a response body that means success. A request can reach onResponse and
   * still fail on this check; transport failures arrive separately through onFailure with a code
   * that is mapped with RTCErrorCode.valueOf.
   */
  private static final int RESPONSE_OK = 10000;
  /**
   * Supplies the current user id for headers and for publish-list parsing, and the synchronous
   * token refresh that sendSDPOffer uses after a token error.
   */
  private IMSignalWrapper mImSignal;

  // 媒体服务器，具体的流的交互地址来自于服务返回结果
  private static String RONG_RTC_MEDIA_SERVER_URL = "";

  /**
   * May be null until navigation is parsed. Request paths with failover send their next attempt to
   * the entry at backupIndex + 1. changeMediaServer2ClusterId may put a cluster address at index
   * 0, and a sniff may put discovered hosts in front.
   */
  private String[] mOrderedMediaServer; // 构造媒体服务器负载列表，项目第一个是主，剩余为备冗

  /**
   * Example: the list [a, b] with this at 0 and a sniff returning [h1, h2, h3] becomes [h1, h2,
   * h3, a, b] with this at 3. A later sniff returning [h4] gives [h4, a, b] with this at 1, so
   * hosts from the earlier sniff are dropped rather than piled up.
   */
  private int mediaServerIndex; // 嗅探结果之后的原有服务器起始位置

  /**
   * Static, so it is shared by all instances and survives until reset(). A non-empty value makes
   * parseVoIPInfo skip navigation and build a one-entry list from it, and onIMConnectChanged only
   * sniffs when it is set.
   */
  private static String mediaServer; // 媒体服务器的地址

  // SDP 交换的URL
  private static String EXCHANGE_SDP = "/exchange";
  // 探测RTC 媒体服务
  private static String RTC_PROBE_START = "/rtc/media/echo/start";
  // 结束RTC 媒体服务
  private static String RTC_PROBE_STOP = "/rtc/media/echo/stop";
  // 退出 RTC 会议
  private static String EXIT = "/exit";
  // 订阅直播流
  private final String SUBSCRIBE_LIVE_SDP = "/broadcast/subscribe ";
  // 退出直播订阅
  private final String EXIT_LIVE = "/broadcast/exit ";
  // 修改上行分辨率
  private static String CHANGERESOLUTION = "/server/resolution/change";
  // 媒体服务器地址
  private String clusterId;

  /**
   * Read from navigation. It stays 0 when navigation was not parsed or had no RTC engine, and
   * getMaxStreamCount turns 0 into 30.
   */
  private int maxStreamCount; // 最大允许的流的数目
  // engine type of RTC
  private static final int ENGINE_RTC = 4;

  private static final String FEATURE_SUPPORT_OBFUSCATION = "Udp-Obfuscation";

  /**
   * Header carrying the caller's client session id on requests built by getRequestBuilder.
   */
  private static final String HEAD_CLIENT_SESSION_ID = "Client-Session-Id";
  /**
   * Header set to the current time in milliseconds, so two requests built in the same millisecond
   * carry the same value.
   */
  private static final String HEAD_REQUEST_ID = "Request-Id";

  /**
   * Put by solveAddress in front of server entries with no "http" in them, and in front of the
   * billing URL taken from an exchange answer.
   */
  private static final String PREFIX_HTTPS = "https://";

  private IUpdateUdpObfuscationKeyListener mObfuscationKeyListener;

  /**
   * Sent in headers and in the exchange body. quit clears it before its request goes out, and
   * sendSDPOffer replaces it after a token refresh. While it is empty, reportWisseInfo returns
   * without sending and sendSDPOffer fails with RongRTCCodeRTCTokenIsNull.
   */
  private String rtcToken;

  /**
   * Set when a sniff starts and cleared by either sniff callback.
   */
  private boolean isSniffing; // 是否正在嗅探

  /**
   * Starts at 0, so the first CONNECTED event passes the two-hour check in onIMConnectChanged.
   */
  private long lastSnifferTime = 0L;      // 最近一次嗅探时间

  /**
   * 7,200,000 ms: the least time between two sniffs started by onIMConnectChanged.
   */
  private final int TWO_HOURS = 2 * 60 * 60 * 1000;

  // 计费上报地址
  private String mWisse;

  /**
   * Only stores its collaborators. Navigation is parsed later, on the first CONNECTED event or on
   * the first getMediaServer call that finds no list.
   */
  public MediaSignalWrapper(IMSignalWrapper imSignal, IUpdateUdpObfuscationKeyListener obfuscationKeyListener) {
    this.mObfuscationKeyListener = obfuscationKeyListener;
    this.mImSignal = imSignal;
  }

  public String getRtcToken() {
    return this.rtcToken;
  }

  /**
   * The status report shows the token only when it is null or empty; any other value is masked.
   */
  public void setRtcToken(String rtcToken) {
    ReportUtil.libStatus(ReportUtil.TAG.GETRTCTOKEN,
        "desc",
        "MediaSignalWrapper.setRtcToken : " + (TextUtils.isEmpty(rtcToken) ? rtcToken : "******"));
    this.rtcToken = rtcToken;
  }

  /**
   * Writes the static field, so the URL applies to every instance. getMediaServer returns it as
   * given, after a known clusterId and before the ordered list, and parseVoIPInfo uses it in place
   * of navigation.
   */
  public void setMediaServerUrl(String mediaServerUrl) {
    this.RONG_RTC_MEDIA_SERVER_URL = mediaServerUrl;
    FinLog.d(TAG, "setMediaServerUrl as:: "+ mediaServerUrl );
  }

  /**
   * Picks the address for a new request in this order: the cluster address learned from a
   * successful exchange, then the URL set by setMediaServerUrl, then the first non-empty entry of
   * the ordered list. Navigation is parsed lazily when there is no list. It returns null if there
   * is still no list and an empty string when every entry is empty. Only list entries pass through
   * solveAddress; the set URL is returned exactly as given.
   */
  private String getMediaServer() {
    if (!TextUtils.isEmpty(clusterId)) {
      return clusterId;
    }

    if (!TextUtils.isEmpty(RONG_RTC_MEDIA_SERVER_URL)) {
      return RONG_RTC_MEDIA_SERVER_URL;
    }

    if (mOrderedMediaServer == null || mOrderedMediaServer.length == 0) {
      FinLog.i(TAG, "getMediaServer() return null !");
      parseVoIPInfo();
      if (mOrderedMediaServer == null || mOrderedMediaServer.length == 0) {
        return null;
      }
    }
    String tmpMediaServer = "";
    for (int i = 0; i < mOrderedMediaServer.length; i++) {
      if (!TextUtils.isEmpty(mOrderedMediaServer[i])) {
        tmpMediaServer = mOrderedMediaServer[i];
        break;
      }
    }
    FinLog.i(TAG, "Valid media server address :" + tmpMediaServer);
    return tmpMediaServer;
  }

  /**
   * Reacts to IM connection changes. The first CONNECTED event with no server list parses
   * navigation. A sniff of mediaServer starts only when four things hold: the status is CONNECTED,
   * two hours have passed since the last sniff, the engine is not in a room, and mediaServer is
   * known. A successful sniff reorders the failover list used by later requests.
   */
  public void onIMConnectChanged(IRongCoreListener.ConnectionStatusListener.ConnectionStatus status) {
    RLog.i(TAG, "onIMConnectChanged status " + status);
    if (this.mOrderedMediaServer == null
        && status == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
      parseVoIPInfo();
    }

    boolean isTimeout = (System.currentTimeMillis() - lastSnifferTime) >= TWO_HOURS;
    if (isTimeout
        && status == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED
        && !RTCEngineImpl.getInstance().isInRoom()
        && !TextUtils.isEmpty(mediaServer)) {
      RLog.i(TAG, "onIMConnectChanged sniff ");
      isSniffing = true;
      // The time is stamped when the sniff starts, so a failed sniff also waits two hours before
      // the next one.
      lastSnifferTime = System.currentTimeMillis();
      SnifferManager.getInstance().snifferServer(mediaServer, new SnifferListener() {
        @Override
        public void onSuccess(SnifferInfo snifferInfo) {
          RLog.i(TAG, "sniff success() :");
          printOrderedServer("before sniff host add ", mOrderedMediaServer);
          // 嗅探得到的主机排在前面，其后接原有服务器列表
          try {
            // Only the part of the list from mediaServerIndex on is kept behind the new hosts. A
            // null list or any other error is caught below and leaves the list as it was.
            int sizeServers = mOrderedMediaServer.length - mediaServerIndex;
            int sizeHost = snifferInfo.getOrderedHosts().size();
            String[] temp = new String[sizeServers + sizeHost];

            List<String> orderHosts = snifferInfo.getOrderedHosts();
            String[] hosts = orderHosts.toArray(new String[0]);

            System.arraycopy(hosts, 0, temp, 0, hosts.length);
            System.arraycopy(mOrderedMediaServer, mediaServerIndex, temp, hosts.length, sizeServers);
            // 修正主机位置
            mediaServerIndex =  hosts.length;
            mOrderedMediaServer = temp;
          } catch (Exception e) {
            FinLog.e(TAG, "handle sniffer result error: " + e.getMessage());
          }

          printOrderedServer("after sniff host add ", mOrderedMediaServer);
          isSniffing = false;
        }

        @Override
        public void onFailed() {
          isSniffing = false;
          RLog.i(TAG, "sniff failed()");
        }
      });
    }
  }

  /**
   * Reads navigation afresh on each call. It looks at the first callEngine entry whose engineType
   * is 4 and returns true only when that entry's "wwise" value is 1. No such entry, no "wwise"
   * key, empty navigation or a JSON error all give false.
   */
  public boolean wisseIsEnable() {
    String voIPInfo = IMLibRTCClient.getInstance().getVoIPInfo();
    if (TextUtils.isEmpty(voIPInfo)) {
      return false;
    }

    JSONObject jsonObject = null;
    try {
      jsonObject = new JSONObject(voIPInfo);
      JSONArray jsonArray = jsonObject.getJSONArray("callEngine");
      if (null == jsonArray) {
        return false;
      }

      int i = 0;
      for (; i < jsonArray.length(); ++i) {
        JSONObject rtcInfo = (JSONObject) jsonArray.get(i);
        int engineType = rtcInfo.getInt("engineType");
        if (engineType == ENGINE_RTC) {
          if (rtcInfo.has("wwise")) {
            return rtcInfo.optInt("wwise") == 1;
          } else {
            return false;
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Fills mediaServer and the ordered server list. A configured URL containing "http" is taken
   * first, and a URL from setMediaServerUrl overrides it. Either of these, or a mediaServer left
   * from an earlier call, yields a one-entry list, and navigation is not read. Otherwise the IM
   * client's VoIP navigation is parsed for the engine of type 4: primary server, backups, stream
   * limit and connect timeout.
   */
  private void parseVoIPInfo() {
    // 优先使用 第三方私有云配置的服务器地址
    if (RONG_RTC_CONFIG_SERVER_URL.contains("http")) {
      this.mediaServer = RONG_RTC_CONFIG_SERVER_URL;
      FinLog.i(TAG, "Change mediaServer as configured: " + mediaServer);
    }

    // 第三方私有云自行设置媒体服务地址
    if (!TextUtils.isEmpty(RONG_RTC_MEDIA_SERVER_URL)) {
      this.mediaServer = RONG_RTC_MEDIA_SERVER_URL;
      FinLog.i(TAG, "Change mediaServer as set: " + mediaServer);
    }

    // 使用上述过程设置的媒体服务器地是，不再通过服务器导航获取媒体服务器地址
    if (!TextUtils.isEmpty(mediaServer)) {
      mOrderedMediaServer = new String[1];
      mOrderedMediaServer[0] = mediaServer;
      this.mediaServer = solveAddress();
      return;
    }

    try {
      // Empty navigation is only logged; the list stays as it was, and getMediaServer may return
      // null.
      String voIPInfo = IMLibRTCClient.getInstance().getVoIPInfo();
      if (TextUtils.isEmpty(voIPInfo)) {
        FinLog.e(TAG, "Can't get VoIP info: please check whether is VoIP service available!!");
        return;
      }
      ReportUtil.libStatus(ReportUtil.TAG.RTCNAVIDATA, "navi", voIPInfo);
      JSONObject jsonObject = new JSONObject(voIPInfo);
      JSONArray jsonArray = jsonObject.getJSONArray("callEngine");
      boolean isRTCEngine = false;
      // Each type-4 entry rewrites the list, so when navigation holds more than one, the last one
      // wins.
      for (int i = 0; i < jsonArray.length(); ++i) {
        JSONObject rtcInfo = (JSONObject) jsonArray.get(i);
        int engineType = rtcInfo.getInt("engineType");
        if (engineType == ENGINE_RTC) {
          isRTCEngine = true;
          mediaServer = rtcInfo.getString("mediaServer");

          mOrderedMediaServer = new String[1];
          mOrderedMediaServer[0] = mediaServer;

          // getInt throws when maxStreamCount is absent. The catch below then ends parsing with
          // the list holding only the raw primary, with no backups, no timeout and no https
          // prefix.
          this.maxStreamCount = rtcInfo.getInt("maxStreamCount");
          JSONArray backupMediaServer = rtcInfo.optJSONArray("backupMediaServer");

          FinLog.i(TAG, "backupMediaServers::"+backupMediaServer);

          // The list is the primary server followed by the backups in navigation order. A blank
          // backup is left out, so every retry slot holds an address.
          if (backupMediaServer != null) {
            int length = backupMediaServer.length();
            int start = mOrderedMediaServer.length;

            String [] temp = new String[start + length];
            for (int j = 0; j < start; j ++) {
              temp[j] = mOrderedMediaServer[j];
            }
            for (int j = 0; j < length; j ++) {
              String backupServer = backupMediaServer.optString(j);
              if (!TextUtils.isEmpty(backupServer)
                  && !TextUtils.isEmpty(backupServer.trim())) {
                temp[start++] = backupMediaServer.optString(j);
              }
            }
            // start has counted the kept entries, so the copy trims unused slots. Example: primary
            // "a" with backups ["b", " "] fills temp of length 3 with a, b and null, and the
            // result is [a, b].
            mOrderedMediaServer = Arrays.copyOf(temp, start);
          }

          // 读取导航数据中的超时时间，进行设置
          if (rtcInfo.has("timeOut")) {
            // The value is in seconds and is written into a field of the shared default
            // HttpClient, not into anything local to this class; 5 becomes 5000. Zero or negative
            // values leave the field unchanged.
            int timeOut = rtcInfo.optInt("timeOut");
            if (timeOut > 0) {
              FinLog.d(TAG, "change timeOut as nav config : " + timeOut);
              HttpClient.getDefault().CONNECT_TIME_OUT = timeOut * 1000;
            }
          }

          // Adds the prefix to each entry without "http" and makes mediaServer the prefixed
          // primary.
          mediaServer = solveAddress();
          printOrderedServer("nav parseVoIPInfo end ", mOrderedMediaServer);
        }
      }
      if (!isRTCEngine) {
        FinLog.e(TAG, "Current selection is not RTC Engine. Please check navigation settings:: " +
            voIPInfo);
      }
    } catch (Exception e) {
      FinLog.e(TAG, "parseVoIPInfo error: " + e.getMessage());
    }
  }

  /**
   * Logging aid: joins the entries with ", " and cuts the trailing separator.
   */
  private void printOrderedServer(String info, String[] orderedServer) {
    if (orderedServer == null) {
      FinLog.i(TAG, "printOrderedServer orderedServer is null!");
      return;
    }
    StringBuilder builder = new StringBuilder();
    for (String str: orderedServer) {
      builder.append(str).append(", ");
    }
    String servers = builder.substring(0, builder.length() - 2);
    FinLog.i(TAG, info + "printOrderedServer: " + servers);
  }


  private String solveAddress() {
    if(null != mOrderedMediaServer){
      for (int i = 0; i < mOrderedMediaServer.length; i++) {
        String address = mOrderedMediaServer[i];
        if(address != null && !address.contains("http")){
          mOrderedMediaServer[i] = PREFIX_HTTPS+address;
        }
      }
      FinLog.d(TAG, "mOrderedMediaServer = "+ Arrays.toString(mOrderedMediaServer) );
      return mOrderedMediaServer[0];
    }
    return  mediaServer ;
  }

  /**
   * Start index for quit and sendSDPOffer. Retry code sends the next attempt to entry backupIndex
   * + 1, so a start of 0 makes the first retry use entry 1. changeResolution and subscribeLive
   * start at -1 and retry entry 0 first. With three entries, a start of 0 allows two retries and a
   * start of -1 allows three.
   */
  private int getBackupMediaServerIndex(){
    return 0 ;
  }

  /**
   * Posts start and end times to the billing URL captured from the last successful exchange.
   * Nothing is sent while that URL or the token is empty. The response or failure is only logged,
   * so callers get no result.
   */
  public void reportWisseInfo(String roomId, int roomType, String sessionId, long startUTC, long endUTC) {
    if (TextUtils.isEmpty(mWisse)) {
      return;
    }
    JSONObject body = new JSONObject();
    try {
      body.put("startUTC", startUTC);
      body.put("endUTC", endUTC);
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }
    if (TextUtils.isEmpty(rtcToken)) {
      return;
    }
    Request.Builder builder = new Request.Builder()
        .url(mWisse)
        .method("POST")
        .header("Token", getRtcToken())
        .header("User-Id", getUserId())
        .header(HEAD_REQUEST_ID, String.valueOf(System.currentTimeMillis()))
        .header("App-Key", getAppKey())
        .header("Room-Id", roomId)
        .header("App-Id", "")
        .header("Session-Id", sessionId)
        .header("RoomType", String.valueOf(roomType))
        .body(body.toString());
    Request request = builder.build();
    HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
      @Override
      public void onResponse(String result) {
        Log.d("jg", "reportWisseInfo onResponse result is " + result);
      }

      @Override
      public void onFailure(int errorCode) {
        Log.d("jg", "reportWisseInfo onFailure errorCode is " + errorCode);
      }
    });
  }

  private Request.Builder getRequestBuilder(String token, String roomId, int roomType,
      String clientSessionId, String uri, String url, boolean urlContainHeaders) {

    return new Request.Builder().url(url + uri)
        .method("POST")
        .header("clientVersion", RCRTCEngine.getVersion())
        .header("App-Key", getAppKey())
        .header("Token", token)
        .header("RoomId", roomId)
        .header("clientType",
            "Android|"
                + DeviceUtils.getBuildModel() + "|" + Build.VERSION.RELEASE)
        .header("RoomType", String.valueOf(roomType))
        .header("UserId", getUserId())
        .header(FEATURE_SUPPORT_OBFUSCATION, "XOR")
        .header(HEAD_CLIENT_SESSION_ID, clientSessionId)
        .header(HEAD_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
  }

  private String getAppKey() {
    return RTCEngineImpl.getInstance().getAppKey();
  }

  /**
   * Asked on each call, so headers carry whatever user id the IM side reports at that moment;
   * every call is logged.
   */
  private String getUserId() {
    String userId = mImSignal.getUserId();
    FinLog.i(TAG, "userId = " + userId);
    return userId;
  }


  /**
   * Copies the ssrc the server assigned into the default microphone stream: an audio entry whose
   * tag equals that stream's tag sets it. A null stream or a null list does nothing, and a later
   * matching entry overwrites an earlier one.
   */
  private void setDefaultStreamContent(List<MediaResourceInfo> mediaResourceInfoList) {
    RCMicOutputStreamImpl micOutputStream =
        (RCMicOutputStreamImpl) RTCEngineImpl.getInstance().getDefaultAudioStream();
    if (null != micOutputStream && null != mediaResourceInfoList) {
      for (MediaResourceInfo info : mediaResourceInfoList) {
        if (info.getTag().equals(micOutputStream.getTag())) {
          if (RCRTCMediaType.AUDIO == info.getType()) {
            micOutputStream.setSsrc(info.getSsrc());
          }
        }
      }
    }
  }

  /**
   * 上报分辨率
   * @param roomId
   * @param roomType
   * @param clientSessionId
   * @param pubStreamRes
   * @param callback
   */
  public void onResolutionChanged(String roomId, RCRTCRoomType roomType, String clientSessionId,
      List<? extends IStreamResource> pubStreamRes, final IRCRTCResultCallback callback) {
    // Reports the new resolutions to the current media server and tries backups from index 0 on
    // transport failure. The response body is checked here: resultCode 10000 calls onSuccess, any
    // other code is mapped with RTCErrorCode.valueOf, and a body that cannot be parsed fails with
    // RongRTCCodeParameterError.
    ReportUtil.libTask(ReportUtil.TAG.RESOLUTIONCHANGED, "roomId|roomType|resolutionInfo", roomId, roomType, getResolutionInfo(pubStreamRes).toString());
    changeResolution(roomId, roomType.getRoomType(), clientSessionId, getMediaServer(),
        pubStreamRes, -1, new IRCRTCResultDataCallback<String>() {

          @Override
          public void onSuccess(String data) {
      try {
        JSONObject jsonObject = new JSONObject(data);
        int code = jsonObject.getInt("resultCode");
        if (code == RESPONSE_OK) {
          FinLog.v(TAG, "onResolutionChanged() success");
          ReportUtil.libRes(ReportUtil.TAG.RESOLUTIONCHANGED, "code", ReportUtil.CODE_SUCCESS);
          if (callback != null) {
            callback.onSuccess();
          }
        } else {
          RTCErrorCode errorCode = RTCErrorCode.valueOf(code);
          ReportUtil.libError(ReportUtil.TAG.RESOLUTIONCHANGED, "code|msg", errorCode.getValue(), data);
          if (callback != null) {
                callback.onFailed(errorCode);
              }
        }
      } catch (Exception e) {
        e.printStackTrace();
        ReportUtil.libError(ReportUtil.TAG.RESOLUTIONCHANGED, "code|msg", RTCErrorCode.RongRTCCodeParameterError.getReason(), data);
        if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
              }
      }
    }

    @Override
    public void onFailed(RTCErrorCode errorCode) {
      ReportUtil.libError(ReportUtil.TAG.RESOLUTIONCHANGED, "code|msg", errorCode.getValue(), errorCode.getReason());
      if (callback != null) {
            callback.onFailed(errorCode);
          }
    }
  });
  }

  /**
   * 上报分辨率
   * @param roomId
   * @param roomType
   * @param clientSessionId
   * @param mediaServerAddress
   * @param pubStreamRes
   * @param backupIndex
   * @param callback
   */
  private void changeResolution(final String roomId, final int roomType, final String clientSessionId,
      String mediaServerAddress,
      final List<? extends IStreamResource> pubStreamRes, final int backupIndex,
      final IRCRTCResultDataCallback<String> callback) {
    // Sends {"resolutionInfo": {...}} built by getResolutionInfo; a stream list with no local
    // video gives an empty object. Any HTTP response goes to the callback unparsed, so the caller
    // decides on resultCode. Only transport failures move on to a backup.
    JSONObject resolutionInfo = new JSONObject();
    try {
      resolutionInfo.put("resolutionInfo", getResolutionInfo(pubStreamRes));
      FinLog.i(TAG, "changeResolution:: " + resolutionInfo.toString());
    } catch (JSONException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
      return;
    }

    String token = getRtcToken();
    Request request = getRequest(token, roomId, roomType, clientSessionId,
        CHANGERESOLUTION,
        mediaServerAddress,
        resolutionInfo, false);

    HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {

      @Override
      public void onResponse(String result) {
        if (callback != null) {
          callback.onSuccess(result);
        }
      }

      @Override
      public void onFailure(int errorCode) {
        // Moves along the list one entry per failure. Example with two entries and backupIndex -1:
        // the first failure retries entry 0, the next retries entry 1, and a third failure is
        // reported because 2 is not greater than 2.
        if (needRetry(backupIndex)) {
          changeResolution(roomId, roomType, clientSessionId,
              mOrderedMediaServer[backupIndex + 1],
              pubStreamRes, backupIndex + 1, callback);
        } else if (callback != null) {
          callback.onFailed(RTCErrorCode.valueOf(errorCode));
        }
      }
    });
  }

  /**
   * 离开房间
   * @param roomId
   * @param roomType
   * @param clientSessionId
   * @param callback
   */
  public void quit(String roomId, RCRTCRoomType roomType, String clientSessionId, IRCRTCResultCallback callback) {
    quit(roomId, roomType.getRoomType(), clientSessionId,getMediaServer(), callback);
  }
  /**
   * 离开房间
   * @param roomId
   * @param roomType
   * @param clientSessionId
   * @param mediaServer
   * @param callback
   */
  private void quit(final String roomId, int roomType, String clientSessionId, String mediaServer, final IRCRTCResultCallback callback) {
    // An empty roomId fails with RongRTCCodeNotInRoom before the token is touched.
    if (TextUtils.isEmpty(roomId)) {
      callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
      return;
    }
    ReportUtil
        .libTask(ReportUtil.TAG.LEAVEROOM, "roomId|mediaUrl ", roomId, mediaServer);
    String token = getRtcToken();
    // The token is first kept in a local variable and then the field is cleared, before the
    // request goes out. The exit request still carries the token, while every later call sees no
    // token, whether or not the exit succeeds.
    setRtcToken(null);
    JSONObject quitInfo = new JSONObject();
    try {
      quitInfo.put("token", token);
    } catch (JSONException e) {
      e.printStackTrace();
      ReportUtil
          .libError(ReportUtil.TAG.LEAVEROOM, RTCErrorCode.RongRTCCodeParameterError, "roomId", roomId);
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
    }

    // Goes through request(), which fails over to list entries from index 1. The server's
    // resultCode decides success: other codes are mapped with RTCErrorCode.valueOf, and an
    // unreadable body gives JsonParseError.
    request(token, roomId, roomType, clientSessionId,
        EXIT, mediaServer, quitInfo,
        false, getBackupMediaServerIndex(), new HttpClient.ResultCallback() {
          @Override
          public void onResponse(String result) {

            try {
              JSONObject jsonObject = new JSONObject(result);
              int resultCode = jsonObject.getInt("resultCode");
              if (resultCode == RESPONSE_OK) {
                ReportUtil
                    .libRes(ReportUtil.TAG.LEAVEROOM, roomId);
                if (callback != null) {
                  callback.onSuccess();
                }
              } else {
                ReportUtil
                    .libError(ReportUtil.TAG.LEAVEROOM, "roomId|code|desc", roomId, resultCode, "Server Result: " + result);
                if (callback != null) {
                  int errorCode = -1;
                  try {
                    errorCode = Integer.valueOf(resultCode);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  callback.onFailed(RTCErrorCode.valueOf(errorCode));
                }
              }
            } catch (JSONException e) {
              ReportUtil
                  .libError(ReportUtil.TAG.LEAVEROOM, "roomId|code|desc", roomId, RTCErrorCode.JsonParseError.getValue(), "JSONException:" + e.getMessage());
              if (callback != null) {
                callback.onFailed(RTCErrorCode.JsonParseError);
              }
            }
          }

          @Override
          public void onFailure(int errorCode) {
            ReportUtil
                .libError(ReportUtil.TAG.LEAVEROOM, "roomId|code|desc", roomId, errorCode, "Http Request Failed");
            if (callback != null) {
              callback.onFailed(RTCErrorCode.valueOf(errorCode));
            }
          }
        });
  }

  /**
   * 请求
   * @param rtcToken
   * @param roomId
   * @param roomType
   * @param clientSessionId
   * @param command
   * @param mediaServerAddress
   * @param body
   * @param backupIndex
   * @param callback
   */
  private void request(final String rtcToken, final String roomId, final int roomType,
      final String clientSessionId,
      final String command,
      String mediaServerAddress,
      final JSONObject body,
      final boolean isAudience,
      final int backupIndex, final HttpClient.ResultCallback callback) {
    // Generic POST with failover, used by quit. The raw response reaches the callback. A transport
    // failure resends the same body to entry backupIndex + 1 while such an entry exists, and after
    // that the last error code is reported.
    Request request = getRequest(rtcToken, roomId, roomType, clientSessionId,
        command,
        mediaServerAddress,
        body, isAudience);

    HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
      @Override
      public void onResponse(String result) {
        if (callback != null) {
          callback.onResponse(result);
        }
      }

      @Override
      public void onFailure(int errorCode) {
        if (needRetry(backupIndex)) {
          request(rtcToken, roomId, roomType, clientSessionId,
              command,
              mOrderedMediaServer[backupIndex + 1],
              body,isAudience,
              backupIndex + 1,
              callback);
        } else if (callback != null) {
          callback.onFailure(errorCode);
        }
      }
    });
  }

  /**
   * 交换SDP
   */
  public void sendSDPOffer(String roomId, SessionDescription sdp,
      String clientSessionId,
      List<? extends IStreamResource> pubStreams, List<? extends IStreamResource> subStreams,
      RCRTCRoomType roomType, String autoMixJSONInfo, String role,
      IRCRTCResultDataCallback<ExchangeSDPDataResult> callback) {
    // Starts the exchange against the current media server with failover beginning at index 0;
    // later retries use list entries.
    sendSDPOffer(roomId,
        sdp,
        getMediaServer(),
        false,
        clientSessionId,
        getBackupMediaServerIndex(),
        pubStreams, subStreams,
        roomType.getRoomType(),
        roomType.getMediaType(),
        autoMixJSONInfo, role,
        callback);
  }

  /**
   * sendSDPOffer
   * @param roomId
   * @param sdp
   * @param mediaServerAddress
   * @param isRetry
   * @param clientSessionId
   * @param backupIndex
   * @param pubStreams
   * @param subStreams
   * @param roomType
   * @param liveType
   * @param autoMixJSONInfo
   * @param callback
   */
  private void sendSDPOffer(final String roomId, final SessionDescription sdp,
      final String mediaServerAddress,
      final boolean isRetry,
      final String clientSessionId, final int backupIndex,
      final List<? extends IStreamResource> pubStreams,
      final List<? extends IStreamResource> subStreams,
      final int roomType, final int liveType,
      final String autoMixJSONInfo, final String role,
      final IRCRTCResultDataCallback<ExchangeSDPDataResult> callback) {
    // Checks run before the body is built. No room fails with RongRTCCodeNotInRoom, and an empty
    // rtcToken field fails with RongRTCCodeRTCTokenIsNull. The token is read from the field, so a
    // refreshed token is used when the offer is resent.
    if (TextUtils.isEmpty(roomId)) {
      if(callback != null){
        callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
      }
      return;
    }

    if (TextUtils.isEmpty(rtcToken)) {
      ReportUtil
          .libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeRTCTokenIsNull.getValue(), RTCErrorCode.RongRTCCodeRTCTokenIsNull.getReason());
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeRTCTokenIsNull);
      }
      return;
    }

    // The body holds the local SDP with its type in lower case, the subscribe list, per-stream
    // resolutions, the token and the extend object; live rooms may also get pushOtherRooms. A JSON
    // error anywhere fails with RongRTCCodeParameterError and no request is sent.
    JSONObject exchangeSDP = new JSONObject();
    try {
      JSONObject sdpJson = new JSONObject();
      JSONObject extendJson = getExtentInfo(pubStreams, role);
      JSONArray subscribeArray = parseSubscribeList(subStreams);
      ReportUtil
          .libTask(ReportUtil.TAG.SDPEXCHANGE, "roomId|mediaUrl|isRetry|subList|sdp", roomId, mediaServerAddress, isRetry, subscribeArray.toString(), sdp.toJsonString());
      sdpJson.put("type", sdp.type.name().toLowerCase());
      sdpJson.put("sdp", sdp.description);
      exchangeSDP.put("sdp", sdpJson);
      exchangeSDP.put("subscribeList", subscribeArray);
      exchangeSDP.put("resolutionInfo", getResolutionInfo(pubStreams));
      exchangeSDP.put("token", rtcToken);
      exchangeSDP.put("extend", extendJson);

      // 音频直播和音视频直播房间，添加直播信息
      if (roomType == RCRTCRoomType.LIVE_AUDIO.getRoomType()
          || roomType == RCRTCRoomType.LIVE_AUDIO_VIDEO.getRoomType()) {
        if (!TextUtils.isEmpty(autoMixJSONInfo)) {
          JSONArray jsonArray = new JSONArray(autoMixJSONInfo);
          exchangeSDP.put("pushOtherRooms", jsonArray);

          FinLog.i(TAG, "sendSDPOffer autoMixJSON: " + autoMixJSONInfo);
          ReportUtil.libStatus(ReportUtil.TAG.SDPEXCHANGE, "pushOtherRooms", autoMixJSONInfo);
        }
      }
      FinLog.i(TAG, "sendSDPOffer extend: " + extendJson);
    } catch (JSONException e) {
      e.printStackTrace();
      ReportUtil
          .libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue(), e.getMessage());
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
      return;
    }
    Request request = getRequest(rtcToken, roomId, roomType,
        clientSessionId,
        EXCHANGE_SDP, mediaServerAddress, exchangeSDP);

    HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
      @Override
      public void onResponse(String result) {
        try {
          JSONObject jsonObject = new JSONObject(result);
          int reposeCode = jsonObject.getInt("resultCode");
          if (reposeCode == RESPONSE_OK) {
            // A success ends any token-refresh cycle, so the next token error may refresh again.
            retry = 0;
            // Records which server answered, so that getMediaServer sends later requests there.
            changeMediaServer2ClusterId(mediaServerAddress, jsonObject);
            JSONObject sdpObject = jsonObject.getJSONObject("sdp");
            String sdpInfo = sdpObject.getString("sdp");
            String type = sdpObject.getString("type");
            // ANSWER is the default: only the string "offer" yields OFFER, and any other value
            // stays ANSWER.
            SessionDescription.Type descriptionType = SessionDescription.Type.ANSWER;
            if (!TextUtils.isEmpty(type)) {
              if (type.equals("answer")) {
                descriptionType = SessionDescription.Type.ANSWER;
              } else if (type.equals("offer")) {
                descriptionType = SessionDescription.Type.OFFER;
              }
            }
            SessionDescription remoteDescription = new SessionDescription(descriptionType, sdpInfo);
            // publishList is required. Without it getJSONArray throws, and the JSONException
            // handler below tries the next server even though the server answered 10000.
            JSONArray jsonArray = jsonObject.getJSONArray("publishList");
            FinLog.d(TAG, "sendSDPOffer success res = \n" + jsonArray.toString());
            String urls = "";
            JSONObject urlsObject = null;
            if (jsonObject.has("urls")) {
              urlsObject = jsonObject.optJSONObject("urls");
              if (urlsObject != null) {
                urls = urlsObject.toString();
              }
            }

            parseUDPObfuscation(jsonObject);
            List<MediaResourceInfo> publishMediaInfoList = parsePublishList(jsonArray);
            setDefaultStreamContent(publishMediaInfoList);
            List<MediaResourceInfo> mcuPubMediaInfoList = null;
            // mcuPublishList is optional; when it is absent the result holds null for it.
            if (jsonObject.has("mcuPublishList")) {
              jsonArray = jsonObject.getJSONArray("mcuPublishList");
              mcuPubMediaInfoList = parsePublishList(jsonArray);
            }

            // optString returns "" when the field is missing, which keeps the previous billing
            // URL.
            String wisseUrl = jsonObject.optString("wise_billing_url");
            if (!TextUtils.isEmpty(wisseUrl)) {
              mWisse = PREFIX_HTTPS + wisseUrl;
            }

            ReportUtil
                .libRes(ReportUtil.TAG.SDPEXCHANGE, "roomId|liveInfo|clusterId|code|pubList|sdp", roomId, urls, clusterId, 0, jsonArray.toString(), remoteDescription.toJsonString());
            if (callback != null) {
              callback.onSuccess(new ExchangeSDPDataResult(remoteDescription, publishMediaInfoList, urlsObject, mcuPubMediaInfoList));
            }
          } else {
            RTCErrorCode errorCode = RTCErrorCode.valueOf(reposeCode);
            // Token errors get one refresh. If retry is already above 0, the error goes to the
            // caller. Otherwise a new token is fetched through mImSignal for this room and live
            // type and stored in rtcToken. The same offer is then resent to the same server with
            // the same backupIndex.
            if (errorCode == RTCErrorCode.RongRTCCodeTokenExpired
                || errorCode == RTCErrorCode.RongRTCCodeTokenNotInRoom) {
              ReportUtil
                  .libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, errorCode.getValue(), result);
              if (retry > 0) {
                retry = 0;
                if (callback != null) {
                  callback.onFailed(errorCode);
                }
                return;
              }

              retry ++;
              // A failed fetch resets the counter and reports the fetch's own error code.
              AsyncResult<String> tokenRes = mImSignal.syncGetRTCToken(roomId, roomType, liveType);
              if (tokenRes.isFailed()) {
                retry = 0;
                if(callback != null){
                  callback.onFailed(tokenRes.getErrorCode());
                }
                return;
              }
              rtcToken = tokenRes.getData();
              sendSDPOffer(roomId,
                  sdp,
                  mediaServerAddress,
                  isRetry,
                  clientSessionId,
                  backupIndex,
                  pubStreams,
                  subStreams,
                  roomType,
                  liveType,
                  autoMixJSONInfo, role,
                  callback);

            } else {
              ReportUtil
                  .libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, errorCode.getValue(), result);
              if (callback != null) {
                callback.onFailed(errorCode);
              }
            }
          }
        } catch (JSONException e) {
          // An unreadable body is treated like a transport failure and moves on to the next
          // server; the caller gets JsonParseError only when no server is left.
          ReportUtil
              .libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, RTCErrorCode.JsonParseError.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
          retrySendSDPOffer(roomId, sdp, clientSessionId, backupIndex,
              RTCErrorCode.JsonParseError,
              pubStreams, subStreams, roomType, liveType,
              autoMixJSONInfo, role, callback);
        } catch (Exception e) {
          // Other exceptions fail at once with UnknownError, without trying another server.
          ReportUtil
              .libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, RTCErrorCode.UnknownError.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
          if (callback != null) {
            callback.onFailed(RTCErrorCode.UnknownError);
          }
        }
      }

      @Override
      public void onFailure(int errorCode) {
        // A transport failure is reported with its code and then fails over the same way as an
        // unreadable body.
        ReportUtil
            .libError(ReportUtil.TAG.SDPEXCHANGE, 2, "roomId|code|desc", roomId, errorCode, "sendSDPOffer onFailure");
        retrySendSDPOffer(roomId, sdp, clientSessionId, backupIndex,
            RTCErrorCode.valueOf(errorCode),
            pubStreams, subStreams, roomType, liveType,
            autoMixJSONInfo, role, callback);
      }
    });

  }

  private void retrySendSDPOffer(String roomId, SessionDescription sdp,
      String clientSessionId, int backupIndex,
      RTCErrorCode errorCode,
      List<? extends IStreamResource> pubStreams,
      List<? extends IStreamResource> subStreams,
      int roomType, int liveType,
      String autoMixJSONInfo, String role,
      IRCRTCResultDataCallback<ExchangeSDPDataResult> callback) {
    // Shared failover step of sendSDPOffer: it resends to entry backupIndex + 1 marked as a retry,
    // or reports errorCode when the list is used up or absent. The token-refresh counter is not
    // touched here.
    if (needRetry(backupIndex)) {
      String backupUrl = mOrderedMediaServer[backupIndex + 1];
      FinLog.i(TAG, "sendSDPOffer retry with mOrderedMediaServer: " + backupUrl);
      sendSDPOffer(roomId,
          sdp,
          backupUrl,
          true,
          clientSessionId,
          backupIndex + 1,
          pubStreams, subStreams,
          roomType,
          liveType,
          autoMixJSONInfo, role, callback);
    } else if (callback != null) {
      callback.onFailed(errorCode);
    }
  }
  private boolean needRetry(int backupIndex) {
    // True when entry backupIndex + 1 exists. Example with three entries: indexes -1, 0 and 1
    // allow a retry and 2 does not. A null list allows none.
    if (mOrderedMediaServer != null && mOrderedMediaServer.length > backupIndex + 1) {
      return true;
    }
    return false;
  }

  /**
   * parsePublishList
   * @param jsonArray
   * @return
   */
  private List<MediaResourceInfo> parsePublishList(JSONArray jsonArray) {
    // Returns null for a null array. Otherwise it returns a list with one entry per element that
    // parsed; elements that raise a JSONException are logged and skipped, so the result can be
    // shorter than the array.
    List<MediaResourceInfo> publishMediaInfoList = null;
    if (jsonArray != null) {
      publishMediaInfoList = new ArrayList<>();
      for (int i = 0; i < jsonArray.length(); i++) {
        try {
          JSONObject jsonObject = (JSONObject) jsonArray.get(i);
          MediaResourceInfo publishMediaInfo = new MediaResourceInfo(jsonObject, getUserId());
          publishMediaInfoList.add(publishMediaInfo);
        } catch (JSONException e) {
          FinLog.v(TAG, "e.getMessage() = " + e.getMessage());
        }
      }
      FinLog.v(TAG, "parsePublishList size: " + publishMediaInfoList.size());
    }
    return publishMediaInfoList;
  }

  /**
   * 获取分辨率信息
   *
   * @param streamResList 流资源
   * @return JSONObject Object
   */
  private JSONObject getResolutionInfo(List<? extends IStreamResource> streamResList) {
    // Maps each local video stream's id to a one-element array of {simulcast, resolution}. Other
    // streams are skipped, and an empty list gives {}. Example: a 640 by 360 stream gives
    // resolution "640X360". Two streams with the same id keep the later one, and a JSON error
    // returns what was built up to that point.
    JSONObject result = new JSONObject();
    if (RongRTCUtils.isEmpty(streamResList)) {
      return result;
    }
    try {
      for (IStreamResource streamRes : streamResList) {
        if (!(streamRes instanceof ILocalVideoStreamResource)) {
          continue;
        }
        ILocalVideoStreamResource videoStream = (ILocalVideoStreamResource) streamRes;
        JSONObject streamJSON = new JSONObject();
        JSONArray streamArray = new JSONArray();
        streamJSON.put("simulcast", videoStream.getStreamType().getValue());
        streamJSON.put("resolution",
            videoStream.getWidth() + "X" + videoStream.getHeight());
        streamArray.put(streamJSON);
        result.put(streamRes.getStreamId(), streamArray);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return result;
  }

  private JSONObject getExtentInfo(List<? extends IStreamResource> pubStreamRes, String role) {
    // Builds the extend object. With no published streams it is {} and carries neither
    // audioScenario nor role. Otherwise it holds each video stream's trackId, simulcast and
    // resolution. It also holds the audio scenario of the last microphone stream in the list, or
    // the default when there is none, and the role when it is non-empty.
    JSONObject jsonObject = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    try {
      if (RongRTCUtils.isEmpty(pubStreamRes)) {
        return jsonObject;
      }

      int audioScenario = RCRTCParamsType.AudioScenario.DEFAULT.getValue();
      for (IStreamResource streamRes : pubStreamRes) {
        // A microphone stream is not a local video stream, so once its scenario is read, the check
        // below skips it.
        if (streamRes instanceof RCMicOutputStreamImpl) {
          audioScenario = ((RCMicOutputStreamImpl) streamRes).getAudioScenario().getValue();
        }
        if (!(streamRes instanceof ILocalVideoStreamResource)) {
          continue;
        }
        ILocalVideoStreamResource videoStream = (ILocalVideoStreamResource) streamRes;
        JSONObject streamJSON = new JSONObject();
        streamJSON.put("trackId", videoStream.getStreamId());
        streamJSON.put("simulcast", videoStream.getStreamType().getValue());
        streamJSON.put("resolution",videoStream.getWidth() + "X" + videoStream.getHeight());
        jsonArray.put(streamJSON);
      }

      jsonObject.put("resolutionInfo", jsonArray);
      jsonObject.put("audioScenario", audioScenario);
      
      if (!TextUtils.isEmpty(role)) {
        jsonObject.put("role", role);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return jsonObject;
  }

  /**
   * parseSubscribeList
   *
   * @param subStreamRes
   * @return
   */
  private JSONArray parseSubscribeList(List<? extends IStreamResource> subStreamRes) {
    // One entry per stream with its uri, plus simulcast for remote video streams. An entry that
    // fails is dropped without a log line; the total and subscribed counts logged below show the
    // gap.
    JSONArray jsonArray = new JSONArray();
    for (IStreamResource res : subStreamRes) {
      try {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uri", res.getUri());
        if (res instanceof IRemoteVideoStreamResource) {
          IRemoteVideoStreamResource videoResource = (IRemoteVideoStreamResource) res;
          jsonObject.put("simulcast", videoResource.getStreamType().getValue());
        }
        jsonArray.put(jsonObject);
      } catch (JSONException e) {
      }
    }
    FinLog.i(TAG, "subscribe stream total:" + subStreamRes.size() + " / subscribed:" + jsonArray.length());
    Log.i(TAG, "parseSubscribeList () SubscribeList : " + jsonArray.toString());
    return jsonArray;
  }

  /**
   * This counts token refreshes in sendSDPOffer. After one refresh, a second token error fails the
   * caller instead of refreshing again. It is set back to 0 on that second failure, when
   * fetching the token fails and when an exchange succeeds.
   */
  private int retry = 0;

  private void parseUDPObfuscation(JSONObject result) {
    try {
      if (mObfuscationKeyListener == null) {
        return;
      }
      if (result != null && result.has("udpObfuscationKey")) {
        String udpObfuscationKey = result.getString("udpObfuscationKey");
        mObfuscationKeyListener.onUpdate(udpObfuscationKey);
      }
    } catch (JSONException e) {
    }
  }

  /**
   * 获取请求
   * @param rtcToken
   * @param roomId
   * @param roomType
   * @param clientSessionId
   * @param command
   * @param mediaServerAddress
   * @param body
   * @return
   */
  private Request getRequest(String rtcToken, String roomId, int roomType,
      String clientSessionId, String command, String mediaServerAddress,
      JSONObject body) {
    // Exchange and probe requests use this form, which always sends isAudience as false.
    return getRequest(rtcToken, roomId, roomType,
        clientSessionId,
        command, mediaServerAddress, body, false);
  }

  /**
   * 获取请求
   * @param rtcToken
   * @param roomId
   * @param roomType
   * @param clientSessionId
   * @param command
   * @param mediaServerAddress
   * @param body
   * @param isAudience
   * @return
   */
  private Request getRequest(String rtcToken, String roomId, int roomType,
      String clientSessionId,
      String command, String mediaServerAddress,
      JSONObject body, boolean isAudience) {
    // Adds the serialized JSON body to the common builder and builds the request.
    return getRequestBuilder(rtcToken, roomId, roomType,
        clientSessionId,
        command,
        mediaServerAddress, isAudience)
        .body(body.toString())
        .build();
  }

  /**
   * 0 means navigation supplied no value, so 30 is reported; any other value is returned as read.
   */
  public int getMaxStreamCount() {
    if (maxStreamCount == 0) {
      return 30;
    }
    return maxStreamCount;
  }

  public void subscribeLive(SessionDescription sessionDescription, String mcuUrl, RCRTCAVStreamType avStreamType, List<? extends IStreamResource> allSubStreams,
      String serverSessionId, String clientSessionId, IRCRTCResultDataCallback<SubscribeLiveDataResult>
      callback) {
    // Starts the live subscription at the current media server; backupIndex is -1, so failover
    // begins at index 0.
    subscribeLive(sessionDescription, mcuUrl, avStreamType, allSubStreams,
        false, getMediaServer(),
        serverSessionId, clientSessionId, -1, callback);
  }

  /**
   * 订阅直播流
   */
  private void subscribeLive(final SessionDescription sessionDescription, final String mcuUrl, final RCRTCAVStreamType avStreamType, final List<? extends IStreamResource> allSubStreams, final boolean isRetry,
      final String mediaServerAddress,
      final String serverSessionId,
      final String clientSessionId,
      final int backupIndex,
      final IRCRTCResultDataCallback<SubscribeLiveDataResult>
          callback) {
    // The body holds the local SDP and a flag for the newer exchange format. When mcuUrl is set it
    // also holds the live URL with media type, and simulcast unless that value is -1. The
    // subscribe list is added when there are streams. A JSON error fails with
    // RongRTCCodeParameterError.
    ReportUtil
        .libTask(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|mediaUrl|userId|isRetry|sdp", mcuUrl, mediaServerAddress, getUserId(), isRetry, sessionDescription.toJsonString());
    JSONObject exchangeSDP = new JSONObject();
    try {
      JSONObject sdpJson = new JSONObject();
      sdpJson.put("type", sessionDescription.type.name().toLowerCase());
      sdpJson.put("sdp", sessionDescription.description);
      exchangeSDP.put("sdp", sdpJson);

      // 使用新版的SDP交换方式
      exchangeSDP.put("newVersionFlag", true);
      if (!TextUtils.isEmpty(mcuUrl)) {
        exchangeSDP.put("liveUrl", mcuUrl);
        if (avStreamType.getSimulcast() != -1) {
          exchangeSDP.put("simulcast", avStreamType.getSimulcast());
        }
        exchangeSDP.put("mediaType", avStreamType.getMediaType());
      }
      if (!RongRTCUtils.isEmpty(allSubStreams)) {
        JSONArray subscribeArray = parseSubscribeList(allSubStreams);
        exchangeSDP.put("subscribeList", subscribeArray);
      }
      FinLog.i(TAG, "subscribeLive sdpInfo: " + exchangeSDP + "   \nuserId:" + getUserId());
    } catch (JSONException e) {
      e.printStackTrace();
      ReportUtil
          .libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|code|desc", mcuUrl, RTCErrorCode.RongRTCCodeParameterError.getValue(), "JSONException: " + e.getMessage());
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
      return;
    }

    String token = getRtcToken();
    // The room id header carries the user id and the room type header carries LIVE_ROOM_TYPE;
    // Session-Id is added only when the server session id is known.
    Request.Builder builder = getRequestBuilder(token,
        getUserId(), LIVE_ROOM_TYPE,
        clientSessionId,
        SUBSCRIBE_LIVE_SDP,
        mediaServerAddress, true);
    if (!TextUtils.isEmpty(serverSessionId)) {
      builder.header("Session-Id", serverSessionId);
    }
    Request request = builder.body(exchangeSDP.toString()).build();
    HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
      @Override
      public void onResponse(String result) {
        try {
          JSONObject jsonObject = new JSONObject(result);
          int reposeCode = jsonObject.getInt("resultCode");
          if (reposeCode == RESPONSE_OK) {
            FinLog.d(TAG, "subscribeLive SDP success");
            changeMediaServer2ClusterId(mediaServerAddress, jsonObject);
            List<MediaResourceInfo> mcuPubMediaInfoList = null;
            if (jsonObject.has("mcuPublishList")) {
              JSONArray jsonArray = jsonObject.optJSONArray("mcuPublishList");
              mcuPubMediaInfoList = parsePublishList(jsonArray);
            } else {
              FinLog.e(TAG, "subscribeLive: not have <mcuPublishList> Field");
            }
            // A missing roomId becomes "" and is only logged; the call still succeeds with it.
            String roomId = jsonObject.optString("roomId");
            FinLog.d(TAG, "subscribeLive: roomId =" + roomId);
            if (TextUtils.isEmpty(roomId)) {
              FinLog.e(TAG, "subscribeLive response roomId is Null");
            }

            // sdp is required; a missing field lands in the JSONException handler and fails over
            // to the next server.
            JSONObject sdpObject = jsonObject.getJSONObject("sdp");
            String sdpInfo = sdpObject.getString("sdp");
            String type = sdpObject.getString("type");
            SessionDescription.Type descriptionType = SessionDescription.Type.ANSWER;
            if (!TextUtils.isEmpty(type)) {
              if (type.equals("answer")) {
                descriptionType = SessionDescription.Type.ANSWER;
              } else if (type.equals("offer")) {
                descriptionType = SessionDescription.Type.OFFER;
              }

            }
            SessionDescription remoteDescription = new SessionDescription(descriptionType, sdpInfo);

            ReportUtil
                .libRes(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "code|roomId|sdp", 0,
                    roomId, remoteDescription.toJsonString());

            parseUDPObfuscation(jsonObject);

            if (callback != null) {
              SubscribeLiveDataResult subscribeLiveDataResult = new SubscribeLiveDataResult(remoteDescription, mcuPubMediaInfoList,roomId);
              callback.onSuccess(subscribeLiveDataResult);
            }
          } else {
            RTCErrorCode errorCode = RTCErrorCode.valueOf(reposeCode);
            ReportUtil
                .libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|code|desc", mcuUrl, errorCode.getValue(), result);
            if (callback != null) {
              callback.onFailed(errorCode);
            }
          }
        } catch (JSONException e) {
          ReportUtil
              .libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|code|desc", mcuUrl, RTCErrorCode.JsonParseError.getValue(), "JSONException: " + e.getMessage() + " , result: " + result);
          if (needRetry(backupIndex)) {
            FinLog.i(TAG, "subscribeLive retry with mOrderedMediaServer: " + mOrderedMediaServer[backupIndex + 1]);
            subscribeLive(sessionDescription, mcuUrl, avStreamType, allSubStreams,
                true, mOrderedMediaServer[backupIndex + 1], serverSessionId,
                clientSessionId,
                backupIndex + 1, callback);
          } else if (callback != null) {
            callback.onFailed(RTCErrorCode.JsonParseError);
          }
        } catch (Exception e) {
          // Other exceptions fail at once with UnknownError, without failover.
          ReportUtil
              .libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|code|desc", mcuUrl, RTCErrorCode.UnknownError.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
          if (callback != null) {
            callback.onFailed(RTCErrorCode.UnknownError);
          }
        }
      }

      @Override
      public void onFailure(int errorCode) {
        ReportUtil
            .libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, 2, "liveUrl|code|desc", mcuUrl, errorCode, "HttpRequest Failed");
        // Transport failures walk the same list; when no entry is left, the code is mapped and
        // reported.
        if (needRetry(backupIndex)) {
          FinLog.i(TAG, "subscribeLive retry with mOrderedMediaServer: " + mOrderedMediaServer[backupIndex + 1]);
          subscribeLive(sessionDescription, mcuUrl, avStreamType, allSubStreams,
              true, mOrderedMediaServer[backupIndex + 1], serverSessionId,
              clientSessionId, backupIndex + 1, callback);
        } else if (callback != null) {
          callback.onFailed(RTCErrorCode.valueOf(errorCode));
        }
      }
    });
  }

  /**
   * Pins later requests to the server cluster named in a successful answer. With no clusterId
   * field, the address that answered becomes clusterId, even when it was a backup. With a new id
   * and none stored, the id is put in front of the list and the backups shift one place. With a
   * stored id that does not contain the new one, entry 0 is replaced. The list is then prefixed
   * and clusterId set to entry 0.
   */
  private void changeMediaServer2ClusterId(final String mediaServerAddress, final JSONObject jsonObject) {
    String tmpClusterId = jsonObject.optString("clusterId");
    if (!TextUtils.isEmpty(tmpClusterId)) {
      if (!TextUtils.isEmpty(this.clusterId)) {
        if (clusterId.contains(tmpClusterId)) {
          return;
        } else {
          mOrderedMediaServer[0] = tmpClusterId;
        }
      } else {
        String[] newMediaServers = new String[mOrderedMediaServer.length + 1];
        System.arraycopy(mOrderedMediaServer, 0, newMediaServers, 1, newMediaServers.length - 1);
        newMediaServers[0] = tmpClusterId;
        mOrderedMediaServer = newMediaServers;
      }
      clusterId = solveAddress();
      FinLog.i(TAG, "Change media server to clusterId: " + this.clusterId);
    } else {
      this.clusterId = mediaServerAddress;
      FinLog.i(TAG, "Change media server to clusterId: " + this.clusterId);
    }
  }

  public void quitLive(final String liveUrl, int roomType, String serverSessionId,
      String clientSessionId, final IRCRTCResultCallback
          callback) {
    // Leaves a live subscription at the current media server with no failover. The body holds
    // liveUrl when one is given, the room id header carries the user id, and Session-Id is added
    // when known. Success is resultCode 10000.
    final String mediaServer = getMediaServer();
    ReportUtil
        .libTask(ReportUtil.TAG.LEAVELIVE, "liveUrl|mediaUrl|userId", liveUrl, mediaServer, getUserId());
    JSONObject quitInfo = new JSONObject();
    try {
      if (!TextUtils.isEmpty(liveUrl)) {
        quitInfo.put("liveUrl", liveUrl);
      }
    } catch (JSONException e) {
      ReportUtil
          .libError(ReportUtil.TAG.LEAVELIVE, "liveUrl|code|desc", liveUrl, RTCErrorCode.RongRTCCodeParameterError.getValue(), e.getMessage());
      e.printStackTrace();
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
    }
    String token = getRtcToken();
    Request.Builder builder = getRequestBuilder(token,
        getUserId(), roomType,
        clientSessionId,
        EXIT_LIVE,
        mediaServer, true);
    if (!TextUtils.isEmpty(serverSessionId)) {
      builder.header("Session-Id", serverSessionId);
    }
    Request request = builder.body(quitInfo.toString()).build();
    HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
      @Override
      public void onResponse(String result) {
        try {
          JSONObject jsonObject = new JSONObject(result);
          int resultCode = jsonObject.getInt("resultCode");
          if (resultCode == RESPONSE_OK) {
            ReportUtil
                .libRes(ReportUtil.TAG.LEAVELIVE, "code", ReportUtil.CODE_SUCCESS);
            if (callback != null) {
              callback.onSuccess();
            }
          } else {
            ReportUtil
                .libError(ReportUtil.TAG.LEAVELIVE, "code|mediaUrl|liveUrl|desc", resultCode, mediaServer, liveUrl, result);
            if (callback != null) {
              int errorCode = -1;
              try {
                errorCode = Integer.valueOf(resultCode);
              } catch (Exception e) {
                e.printStackTrace();
              }
              callback.onFailed(RTCErrorCode.valueOf(errorCode));
            }
          }
        } catch (JSONException e) {
          ReportUtil
              .libError(ReportUtil.TAG.LEAVELIVE, "liveUrl|code|desc", liveUrl, RTCErrorCode.JsonParseError.getValue(), "JSONException: " + e.getMessage() + " , result: " + result);
          if (callback != null) {
            callback.onFailed(RTCErrorCode.JsonParseError);
          }
        }
      }

      @Override
      public void onFailure(int errorCode) {
        ReportUtil
            .libError(ReportUtil.TAG.LEAVELIVE, "code|mediaUrl|liveUrl|desc", errorCode, mediaServer, liveUrl, "HttpRequest Failed");
        if (callback != null) {
          callback.onFailed(RTCErrorCode.valueOf(errorCode));
        }
      }
    });
  }


  /**
   * RTCLib MCU转合流输出
   */
  public void setMCUConfig(final String serverUrl, final String roomId, String sessionId, String configJson, final IRCRTCResultDataCallback<String> callBack) {
    // Posts configJson unchanged to the given server's /server/mcu/config path, not to the media
    // server list, and with no failover. resultCode 10000 passes the raw body to onSuccess. Other
    // codes are mapped with RTCErrorCode.valueOf, and an unreadable body gives JsonParseError.
    ReportUtil
        .libTask(ReportUtil.TAG.MCUCONFIGREQUEST, "serverUrl|roomId|sessionId|configJson", serverUrl, roomId, sessionId, configJson);
    Request request = new Request.Builder()
        .url(serverUrl + "/server/mcu/config")
        .method("POST")
        .addHeader("RoomId", roomId)
        .addHeader("UserId", getUserId())
        .addHeader("AppKey", getAppKey())
        .addHeader("SessionId", sessionId)
        .addHeader("Token", getRtcToken())
        .body(configJson)
        .build();
    HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
      @Override public void onResponse(final String result) {
        ReportUtil
            .libRes(ReportUtil.TAG.MCU_CONFIG, "roomId|response", roomId, result);
        try {
          JSONObject jsonObject = new JSONObject(result);
          int resultCode = jsonObject.getInt("resultCode");
          if (resultCode == RESPONSE_OK) {
            ReportUtil
                .libRes(ReportUtil.TAG.MCUCONFIGREQUEST, "code", ReportUtil.CODE_SUCCESS);
            if (callBack != null) {
              callBack.onSuccess(result);
            }
          } else {
            int errorCode = -1;
            try {
              errorCode = Integer.valueOf(resultCode);
            } catch (Exception e) {
              e.printStackTrace();
            }
            RTCErrorCode rtcErrorCode = RTCErrorCode.valueOf(errorCode);
            ReportUtil
                .libError(ReportUtil.TAG.MCUCONFIGREQUEST, "serverUrl|code|msg", serverUrl, errorCode, result);
            if (callBack != null) {
              callBack.onFailed(rtcErrorCode);
            }
          }
        } catch (JSONException e) {
          ReportUtil
              .libError(ReportUtil.TAG.MCUCONFIGREQUEST, "serverUrl|code|msg", serverUrl, RTCErrorCode.JsonParseError.getValue(), result);
          if (callBack != null) {
            callBack.onFailed(RTCErrorCode.JsonParseError);
          }
        }
      }

      @Override public void onFailure(final int code) {
        RTCErrorCode errorCode = RTCErrorCode.valueOf(code);
        ReportUtil
            .libError(ReportUtil.TAG.MCUCONFIGREQUEST, "serverUrl|code|msg", serverUrl, errorCode.getValue(), errorCode.getReason());
        if (callBack != null) {
          callBack.onFailed(errorCode);
        }
      }
    });
  }

  /**
   * 云端内部直连CDN输出
   */
  public void enableInnerCDN(String serverUrl, final String roomId, String sessionId, String configJson, final IRCRTCResultDataCallback<String> callBack) {
    // Uses the same endpoint as setMCUConfig, but success also requires a pull_url in the answer.
    ReportUtil.libTask(ReportUtil.TAG.MCU_CONFIG, "roomId|configJson", roomId, configJson);
    Request request = new Request.Builder()
        .url(serverUrl + "/server/mcu/config")
        .method("POST")
        .addHeader("RoomId", roomId)
        .addHeader("UserId", getUserId())
        .addHeader("AppKey", getAppKey())
        .addHeader("SessionId", sessionId)
        .addHeader("Token", getRtcToken())
        .body(configJson)
        .build();
    HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
      @Override
      public void onResponse(final String data) {
        ReportUtil.libRes(ReportUtil.TAG.MCU_CONFIG, "roomId|response", roomId, data);
        // An empty body fails with RongRTCCodeParameterError before any parsing.
        if (!TextUtils.isEmpty(data)) {
          try {
            JSONObject jsonObject = new JSONObject(data);
            int code = -1;
            if (jsonObject.has("resultCode")) {
              code = jsonObject.optInt("resultCode");
            }
            if (code == RESPONSE_OK) {
              // pull_url must itself be a JSON string that has a url key, and the callback
              // receives that string unparsed. A missing pull_url, or one without url, fails with
              // RongRTCCodeParameterError.
              if (jsonObject.has("pull_url")) {
                String rtmpUrl = jsonObject.optString("pull_url");
                JSONObject objPullUrl = new JSONObject(rtmpUrl);
                if (objPullUrl.has("url")) {
                  callBack.onSuccess(rtmpUrl);
                } else {
                  ReportUtil
                      .libError(ReportUtil.TAG.MCU_CONFIG, "code|desc", RTCErrorCode.RongRTCCodeParameterError, "rtmpUrl is empty");
                  callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
                }
              } else {
                ReportUtil
                    .libError(ReportUtil.TAG.MCU_CONFIG, "code|desc", RTCErrorCode.RongRTCCodeParameterError, "pullUrl is empty");
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
              }
            } else {
              // A missing resultCode keeps -1, which also lands here and is mapped with
              // RTCErrorCode.valueOf.
              String reason = null;
              if (jsonObject.has("reason")) {
                reason = jsonObject.optString("reason");
              }
              RTCErrorCode errorCode = RTCErrorCode.valueOf(code);
              ReportUtil
                  .libError(ReportUtil.TAG.MCU_CONFIG, "code|desc", errorCode, reason);
              callBack.onFailed(errorCode);
            }
          } catch (JSONException e) {
            e.printStackTrace();
            ReportUtil.libError(ReportUtil.TAG.MCU_CONFIG, "code|desc", RTCErrorCode.JsonParseError, e.getMessage());
            callBack.onFailed(RTCErrorCode.JsonParseError);
          }
        } else {
          ReportUtil.libError(ReportUtil.TAG.MCU_CONFIG, "code|desc", RTCErrorCode.RongRTCCodeParameterError, "data is empty");
          callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
        }
      }

      @Override
      public void onFailure(final int errorCode) {
        ReportUtil
            .libError(ReportUtil.TAG.MCU_CONFIG, "code|desc", errorCode, "HttpRequest Failed");
        if (callBack != null) {
          callBack.onFailed(RTCErrorCode.valueOf(errorCode));
        }
      }
    });
  }

  public void reset() {
    // Clears the static mediaServer and the cluster address. The ordered list is kept, so the next
    // getMediaServer falls back to the set URL or the list. The next parseVoIPInfo reads
    // navigation again unless a URL is configured or set.
    mediaServer = null;
    clusterId = null;
  }

  /**
   * 混音输出CDN地址
   *
   * @param cdnServer 通信地址
   * @param roomId 房间Id
   * @param sessionId sessionId
   * @param callBack 输出回调
   */
  public void getCDNUri(String cdnServer, final String roomId, String sessionId, int width,
      int height, int fps, final IRCRTCResultDataCallback<Object[]> callBack) {
    ReportUtil
        .libTask(ReportUtil.TAG.GET_CDN_URI, "roomId|cdnServer|userId|w|h|fps", roomId,
            cdnServer, getUserId(), width, height, fps);
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(cdnServer);
    // Query parameters are added only when both width and height are non-zero, and fps is then
    // added even when it is 0. Example: 1280, 720 and 15 append ?w=1280&h=720&fps=15 to cdnServer.
    if (width != 0 && height != 0) {
      stringBuilder.append("?");
      stringBuilder.append("w=").append(width);
      stringBuilder.append("&");
      stringBuilder.append("h=").append(height);
      stringBuilder.append("&");
      stringBuilder.append("fps=").append(fps);
    }
    Request request = new Request.Builder()
        .url(stringBuilder.toString())
        .method("GET")
        .addHeader("RoomId", roomId)
        .addHeader("UserId", getUserId())
        .addHeader("AppKey", getAppKey())
        .addHeader("SessionId", sessionId)
        .addHeader("Token", getRtcToken())
        .addHeader(HEAD_REQUEST_ID, String.valueOf(System.currentTimeMillis()))
        .build();
    HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
      @Override public void onResponse(final String result) {
        ReportUtil
            .libRes(ReportUtil.TAG.GET_CDN_URI, "roomId|response", roomId, result);
        try {
          JSONObject jsonObject = new JSONObject(result);
          int code = -1;
          if (jsonObject.has("resultCode")) {
            code = jsonObject.optInt("resultCode");
          }
          if (code == RESPONSE_OK) {
            String cdnUrl = null;
            JSONObject urlObj = null;
            int width = 0;
            int height = 0;
            int fps = 0;
            // data is a JSON string that is parsed a second time. Success needs a non-empty
            // pull_url in it, and missing w, h or fps are returned as 0 in the array [url, width,
            // height, fps].
            if (jsonObject.has("data")) {
              urlObj = new JSONObject(jsonObject.optString("data"));
              if (urlObj.has("pull_url")) {
                cdnUrl = urlObj.optString("pull_url");
              }
            }
            // urlObj stays null when data is missing, so that case and an empty pull_url both end
            // in RongRTCCodeParameterError.
            if (urlObj != null && !TextUtils.isEmpty(cdnUrl)) {
              if (urlObj.has("w")) {
                width = urlObj.optInt("w");
              }
              if (urlObj.has("h")) {
                height = urlObj.optInt("h");
              }
              if (urlObj.has("fps")) {
                fps = urlObj.optInt("fps");
              }
              Object[] objects = new Object[4];
              objects[0] = cdnUrl;
              objects[1] = width;
              objects[2] = height;
              objects[3] = fps;
              callBack.onSuccess(objects);
            } else {
              ReportUtil
                  .libError(ReportUtil.TAG.GET_CDN_URI, "roomId|desc", roomId, "pull_url is empty");
              callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
          } else {
            // The server message is only reported. The callback gets the code mapped with
            // RTCErrorCode.valueOf, and that code is -1 when resultCode is missing.
            String error = "";
            if (jsonObject.has("message")) {
              error = jsonObject.optString("message");
            }
            ReportUtil
                .libError(ReportUtil.TAG.GET_CDN_URI, "roomId|desc", roomId, error);
            callBack.onFailed(RTCErrorCode.valueOf(code));
          }
        } catch (JSONException e) {
          e.printStackTrace();
          ReportUtil
              .libError(ReportUtil.TAG.GET_CDN_URI, "roomId|desc", roomId, e.getMessage());
          callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
        }
      }

      @Override public void onFailure(final int errorCode) {
        ReportUtil
            .libError(ReportUtil.TAG.GET_CDN_URI, "roomId|code", roomId, errorCode);
        callBack.onFailed(RTCErrorCode.valueOf(errorCode));
      }
    });
  }

  public void sendModifyResource(final String roomId, String sessionId, String configJson, final IRCRTCResultCallback callBack) {
    ReportUtil.libTask(ReportUtil.TAG.MCU_CLIENT_ACTION, "roomId|configJson", roomId, configJson);
    // Posts configJson to the current media server's client action path, with no failover.
    Request request = new Request.Builder()
        .url(getMediaServer() + "/rtc/media/clientaction")
        .method("POST")
        .addHeader("RoomId", roomId)
        .addHeader("UserId", getUserId())
        .addHeader("AppKey", getAppKey())
        .addHeader("SessionId", sessionId)
        .addHeader("Token", getRtcToken())
        .header(HEAD_REQUEST_ID, String.valueOf(System.currentTimeMillis()))
        .body(configJson)
        .build();
    HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
      @Override public void onResponse(final String data) {

        // An empty body fails with RongRTCCodeParameterError. Otherwise only resultCode 10000
        // succeeds, and a missing code counts as -1.
        if (!TextUtils.isEmpty(data)) {
          try {
            JSONObject jsonObject = new JSONObject(data);
            int code = -1;
            if (jsonObject.has("resultCode")) {
              code = jsonObject.optInt("resultCode");
            }
            if (code == RESPONSE_OK) {
              callBack.onSuccess();
            } else {
              RTCErrorCode errorCode = RTCErrorCode.valueOf(code);
              ReportUtil
                  .libError(ReportUtil.TAG.MCU_CLIENT_ACTION, "code|desc", errorCode, data);
              callBack.onFailed(errorCode);
            }
          } catch (JSONException e) {
            e.printStackTrace();
            ReportUtil.libError(ReportUtil.TAG.MCU_CLIENT_ACTION, "code|desc", RTCErrorCode.JsonParseError, e.getMessage());
            callBack.onFailed(RTCErrorCode.JsonParseError);
          }
        } else {
          ReportUtil.libError(ReportUtil.TAG.MCU_CLIENT_ACTION, "code|desc", RTCErrorCode.RongRTCCodeParameterError, "data is empty");
          callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
        }
      }

      @Override
      public void onFailure(final int errorCode) {
        ReportUtil
            .libError(ReportUtil.TAG.MCU_CLIENT_ACTION, "code|desc", errorCode, "HttpRequest Failed");
        if (callBack != null) {
          callBack.onFailed(RTCErrorCode.valueOf(errorCode));
        }
      }
    });
  }

  public void startRTCProbe(SessionDescription sdp, String token,
      String  clientSessionId,
      IRCRTCResultDataCallback<SessionDescription> callback){
    // Starts an echo probe. It posts the local SDP and the given token, not the stored one, to the
    // current media server, with the user id as room id and room type 0, and returns the server's
    // SDP. There is no failover.
    ReportUtil
        .libTask(ReportUtil.TAG.STARTPROBEMEDIASERVER, "token|sdp", TextUtils.isEmpty(token) ? token : "******", sdp.toJsonString());
    JSONObject exchangeSDP = new JSONObject();
    try {
      JSONObject sdpJson = new JSONObject();
      sdpJson.put("type", sdp.type.name().toLowerCase());
      sdpJson.put("sdp", sdp.description);
      exchangeSDP.put("sdp", sdpJson);
      exchangeSDP.put("token", token);
    } catch (JSONException e) {
      e.printStackTrace();
      ReportUtil
          .libError(ReportUtil.TAG.STARTPROBEMEDIASERVER, "code|desc", RTCErrorCode.RongRTCCodeParameterError.getValue(), e.getMessage());
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
      return;
    }
    Request request = getRequest(token, getUserId(), 0,
        clientSessionId,
        RTC_PROBE_START, getMediaServer(), exchangeSDP);

    HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
      @Override
      public void onResponse(String result) {
        if (!TextUtils.isEmpty(result)) {
          try {
            JSONObject jsonObject = new JSONObject(result);
            // optInt gives 0 for a missing resultCode, so such a body is treated as a failure and
            // mapped with RTCErrorCode.valueOf(0).
            int resultCode = jsonObject.optInt("resultCode");
            if (resultCode == RESPONSE_OK) {
              ReportUtil
                  .libRes(ReportUtil.TAG.STARTPROBEMEDIASERVER, "response", result);
              JSONObject sdpObject = jsonObject.getJSONObject("sdp");
              String sdpInfo = sdpObject.getString("sdp");
              String type = sdpObject.getString("type");
              SessionDescription.Type descriptionType = SessionDescription.Type.ANSWER;
              if (!TextUtils.isEmpty(type)) {
                if (type.equals("answer")) {
                  descriptionType = SessionDescription.Type.ANSWER;
                } else if (type.equals("offer")) {
                  descriptionType = SessionDescription.Type.OFFER;
                }

              }
              SessionDescription remoteDescription = new SessionDescription(descriptionType, sdpInfo);
              if (callback != null) {
                callback.onSuccess(remoteDescription);
              }
            } else {
              ReportUtil
                  .libError(ReportUtil.TAG.STARTPROBEMEDIASERVER,
                      "code|desc", resultCode, "Response resultCode: " + result);
              if (callback != null) {
                callback.onFailed(RTCErrorCode.valueOf(resultCode));
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
            ReportUtil
                .libError(ReportUtil.TAG.STARTPROBEMEDIASERVER, "code|desc", RTCErrorCode.JsonParseError, "Parse Response Failed: " + result);
            if (callback != null) {
              callback.onFailed(RTCErrorCode.JsonParseError);
            }
          }
        } else {
          ReportUtil
              .libError(ReportUtil.TAG.STARTPROBEMEDIASERVER, "code|desc", RTCErrorCode.UnknownError, "Response is Empty: " + result);
          if (callback != null) {
            callback.onFailed(RTCErrorCode.UnknownError);
          }
        }
      }

      @Override
      public void onFailure(int errorCode) {
        ReportUtil
            .libError(ReportUtil.TAG.STARTPROBEMEDIASERVER, "code|desc", errorCode, "HttpRequest Failed");
        if (callback != null) {
          callback.onFailed(RTCErrorCode.valueOf(errorCode));
        }
      }
    });
  }

  public void stopRTCProbe(String token, String clientSessionId,
      IRCRTCResultCallback callback){
    // Ends the probe with an empty JSON body to the current media server. Success is resultCode
    // 10000; a missing code counts as 0 and fails.
    ReportUtil
        .libTask(ReportUtil.TAG.STOPPROBEMEDIASERVER, "token", TextUtils.isEmpty(token) ? token : "******");
    Request request = getRequest(token, getUserId(), 0,
        clientSessionId,
        RTC_PROBE_STOP, getMediaServer(), new JSONObject());

    HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
      @Override
      public void onResponse(String result) {
        ReportUtil
            .libRes(ReportUtil.TAG.STOPPROBEMEDIASERVER, "response", result);
        JSONObject jsonObject = null;
        try {
          jsonObject = new JSONObject(result);
          int resultCode = jsonObject.optInt("resultCode");
          if (resultCode != RESPONSE_OK) {
            if (callback != null) {
              callback.onFailed(RTCErrorCode.valueOf(resultCode));
            }
            return;
          }
          if (callback != null) {
            callback.onSuccess();
          }
        } catch (JSONException e) {
          e.printStackTrace();
          if (callback != null) {
            callback.onFailed(RTCErrorCode.JsonParseError);
          }
        }
      }

      @Override
      public void onFailure(int errorCode) {
        ReportUtil
            .libError(ReportUtil.TAG.STOPPROBEMEDIASERVER, "code|desc", errorCode, "HttpRequest Failed");
        if (callback != null) {
          callback.onFailed(RTCErrorCode.valueOf(errorCode));
        }
      }
    });
  }
}
