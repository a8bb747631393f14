// Stand-in for OPPO's Heytap push PushManager: this device has no OPPO push service, so push is not supported.
package com.heytap.mcssdk;

import android.content.Context;

public class PushManager {
    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public static boolean isSupportPush(Context context) {
        return false;
    }

    /** Only reached where push is supported; there is no OPPO settings page to open here. */
    public void openNotificationSettings() {
    }
}
