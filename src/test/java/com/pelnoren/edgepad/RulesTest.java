/*
 * Checks how a binding string yields its key, argument and description, the fixed group order, and
 * geometry clamping on write and read.
 */
package com.pelnoren.edgepad;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules the features rest on: stored values, their ranges and how bindings read. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context c = Phone.app();

    @Test
    public void bindingsSplitAtTheFirstColonAndDescribeThemselves() {
        String mail = ActionCatalog.openAppValue("com.x", "A|B");
        assertEquals("open_app", Config.key(mail));
        assertEquals("com.x", ActionCatalog.openAppPackage(mail));
        assertEquals("打开 A|B", ActionCatalog.describe(mail));
        assertEquals("打开应用", ActionCatalog.describe("open_app"));
        // An unknown key describes as unbound, a colonless value has an empty argument, and null
        // reads as "none".
        assertEquals("不绑定", ActionCatalog.describe("teleport"));
        assertEquals("", Config.arg("back"));
        assertEquals("none", Config.key(null));
    }

    @Test
    public void catalogGroupsKeepTheirOrder() {
        assertEquals(Arrays.asList("其它", "导航", "面板", "屏幕与工具", "声音", "应用"), ActionCatalog.groups());
        assertEquals("media_prev", ActionCatalog.inGroup("声音").get(5).key);
    }

    @Test
    public void geometryIsClampedOnWriteAndRead() {
        // Out-of-range inputs land on their bounds: width 50 to 32, height 5 to 20, inset -3 to 0,
        // alpha 200 to 100, offset -90 to -40.
        Config.setGeometry(c, 50, 5, -3, 200, -90);
        assertEquals(Arrays.asList(32, 20, 0, 100, -40), Arrays.asList(Config.widthDp(c), Config.heightPct(c),
                Config.insetDp(c), Config.alphaPct(c), Config.offsetPct(c)));
        // A raw write bypasses the setter, yet the read still clamps 2 up to 8.
        Config.prefs(c).edit().putInt("width_dp", 2).apply();
        assertEquals(8, Config.widthDp(c));
    }
}
