/*
 * Carries out a stored action value. run() splits the value into a key and an argument through
 * Config, then picks a handler with a switch. Navigation, panels and lock screen go through
 * EdgeA11yService.global. App launches go through start(), which adds NEW_TASK. Sound goes through
 * AudioManager, and the torch through CameraManager. Failures and missing setup are reported with
 * notifyResult() as a status-bar notification. The mute volume and the torch on/off state are kept
 * in Config between calls.
 */
package com.pelnoren.edgepad;

import android.accessibilityservice.AccessibilityService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

/** 各动作的实现；所有输出走状态栏通知，不弹 Toast */
public class Actions {

    /**
     * Channel id used both to create the channel and to build each notification in notifyResult().
     */
    private static final String CH_RESULT = "edge_result";

    /**
     * Returns true when the action was handed off, false when it could not run. An unknown key and
     * any exception thrown by a handler both end in a notification and false, so callers never see
     * an exception from here.
     */
    public static boolean run(Context ctx, String action) {
        String key = Config.key(action);
        String arg = Config.arg(action);
        try {
            switch (key) {
                case "none":           return true;

                // 导航
                case "back":           return global(AccessibilityService.GLOBAL_ACTION_BACK);
                case "home":           return global(AccessibilityService.GLOBAL_ACTION_HOME);
                case "recents":        return global(AccessibilityService.GLOBAL_ACTION_RECENTS);
                case "previous_app":   return previousApp(ctx);

                // 面板
                case "notifications":  return global(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                case "quick_settings": return global(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
                case "power_dialog":   return global(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);

                // 屏幕与工具
                case "screenshot":     EdgeA11yService.screenshot(ctx); return EdgeA11yService.connected();
                case "lock_screen":    return global(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
                case "torch":          return torch(ctx);
                case "split_screen":   return split(ctx);

                // 声音
                case "volume_up":      return volume(ctx, AudioManager.ADJUST_RAISE);
                case "volume_down":    return volume(ctx, AudioManager.ADJUST_LOWER);
                case "mute":           return mute(ctx);
                case "media_play":     return mediaKey(ctx, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                case "media_next":     return mediaKey(ctx, KeyEvent.KEYCODE_MEDIA_NEXT);
                case "media_prev":     return mediaKey(ctx, KeyEvent.KEYCODE_MEDIA_PREVIOUS);

                // 应用
                case "open_app":       return openApp(ctx, arg);
                case "search":         return start(ctx, new Intent(Intent.ACTION_WEB_SEARCH)
                                           .putExtra(SearchManager.QUERY, ""));
                case "assist":         return start(ctx, new Intent(Intent.ACTION_ASSIST));
                case "system_settings":return start(ctx, new Intent(Settings.ACTION_SETTINGS));

                // Reached for keys that have no case above, for example a stored key that is not
                // in ActionCatalog.
                default:
                    notifyResult(ctx, "没绑定动作", key);
                    return false;
            }
        } catch (Throwable t) {
            // The message is the key followed by the throwable's toString(), so the notification
            // shows both the exception type and its message.
            notifyResult(ctx, "动作失败", key + "：" + t);
            return false;
        }
    }

    /**
     * Returns whatever the accessibility service reports for the global action id.
     */
    private static boolean global(int id) {
        return EdgeA11yService.global(id);
    }

    private static boolean start(Context ctx, Intent i) {
        // NEW_TASK is added because ctx may not be an Activity; start() reports true once
        // startActivity returns, not whether the target opened.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
        return true;
    }

    /**
     * arg is the text after the key; the "open_app:" prefix is put back so openAppPackage() can
     * read the package from the same format it parses everywhere else.
     */
    private static boolean openApp(Context ctx, String arg) {
        if (arg.isEmpty()) {
            notifyResult(ctx, "没选应用", "这个手势绑定的是「打开应用」，但还没选具体应用");
            return false;
        }
        String pkg = ActionCatalog.openAppPackage("open_app:" + arg);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        // No launch intent means the package has no launcher entry or is no longer installed.
        if (launch == null) {
            notifyResult(ctx, "打不开", "找不到 " + pkg);
            return false;
        }
        return start(ctx, launch);
    }

    /** 上一个应用：上次前台保存的那个 */
    private static boolean previousApp(Context ctx) {
        // An empty string, not null, means no previous app has been recorded yet.
        String pkg = EdgeA11yService.previousPackage();
        if (pkg.isEmpty()) {
            notifyResult(ctx, "没有上一个应用", "还没切换过应用");
            return false;
        }
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) {
            notifyResult(ctx, "打不开", pkg);
            return false;
        }
        return start(ctx, launch);
    }

    /**
     * 分屏：对「上一个应用」发 Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT（同时带 NEW_TASK）。
     */
    private static boolean split(Context ctx) {
        // 分屏的主角是「上一个应用」，没有就退到当前前台
        String prev = EdgeA11yService.previousPackage();
        // With no previous app, the current foreground package is used instead, so the intent can
        // still target the app already on screen.
        String target = prev.isEmpty() ? EdgeA11yService.foreground() : prev;
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(target);
        if (launch == null) {
            notifyResult(ctx, "分屏失败", "没有可并排的应用");
            return false;
        }
        // LAUNCH_ADJACENT asks the system to open the target beside the current task; it only
        // takes effect together with NEW_TASK.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        ctx.startActivity(launch);
        return true;
    }

    private static boolean volume(Context ctx, int dir) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        // Changes the music stream one step up or down; FLAG_SHOW_UI shows the system volume
        // panel.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, AudioManager.FLAG_SHOW_UI);
        return true;
    }

    /**
     * Toggles between zero and a remembered level. For example, at volume 7 it saves 7 and sets 0.
     * Called again at 0, it restores 7, capped at the stream maximum.
     */
    private static boolean mute(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (cur > 0) {
            Config.prefs(ctx).edit().putInt("saved_volume", cur).apply();
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
        } else {
            // With nothing saved and a maximum of 15, the fallback is max(1, 7) = 7; with a
            // maximum of 1 it is max(1, 0) = 1, so the restore never lands on silence.
            int restore = Config.prefs(ctx).getInt("saved_volume", Math.max(1, max / 2));
            am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.min(restore, max), AudioManager.FLAG_SHOW_UI);
        }
        return true;
    }

    private static boolean mediaKey(Context ctx, int keyCode) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        // A full key press needs a DOWN event followed by an UP event; media players act on the
        // pair.
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return true;
    }

