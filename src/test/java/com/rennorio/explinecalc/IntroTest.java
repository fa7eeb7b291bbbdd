/*
 * Walks through the intro tour. A first start plays it on an overlay that advances on each tap.
 * The drawer's Help entry replays it over an existing sheet, and the tour's end, the skip button
 * or a restart must give that sheet back. The tour's end also clears FIRST_LAUNCH and leaves the
 * drawer open over a single empty row.
 */
package com.rennorio.explinecalc;

import android.view.Gravity;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IntroTest extends AppDriver {
    @Test
    public void tapsLeadThroughTheTourAndItsEndGivesTheSheetBack() {
        start(true);
        View intro = app.findViewById(R.id.drawIntroLay);
        // Four taps reach the stage whose rows the next two asserts check. Each click idles, so
        // the stage's animation has finished first.
        for (int stage = 1; stage < 5; stage++) {
            click(intro);
        }
        assertEquals("2+0.333 333 33..", text(2));
        assertEquals("2.333..", res(2));
        // Taps until the overlay stops being visible. The stage < 30 check turns a tour that never
        // ends into a failure rather than an endless loop.
        for (int stage = 5; intro.getVisibility() == View.VISIBLE; stage++) {
            assertTrue(stage < 30);
            click(intro);
        }
        assertFalse(prefs().getBoolean("FIRST_LAUNCH", true));
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));
        assertEquals(1, rows().getChildCount());
        assertEquals("", text(0));
        closeDrawer();
        type("8");
        assertEquals("8", res(0));
    }

    @Test
    public void helpStartsTheTourAndSkipEndsIt() {
        start();
        type("5*5");
        openDrawer();
        click(find(drawer(), "Help"));
        assertEquals("1+1", text(0));
        click(app.findViewById(R.id.drawIntroLay));
        click(app.findViewById(R.id.skip_button));
        assertEquals(View.GONE, app.findViewById(R.id.drawIntroLay).getVisibility());
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        assertEquals("5*5", text(0));
        assertEquals("25", res(0));
    }

    @Test
    public void aTourCutShortByARestartLeavesTheSheetKeptAgain() {
        start();
        type("5*5");
        openDrawer();
        click(find(drawer(), "Help"));
        click(app.findViewById(R.id.drawIntroLay));
        // Restarting mid-tour must bring back the sheet from before the tour. After an edit, that
        // sheet must also be kept by the next restart.
        restart();
        assertEquals("5*5", text(0));
        focus(0);
        type("+1");
        restart();
        assertEquals("5*5+1", text(0));
    }
}
