/*
 * Base for the Robolectric tests. start builds MainActivity through its full lifecycle, and idle
 * then advances the main looper in 16 ms steps while drawing the window. Every gesture helper ends
 * with idle, so work the app has posted has run before a test reads the screen. Row helpers look
 * rows up by index under the exprList container, and find walks a view tree depth-first to locate
 * keys and drawer buttons by their text. Tests must call start before any other helper, because
 * app and controller stay null until then.
 */
package com.rennorio.explinecalc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Spanned;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user does: started by the launcher, keys and results tapped, rows touched. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppDriver {
    /**
     * Kept so that restart can take this same activity through pause, stop and destroy before a
     * new one is built.
     */
    ActivityController<MainActivity> controller;
    MainActivity app;

    /** The first start runs the intro tour; later ones find FIRST_LAUNCH cleared. */
    void start(boolean firstStart) {
        // commit writes the flag before the activity is built, so the new activity already sees it
        // cleared. On a first start the flag is left alone, so the preference's default applies.
        if (!firstStart) {
            prefs().edit().putBoolean("FIRST_LAUNCH", false).commit();
        }
        // Touch mode is set before setup, as on a phone driven by a finger, so that focus follows
        // touches.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup() takes the activity through create, start, resume and visible, in that order.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        idle();
    }

    void start() {
        start(false);
    }

    void restart() {
        // The old activity goes down in lifecycle order, so whatever it stores on the way out is
        // written before start builds the next one. The no-argument start means a restart never
        // reruns the tour.
        controller.pause().stop().destroy();
        start();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
    }

    /** Lets a second pass on the main looper, drawing the window each frame as a phone does. */
    void idle() {
        // A 1x1 bitmap is enough here: the draw passes only have to run, and no picture is kept.
        Canvas screen = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms make about 0.96 s of simulated time per idle.
        for (int frame = 0; frame < 60; frame++) {
            app.getWindow().getDecorView().draw(screen);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    DrawerLayout drawer() {
        return app.findViewById(R.id.drawer_layout);
    }

    void openDrawer() {
        drawer().openDrawer(Gravity.LEFT);
        idle();
    }

    void closeDrawer() {
        drawer().closeDrawer(Gravity.LEFT);
        idle();
    }

    ViewGroup rows() {
        return app.findViewById(R.id.exprList);
    }

    View row(int i) {
        return rows().getChildAt(i);
    }

    EditTextSelectable expr(int i) {
        return row(i).findViewById(R.id.exprText);
    }

    String text(int i) {
        return expr(i).getText().toString();
    }

    TextView resView(int i) {
        return row(i).findViewById(R.id.resText);
    }

    String res(int i) {
        return resView(i).getText().toString();
    }

    /** The spans the app draws links, function names and results with. */
    static MainActivity.MyRepSpan[] links(TextView t) {
        // Gives an empty array when the text holds no such spans. The cast requires the TextView
        // to hold Spanned text.
        return ((Spanned) t.getText()).getSpans(0, t.length(), MainActivity.MyRepSpan.class);
    }

    static void touch(View v, int action, float x, float y) {
        // Event times and meta state are 0, and each event is recycled once it has been
        // dispatched.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(View v) {
        // Down and up both land at (1,1), near the top-left corner, with no move between them.
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
        idle();
    }

    void slide(View v, float dx) {
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        // A single move of dx pixels: a positive dx slides right and a negative dx slides left.
        touch(v, MotionEvent.ACTION_MOVE, 1 + dx, 1);
        touch(v, MotionEvent.ACTION_UP, 1 + dx, 1);
        idle();
    }

    void click(View v) {
        v.performClick();
        idle();
    }

    void click(int id) {
        click(app.findViewById(id));
    }

    /** The view under root that shows this text. */
    static View find(View root, String text) {
        // The whole text must match exactly. The first match in depth-first order wins, and null
        // means no view under root shows that text.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    View key(String label) {
        // Only the keyboard container kBrd is searched, so labels elsewhere on screen can't be hit
        // by mistake.
        return find(app.findViewById(R.id.kBrd), label);
    }

    void press(String... labels) {
        for (String label : labels) {
            tap(key(label));
        }
    }

    /** Taps each character's key; ^ is the xn key. */
    void type(String keys) {
        for (char c : keys.toCharArray()) {
            // Every other character is used as a one-character key label. A character with no key
            // makes key return null, and tap then throws a NullPointerException.
            press(c == '^' ? "xn" : String.valueOf(c));
        }
    }

    /** Touches row i's expression at its end, which focuses it. */
    void focus(int i) {
        EditTextSelectable e = expr(i);
        // x is one pixel inside the right edge and y is half the height. For example, a width of
        // 300 gives x = 299, which puts the cursor after the last character.
        touch(e, MotionEvent.ACTION_DOWN, e.getWidth() - 1, e.getHeight() / 2f);
        touch(e, MotionEvent.ACTION_UP, e.getWidth() - 1, e.getHeight() / 2f);
        idle();
    }
}
