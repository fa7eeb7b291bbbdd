/*
 * Types on the keyboard and checks a row's text and result: the power and function keys, the
 * cursor and delete keys, slides on keys, and drag selection with its magnifier view. x turns a
 * character offset into the touch x coordinate inside a row, so a touch lands on a chosen offset.
 */
package com.rennorio.explinecalc;

import android.text.Layout;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TypingTest extends AppDriver {
    @Test
    public void keysTypeAndTheBottomRowGrows() {
        start();
        // The xn key shows as "^", and 2^3+1 = 9. Typing into the only row adds an empty row below
        // it.
        type("2^3+1");
        assertEquals("2^3+1", text(0));
        assertEquals("9", res(0));
        assertEquals(2, rows().getChildCount());
    }

    @Test
    public void cursorAndDeleteKeysAndSlides() {
        start();
        type("12+3");
        press("<", "<");
        type("4");
        // Two left steps put the cursor after "12", so 4 makes "124+3". Right then passes "+", and
        // delete removes it, leaving "1243".
        press(">", "<-");
        assertEquals("1243", text(0));
        assertEquals("1 243", res(0));
        // A slide is not a tap: no 7 is typed, and the text is expected to end as "143".
        slide(key("7"), -60);
        slide(key("<-"), 60);
        assertEquals("143", text(0));
        press("C");
        assertEquals(1, rows().getChildCount());
        assertEquals("", text(0));
    }

    @Test
    public void functionKeysGoInAsOneUnit() {
        start();
        press("sqrt");
        type("(16)");
        assertEquals("4", res(0));
        // "10n" enters "10^" as one unit. After "3" the text is "10^3", and one delete before "3"
        // removes all of "10^".
        press("C", "10n");
        type("3");
        assertEquals("10^3", text(0));
        assertEquals("1 000", res(0));
        press("<", "<-");
        assertEquals("3", text(0));
        press("C", "pi");
        assertEquals("3.142..", res(0));
    }

    @Test
    public void draggingSelectsWithTheMagnifier() {
        start();
        type("123+456");
        EditTextSelectable e = expr(0);
        TextView magnifier = app.findViewById(R.id.floatTV);
        touch(e, MotionEvent.ACTION_DOWN, x(e, 1), e.getHeight() / 2f);
        touch(e, MotionEvent.ACTION_MOVE, x(e, 5), e.getHeight() / 2f);
        assertEquals(1, e.getSelectionStart());
        assertEquals(5, e.getSelectionEnd());
        // The magnifier is expected to show the expression with "|" at the drag point, offset 5.
        assertTrue(magnifier.getText().toString().contains("123+4|56"));
        touch(e, MotionEvent.ACTION_UP, x(e, 5), e.getHeight() / 2f);
        assertEquals("", magnifier.getText().toString());
        assertEquals("23+4", text(0).substring(e.getSelectionStart(), e.getSelectionEnd()));
    }

    static float x(TextView t, int offset) {
        Layout layout = t.getLayout();
        // getPrimaryHorizontal gives the offset's x within the layout, and adding the total left
        // padding maps it to view coordinates. The extra 0.5 px moves just right of the boundary,
        // so the touch resolves to that offset.
        return t.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 0.5f;
    }
}
