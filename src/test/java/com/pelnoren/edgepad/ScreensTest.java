/*
 * Drives three settings screens through Robolectric. The appearance sliders save only when a drag
 * ends, and saving asks the edge service to reload. Checked rows in the exceptions list become the
 * stored exception set. The picker's search filters installed apps, and a tap returns the chosen
 * app as a result.
 */
package com.pelnoren.edgepad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The appearance sliders, saving exceptions, and the app picker with its search. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Returns the first view of the type in layout order; if none is present, get(0) throws.
     */
    private static <T extends View> T first(Activity a, Class<T> type) {
        return Phone.views(a, type).get(0);
    }

    @Test
    public void slidersSaveOnReleaseAndRefreshTheHandles() {
        Activity a = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
        List<SeekBar> bars = Phone.views(a, SeekBar.class);
        assertEquals(5, bars.size());

        // Moving the bar alone stores nothing, so width still reads 16.
        bars.get(0).setProgress(12);   // 8 + 12 = 20 dp, dragged but not let go
        assertEquals(16, Config.widthDp(a));
        // Ending the touch saves; the width bar starts at 8, so progress 12 stores 20.
        shadowOf(bars.get(0)).getOnSeekBarChangeListener().onStopTrackingTouch(bars.get(0));
        bars.get(4).setProgress(25);   // -40 + 25 = -15 %
        shadowOf(bars.get(4)).getOnSeekBarChangeListener().onStopTrackingTouch(bars.get(4));

        assertEquals(20, Config.widthDp(a));
        assertEquals(-15, Config.offsetPct(a));
        assertEquals(46, Config.heightPct(a));
        // Saving also starts the edge service with the reload action.
        assertEquals(EdgeService.ACTION_RELOAD, shadowOf(a).getNextStartedService().getAction());
    }

    @Test
    public void checkedAppsAreSavedAsExceptions() {
        Phone.install("com.example.game", "游戏");
        Phone.install("com.example.mail", "邮件");
        Activity a = Robolectric.buildActivity(ExceptionsActivity.class).setup().get();
        ListView list = first(a, ListView.class);
        assertEquals("游戏\ncom.example.game", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        // A second tap on row 1 unchecks it again, so only the game is saved.
        list.performItemClick(null, 1, 1);
        assertEquals(new HashSet<>(Collections.singletonList("com.example.game")), Config.exceptions(a));
        assertEquals(Arrays.asList(true, false), Arrays.asList(list.isItemChecked(0), list.isItemChecked(1)));
    }

    @Test
    public void pickerSearchesByLabelOrPackageAndHandsThePickBack() {
        Phone.install("com.example.mail", "邮件");
        Phone.install("org.maps", "Maps");
        Activity a = Robolectric.buildActivity(AppPickerActivity.class).setup().get();
        ListView list = first(a, ListView.class);
        assertEquals(2, list.getCount());
        // Padding and capitals are ignored: " MAP " still matches the label Maps.
        first(a, EditText.class).setText(" MAP ");
        assertEquals(1, list.getCount());
        // "example" appears only in the mail app's package, so package names are searched too.
        first(a, EditText.class).setText("example");
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        Intent result = shadowOf(a).getResultIntent();
        // The tap finishes with RESULT_OK and the pick's package and label as extras.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("com.example.mail", result.getStringExtra("pkg"));
        assertEquals("邮件", result.getStringExtra("label"));
    }
}
