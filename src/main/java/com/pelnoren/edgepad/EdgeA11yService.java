/*
 * Accessibility service that follows window-state events to learn the foreground package. It keeps
 * a newest-first history of up to 12 packages and pushes each change to one listener. A static
 * instance set on connect lets other classes run global actions and screenshots without binding.
 * That instance is cleared on unbind or destroy. A screenshot goes from takeScreenshot through a
 * hardware buffer into a software bitmap, is saved as a PNG, and its outcome is reported through
 * Actions.notifyResult.
 */
package com.pelnoren.edgepad;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * 无障碍服务：监听前台应用包名（驱动应用例外）并记一份近期使用历史（「上一个应用」），
 * 同时提供全局动作和截屏。
 */
public class EdgeA11yService extends AccessibilityService {

    /**
     * Non-null only while connected. It is volatile so the static calls from other threads see the
     * current value.
     */
    private static volatile EdgeA11yService instance;

    /** 当前前台应用包名。 */
    private static volatile String foreground = "";

    /** 前台变化监听（EdgeService 用来即时更新手柄显隐）。 */
    private static volatile Consumer<String> foregroundListener;

    /** 近期使用包名（最新在前）——给「上一个应用」动作用。 */
    private static final ArrayDeque<String> HISTORY = new ArrayDeque<>();

    /**
     * Decides whether global actions and screenshots can run.
     */
    public static boolean connected() {
        return instance != null;
    }

    /**
     * Returns "" until the first window-state event arrives.
     */
    public static String foreground() {
        return foreground;
    }

    /**
     * Holds only one listener; a new one replaces the old, and null clears it.
     */
    public static void setForegroundListener(Consumer<String> listener) {
        foregroundListener = listener;
    }

    /** 「上一个应用」：历史里第一个不是自己、不是当前、不是系统 UI 的包；没有就空串。 */
    public static String previousPackage() {
        // Locks the same monitor the event handler uses while changing the deque, and scans from
        // newest to oldest.
        synchronized (HISTORY) {
            for (String pkg : HISTORY) {
                if (pkg.equals(foreground)) continue;
                if (pkg.equals("com.pelnoren.edgepad")) continue;
                if (pkg.startsWith("com.android.systemui")) continue;
                // For example, with history [current, self, X, Y] this returns X.
                return pkg;
            }
            // Returns "" when nothing qualifies, for example when the history holds only the
            // current app.
            return "";
        }
    }

    /** 执行全局动作，返回是否成功。 */
    public static boolean global(int id) {
        EdgeA11yService s = instance;
        // False both when the service is not connected and when the system refuses the action.
        return s != null && s.performGlobalAction(id);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Published before the event configuration below, so static callers can use the service
        // right away.
        instance = this;
        // 只监听窗口状态变化，前台包名取自 event.getPackageName()
        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            // Replaces the declared event types so that only window-state changes are delivered.
            // Events are batched at most every 50 ms.
            info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            info.notificationTimeout = 50;
            setServiceInfo(info);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        CharSequence pkg = event.getPackageName();
        if (pkg == null || pkg.length() == 0) return;
        String name = pkg.toString();
        // Repeated events for the same app are ignored, so the history and the listener see
        // changes only.
        if (name.equals(foreground)) return;
        foreground = name;
        synchronized (HISTORY) {
            // Removing before adding keeps each package in the deque once. An app coming back to
            // the front moves to the head, and anything past 12 entries drops off the tail.
            HISTORY.remove(name);
            HISTORY.addFirst(name);
            while (HISTORY.size() > 12) HISTORY.removeLast();
        }
        // Reads the volatile field once, so a concurrent clear cannot null it between the check
        // and the call.
        Consumer<String> l = foregroundListener;
        if (l != null) l.accept(name);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clears only if it still points to this object, so a newer instance is not wiped.
        if (instance == this) instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** 截屏，保存后结果走通知。需 Android 11+。 */
    public static void screenshot(Context context) {
        EdgeA11yService s = instance;
        // Without a connected service, reports failure at once instead of attempting the capture.
        if (s == null) {
            Actions.notifyResult(context, "截屏失败", "无障碍服务没开");
            return;
        }
        // takeScreenshot exists only from API level R, so older systems get a failure notice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Actions.notifyResult(context, "截屏失败", "系统版本低于 Android 11");
            return;
        }
        // Callbacks run on the service's main-thread executor.
        s.takeScreenshot(Display.DEFAULT_DISPLAY, ContextCompat.getMainExecutor(s),
                new TakeScreenshotCallback() {
                    @Override
                    public void onSuccess(ScreenshotResult result) {
                        // The buffer is closed in finally on every path, including the early
                        // return and exceptions.
                        HardwareBuffer buffer = result.getHardwareBuffer();
                        try {
                            Bitmap hw = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
                            if (hw == null) {
                                Actions.notifyResult(context, "截屏失败", "拿不到画面");
                                return;
                            }
                            // Copies into an immutable ARGB_8888 bitmap and releases the
                            // hardware-backed one straight away.
                            Bitmap bmp = hw.copy(Bitmap.Config.ARGB_8888, false);
                            hw.recycle();
                            // The returned text, whether a success path or an error, becomes the
                            // notification body.
                            String where = saveBitmap(context, bmp);
                            bmp.recycle();
                            Actions.notifyResult(context, "已截屏", where);
                        } catch (Throwable t) {
                            // Any throwable is reported as a failure using its string form.
                            Actions.notifyResult(context, "截屏失败", String.valueOf(t));
                        } finally {
                            buffer.close();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        // The raw error code is shown as a number.
                        Actions.notifyResult(context, "截屏失败", "错误码 " + errorCode);
                    }
                });
    }

    private static String saveBitmap(Context context, Bitmap bmp) {
        // The name is built from local time to the second, following the pattern year-month-day,
        // dash, hour-minute-second.
        String name = "EdgePad-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                .format(new Date()) + ".png";
        // From API level Q, the image is inserted through MediaStore under Pictures/边触 rather than
        // written to a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/边触");
                Uri uri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // A null Uri is returned as a message, not thrown.
                if (uri == null) return "写入相册失败";
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return "已存到相册 Pictures/边触";
            } catch (Throwable t) {
                return "保存失败：" + t;
            }
        }
        // Below Q, the image goes into the app-specific external Pictures folder, in a 边触
        // subfolder.
        try {
            File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "边触");
            // A mkdirs failure matters only when the folder does not already exist.
            if (!dir.exists() && !dir.mkdirs()) return "建目录失败";
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return "已存到 " + file.getAbsolutePath();
        } catch (Throwable t) {
            return "保存失败：" + t;
        }
    }
}
