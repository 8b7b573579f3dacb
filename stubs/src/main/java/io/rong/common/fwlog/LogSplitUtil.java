// Stand-in for the IM client library's structured log sink: one line "keys=values" per call in the Android log.
package io.rong.common.fwlog;

import android.util.Log;
import java.util.Arrays;

public class LogSplitUtil {
    /** level 1 = error, 2 = warn, anything else = info; keys is a "|" list lining up with values. */
    public static void write(int level, String tag, String keys, Object... values) {
        int priority = level == 1 ? Log.ERROR : level == 2 ? Log.WARN : Log.INFO;
        Log.println(priority, String.valueOf(tag), keys + " = " + Arrays.deepToString(values));
    }
}
