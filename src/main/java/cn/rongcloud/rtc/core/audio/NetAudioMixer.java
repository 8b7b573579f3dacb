/*
 * Plays an audio source into the RTC mix, either through the local AudioMixer or, when that mixer
 * refuses the path and the path is a network URL, through a player plugin whose decoded PCM is fed
 * back through a write helper. Every control call and every player callback is queued on one
 * single-thread executor, so they take effect in call order. The getters, startMix and stop submit
 * a FutureTask and block the caller until it has run. Decoded PCM chunks go to a second
 * single-thread executor, so writes stay ordered and never wait behind control tasks. The volatile
 * isNetFlag decides for several calls whether the network player or the local mixer handles them.
 * isStopFlag makes queued PCM and progress tasks do nothing once a network session has been
 * stopped.
 */
package cn.rongcloud.rtc.core.audio;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.AudioDualMonoMode;
import cn.rongcloud.rtc.api.RCRTCAudioMixer;
import cn.rongcloud.rtc.api.callback.RCRTCAudioMixingStateChangeListener;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.plugin.PluginUtils;
import cn.rongcloud.rtc.plugin.player.INetPlayer;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @Description: 网络混音
 * 支持提流，播放
 */
public class NetAudioMixer extends RCRTCAudioMixer implements INetPlayer.INetPlayerListener {

    /**
     * Scale for playback volume. startMix divides by MAX_VOL to get the player's 0 to 1 gain, so
     * 80 gives 0.8. MIN_VOL is what setPlayback passes to mute the player.
     */
    private static final int MAX_VOL = 100;
    private static final int MIN_VOL = 0;
    /**
     * Network player loaded from a plugin in the constructor. Its callbacks arrive in the
     * INetPlayerListener methods below, which only queue work on the two executors.
     */
    INetPlayer mPlayer;
    /**
     * Whether the network stream is also heard locally. startMix reads it for the initial gain and
     * setPlayback writes it; both do so on the player executor.
     */
    private boolean mPlayback = false;
    /**
     * Mix mode of the current network session, passed with every PCM chunk to the write helper.
     */
    private RCRTCAudioMixer.Mode mMode;
    /**
     * Local playback volume on the 0 to 100 scale above, updated by setPlaybackVolume and
     * setVolume.
     */
    private int mVolume = MAX_VOL;
    /**
     * Mixing volume passed with each PCM chunk in onPcm. It is read on the write thread while the
     * player thread writes it.
     */
    private int mMixVolume = MAX_VOL;
    private AudioMixer mAudioMixer;
    /**
     * Write helper of the active network session, or null when there is none. It is volatile
     * because the player thread replaces or clears it while the write thread reads it.
     */
    private volatile AudioWriteHelper audioWriteHelper;

