/*
 * Checks row editing: linking a result into another row, cursor and delete keys around a link,
 * inserting rows with the add button, deleting a row that others link to, and each row's copy
 * button. Rows are built by typing. Focus moves by touching a row's end, and a link is made by
 * tapping a result while another row has focus.
 */
package com.rennorio.explinecalc;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RowsTest extends AppDriver {
    private View button(int row, int id) {
        return row(row).findViewById(id);
    }

    @Test
    public void tappingAResultLinksEarlierRowsAndCopiesLaterOnes() {
        start();
        type("2");
        focus(1);
        type("3*");
        // Row 0 is above the focused row 1, so the tap inserts a live link. It shows row 0's value
        // and follows later changes: once row 0 becomes 3, row 1 reads "3*3".
        tap(resView(0));
        assertEquals("3*2", text(1));
        assertEquals("6", res(1));
        focus(0);
        type("+1");
        assertEquals("3*3", text(1));
        assertEquals("9", res(1));
        // With "2+1" selected in row 0, tapping row 1's result copies its value "9" as plain text
        // rather than as a link. Row 1 then works out 3*9 = 27.
        expr(0).setSelection(0, 3);
        tap(resView(1));
        assertEquals("9", text(0));
        assertEquals(0, links(expr(0)).length);
        assertEquals("27", res(1));
    }

    @Test
    public void cursorKeysStepOverALink() {
        start();
        type("1234");
        focus(1);
        type("1+");
        tap(resView(0));
        type("+5");
        // Row 1 reads "1+", the link "1234", then "+5", 8 characters in all. From offset 8, the
        // three left steps go to 7, then 6, then jump over the whole link to 2.
        press("<", "<", "<");
        assertEquals(2, expr(1).getSelectionStart());
        // One right step skips the link back to 6, and delete removes the whole link, leaving
        // "1++5".
        press(">", "<-");
        assertEquals("1++5", text(1));
    }

    @Test
    public void addButtonInsertsARowAndMovesTheSelection() {
        start();
        type("1");
        focus(1);
        type("2");
        // Inserts an empty row after row 1, which moves "2" down to row 2.
        click(button(1, R.id.buttonAddAfter));
        assertEquals(4, rows().getChildCount());
        assertEquals("", text(1));
        assertEquals("2", text(2));
        assertEquals("2", ((TextView) row(2).findViewById(R.id.exprNm)).getHint().toString());

        focus(2);
        type("*10-4+2");
        // Row 2 reads "2*10-4+2", so offsets 5 to 8 select "4+2".
        expr(2).setSelection(5, 8);
        // With a selection, add moves the selected text into the new row and leaves a link to that
        // row in its place. Row 3 becomes "2*10-" plus a link showing 6, which gives 14.
        click(button(1, R.id.buttonAddAfter));
        assertEquals("4+2", text(1));
        assertEquals("6", res(1));
        assertEquals("2*10-6", text(3));
        assertEquals(1, links(expr(3)).length);
        assertEquals("14", res(3));
        tap(key("new"));
        assertEquals(6, rows().getChildCount());
    }

    /** Builds row 0 from keys0 and row 1 as before, a link to row 0, after; then deletes row 0. */
    private String deleteLinked(String keys0, String before, String after) {
        press("C");
        type(keys0);
        focus(1);
        // "sqrt" is one key, and type would split it into four single letters.
        if (before.equals("sqrt")) {
            press("sqrt");
        } else {
            type(before);
        }
        tap(resView(0));
        type(after);
        // Deleting row 0 puts row 0's expression in place of the link in row 1. The expected pairs
        // show when brackets are added: "1+2" stays bare after "5+" but is bracketed after "2*"
        // and before "*2", and "-3" is bracketed unless typed brackets already surround it.
        click(button(0, R.id.buttonDelete));
        return text(0) + " = " + res(0);
    }

    @Test
    public void deletingARowPutsItsExpressionInPlaceOfItsLinks() {
        start();
        assertEquals("2*(1+2) = 6", deleteLinked("1+2", "2*", ""));
        assertEquals("(1+2)*2 = 6", deleteLinked("1+2", "", "*2"));
        assertEquals("sqrt(1+3) = 2", deleteLinked("1+3", "sqrt", ""));
        assertEquals("5+(-3) = 2", deleteLinked("-3", "5+", ""));
        assertEquals("(-3) = -3", deleteLinked("-3", "(", ")"));
        assertEquals("5+1+2 = 8", deleteLinked("1+2", "5+", ""));
        assertEquals("2*(1+2) = 6", deleteLinked("(1+2)", "2*", ""));
    }

    @Test
    public void theBottomRowIsDeletedOnlyWhenItIsTheOnlyRow() {
        start();
        type("5");
        // Row 1 is the empty bottom row below "5", and deleting it leaves two rows.
        click(button(1, R.id.buttonDelete));
        assertEquals(2, rows().getChildCount());
        press("C");
        // After C leaves a single row, delete keeps the count at one, and that row still takes
        // input.
        click(button(0, R.id.buttonDelete));
        assertEquals(1, rows().getChildCount());
        type("7");
        assertEquals("7", res(0));
    }

    @Test
    public void copyButtonCopiesAndALongPressPastes() {
        start();
        type("1/4");
        // Nothing has been copied yet, so the long-press paste leaves "1/4" unchanged.
        button(0, R.id.ClBrdCopyRes).performLongClick();
        assertEquals("1/4", text(0));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        click(button(0, R.id.ClBrdCopyRes));
        assertEquals("0.25", clipboard.getText().toString());
        // With "1" selected, copy is expected to put "1" on the clipboard rather than the whole
        // result 0.25.
        expr(0).setSelection(0, 1);
        click(button(0, R.id.ClBrdCopyRes));
        assertEquals("1", clipboard.getText().toString());
        button(1, R.id.ClBrdCopyRes).performLongClick();
        idle();
        assertEquals("1", text(1));
        assertEquals("1", res(1));
    }
}
