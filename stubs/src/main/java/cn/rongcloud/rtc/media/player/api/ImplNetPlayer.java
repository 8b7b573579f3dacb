// Stand-in for the network player plugin: fetches an http(s) audio file (or opens a local one), decodes it with MediaAudioDecoder, plays it and hands its PCM on.
package cn.rongcloud.rtc.media.player.api;

import android.media.AudioManager;
import android.media.AudioTrack;

import cn.rongcloud.rtc.custom.MediaAudioDecoder;
import cn.rongcloud.rtc.custom.OnPcmAvailableListener;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.plugin.player.INetPlayer;
import cn.rongcloud.rtc.utils.AudioUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class ImplNetPlayer implements INetPlayer {

    private static final int ERROR_IO = -1004;
    private static final int ERROR_TIMED_OUT = -110;
    private static final int ERROR_UNSUPPORTED = -1010;

    private volatile INetPlayerListener mListener;
    private volatile MediaAudioDecoder mDecoder;
    private volatile AudioTrack mTrack;
    private volatile boolean mPaused;
    private volatile float mVolume = 1f;
    private volatile long mPositionMs;
    private File mFile;

    @Override
    public void setListener(INetPlayerListener listener) {
        mListener = listener;
    }

    @Override
    public void play(final Builder builder, boolean async) {
        stopSync();
        mVolume = builder.getVolume();
        Runnable open = new Runnable() {
            @Override
            public void run() {
                open(builder.getUrl(), builder.getPlayCount());
            }
        };
        if (async) {
            new Thread(open, "ImplNetPlayer").start();
        } else {
            open.run();
        }
    }

    private void open(String url, final int playCount) {
        final INetPlayerListener listener = mListener;
        String path = url;
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                mFile = download(url);
                path = mFile.getPath();
            }
        } catch (SocketTimeoutException e) {
            listener.onError(ERROR_TIMED_OUT);
            return;
        } catch (IOException e) {
            listener.onError(ERROR_IO);
            return;
        }
        final MediaAudioDecoder decoder = new MediaAudioDecoder();
        if (!decoder.init(path, RTCEngineImpl.getInstance().getContext())) {
            listener.onError(ERROR_UNSUPPORTED);
            return;
        }
        final int rate = decoder.getSampleRate();
        final int channels = decoder.getChannelCount();
        final int format = decoder.getAudioFormat();
        mTrack = AudioUtil.createAudioTrack(rate, channels, format, AudioManager.STREAM_MUSIC);
        setVolume((int) (mVolume * 100));
        decoder.setRepeatCount(playCount);
        decoder.setPcmAvailableListener(new OnPcmAvailableListener() {
            private int mLeft = playCount;

            @Override
            public void onPcm(byte[] data, long presentationTimeUs) {
                while (mPaused && mDecoder == decoder) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                mPositionMs = presentationTimeUs / 1000;
                AudioTrack track = mTrack;
                if (track != null) {
                    track.write(data, 0, data.length, AudioTrack.WRITE_NON_BLOCKING);
                }
                listener.onPcm(data, 0, data.length, rate, channels, format);
            }

            @Override
            public void onPcmEnd() {
                listener.onCompletion(0);
            }

            @Override
            public void onOneLoopEnd() {
                listener.onCompletion(--mLeft);
            }
        });
        mDecoder = decoder;
        listener.onPrepared();
        decoder.start();
    }

    private static File download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        File file = File.createTempFile("netmix", ".audio");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        return file;
    }

    /** 0..100. */
    @Override
    public void setVolume(int volume) {
        mVolume = Math.max(0, Math.min(100, volume)) / 100f;
        AudioTrack track = mTrack;
        if (track != null) {
            track.setVolume(mVolume);
        }
    }

    @Override
    public long getDuration() {
        MediaAudioDecoder decoder = mDecoder;
        return decoder == null ? 0 : decoder.getDurationUs() / 1000;
    }

    @Override
    public long getCurrentPosition() {
        return mPositionMs;
    }

    @Override
    public void seek(long position) {
        MediaAudioDecoder decoder = mDecoder;
        if (decoder != null) {
            decoder.seekTo(position * 1000);
        }
    }

    @Override
    public void stopSync() {
        MediaAudioDecoder decoder = mDecoder;
        mDecoder = null;
        mPaused = false;
        if (decoder != null) {
            decoder.stop();
            decoder.release();
        }
        AudioTrack track = mTrack;
        mTrack = null;
        if (track != null) {
            track.release();
        }
        if (mFile != null) {
            mFile.delete();
            mFile = null;
        }
        mPositionMs = 0;
    }

    @Override
    public void resume() {
        mPaused = false;
    }

    @Override
    public void pause() {
        mPaused = true;
    }
}
