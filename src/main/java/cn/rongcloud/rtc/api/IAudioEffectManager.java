package cn.rongcloud.rtc.api;

/**
 * Sound effects keyed by an int id: preloaded from a file, played N times at a volume of 0..100 and
 * mixed into the microphone. Every method returns 0 on success and -1 on failure.
 */
public interface IAudioEffectManager {

    int registerStateObserver(IStateObserver observer);

    int unregisterStateObserver(IStateObserver observer);

    /**
     * Loading may finish later. The callback then reports 0 for loaded or -1 for undecodable,
     * separately from this return value.
     */
    int preloadEffect(String path, int effectId, ILoadingStateCallback callback);

    int unloadEffect(int effectId);

    int unloadAllEffects();

    /**
     * The volume given here, 0..100, applies to this play of the effect.
     */
    int playEffect(int effectId, int loopTimes, int volume);

    int pauseEffect(int effectId);

    int pauseAllEffects();

    int resumeEffect(int effectId);

    int resumeAllEffects();

    int stopEffect(int effectId);

    int stopAllEffects();

    /**
     * This is the volume of all effects together, 0..100; setEffectVolume sets a single effect.
     */
    int setEffectsVolume(int volume);

    int getEffectsVolume();

    int setEffectVolume(int effectId, int volume);

    int getEffectVolume(int effectId);

    interface IStateObserver {
        void onEffectFinished(int effectId);
    }

    interface ILoadingStateCallback {
        /** errorCode 0: loaded; -1: the file could not be decoded. */
        void complete(int errorCode);
    }
}
