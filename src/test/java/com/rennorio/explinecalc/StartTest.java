/*
 * Checks a plain start and a first start. A plain start shows one empty focused row, no tour and a
 * closed drawer. The keyboard has eight equal key rows, and the screen is split between the sheet
 * name, the upper layer and the keyboard. A first start shows the tour with its skip button, and
 * skip clears FIRST_LAUNCH.
 */
package com.rennorio.explinecalc;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppDriver {
    @Test
    public void startShowsTheSheetTheUpperLayerAndTwoKeyPages() {
        start();
        assertEquals(1, rows().getChildCount());
        assertEquals("", text(0));
        assertSame(expr(0), app.getCurrentFocus());
        assertEquals(View.GONE, app.findViewById(R.id.drawIntroLay).getVisibility());
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));

        ViewGroup keys = app.findViewById(R.id.kBrd);
        // These heights come from the layout params the app sets, not from measured sizes.
        int keyboard = app.findViewById(R.id.kBrdScrl).getLayoutParams().height;
        int upper = app.findViewById(R.id.miscLayer).getLayoutParams().height;
        int name = app.findViewById(R.id.shName).getHeight();
        assertEquals(8, keys.getChildCount());
        for (int i = 0; i < 8; i++) {
            // Eight rows at a quarter of the keyboard height each fill two keyboard heights, the
            // two key pages of the test's name.
            assertEquals(keyboard / 4, keys.getChildAt(i).getHeight());
        }
        // The name bar, upper layer and keyboard together take the display's height, within 4
        // pixels for rounding.
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, name + upper + keyboard, 4);
        // The upper layer is one and a half keyboard heights, within 8 pixels. For example, a 400
        // px keyboard gives 600.
        assertEquals(3 * keyboard / 2, upper, 8);
    }

    @Test
    public void theFirstStartRunsTheTour() {
        start(true);
        assertEquals(View.VISIBLE, app.findViewById(R.id.drawIntroLay).getVisibility());
        assertEquals(View.VISIBLE, app.findViewById(R.id.skip_button).getVisibility());
        assertEquals("1+1", text(0));
        assertEquals("2", res(0));
        // The flag stays true while the tour runs and is cleared only by skip.
        assertTrue(prefs().getBoolean("FIRST_LAUNCH", true));
        click(R.id.skip_button);
        assertFalse(prefs().getBoolean("FIRST_LAUNCH", true));
        assertEquals(View.GONE, app.findViewById(R.id.drawIntroLay).getVisibility());
    }
}
