/*
 * Decodes sound-effect files into memory and mixes them into an audio stream while also playing
 * each one locally through its own AudioTrack. preloadEffect registers an AudioEffect under an id
 * and decodes it on one background handler thread. playEffect starts an effect and queues it in
 * pendingPlayingEffects. onAudioBuffer then moves queued effects into playingEffects, takes one
 * buffer-length of PCM from each playing effect, sums them and mixes the sum into the caller's
 * buffer. Effects that end or are stopped are dropped there, and observers are told on the handler
 * thread. allEffects is shared by all callers, while playingEffects belongs to the thread that
 * calls onAudioBuffer.
 */
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.custom.MediaAudioDecoder;
import cn.rongcloud.rtc.custom.OnPcmAvailableListener;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

public class AudioEffectManager implements IAudioEffectManager, OnAudioBufferAvailableListener {

    /**
     * Needed only by AudioEffect.load to open the effect file through the decoder.
     */
    private Context context;

    /**
     * Target format for every effect: each AudioEffect resamples its decoded PCM to these values
     * and builds its AudioTrack with them.
     */
    private int sampleRate;
    private int channelCount;
    private int audioFormat;

    /**
     * Every load and every observer notification is posted here and runs in order on the single
     * "AudioEffectLoader" thread. A load blocks this thread until decoding ends, so notifications
     * queue behind it.
     */
    private Handler handler;

    /**
     * Guarded by its own monitor; iteration in handleEffectFinished holds the same lock.
     */
    private final List<IStateObserver> stateObservers = new ArrayList<>();
    /**
     * Keyed by effect id. preloadEffect also locks this map so that the check for a used id and
     * the put happen as one step.
     */
    private final Map<Integer, AudioEffect> allEffects = new ConcurrentHashMap<>();
    /**
     * Touched only from onAudioBuffer. playEffect writes to pendingPlayingEffects instead, a
     * synchronized list, and onAudioBuffer drains that list at the start of each buffer.
     */
    private final List<AudioEffect> playingEffects = new ArrayList<>();
    private final List<AudioEffect> pendingPlayingEffects = Collections.synchronizedList(new ArrayList<AudioEffect>());

    /**
     * Scratch array that each effect fills in turn; it is reused across calls and resized only
     * when the stream buffer's capacity changes.
     */
    private byte[] buffer;

    /**
     * Global multiplier in 0..1, applied on top of each effect's own volume.
     */
    private float effectsVolume = 1;