    int poolSize = 1;
    private BlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<>();
    /**
     * Single worker with an unbounded queue that serializes startMix, stop, setters, getters and
     * player callbacks. The queue is kept in mQueue so clearPlayerQueue can drop pending tasks
     * from it.
     */
    ExecutorService mPlayerThreadExecutor = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, mQueue);
    private BlockingQueue<Runnable> mQueueForWrite = new LinkedBlockingQueue<>();
    /**
     * Separate single worker for PCM writes, so chunks are written in arrival order and a blocking
     * control task cannot delay them.
     */
    ExecutorService mWritePcmThreadExecutor = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, mQueueForWrite);

    /**
     * True while a network session is active. Position, duration, seek, pause, resume and stop use
     * it to choose between the network player and the local mixer.
     */
    private volatile boolean isNetFlag = false;
    /**
     * Set by stop once the network player has stopped, and cleared by the next network startMix.
     * While it is set, queued PCM writes and progress reports return at once.
     */
    private volatile boolean isStopFlag = false;

    public NetAudioMixer(AudioMixer audioMixer) {
        mAudioMixer = audioMixer;
        // An idle worker ends after a minute, so a mixer that is dropped leaves no threads behind.
        ((ThreadPoolExecutor) mPlayerThreadExecutor).allowCoreThreadTimeOut(true);
        ((ThreadPoolExecutor) mWritePcmThreadExecutor).allowCoreThreadTimeOut(true);
        // The player is loaded by class name through the plugin loader and cast to INetPlayer.
        // Registering this object as its listener routes prepare, error, completion and PCM
        // callbacks here.
        mPlayer = (INetPlayer) PluginUtils.loadPlayerPluginByName("cn.rongcloud.rtc.media.player.api.ImplNetPlayer");
        mPlayer.setListener(this);
    }

    /**
     * The whole start runs on the player executor while the caller blocks, so it is ordered after
     * earlier queued calls. It returns false for an empty path, when the local mixer refuses a
     * non-network path, or when the task throws or the wait is interrupted.
     */
    @Override
    public boolean startMix(final String path, final Mode mode, final boolean playback, final int loopCount) {
        if (TextUtils.isEmpty(path)) {
            ReportUtil.libError(ReportUtil.TAG.NETSTARTMIX, RTCErrorCode.RongRTCCodeParameterError, "desc", "- startMix() path is empty !");
            return false;
        }
        FutureTask<Boolean> futureTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The local mixer gets the first try. If it accepts, the session is local and
                // isNetFlag is cleared so later calls go to it.
                if (mAudioMixer.startMix(path, mode, playback, loopCount)) {
                    isNetFlag = false;
                    return Boolean.TRUE;
                }

                // Only a path that the engine reports as a network protocol falls through to the
                // network player.
                if (!RTCEngineImpl.getInstance().isNetProtocol(path)) {
                    ReportUtil.libError(ReportUtil.TAG.NETSTARTMIX, RTCErrorCode.RongRTCCodeParameterError, "desc", "- startMix() path is not net protocol !");
                    return Boolean.FALSE;
                }

                // A fresh helper is made for each network session; stop() releases it and sets it
                // to null, and onPcm writes only while it is non-null. A helper of a session that
                // was not stopped is released here.
                if (audioWriteHelper != null) {
                    audioWriteHelper.release();
                }
                audioWriteHelper = new AudioWriteHelper(false);

                // Tasks still pending from an earlier session are dropped so they cannot act on
                // the stream that starts below; those a caller waits on are kept.
                clearPlayerQueue();
                mQueueForWrite.clear();
                ReportUtil.appTask(ReportUtil.TAG.NETSTARTMIX, "path|mode|playback|loopCount|mixingVolume|playbackVolume",
                        path, mode, playback, loopCount, mMixVolume, mVolume);
                // The flags are set before play, so PCM arriving right after play is written
                // rather than dropped by a stale isStopFlag from an earlier stop.
                isNetFlag = true;
                isStopFlag = false;
                mMode = mode;
                mPlayback = playback;
                INetPlayer.Builder builder = new INetPlayer.Builder();
                // The gain is a 0 to 1 fraction. With playback on and mVolume 80 it is 80 / 100 =
                // 0.8; with playback off it is 0, while PCM is still written to the mix.
                builder.setUrl(path).setPlayCount(loopCount).setVolume(mPlayback ? mVolume / (float) MAX_VOL : 0);
                mPlayer.play(builder, true);

                ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                        MixingState.PREPAREING, MixingStateReason.STARTED_BY_USER);
                // Listeners first see PREPAREING here; onPrepared reports PLAY later.
                mAudioMixer.StateChange(MixingState.PREPAREING, MixingStateReason.STARTED_BY_USER);
                ReportUtil.appRes(ReportUtil.TAG.NETSTARTMIX, "path", path);
                return Boolean.TRUE;
            }

        });
        // submit wraps the FutureTask in another FutureTask, so this task counts as a Future and
        // survives clearPlayerQueue while the caller waits on get().
        mPlayerThreadExecutor.submit(futureTask);

        try {
            return futureTask.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        // Reached only when the task threw or the wait was interrupted; in the interrupted case
        // the interrupt flag is restored above.
        return false;
    }

    /**
     * start, startWrite, stopWrite and write pass straight to the local mixer on the caller's
     * thread, without going through either executor.
     */
    @Override
    public boolean start() {
        return mAudioMixer.start();
    }

    @Override
    public boolean startWrite() {
        return mAudioMixer.startWrite();
    }

    @Override
    public void stopWrite() {
        mAudioMixer.stopWrite();
    }

    @Override
    public void write(final byte[] data, final int sampleRate, final int channelCount,
                      final int audioFormat, final int volume, final RCRTCAudioMixer.Mode mode) {
        mAudioMixer.write(data, sampleRate, channelCount, audioFormat, volume, mode);
    }


    /**
     * The call is queued rather than applied at once, so it takes effect in order with other
     * control calls. While still pending it can be dropped by clearPlayerQueue.
     */
    @Override
    public void setAudioMixingStateChangeListener(final RCRTCAudioMixingStateChangeListener listener) {
        mPlayerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mAudioMixer.setAudioMixingStateChangeListener(listener);
            }
        });
    }

    /**
     * The setting goes to both the network player and the local mixer, so it holds whichever of
     * them is active.
     */
    @Override
    public void setPlayback(final boolean playback) {
        mPlayerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mPlayback = playback;
                // Turning playback off mutes the local player. Turning it back on restores the
                // playback volume.
                mPlayer.setVolume(mPlayback ? mVolume : MIN_VOL);
                mAudioMixer.setPlayback(playback);
            }
        });
    }

    /**
     * 设置混音音量
     *
     * @param vol 音量
     */
    @Override
    public void setMixingVolume(final int vol) {
        // mMixVolume is kept for the network path, where onPcm passes it with each chunk; the
        // local mixer gets the same value.
        mPlayerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mMixVolume = vol;
                mAudioMixer.setMixingVolume(vol);
            }
        });
    }

    /**
     * 获取混音音量
     */
    @Override
    public int getMixingVolume() {
        // The value is read on the player executor, so it reflects every volume change queued
        // before this call. -1 means the task failed or the wait was interrupted.
        FutureTask<Integer> futureTask = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mAudioMixer.getMixingVolume();
            }
        });
        mPlayerThreadExecutor.submit(futureTask);
        try {
            return futureTask.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    /**
     * 设置本地播放音量
     *
     * @param vol 音量
     */
    @Override
    public void setPlaybackVolume(final int vol) {
        // Sets the network player's volume and the local mixer's together. mVolume is also the
        // gain startMix uses for the next network session.
        mPlayerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mVolume = vol;
                mPlayer.setVolume(mVolume);
                mAudioMixer.setPlaybackVolume(vol);
            }
        });

    }

    /**
     * 获取本地播放音量
     */
    @Override
    public int getPlaybackVolume() {
        FutureTask<Integer> futureTask = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mAudioMixer.getPlaybackVolume();
            }
        });
        mPlayerThreadExecutor.submit(futureTask);
        try {
            return futureTask.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    /**
     * 获取音频文件总时长
     */
    @Override
    public int getDurationMillis() {
        FutureTask<Integer> futureTask = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // A network session reports the player's duration narrowed to int; otherwise the
                // local mixer gives its own value.
                if (isNetFlag) {
                    return (int) mPlayer.getDuration();
                } else {
                    return mAudioMixer.getDurationMillis();
                }

            }
        });
        mPlayerThreadExecutor.submit(futureTask);
        try {
            return futureTask.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return -1;

    }

    @Override
    public int getDurationMillis(final String path) {
        // Always asks the local mixer about the given path, whether or not a network session is
        // active.
        FutureTask<Integer> futureTask = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mAudioMixer.getDurationMillis(path);
            }
        });
        mPlayerThreadExecutor.submit(futureTask);
        try {
            return futureTask.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return -1;


    }

    /**
     * 获取当前播放位置，为一个 {0 - 1} 的浮点数。表示当前播放音频的位置比例
     */
    @Override
    public float getCurrentPosition() {
        FutureTask<Float> futureTask = new FutureTask<>(new Callable<Float>() {
            @Override
            public Float call() throws Exception {
                if (isNetFlag) {
                    // A zero duration returns 0 instead of dividing by it. Otherwise the result is
                    // position over duration, so 30000 / 120000 gives 0.25.
                    if (0 == mPlayer.getDuration()) {
                        return 0f;
                    } else {
                        return mPlayer.getCurrentPosition() / (float) mPlayer.getDuration();
                    }
                } else {
                    return mAudioMixer.getCurrentPosition();
                }
            }
        });
        mPlayerThreadExecutor.submit(futureTask);
        try {
            return futureTask.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        // -1 lies outside the 0 to 1 range and marks a failed or interrupted read.
        return -1;
    }

    /**
     * 设置已播放到的位置
     *
     * @param position 为一个 {0 - 1} 的浮点数。调用后会跳到代表音频进度位置
     */
    @Override
    public void seekTo(final float position) {
        mPlayerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isNetFlag) {
                    // The fraction becomes an absolute position in the player's duration unit,
                    // with the cast truncating it: 0.5 with a duration of 200000 seeks to 100000.
                    mPlayer.seek((long) (mPlayer.getDuration() * position));
                } else {
                    mAudioMixer.seekTo(position);
                }
            }
        });
    }

    @Override
    public void stop() {
        // The queues are cleared on the caller's thread before the stop task is queued, so stop()
        // does not wait behind pending seeks, volume changes or PCM writes. Tasks that another
        // caller waits on stay queued, or that caller would wait forever.
        clearPlayerQueue();
        mQueueForWrite.clear();
        FutureTask futureTask = new FutureTask(new Callable() {
            @Override
            public Object call() throws Exception {
                // For a network stop the code reports STOPPED and stops the player. It then drops
                // PCM chunks queued meanwhile and raises isStopFlag so any write still queued
                // returns, and only then releases the helper.
                if (isNetFlag) {
                    ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                            MixingState.STOPPED, MixingStateReason.STOPPED_BY_USER);
                    mPlayer.stopSync();
                    mQueueForWrite.clear();
                    isStopFlag = true;
                    mAudioMixer.StateChange(MixingState.STOPPED, MixingStateReason.STOPPED_BY_USER);
                    // The helper is non-null here because the network path of startMix creates it
                    // before setting isNetFlag, and only this branch clears both.
                    audioWriteHelper.release();
                    audioWriteHelper = null;
                    // The network session has ended; later calls go to the local mixer.
                    isNetFlag = false;
                } else {
                    // For a local session, the local mixer stops itself.
                    mAudioMixer.stop();
                }
                return null;
            }

        });
        mPlayerThreadExecutor.submit(futureTask);
        try {
            // stop blocks until the task has run, so after a network stop returns the player is
            // stopped and isNetFlag is false.
            futureTask.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Removes pending tasks queued by execute, which are plain Runnables. Tasks queued by submit
     * are kept, because the executor wraps them as Futures and a caller is blocked on them. A
     * setter or callback task still pending is therefore lost, while the task already running
     * finishes.
     */
    private void clearPlayerQueue() {
        for (Iterator<Runnable> iterator = mQueue.iterator(); iterator.hasNext(); ) {
            if (!(iterator.next() instanceof Future)) {
                iterator.remove();
            }
        }
    }

    @Override
    public void resume() {
        mPlayerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // In a network session the player is resumed and PLAY is reported here; otherwise
                // the call goes to the local mixer.
                if (isNetFlag) {
                    mPlayer.resume();
                    ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                            MixingState.PLAY, MixingStateReason.RESUMED_BY_USER);
                    mAudioMixer.StateChange(MixingState.PLAY, MixingStateReason.RESUMED_BY_USER);
                } else {
                    mAudioMixer.resume();
                }
            }
        });
    }

    @Override
    public void pause() {
        mPlayerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // In a network session the player is paused and PAUSED is reported here; otherwise
                // the local mixer pauses.
                if (isNetFlag) {
                    mPlayer.pause();
                    ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                            MixingState.PAUSED, MixingStateReason.PAUSED_BY_USER);
                    mAudioMixer.StateChange(MixingState.PAUSED, MixingStateReason.PAUSED_BY_USER);
                } else {
                    mAudioMixer.pause();
                }
            }
        });
    }

    @Override
    public void setVolume(final int volume) {
        mPlayerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // One value sets both the playback and the mixing volume, on the network player
                // and the local mixer alike.
                mVolume = volume;
                mMixVolume = volume;
                mPlayer.setVolume(volume);
                mAudioMixer.setVolume(volume);
            }
        });
    }

    @Override
    public void setPitch(final int pitch) {
        mPlayerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A pitch change is refused with an error report only while a network session with
                // a helper is active; otherwise it goes to the local mixer.
                if (audioWriteHelper != null && isNetFlag) {
                    ReportUtil.appError(ReportUtil.TAG.SOUND_EFFECT_PITCH, "not spport for net file", new Object[]{""});
                    return;
                }
                if (mAudioMixer != null) {
                    mAudioMixer.setPitch(pitch);
                }
            }
        });
    }

    @Override
    public void setPlaybackSpeed(final int speed) {
        mPlayerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Speed changes follow the same rule as setPitch and are refused during a network
                // session.
                if (audioWriteHelper != null && isNetFlag) {
                    ReportUtil.appError(ReportUtil.TAG.SOUND_EFFECT_TEMPO, "not spport for net file", new Object[]{""});
                    return;
                }
                if (mAudioMixer != null) {
                    mAudioMixer.setPlaybackSpeed(speed);
                }
            }
        });
    }

    @Override
    public void setAudioDualMonoMode(AudioDualMonoMode mode) {
        // This runs on the caller's thread, not the executor, so it is not ordered with queued
        // calls.
        if (mAudioMixer != null) {
            mAudioMixer.setAudioDualMonoMode(mode);
        }
    }

    @Override
    public void onPrepared(INetPlayer.MediaInfo mediaInfo) {
        // Both onPrepared forms report PLAY on the player executor, after the PREPAREING that
        // startMix reported.
        mPlayerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                        MixingState.PLAY, MixingStateReason.STARTED_BY_USER);
                mAudioMixer.StateChange(MixingState.PLAY, MixingStateReason.STARTED_BY_USER);
            }
        });

    }

    @Override
    public void onPrepared() {
        mPlayerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                        MixingState.PLAY, MixingStateReason.STARTED_BY_USER);
                mAudioMixer.StateChange(MixingState.PLAY, MixingStateReason.STARTED_BY_USER);
            }
        });
    }

    @Override
    public void onError(final int error) {
        mPlayerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Each listed code maps to one MixingStateReason, and any other code is reported
                // as MEDIA_ERROR_UNKNOWN. Every branch reports the ERROR state.
                if (-1004 == error) {
                    ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                            MixingState.ERROR, MixingStateReason.MEDIA_ERROR_IO);
                    mAudioMixer.StateChange(MixingState.ERROR, MixingStateReason.MEDIA_ERROR_IO);

                } else if (-110 == error) {
                    ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                            MixingState.ERROR, MixingStateReason.MEDIA_ERROR_TIMED_OUT);
                    mAudioMixer.StateChange(MixingState.ERROR, MixingStateReason.MEDIA_ERROR_TIMED_OUT);

                } else if (-1010 == error) {
                    ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                            MixingState.ERROR, MixingStateReason.MEDIA_ERROR_UNSUPPORTED);
                    mAudioMixer.StateChange(MixingState.ERROR, MixingStateReason.MEDIA_ERROR_UNSUPPORTED);

                } else if (-999 == error) {
                    ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                            MixingState.ERROR, MixingStateReason.MEDIA_ERROR_BYUSER);
                    mAudioMixer.StateChange(MixingState.ERROR, MixingStateReason.MEDIA_ERROR_BYUSER);


                } else if (-10000 == error) {
                    ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                            MixingState.ERROR, MixingStateReason.MEDIA_ERROR_INFO_VIDEO_INTERRUPT);
                    mAudioMixer.StateChange(MixingState.ERROR, MixingStateReason.MEDIA_ERROR_INFO_VIDEO_INTERRUPT);

                } else {
                    ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                            MixingState.ERROR, MixingStateReason.MEDIA_ERROR_UNKNOWN);
                    mAudioMixer.StateChange(MixingState.ERROR, MixingStateReason.MEDIA_ERROR_UNKNOWN);

                }

            }
        });

    }

    @Override
    public void onCompletion(final int count) {
        mPlayerThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A count of 0 reports that all loops completed. Any other count reports one loop
                // done and then PLAY for a new loop, in that order.
                if (0 == count) {
                    ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                            MixingState.STOPPED, MixingStateReason.ALL_LOOPS_COMPLETED);
                    mAudioMixer.StateChange(MixingState.STOPPED, MixingStateReason.ALL_LOOPS_COMPLETED);
                } else {
                    ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                            MixingState.STOPPED, MixingStateReason.ONE_LOOP_COMPLETED);
                    mAudioMixer.StateChange(MixingState.STOPPED, MixingStateReason.ONE_LOOP_COMPLETED);

                    ReportUtil.libStatus(ReportUtil.TAG.NETMIXINGSTATECHANGED, "to|reason",
                            MixingState.PLAY, MixingStateReason.START_NEW_LOOP);
                    mAudioMixer.StateChange(MixingState.PLAY, MixingStateReason.START_NEW_LOOP);
                }
            }
        });
    }

    /**
     * Time of the last progress report in milliseconds. Starting at 0 makes the first PCM chunk
     * trigger a report.
     */
    long curtime = 0;
    /**
     * Minimum gap between progress reports, in milliseconds.
     */
    static final int reportTime = 600;

    @Override
    public void onPcm(final byte[] audioData, final int offsetInBytes, final int sizeInBytes,
                      final int sampleRate, final int channelCount, final int audioFormat) {
        // 异步将之前的stop 等操作执行完成后再进行执行
        final byte[] newBuf = new byte[sizeInBytes];
        // The chunk is copied now, sizeInBytes bytes starting at offsetInBytes, so the queued
        // write does not depend on the caller's buffer after onPcm returns.
        System.arraycopy(audioData, offsetInBytes, newBuf, 0, sizeInBytes);

        mWritePcmThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Chunks queued before a stop but dequeued after it are discarded.
                if (isStopFlag) {
                    return;
                }

                // The helper is read once into a local, so a helper cleared by stop between the
                // null check and the write cannot cause a null dereference.
                AudioWriteHelper helper = audioWriteHelper;
                if (null != helper) {
                    helper.write(newBuf, sampleRate, channelCount, audioFormat, mMixVolume, mMode);
                }
            }
        });

        // Progress is reported at most once per 600 ms gap. With the last report at 1000, a chunk
        // at 1500 (gap 500) is skipped and one at 1601 (gap 601) triggers a report.
        if (reportTime < System.currentTimeMillis() - curtime) {
            mPlayerThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (isStopFlag) {
                        return;
                    }

                    float progress = 0f;
                    ReportUtil.libTask(ReportUtil.TAG.NETPLAYREPORTPROGRESS, "task", "start report");
                    long duration = mPlayer.getDuration();
                    // Same division as getCurrentPosition, where a zero duration gives 0.
                    if (0 == duration) {
                        progress = 0f;
                    } else {
                        progress = mPlayer.getCurrentPosition() / (float) duration;
                    }
                    ReportUtil.libTask(ReportUtil.TAG.NETPLAYREPORTPROGRESS, "task|progress", "report over", progress);
                    // Progress goes out through the local mixer, which holds the listener set by
                    // setAudioMixingStateChangeListener.
                    mAudioMixer.reportPlayingProgress(progress);
                }
            });
            // The timestamp is updated when the report is queued, not when it runs, so a slow
            // player executor does not cause extra reports.
            curtime = System.currentTimeMillis();


        }


    }
}
