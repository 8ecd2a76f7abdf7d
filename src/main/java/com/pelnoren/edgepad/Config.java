/*
 * Reads and writes every setting of the app in one private SharedPreferences file. Gesture
 * mappings are stored per side and gesture as either "key" or "key:param", and key() and arg()
 * split that value. Size and position values are clamped to fixed ranges both when read and when
 * written. Edge mode keeps slots for the earlier navigation mode and inset so they can be
 * restored. The exception set holds package names. ready() combines the overlay permission with a
 * live accessibility service.
 */
package com.pelnoren.edgepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

/** 全部设置项的读写中心（SharedPreferences）。 */
public class Config {

    /**
     * Every accessor goes through prefs(), so all settings share this one file.
     */
    public static final String PREFS = "edgepad";

    /**
     * Side tokens are built into keys such as "map_left_short_h" and "on_right".
     */
    public static final String LEFT = "left";
    public static final String RIGHT = "right";

    /** 水平/斜上/斜下各分短滑、长滑。值存 key 或 key:参数。 */
    public static final String[] GESTURES = {"short_h", "long_h", "short_up", "long_up", "short_down", "long_down"};

    /** GESTURES 一一对应的中文名。 */
    public static final String[] GESTURE_TITLES = {
            "短滑 · 水平", "长滑 · 水平", "短滑 · 斜上", "长滑 · 斜上", "短滑 · 斜下", "长滑 · 斜下"
    };

    /**
     * Looks up the preferences on each call; nothing is cached in this class.
     */
    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // —— 手势映射 ——

    public static String action(Context c, String side, String gesture) {
        // For example, side "left" with gesture "long_up" reads "map_left_long_up". A mapping that
        // was never set reads as "none".
        return prefs(c).getString("map_" + side + "_" + gesture, "none");
    }

    public static void setAction(Context c, String side, String gesture, String value) {
        prefs(c).edit().putString("map_" + side + "_" + gesture, value).apply();
    }

    /** 从 "key:param" 取出 key（无冒号整串就是 key）。 */
    public static String key(String value) {
        // A null value gives "none", the same default that action() returns.
        if (value == null) return "none";
        int i = value.indexOf(':');
        // Splits at the first colon only, so "a:b:c" gives key "a".
        return i < 0 ? value : value.substring(0, i);
    }

    /** 取参数（无参数为空串）。 */
    public static String arg(String value) {
        if (value == null) return "";
        int i = value.indexOf(':');
        // "a:b:c" gives "b:c", "a:" gives "", and a value with no colon gives "".
        return i < 0 ? "" : value.substring(i + 1);
    }

    // —— 启用/尺寸 ——

    public static boolean sideOn(Context c, String side) {
        // When never set, the right side defaults to on and the left side to off.
        return prefs(c).getBoolean("on_" + side, RIGHT.equals(side));
    }

    public static void setSideOn(Context c, String side, boolean on) {
        prefs(c).edit().putBoolean("on_" + side, on).apply();
    }

    /**
     * Stored values out of range are clamped on read, so a stored 50 comes back as 32.
     */
    public static int widthDp(Context c) { return clamp(prefs(c).getInt("width_dp", 16), 8, 32); }

    public static int heightPct(Context c) { return clamp(prefs(c).getInt("height_pct", 46), 20, 90); }

    public static int insetDp(Context c) { return clamp(prefs(c).getInt("inset_dp", 40), 0, 120); }

    public static int alphaPct(Context c) { return clamp(prefs(c).getInt("alpha", 42), 10, 100); }

    /**
     * The only signed setting; negative values are valid here.
     */
    public static int offsetPct(Context c) { return clamp(prefs(c).getInt("offset_pct", 0), -40, 40); }

    /**
     * Each value is clamped before it is stored, and all five go out in one edit with a single
     * apply.
     */
    public static void setGeometry(Context c, int widthDp, int heightPct, int insetDp, int alpha, int offsetPct) {
        prefs(c).edit()
                .putInt("width_dp", clamp(widthDp, 8, 32))
                .putInt("height_pct", clamp(heightPct, 20, 90))
                .putInt("inset_dp", clamp(insetDp, 0, 120))
                .putInt("alpha", clamp(alpha, 10, 100))
                .putInt("offset_pct", clamp(offsetPct, -40, 40))
                .apply();
    }

    /** 只改离边距离（手机跑边模式会置 0 / 还原）。 */
    public static void setInset(Context c, int insetDp) {
        // Touches only the inset and leaves the other geometry values as they are.
        prefs(c).edit().putInt("inset_dp", clamp(insetDp, 0, 120)).apply();
    }

    public static boolean edgeModeOn(Context c) { return prefs(c).getBoolean("edge_mode_on", false); }

    public static void setEdgeModeOn(Context c, boolean on) {
        prefs(c).edit().putBoolean("edge_mode_on", on).apply();
    }

    /** 开跑边前的导航模式（用于关闭时还原）。 */
    public static int savedNavMode(Context c) { return prefs(c).getInt("saved_nav_mode", 2); }

    /**
     * When never saved, the getter falls back to 2.
     */
    public static void setSavedNavMode(Context c, int v) { prefs(c).edit().putInt("saved_nav_mode", v).apply(); }

    /** 开跑边前的离边距离 dp（手机关闭跑边时还原）。 */
    public static int savedInset(Context c) { return prefs(c).getInt("saved_inset", 40); }

    public static void setSavedInset(Context c, int v) { prefs(c).edit().putInt("saved_inset", v).apply(); }

    // —— 应用例外（进入这些应用时手柄隐藏）—— 存的是包名集合

    public static Set<String> exceptions(Context c) {
        // The set from getStringSet must not be modified, so callers get a fresh copy they may
        // edit.
        return new HashSet<>(prefs(c).getStringSet("exceptions", new HashSet<>()));
    }

    public static void setExceptions(Context c, Set<String> pkgs) {
        // Stores a copy, so later changes to the caller's set do not leak into the stored value.
        prefs(c).edit().putStringSet("exceptions", new HashSet<>(pkgs)).apply();
    }

    public static boolean excepted(Context c, String pkg) {
        // A null or empty package is never excepted. The whole set is reread on every call.
        return pkg != null && !pkg.isEmpty() && exceptions(c).contains(pkg);
    }

    public static boolean torchOn(Context c) { return prefs(c).getBoolean("torch_on", false); }

    public static void setTorchOn(Context c, boolean on) {
        prefs(c).edit().putBoolean("torch_on", on).apply();
    }

    /** 手势要生效至少得有画悬浮窗和无障碍这两个权限。 */
    public static boolean ready(Context c) {
        // False until both the overlay permission is granted and an accessibility service instance
        // is connected.
        return Settings.canDrawOverlays(c) && EdgeA11yService.connected();
    }

    private static int clamp(int v, int lo, int hi) {
        // Pins v into [lo, hi]; for example clamp(-5, 0, 120) gives 0.
        return Math.max(lo, Math.min(hi, v));
    }
}
