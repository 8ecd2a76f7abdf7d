/*
 * Turns edge mode on and off by writing the secure navigation_mode setting through a root shell.
 * It also moves the handles flush to the screen edge. enable() records the earlier mode and inset
 * so disable() can put them back. Config changes happen only after the root command succeeds, and
 * each change ends with an EdgeService rebuild.
 */
package com.pelnoren.edgepad;

import android.content.Context;
import android.provider.Settings;

/** 手机跑边：把导航模式设为 0 + 手柄贴边。需 ROOT（改 navigation_mode setting）。 */
public class EdgeMode {

    public static int currentNavMode(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), "navigation_mode");
        } catch (Exception e) {
            // Returns 2 if the setting is missing or cannot be read.
            return 2;
        }
    }

    public static boolean enable(Context context) {
        // Read before the change so it can be restored. It is saved only after the root command
        // reports ok, so a failure leaves the config untouched.
        int cur = currentNavMode(context);
        if (!Root.run(context, "settings put secure navigation_mode 0").ok) return false;
        Config.setSavedNavMode(context, cur);
        // Saves the current inset before it is forced to 0.
        Config.setSavedInset(context, Config.insetDp(context));
        Config.setEdgeModeOn(context, true);
        // 跑边手柄骑在屏幕最外边缘
        Config.setInset(context, 0);
        EdgeService.refresh(context);
        return true;
    }

    public static boolean disable(Context context) {
        // On failure, edge mode stays on and the inset is not restored.
        if (!Root.run(context, "settings put secure navigation_mode " + Config.savedNavMode(context)).ok) {
            return false;
        }
        // 离边距离还原到开跑边前的值
        Config.setInset(context, Config.savedInset(context));
        Config.setEdgeModeOn(context, false);
        EdgeService.refresh(context);
        return true;
    }

    /** 跑边开着且有 ROOT 时，重新把导航模式设为 0。 */
    public static void ensure(Context context) {
        // Does nothing unless edge mode is recorded as on and root is available.
        if (!Config.edgeModeOn(context) || !Root.available(context)) return;
        Root.run(context, "settings put secure navigation_mode 0");
    }
}
