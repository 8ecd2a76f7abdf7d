package com.pelnoren.edgepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The main screen as the launcher starts it: status, side switches, bindings, app picking and the edge-mode switch. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ServiceController<EdgeA11yService> a11y;

    @After
    public void disconnect() {
        if (a11y != null) a11y.destroy();
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    private static <T extends TextView> T find(Activity a, Class<T> type, String text) {
        for (T t : Phone.views(a, type)) if (t.getText().toString().equals(text)) return t;
        throw new AssertionError("no " + text);
    }

    /** The row whose title is text, and the label showing its binding. */
    private static TextView binding(Activity a, String side, String title) {
        List<TextView> titles = new ArrayList<>();
        for (TextView t : Phone.views(a, TextView.class)) if (t.getText().toString().equals(title)) titles.add(t);
        ViewGroup row = (ViewGroup) titles.get(Config.LEFT.equals(side) ? 0 : 1).getParent();
        return (TextView) row.getChildAt(1);
    }

    private static void choose(String item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(item)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    @Test
    public void statusSaysWhatIsMissingAndOpensItsPage() {
        MainActivity a = launch();
        find(a, Button.class, "去开悬浮窗权限").performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        assertEquals(Uri.parse("package:com.pelnoren.edgepad"), page.getData());

        ShadowSettings.setCanDrawOverlays(true);
        a = launch();
        find(a, Button.class, "去开无障碍服务").performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        a11y = Phone.connectA11y();
        a = launch();
        find(a, TextView.class, "已就绪：滑动手柄就能执行绑定的动作");
        assertEquals(View.GONE, Phone.views(a, Button.class).get(0).getVisibility());
    }

    @Test
    public void sideSwitchesStartAndStopTheService() {
        MainActivity a = launch();
        // The right side is on by default, so the launch itself starts the service.
        assertEquals(EdgeService.ACTION_RELOAD, shadowOf(a).getNextStartedService().getAction());
        find(a, Switch.class, "左侧手柄").setChecked(true);
        assertTrue(Config.sideOn(a, Config.LEFT));
        assertEquals(EdgeService.ACTION_RELOAD, shadowOf(a).getNextStartedService().getAction());

        find(a, Switch.class, "左侧手柄").setChecked(false);
        find(a, Switch.class, "右侧手柄").setChecked(false);
        assertFalse(Config.sideOn(a, Config.RIGHT));
        assertEquals(EdgeService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void rowBindsAnActionFromTheCatalog() {
        MainActivity a = launch();
        TextView shown = binding(a, Config.RIGHT, "长滑 · 斜上");
        assertEquals("不绑定", shown.getText().toString());
        ((View) shown.getParent()).performClick();
        choose("声音");
        choose("静音");
        assertEquals("mute", Config.action(a, Config.RIGHT, "long_up"));
        assertEquals("静音", shown.getText().toString());
        assertEquals("none", Config.action(a, Config.LEFT, "long_up"));
    }

    @Test
    public void openAppGoesThroughThePickerAndACancelChangesNothing() {
        MainActivity a = launch();
        TextView shown = binding(a, Config.LEFT, "短滑 · 水平");
        ((View) shown.getParent()).performClick();
        choose("应用");
        choose("打开应用");
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AppPickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("pkg", "com.example.mail").putExtra("label", "邮件"));
        assertEquals("open_app:com.example.mail|邮件", Config.action(a, Config.LEFT, "short_h"));
        assertEquals("打开 邮件", shown.getText().toString());

        ((View) shown.getParent()).performClick();
        choose("应用");
        choose("打开应用");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("open_app:com.example.mail|邮件", Config.action(a, Config.LEFT, "short_h"));
        assertEquals("打开 邮件", shown.getText().toString());
    }

    @Test
    public void edgeModeSwitchRunsThroughRootAndGoesBackWhenRefused() throws Exception {
        MainActivity a = launch();
        Switch edge = find(a, Switch.class, "手机跑边（需 ROOT）");
        edge.setChecked(true);
        assertTrue(Config.edgeModeOn(a));
        assertEquals(0, Config.insetDp(a));
        assertEquals("0", EdgeModeTest.secure("navigation_mode"));

        File denied = new File(System.getenv("EDGEPAD_SU_DENY"));
        assertTrue(denied.createNewFile());
        try {
            edge.setChecked(false);
            assertTrue(edge.isChecked());
            assertTrue(Config.edgeModeOn(a));
            find(a, TextView.class, "跑边没关：拿不到 ROOT 或命令失败");
        } finally {
            denied.delete();
        }
        edge.setChecked(false);
        assertFalse(Config.edgeModeOn(a));
        assertEquals(40, Config.insetDp(a));
    }
}
