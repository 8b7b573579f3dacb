package cn.rongcloud.rtc.plugin;

import cn.rongcloud.rtc.plugin.player.IPlayer;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * Finds optional plugins by class name on the classpath; none is shipped with the library, so each
 * loader returns null unless the app packages one.
 */
public class PluginUtils {

    private static final String TAG = "PluginUtils";
    private static final String FACE_BEAUTY_PLUGIN = "cn.rongcloud.rtc.plugin.beauty.ImplFaceBeautifier";
    private static final String VOICE_BEAUTY_PLUGIN = "cn.rongcloud.rtc.plugin.voice.ImplVoiceBeautifier";
    private static final String PLAYER_PLUGIN = "cn.rongcloud.rtc.media.player.api.ImplPlayer";

    public static FaceBeautifierPlugin loadFaceBeautyPlugin() {
        return load(FACE_BEAUTY_PLUGIN, FaceBeautifierPlugin.class);
    }

    public static VoiceBeautifierPlugin loadVoiceBeautyPlugin() {
        return load(VOICE_BEAUTY_PLUGIN, VoiceBeautifierPlugin.class);
    }

    public static IPlayer loadPlayerPlugin() {
        return load(PLAYER_PLUGIN, IPlayer.class);
    }

    /**
     * This checks only whether the class exists; it does not create an instance.
     */
    public static boolean hasPlayerPlugin() {
        try {
            Class.forName(PLAYER_PLUGIN);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** A new instance of the named class, or null when it is not on the classpath. */
    public static Object loadPlayerPluginByName(String className) {
        // Any class passes the Object check, so this returns null only when loading or
        // construction fails.
        return load(className, Object.class);
    }

    /**
     * Returns null when the class is missing, has no usable no-argument constructor, throws while
     * being built, or is not a T. Only a missing class is logged at info level.
     */
    private static <T> T load(String className, Class<T> type) {
        try {
            // Class.forName also runs static initializers; their failures arrive as LinkageError.
            Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
            FinLog.e(TAG, className + " is not a " + type.getName());
        } catch (ClassNotFoundException e) {
            FinLog.i(TAG, "no plugin " + className);
        } catch (ReflectiveOperationException | LinkageError e) {
            FinLog.e(TAG, "failed to load " + className + ": " + e);
        }
        return null;
    }
}
