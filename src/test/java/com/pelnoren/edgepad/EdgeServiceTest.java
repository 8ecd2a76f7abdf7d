package com.pelnoren.edgepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The handles EdgeService puts up, swipes on them, and hiding them in excepted apps. */
@RunWith(RobolectricTestRunner.class)
public class EdgeServiceTest {

    private final Context c = Phone.app();
    private ServiceController<EdgeService> service;
    private ServiceController<EdgeA11yService> a11y;

    @Before
    public void overlayAllowed() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        if (a11y != null) a11y.destroy();
    }

    private List<View> handles() {
        ShadowWindowManagerImpl wm = Shadow.extract(c.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    private void reload() {
        if (service == null) service = Robolectric.buildService(EdgeService.class).create();
        service.withIntent(new Intent(EdgeService.ACTION_RELOAD)).startCommand(0, 1);
    }

    private String notificationText() {
        Notification n = shadowOf(c.getSystemService(NotificationManager.class)).getNotification(1);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void oneHandlePerSideAtTheConfiguredGeometry() {
        Config.setSideOn(c, Config.LEFT, true);
        Config.setGeometry(c, 20, 50, 10, 42, 10);
        reload();
        assertEquals(2, handles().size());
        assertEquals("左右手柄都开着", notificationText());

        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) handles().get(1).getLayoutParams();
        assertEquals(Math.round(20 * dm.density), lp.width);
        assertEquals(dm.heightPixels / 2, lp.height);
        assertEquals(Math.round(10 * dm.density), lp.x);
        assertEquals((dm.heightPixels - lp.height) / 2 + dm.heightPixels / 10, lp.y);

        Config.setSideOn(c, Config.RIGHT, false);
        reload();
        assertEquals(1, handles().size());
        assertEquals("左手柄开着", notificationText());
    }

    @Test
    public void noOverlayPermissionNoHandles() {
        ShadowSettings.setCanDrawOverlays(false);
        reload();
        assertTrue(handles().isEmpty());
        assertEquals("没有启用的手柄", notificationText());
    }

    private static void swipe(View v, float dx, float dy) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
    }

    @Test
    public void swipesRunTheirGesturesBindingAndATapRunsNothing() {
        String[] bound = {"back", "home", "recents", "notifications", "quick_settings", "lock_screen"};
        for (int i = 0; i < bound.length; i++) Config.setAction(c, Config.RIGHT, Config.GESTURES[i], bound[i]);
        a11y = Phone.connectA11y();
        reload();
        View handle = handles().get(0);
        float d = c.getResources().getDisplayMetrics().density;

        swipe(handle, -60 * d, 0);          // short_h
        swipe(handle, -200 * d, 30 * d);    // long_h
        swipe(handle, -30 * d, -50 * d);    // short_up
        swipe(handle, -100 * d, -150 * d);  // long_up
        swipe(handle, -30 * d, 50 * d);     // short_down
        swipe(handle, -20 * d, 160 * d);    // long_down
        swipe(handle, 5 * d, 5 * d);        // a tap
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS,
                AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS, AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
                shadowOf(a11y.get()).getGlobalActionsPerformed());
    }

    @Test
    public void anExceptedAppInFrontHidesTheHandles() {
        Config.setExceptions(c, new HashSet<>(Arrays.asList("com.example.game")));
        a11y = Phone.connectA11y();
        reload();
        Phone.front(a11y.get(), "com.example.game");
        assertEquals(View.GONE, handles().get(0).getVisibility());
        Phone.front(a11y.get(), "com.example.mail");
        assertEquals(View.VISIBLE, handles().get(0).getVisibility());
    }
}