    private static boolean torch(Context ctx) {
        CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        if (cm == null) return false;
        try {
            String picked = null;
            // Uses the first camera that reports a flash unit; a null value for
            // FLASH_INFO_AVAILABLE is treated as no flash.
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                Boolean flash = ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flash != null && flash) { picked = id; break; }
            }
            if (picked == null) {
                notifyResult(ctx, "没有闪光灯", "");
                return false;
            }
            // 按本地记的开关状态取反
            boolean on = !Config.torchOn(ctx);
            cm.setTorchMode(picked, on);
            Config.setTorchOn(ctx, on);
            return true;
        } catch (Throwable t) {
            notifyResult(ctx, "手电筒失败", String.valueOf(t));
            return false;
        }
    }

    /** 状态栏通知——不弹 Toast */
    public static void notifyResult(Context ctx, String title, String text) {
        // Every exception is swallowed, so reporting a result can never break the action that
        // triggered it.
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Creating a channel that already exists has no effect, so this is safe to repeat on
            // every call.
            NotificationChannel ch = new NotificationChannel(CH_RESULT, "动作结果",
                    NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
            // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
            // PendingIntents on newer Android versions.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0,
                    new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder b =
                    new NotificationCompat.Builder(ctx, CH_RESULT)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW);
            // From API 33 posting needs the runtime notification permission; without it the result
            // is dropped silently.
            if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
            // The id is the current time modulo 100000, so successive results usually get separate
            // notifications; ids repeat every 100 seconds.
            nm.notify((int) (System.currentTimeMillis() % 100000), b.build());
        } catch (Throwable ignore) {}
    }
}
