// Stand-in for JCore's cn.jiguang.api.utils.JCollectionAuth (JCore is not served by any registry):
// a plain stand-in; nothing is collected or woken up, whatever is allowed.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {

    private JCollectionAuth() {
    }

    public static void setAuth(Context context, boolean auth) {
    }

    public static void enableAutoWakeup(Context context, boolean enable) {
    }
}
