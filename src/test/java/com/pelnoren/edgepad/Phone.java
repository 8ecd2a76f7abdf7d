package com.pelnoren.edgepad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** What the tests set up on the phone that Robolectric plays, and read back from it. */
final class Phone {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app with a launcher entry, as the launcher and the app lists see it. */
    static void install(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.name = label;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, f);
    }

    /** The views of type on the screen a shows, in the order they are laid out. */
    static <T extends View> List<T> views(Activity a, Class<T> type) {
        return views(a.getWindow().getDecorView(), type);
    }

    private static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    /** The accessibility service as the system connects it once the user turns it on. */
    static ServiceController<EdgeA11yService> connectA11y() {
        ServiceController<EdgeA11yService> c = Robolectric.buildService(EdgeA11yService.class).create();
        c.get().onServiceConnected();
        return c;
    }

    /** The window event the system sends when pkg comes to the front. */
    static void front(EdgeA11yService s, String pkg) {
        AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        s.onAccessibilityEvent(e);
    }

    /** The user allows notifications; without that every result is dropped. */
    static void allowNotifications() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Every notification posted so far, as "title：text". */
    static List<String> notices() {
        List<String> out = new ArrayList<>();
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "："
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return out;
    }
}
