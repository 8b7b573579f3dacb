// Stand-in for the IM client library's navigation cache: the in-memory IM server is never a private cloud.
package io.rong.imlib.navigation;

import android.content.Context;

public class NavigationCacheHelper {
    public static boolean getPrivateCloudConfig(Context context) {
        return false;
    }
}
