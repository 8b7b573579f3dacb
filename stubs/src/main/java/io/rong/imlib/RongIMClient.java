// Stand-in for the IM client library's legacy facade: the connection status of the in-memory IM server.
package io.rong.imlib;

public class RongIMClient {
    private static final RongIMClient sInstance = new RongIMClient();

    public static RongIMClient getInstance() {
        return sInstance;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return ConnectionStatusListener.ConnectionStatus.valueOf(RongCoreClient.getInstance().getCurrentConnectionStatus().name());
    }

    public interface ConnectionStatusListener {
        // Same constants as IRongCoreListener's; the value is the position.
        enum ConnectionStatus {
            CONNECTED, CONNECTING, UNCONNECTED, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT, SIGN_OUT;

            public int getValue() {
                return ordinal();
            }
        }
    }

    public enum ErrorCode {
        APP_NOT_CONNECT(IRongCoreEnum.CoreErrorCode.NOT_CONNECTED.getValue());

        private final int mValue;

        ErrorCode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
