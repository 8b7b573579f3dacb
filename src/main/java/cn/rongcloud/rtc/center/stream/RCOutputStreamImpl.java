package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

/**
 * The base of every local (publishable) stream. Its uri stays null until the media server has
 * accepted it.
 */
public class RCOutputStreamImpl extends RCStreamImpl implements RCRTCOutputStream {

    public RCOutputStreamImpl(String tag, RCRTCMediaType mediaType, String streamId) {
        // No user id and no uri at creation; the uri arrives through updateMediaInfo once the
        // server accepts the stream.
        super(null, tag, mediaType, streamId, null);
    }

    /** Takes the subscribe uri the media server gave this stream. */
    public void updateMediaInfo(MediaResourceInfo info) {
        setUri(info.getUri());
    }

    /** Called after a publish succeeded. */
    public void start() {
    }

    /** Called on unpublish. */
    public void stop() {
    }

    /** Disables the track and tells the room (resource state and the modify signal). */
    @Override
    public void mute(boolean mute) {
        // Read once into a local so a concurrent release() cannot null it between the check and
        // the call.
        MediaStreamTrack t = track;
        if (t != null) {
            t.setEnabled(!mute);
        }
        // Signalled even without a track, so the room's resource state still follows the call.
        RTCEngineImpl.getInstance().modifyResource(this, mute);
    }
}