    /**
     * Starts a handler thread that keeps running until release is called.
     */
    public AudioEffectManager(Context context, int sampleRate, int channelCount, int audioFormat) {
        this.context = context;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.audioFormat = audioFormat;
        HandlerThread handlerThread = new HandlerThread("AudioEffectLoader");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Quitting the looper first drops any load or notification still queued. Unloading then stops
     * and releases every effect's AudioTrack.
     */
    public void release() {
        handler.getLooper().quit();
        unloadAllEffects();
    }

    @Override
    public void onAudioBuffer(ByteBuffer byteBuffer, int sizeInBytes, int sampleRate, int channelCount, int audioFormat) {
        if (playingEffects.size() == 0 && pendingPlayingEffects.size() == 0) {
            return;
        }

        // Add the effects to the playing list first
        while (pendingPlayingEffects.size() > 0) {
            // The contains check keeps one entry per effect, for example when play, stop and play
            // again all happen before the next buffer.
            AudioEffect audioEffect = pendingPlayingEffects.remove(pendingPlayingEffects.size() - 1);
            if (!playingEffects.contains(audioEffect)) {
                playingEffects.add(audioEffect);
            }
        }
        if (buffer == null || buffer.length != byteBuffer.capacity()) {
            buffer = new byte[byteBuffer.capacity()];
        }
        ByteBuffer mixBuffer = null;
        Iterator<AudioEffect> iterator = playingEffects.iterator();
        while (iterator.hasNext()) {
            AudioEffect audioEffect = iterator.next();
            // A paused effect stays in the list with its read position kept, so resume continues
            // from the same sample.
            if (audioEffect.getPlayingState() == AudioEffect.PLAYING_STATE_PAUSED) {
                continue;
            }
            // Fills buffer with buffer.length bytes. When the effect ends mid-buffer the rest is
            // silence.
            int length = audioEffect.playAndGetData(buffer);
            // Checked after playAndGetData because the last loop switches the effect to stopped
            // inside that call. Its final bytes still have length > 0 and are mixed below. Effects
            // stopped or unloaded from another thread are removed here too and still raise
            // onEffectFinished.
            if (audioEffect.getPlayingState() == AudioEffect.PLAYING_STATE_STOPPED
                    || audioEffect.getLoadingState() == AudioEffect.LOAD_STATE_UNLOAD) {
                iterator.remove();
                handleEffectFinished(audioEffect.getEffectId());
            }
            // An effect stopped since the last buffer gave no data, and buffer still holds older
            // bytes.
            if (length == 0) {
                continue;
            }
            // The first effect that gives data is copied in, not mixed, so the sum starts from its
            // samples. Later effects are mixed into it.
            if (mixBuffer == null) {
                mixBuffer = ByteBuffer.allocate(buffer.length);
                mixBuffer.put(buffer);
            } else {
                AudioUtil.mixAsShort(buffer, mixBuffer);
            }
        }
        if (mixBuffer != null) {
            AudioUtil.mixAsShort(mixBuffer.array(), byteBuffer);
        }
    }

    /**
     * Called from the audio thread. Posting moves the observer callbacks onto the handler thread,
     * so a slow observer does not stall mixing.
     */
    private void handleEffectFinished(final int effectId) {
        ReportUtil.libTask(ReportUtil.TAG.EFFECTFINISHED, "effectId", effectId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (stateObservers) {
                    for (IStateObserver playCallback : stateObservers) {
                        playCallback.onEffectFinished(effectId);
                    }
                }
                ReportUtil.libRes(ReportUtil.TAG.EFFECTFINISHED, "effectId|code", effectId, ReportUtil.CODE_SUCCESS);
            }
        });
    }

    @Override
    public int registerStateObserver(IStateObserver observer) {
        synchronized (stateObservers) {
            if (!stateObservers.contains(observer)) {
                stateObservers.add(observer);
                return 0;
            }
        }
        return -1;
    }

    @Override
    public int unregisterStateObserver(IStateObserver observer) {
        synchronized (stateObservers) {
            if (stateObservers.remove(observer)) {
                return 0;
            }
        }
        return -1;
    }

    @Override
    public int preloadEffect(final String path, final int effectId, final ILoadingStateCallback callback) {
        ReportUtil.appTask(ReportUtil.TAG.PRELOADEFFECT, "path|effectId", path, effectId);
        final AudioEffect effect;
        synchronized (allEffects) {
            if (allEffects.containsKey(effectId)) {
                ReportUtil.appError(ReportUtil.TAG.PRELOADEFFECT, "effectId|code|msg", effectId, -1, "effect id " + effectId + " is already in use");
                return -1;
            }
            effect = new AudioEffect(effectId, sampleRate, channelCount, audioFormat);
            // Set before the put, so a playEffect that runs right away sees LOADING and refuses.
            effect.markLoading();
            allEffects.put(effectId, effect);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                int error = effect.load(context, path);
                callback.complete(error);
                if (error == 0) {
                    ReportUtil.appRes(ReportUtil.TAG.PRELOADEFFECT, "effectId|code", effectId, ReportUtil.CODE_SUCCESS);
                } else {
                    ReportUtil.appError(ReportUtil.TAG.PRELOADEFFECT, "effectId|code|msg", effectId, error, "preloadEffect: " + effectId + " Failed");
                }
            }
        });
        return 0;
    }

    @Override
    public int unloadEffect(int effectId) {
        ReportUtil.appTask(ReportUtil.TAG.UNLOADEFFECT, "effectId", effectId);
        AudioEffect effect = allEffects.remove(effectId);
        if (effect == null) {
            ReportUtil.appError(ReportUtil.TAG.UNLOADEFFECT, "code|msg", -1, "effect:" + effectId + " not exist");
            return -1;
        }
        effect.unload();
        ReportUtil.appRes(ReportUtil.TAG.UNLOADEFFECT, "effectId|code", effectId, ReportUtil.CODE_SUCCESS);
        return 0;
    }

    @Override
    public int unloadAllEffects() {
        ReportUtil.appTask(ReportUtil.TAG.UNLOADALLEFFECTS, "effectSize", allEffects.size());
        for (AudioEffect effect : allEffects.values()) {
            effect.unload();
        }
        ReportUtil.appRes(ReportUtil.TAG.UNLOADALLEFFECTS, "code", ReportUtil.CODE_SUCCESS);
        return 0;
    }

    @Override
    public int playEffect(int effectId, int loopTimes, int volume) {
        ReportUtil.appTask(ReportUtil.TAG.PLAYEFFECT, "effectId|loopCount|volume", effectId, loopTimes, volume);
        AudioEffect effect = allEffects.get(effectId);
        if (effect == null) {
            ReportUtil.appError(ReportUtil.TAG.PLAYEFFECT, "code|msg", -1, "effect:" + effectId + " have not call preload");
            return -1;
        }
        int loadingState = effect.getLoadingState();
        if (loadingState == AudioEffect.LOAD_STATE_FAILED) {
            ReportUtil.appError(ReportUtil.TAG.PLAYEFFECT, "code|msg", -1, "current effect:" + effectId + " LoadingState is " + loadingState);
            return -1;
        }
        loadingState = effect.getLoadingState();
        if (loadingState == AudioEffect.LOAD_STATE_LOADING) {
            ReportUtil.appError(ReportUtil.TAG.PLAYEFFECT, "code|msg", -1, "current effect:" + effectId + " LoadingState is " + loadingState);
            return -1;
        }
        int playingState = effect.getPlayingState();
        if (playingState != AudioEffect.PLAYING_STATE_STOPPED) {
            ReportUtil.appError(ReportUtil.TAG.PLAYEFFECT, "code|msg", -1, "current effect:" + effectId + " PlayingState is " + playingState);
            return -1;
        }
        effect.setLoopCount(loopTimes);
        // play creates the AudioTrack first, so the updateVolume call after it reaches the new
        // track. The effect is queued last, when its state is already PLAYING, so onAudioBuffer
        // reads from it on the next buffer.
        effect.play();
        effect.updateVolume(toFloatVolume(volume));
        pendingPlayingEffects.add(effect);
        ReportUtil.appRes(ReportUtil.TAG.PLAYEFFECT, "effectId|code", effectId, ReportUtil.CODE_SUCCESS);
        return 0;
    }

    @Override
    public int pauseEffect(int effectId) {
        ReportUtil.appTask(ReportUtil.TAG.PAUSEEFFECT, "effectId", effectId);
        AudioEffect audioEffect = allEffects.get(effectId);
        if (audioEffect == null) {
            ReportUtil.appError(ReportUtil.TAG.PAUSEEFFECT, "code|msg", -1, "effect:" + effectId + " not exist");
            return -1;
        } else {
            audioEffect.pause();
            ReportUtil.appRes(ReportUtil.TAG.PAUSEEFFECT, "effectId|code", effectId, ReportUtil.CODE_SUCCESS);
            return 0;
        }
    }

    @Override
    public int pauseAllEffects() {
        ReportUtil.appTask(ReportUtil.TAG.PAUSEALLEFFECTS, "effectSize", allEffects.size());
        for (AudioEffect effect : allEffects.values()) {
            effect.pause();
        }
        ReportUtil.appRes(ReportUtil.TAG.PAUSEALLEFFECTS, "code", ReportUtil.CODE_SUCCESS);
        return 0;
    }

    @Override
    public int resumeEffect(int effectId) {
        ReportUtil.appTask(ReportUtil.TAG.RESUMEEFFECT, "effectId", effectId);
        AudioEffect audioEffect = allEffects.get(effectId);
        if (audioEffect == null) {
            ReportUtil.appError(ReportUtil.TAG.RESUMEEFFECT, "code|msg", -1, "effect:" + effectId + " not exist");
            return -1;
        } else {
            int result = audioEffect.resume();
            if (result == 0) {
                ReportUtil.appRes(ReportUtil.TAG.RESUMEEFFECT, "effectId|code", effectId, ReportUtil.CODE_SUCCESS);
            } else {
                ReportUtil.appError(ReportUtil.TAG.RESUMEEFFECT, "code|msg", result, "current effect:" + effectId + " PlayingState is " + audioEffect.playingState);
            }
            return result;
        }
    }

    @Override
    public int resumeAllEffects() {
        ReportUtil.appTask(ReportUtil.TAG.RESUMEALLEFFECTS, "effectSize", allEffects.size());
        for (AudioEffect effect : allEffects.values()) {
            effect.resume();
        }
        ReportUtil.appRes(ReportUtil.TAG.RESUMEALLEFFECTS, "code", ReportUtil.CODE_SUCCESS);
        return 0;
    }

    @Override
    public int stopEffect(int effectId) {
        ReportUtil.appTask(ReportUtil.TAG.STOPEFFECT, "effectId", effectId);
        AudioEffect audioEffect = allEffects.get(effectId);
        if (audioEffect == null) {
            ReportUtil.appError(ReportUtil.TAG.STOPEFFECT, "code|msg", -1, "effect:" + effectId + " not exist");
            return -1;
        } else {
            audioEffect.stop();
            ReportUtil.appRes(ReportUtil.TAG.STOPEFFECT, "effectId|code", effectId, ReportUtil.CODE_SUCCESS);
            return 0;
        }
    }

    @Override
    public int stopAllEffects() {
        ReportUtil.appTask(ReportUtil.TAG.STOPALLEFFECTS, "effectSize", allEffects.size());
        for (AudioEffect effect : allEffects.values()) {
            effect.stop();
        }
        ReportUtil.appRes(ReportUtil.TAG.STOPALLEFFECTS, "code", ReportUtil.CODE_SUCCESS);
        return 0;
    }

    @Override
    public int setEffectsVolume(int volume) {
        ReportUtil.appOperate(ReportUtil.TAG.SETEFFECTSVOLUME, "volume", volume);
        effectsVolume = toFloatVolume(volume);
        for (AudioEffect effect : allEffects.values()) {
            effect.updateVolume(effect.getVolume());
        }
        return 0;
    }

    @Override
    public int getEffectsVolume() {
        return toIntVolume(effectsVolume);
    }

    @Override
    public int setEffectVolume(int effectId, int volume) {
        ReportUtil.appTask(ReportUtil.TAG.SETEFFECTVOLUMEBYID, "effectId|volume", effectId, volume);
        AudioEffect audioEffect = allEffects.get(effectId);
        if (audioEffect == null) {
            ReportUtil.appError(ReportUtil.TAG.SETEFFECTVOLUMEBYID, "code|msg", -1, "effect:" + effectId + " not exist");
            return -1;
        } else {
            audioEffect.updateVolume(toFloatVolume(volume));
            ReportUtil.appRes(ReportUtil.TAG.SETEFFECTVOLUMEBYID, "effectId|code", effectId, ReportUtil.CODE_SUCCESS);
            return 0;
        }
    }

    @Override
    public int getEffectVolume(int effectId) {
        AudioEffect audioEffect = allEffects.get(effectId);
        if (audioEffect == null) {
            return -1;
        }
        return toIntVolume(audioEffect.getVolume());
    }

    /**
     * Clamps to 0..100 and then scales: 150 becomes 1.0, -5 becomes 0 and 50 becomes 0.5.
     */
    private float toFloatVolume(int volume) {
        volume = Math.max(0, Math.min(100, volume));
        return volume / 100.f;
    }

    /**
     * Clamps to 0..1 and truncates, so 0.999 gives 99, not 100.
     */
    private int toIntVolume(float volume) {
        volume = Math.max(0, Math.min(1, volume));
        return (int) (volume * 100);
    }

    /**
     * One decoded effect, held in memory as PCM in the target format, with its own AudioTrack for
     * local playback. The load state is volatile because it is written on the loader and decoder
     * threads and read by callers and the audio thread.
     */
    private class AudioEffect {

        final static int PLAYING_STATE_STOPPED = 1;
        final static int PLAYING_STATE_PAUSED = 2;
        final static int PLAYING_STATE_PLAYING = 3;

        final static int LOAD_STATE_UNLOAD = 1;
        final static int LOAD_STATE_LOADING = 2;
        final static int LOAD_STATE_LOADED = 3;
        final static int LOAD_STATE_FAILED = 4;

        private AudioTrack audioTrack;
        private ByteBuffer effectBuffer;
        /**
         * Number of decoded bytes. It can be smaller than effectBuffer's capacity and is used to
         * rewind the buffer for each loop.
         */
        private int realBufferSize;

        private int effectId;

        /**
         * Remaining plays, including the one in progress.
         */
        private int loopCount = 1;
        private float volume = 1;

        private int playingState = PLAYING_STATE_STOPPED;

        private int sampleRate;
        private int channelCount;
        private int audioFormat;

        private volatile int loadingState = LOAD_STATE_UNLOAD;

        AudioEffect(int effectId, int sampleRate, int channelCount, int audioFormat) {
            this.effectId = effectId;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.audioFormat = audioFormat;
        }

        void markLoading() {
            loadingState = LOAD_STATE_LOADING;
        }

        /**
         * Runs on the handler thread and blocks it until decoding ends or the effect is unloaded.
         * Returns 0 in both cases and -1 only when the decoder fails to open the path.
         */
        int load(Context context, String path) {
            MediaAudioDecoder decoder = new MediaAudioDecoder();
            if (!decoder.init(path, context)) {
                loadingState = LOAD_STATE_FAILED;
                return -1;
            }
            int durationSecond = (int) (decoder.getDurationUs() / 1000000);
            int audioInSampleRate = decoder.getSampleRate();
            int audioInChannelCount = decoder.getChannelCount();
            int audioInfmt = decoder.getAudioFormat();

            final AudioResample resample = new AudioResample(
                    audioInSampleRate, audioInChannelCount, audioInfmt,
                    sampleRate, channelCount, audioFormat);
            // Rounds up by one whole second. A 2.7 s file gives durationSecond 2 and room for 3 s.
            // At 48000 Hz stereo with 2 bytes per sample, that is 2*48000*2*3 = 576000 bytes.
            int bufferSize = calculateBufferSize(durationSecond + 1, sampleRate, channelCount, audioFormat);

            effectBuffer = ByteBuffer.allocateDirect(bufferSize);

            // Kept so that decoder callbacks can wake this loader thread, which parks below.
            final Thread current = Thread.currentThread();
            decoder.setPcmAvailableListener(new OnPcmAvailableListener() {
                @Override
                public void onPcm(byte[] bytes, long presentationTimeUs) {
                    // Once loading is no longer in progress, for example after unload, further PCM
                    // is dropped and each callback wakes the loader so it can leave its wait.
                    if (loadingState == LOAD_STATE_LOADING) {
                        bytes = resample.resample(bytes);
                        if (bytes == null || bytes.length == 0) {
                            return;
                        }
                        effectBuffer.put(bytes);
                    } else {
                        LockSupport.unpark(current);
                    }
                }

                @Override
                public void onPcmEnd() {
                    // flip sets the limit to the bytes written and the position to 0, so the data
                    // can be read from the start.
                    effectBuffer.flip();
                    realBufferSize = effectBuffer.limit();
                    loadingState = LOAD_STATE_LOADED;
                    LockSupport.unpark(current);
                }

                @Override
                public void onOneLoopEnd() {

                }
            });
            decoder.start();
            // Wakes on onPcmEnd or on unpark from an unload. park() may also return spuriously or
            // on a permit left by an earlier unload, so it waits until loading has ended.
            while (loadingState == LOAD_STATE_LOADING) {
                LockSupport.park();
            }
            decoder.stop();
            decoder.release();
            resample.destroy();
            return 0;
        }

        int unload() {
            // Stops the effect first, which releases its track. Changing the state also ends a
            // load still running, because the loader's wait loop exits once the state is no longer
            // LOADING.
            stop();
            loadingState = LOAD_STATE_UNLOAD;
            return 0;
        }

        int play() {
            // Only from stopped: stop releases the track, so each play builds a new one on
            // STREAM_MUSIC and applies the stored volume to it.
            if (playingState == PLAYING_STATE_STOPPED) {
                audioTrack = AudioUtil.createAudioTrack(sampleRate, channelCount, audioFormat, AudioManager.STREAM_MUSIC);
                updateVolume(volume);
                playingState = PLAYING_STATE_PLAYING;
                return 0;
            }
            return -1;
        }

        int stop() {
            // Rewinds the buffer so the next play starts from the first sample. It returns -1 and
            // touches nothing when the effect is already stopped, which is always the case during
            // loading.
            if (playingState != PLAYING_STATE_STOPPED) {
                if (audioTrack != null) {
                    audioTrack.pause();
                    audioTrack.stop();
                    audioTrack.flush();
                    audioTrack.release();
                    audioTrack = null;
                }
                resetEffectBuffer();
                playingState = PLAYING_STATE_STOPPED;
                return 0;
            }
            return -1;
        }

        int pause() {
            if (playingState == PLAYING_STATE_PLAYING) {
                playingState = PLAYING_STATE_PAUSED;
                return 0;
            }
            return -1;
        }

        int resume() {
            if (playingState == PLAYING_STATE_PAUSED) {
                playingState = PLAYING_STATE_PLAYING;
                return 0;
            }
            return -1;
        }

        int getPlayingState() {
            return playingState;
        }

        float getVolume() {
            return volume;
        }

        int getEffectId() {
            return effectId;
        }

        int getLoadingState() {
            return loadingState;
        }

        void updateVolume(float volume) {
            // Reads the global volume through an int round trip, so it counts only to hundredths.
            // With global 0.5 and own 0.8 the scale is 0.4, mapped onto AudioTrack's min..max
            // range.
            float effectsVolume = toFloatVolume(getEffectsVolume());

            float scaleVolume = effectsVolume * volume;

            float minVolume = AudioTrack.getMinVolume();
            float maxVolume = AudioTrack.getMaxVolume();

            float realVolume = minVolume + ((maxVolume - minVolume) * scaleVolume);
            AudioTrack track = audioTrack;
            if (track != null) {
                track.setStereoVolume(realVolume, realVolume);
            }
            // Stored even when there is no track yet, so play can apply it later.
            this.volume = volume;
        }

        private int calculateBufferSize(int durationSecond, int sampleRate, int channelCount, int audioFormat) {
            int bytesPerSample = AudioUtil.bytesPerSample(audioFormat);
            return bytesPerSample * sampleRate * channelCount * durationSecond;
        }

        /**
         * Fills all of bytes and sends the same data to the local track. With 1920 bytes, 500
         * remaining and loopCount 2, it copies 500, rewinds, and copies 1420 from the start,
         * returning 1920. With loopCount 1 it copies 500, zeroes 1420, stops and returns 500. When
         * data ends exactly at a buffer edge, the end is found on the next call with 0 remaining,
         * and the last loop then returns 0.
         */
        int playAndGetData(byte[] bytes) {
            int length = 0;
            if (playingState != PLAYING_STATE_PLAYING) {
                return length;
            }

            int remaining = effectBuffer.remaining();

            if (remaining < bytes.length) {
                effectBuffer.get(bytes, 0, remaining);
                resetEffectBuffer();
                loopCount--;
                if (loopCount > 0) {
                    effectBuffer.get(bytes, remaining, bytes.length - remaining);
                    length = bytes.length;
                } else {
                    length = remaining;
                    // On the final loop only `remaining` bytes are new. The tail is silenced.
                    Arrays.fill(bytes, remaining, bytes.length, (byte) 0);
                    playingState = PLAYING_STATE_STOPPED;
                }
            } else {
                effectBuffer.get(bytes);
                length = bytes.length;
            }
            appendToAudioTrack(bytes);
            return length;
        }

        private void appendToAudioTrack(byte[] bytes) {
            // Local copy because stop may set audioTrack to null on another thread between the
            // check and the write.
            AudioTrack track = audioTrack;
            if (track == null) {
                return;
            }
            try {
                // From API 21 a non-blocking write keeps the mixing thread from waiting on the
                // local track. Older versions use the byte-array write, which can block.
                if (Build.VERSION.SDK_INT >= 21) {
                    ByteBuffer buffer = ByteBuffer.wrap(bytes);
                    track.write(buffer, bytes.length, AudioTrack.WRITE_NON_BLOCKING);
                } else {
                    track.write(bytes, 0, bytes.length);
                }
            } catch (IllegalStateException ignored) {
            }
        }

        void setLoopCount(int loopCount) {
            this.loopCount = loopCount;
        }

        private void resetEffectBuffer() {
            // Restores the full decoded range after reads have moved the position.
            effectBuffer.position(0);
            effectBuffer.limit(realBufferSize);
        }

    }

}
