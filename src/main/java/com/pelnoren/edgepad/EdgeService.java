/*
 * Foreground service that owns the handle overlay windows, one HandleView per enabled side. Every
 * start command tears down all handles and rebuilds them from Config. The service registers a
 * listener with the accessibility service, so when an excepted app comes to the front the handles
 * are hidden without a rebuild. The ongoing notification's text reflects which handles were
 * actually added.
 */
package com.pelnoren.edgepad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** 前台服务：按设置在左右两边贴手柄，并盯前台包实现例外隐藏。 */
public class EdgeService extends Service {

    /**
     * Channel id used both when creating the channel and when building notifications.
     */
    private static final String CH = "edge_service";

    /**
     * refresh() sets this action, but onStartCommand rebuilds for any intent, including a sticky
     * restart with a null intent.
     */
    public static final String ACTION_RELOAD = "com.pelnoren.edgepad.RELOAD";

    private WindowManager windowManager;

    /**
     * Holds only the sides whose addView succeeded. Insertion order is left then right.
     */
    private final Map<String, HandleView> handles = new LinkedHashMap<>();

    public static void refresh(Context context) {
        // Uses startForegroundService, so the service must call startForeground; onCreate does
        // that on the first start.
        context.startForegroundService(new Intent(context, EdgeService.class).setAction(ACTION_RELOAD));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, EdgeService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Id 1 is also used by updateNotificationText, so later posts replace this notification.
        startForeground(1, notification());
        EdgeA11yService.setForegroundListener(fgListener);
        // On the first start, onStartCommand runs right after this and rebuilds a second time.
        rebuild();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        rebuild();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unhooked before the views are removed, so no visibility update runs against handles
        // being torn down.
        EdgeA11yService.setForegroundListener(null);
        removeAll();
        super.onDestroy();
    }

    /**
     * Ignores the package passed in and rereads the foreground from the accessibility service.
     */
    private final Consumer<String> fgListener = pkg -> updateVisibility();

    private void rebuild() {
        // Removes first, so losing the overlay permission leaves no handles behind.
        removeAll();
        if (windowManager == null) return;
        if (!Settings.canDrawOverlays(this)) return;
        add(Config.LEFT);
        add(Config.RIGHT);
        updateVisibility();
        // Runs after add(), because the text is built from the handles map.
        updateNotificationText();
    }

    private void add(String side) {
        if (!Config.sideOn(this, side)) return;
        try {
            HandleView hv = new HandleView(this, side);
            windowManager.addView(hv, params(side));
            // Recorded only after addView succeeds, so a failed side never appears in the map.
            handles.put(side, hv);
        } catch (Throwable t) {
            // 悬浮窗权限被掐 / 系统不让开，就跳过这边
        }
    }

    private WindowManager.LayoutParams params(String side) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width is at least 1 px.
        int width = Math.max(1, dp(Config.widthDp(this)));
        // For example, heightPixels 2400 at 46% gives 1104 px.
        int height = Math.max(1, dm.heightPixels * Config.heightPct(this) / 100);
        // Centres vertically, then shifts by the offset. With 2400 and 1104, (2400-1104)/2 is 648,
        // and a 10% offset adds 240 for 888; a negative offset moves the handle up.
        int yCentre = (dm.heightPixels - height) / 2 + dm.heightPixels * Config.offsetPct(this) / 100;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                width,
                height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // Top plus side gravity makes x measure in from that side's edge and y down from the top.
        lp.gravity = Gravity.TOP | (Config.RIGHT.equals(side) ? Gravity.RIGHT : Gravity.LEFT);
        // The inset in dp becomes the x gap in px, so an inset of 0 sits on the outermost edge.
        lp.x = dp(Config.insetDp(this));
        lp.y = yCentre;
        lp.setTitle("EdgePad-" + side);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets the window extend into the display cutout area from API level R.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }
        return lp;
    }

    /** 例外应用在前台时隐藏手柄，离开即显。 */
    private void updateVisibility() {
        // The exception check runs once and applies to every handle.
        boolean excepted = Config.excepted(this, EdgeA11yService.foreground());
        for (HandleView hv : handles.values()) {
            // GONE hides the handle while keeping its window, so leaving the app only needs it set
            // back to VISIBLE.
            hv.setVisibility(excepted ? View.GONE : View.VISIBLE);
        }
    }

    private void removeAll() {
        for (HandleView hv : handles.values()) {
            try {
                // A window already removed elsewhere throws; that is swallowed so the loop
                // finishes and the map is cleared.
                windowManager.removeView(hv);
            } catch (Throwable t) {
                // 窗口已经没了就算了
            }
        }
        handles.clear();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // The channel is built at minimum importance and without a badge.
            NotificationChannel ch = new NotificationChannel(CH, "侧边手柄", NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        Intent tap = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE keeps the intent from being
        // altered.
        PendingIntent pi = PendingIntent.getActivity(this, 0, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("边触在运行")
                .setContentText(text())
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }

    private String text() {
        // Reads which sides are in the map, not what the settings ask for.
        boolean left = handles.containsKey(Config.LEFT);
        boolean right = handles.containsKey(Config.RIGHT);
        if (left && right) return "左右手柄都开着";
        if (left) return "左手柄开着";
        if (right) return "右手柄开着";
        return "没有启用的手柄";
    }

    private void updateNotificationText() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reposts under id 1, replacing the running notification with fresh text.
        if (nm != null) nm.notify(1, notification());
    }

    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; 16 dp at density 2.75 gives 44.
        return Math.round(v * d);
    }
}
