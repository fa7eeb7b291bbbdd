/*
 * Turns each drawer option on through its own view and checks the effect: row names shown in rows
 * and on links, the full value above each result, key vibration, a kept autosave switch, pressure
 * selection tied to one device model, and a web view put into and taken out of the main layout.
 * Several checks also read the PREFS file or restart, so they cover the stored value as well as
 * the live one.
 */
package com.rennorio.explinecalc;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OptionsTest extends AppDriver {
    @Test
    public void rowNamesShowInRowsAndOnLinks() {
        start();
        click(R.id.exprNmShow);
        TextView name = row(0).findViewById(R.id.exprNm);
        assertEquals(View.VISIBLE, name.getVisibility());
        // The link is expected to show only "rate", so the part of the name from the parenthesis
        // on is not carried to links.
        name.setText("rate(monthly)");
        type("2");
        focus(1);
        // Tapping row 0's result while row 1 has focus puts a link to row 0 into row 1.
        tap(resView(0));
        assertEquals("rate", links(expr(1))[0].superText);
        restart();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.exprNm).getVisibility());
        assertTrue(prefs().getBoolean("SHOW_EXPRNM", false));
    }

    @Test
    public void fullValueShowsOverEachResult() {
        start();
        type("1/3");
        assertEquals("", links(resView(0))[0].superText);
        click(R.id.show_exponential);
        assertEquals("3.3333333333e-1", links(resView(0))[0].superText);
    }

    @Test
    public void keysVibrateWhenThatOptionIsOn() {
        start();
        click(R.id.switch_vib);
        type("1");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // 30 is the duration, in milliseconds, that the shadow vibrator recorded for the last
        // vibrate call.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        assertTrue(prefs().getBoolean("VIB_ON_TOUCH", false));
    }

    @Test
    public void autosaveSwitchIsKept() {
        start();
        click(R.id.autoSave);
        restart();
        assertTrue(((Switch) app.findViewById(R.id.autoSave)).isChecked());
    }

    @Test
    public void pressureSelectionShowsOnlyOnItsDevice() {
        start();
        assertEquals(View.GONE, app.findViewById(R.id.SwitchSel).getVisibility());
        // The build fields are changed before the restart, so the new activity sees this
        // manufacturer and model when it decides whether to show the switch.
        ShadowBuild.setManufacturer("Sony1");
        ShadowBuild.setModel("D6503");
        restart();
        assertEquals(View.VISIBLE, app.findViewById(R.id.SwitchSel).getVisibility());
        click(R.id.SwitchSel);
        assertTrue(prefs().getBoolean("SELECTION_NEW", false));
        type("123");
        floaTextVw rings = app.findViewById(R.id.miscLayer);
        // A press at x 1 that moves to x 20 brings up the two rings, with radii 150 and 300. Both
        // must fall back to zero on release.
        touch(expr(0), MotionEvent.ACTION_DOWN, 1, 10);
        touch(expr(0), MotionEvent.ACTION_MOVE, 20, 10);
        assertEquals(150, rings.radius, 0);
        assertEquals(300, rings.radius2, 0);
        touch(expr(0), MotionEvent.ACTION_UP, 20, 10);
        assertEquals(0, rings.radius + rings.radius2, 0);
    }

    @Test
    public void webViewComesAndGoesUnderTheUpperLayer() {
        start();
        ViewGroup main = app.findViewById(R.id.MainLay);
        View upper = app.findViewById(R.id.miscLayer);
        // The layout height is kept so the test can check that the upper layer shrinks while the
        // web view shows and returns to exactly this value afterwards.
        int height = upper.getLayoutParams().height;
        click(R.id.show_wv);
        // The web view is expected to sit directly after the upper layer among MainLay's children.
        assertTrue(main.getChildAt(main.indexOfChild(upper) + 1) instanceof WebView);
        assertTrue(upper.getLayoutParams().height < height);
        click(R.id.show_wv);
        assertFalse(main.getChildAt(main.indexOfChild(upper) + 1) instanceof WebView);
        assertEquals(height, upper.getLayoutParams().height);
    }
}
