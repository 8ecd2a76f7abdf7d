package com.pelnoren.edgepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Edge mode through Root and the stand-ins stubs/su and stubs/settings. */
@RunWith(RobolectricTestRunner.class)
public class EdgeModeTest {

    /** A secure setting as the phone's settings command reads it. */
    static String secure(String name) throws Exception {
        Process p = new ProcessBuilder("settings", "get", "secure", name).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    @Test
    public void enableThenDisableRestoresTheModeAndInset() throws Exception {
        Context c = Phone.app();
        Settings.Secure.putInt(c.getContentResolver(), "navigation_mode", 1);
        Config.setGeometry(c, 16, 46, 25, 42, 0);

        assertTrue(EdgeMode.enable(c));
        assertEquals("0", secure("navigation_mode"));
        assertTrue(Config.edgeModeOn(c));
        assertEquals(0, Config.insetDp(c));

        assertTrue(EdgeMode.disable(c));
        assertEquals("1", secure("navigation_mode"));
        assertFalse(Config.edgeModeOn(c));
        assertEquals(25, Config.insetDp(c));
    }

    @Test
    public void ensureReappliesOnlyWhileOn() throws Exception {
        Context c = Phone.app();
        Root.run(c, "settings put secure navigation_mode 2");
        EdgeMode.ensure(c);
        assertEquals("2", secure("navigation_mode"));
        Config.setEdgeModeOn(c, true);
        EdgeMode.ensure(c);
        assertEquals("0", secure("navigation_mode"));
    }

    @Test
    public void rootReportsFailures() {
        assertTrue(Root.run(Phone.app(), "true").ok);
        assertFalse(Root.run(Phone.app(), "exit 3").ok);
        assertFalse(Root.run(Phone.app(), "settings put secure navigation_mode").ok);
    }
}
