/*
 * Exercises named sheets through the drawer: the name field, the Save and Delete buttons, the list
 * of saved sheets, and pasting a saved sheet through the add button's long press. The save and
 * load helpers open the drawer, act and close it again, so every step starts from a closed drawer.
 * The round-trip test checks a loaded sheet down to its links, digit counts, focus and scroll
 * position. The last test checks that the working sheet survives a restart without being saved by
 * name.
 */
package com.rennorio.explinecalc;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class SheetTest extends AppDriver {
    /** In the open drawer: types the name and taps the button. */
    private void drawerButton(String name, String button) {
        ((EditText) app.findViewById(R.id.searchView2)).setText(name);
        // find searches the whole drawer, so the button's label must appear only once in it.
        click(find(drawer(), button));
    }

    private ListView sheets() {
        return app.findViewById(R.id.sheetsVw);
    }

    private void pick(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared with equals, so the list is expected to hold the names as
            // strings.
            if (list.getItemAtPosition(i).equals(name)) {
                // A null view is passed, so only the position and id reach the list's item click
                // listener.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Fails the test when no item has the name.
        throw new AssertionError("no sheet " + name);
    }

    private void save(String name) {
        openDrawer();
        drawerButton(name, "Save");
        closeDrawer();
    }

    private void load(String name) {
        openDrawer();
        pick(sheets(), name);
        closeDrawer();
    }

    @Test
    public void sheetsAreSavedListedLoadedAndDeleted() {
        start();
        type("6*7");
        save("my sheet");
        assertEquals(1, sheets().getCount());
        assertEquals("my sheet", sheets().getItemAtPosition(0));
        press("C");
        load("my sheet");
        assertEquals("6*7", text(0));
        assertEquals("42", res(0));
        openDrawer();
        drawerButton("my sheet", "Delete");
        assertEquals(0, sheets().getCount());
    }

    @Test
    public void deletingASheetKeepsOneWhoseNameDiffersWhereTheOtherHasASpace() {
        start();
        type("5");
        save("a b");
        save("aXb");
        openDrawer();
        // The two names differ only where "a b" has a space, and deleting "a b" must leave "aXb".
        drawerButton("a b", "Delete");
        assertEquals(1, sheets().getCount());
        assertEquals("aXb", sheets().getItemAtPosition(0));
    }

    @Test
    public void anEmptyNameSavesLoadsAndDeletesNothing() {
        start();
        type("5");
        save("kept");
        openDrawer();
        // With an empty name, neither Save nor Delete changes the list, and the working sheet
        // stays as it was.
        drawerButton("", "Save");
        drawerButton("", "Delete");
        assertEquals(1, sheets().getCount());
        closeDrawer();
        assertEquals("5", text(0));
        assertEquals(2, rows().getChildCount());
    }

    /** Rows 0 "2", 1 "1+" link(0) "*3", row 1 shown with 6 digits, focus on row 2, scrolled. */
    private void buildLinkedSheet() {
        type("2");
        focus(1);
        type("1+");
        tap(resView(0));
        type("*3");
        // Two slides raise row 1's digit count from 4 to 6, and the load must bring that count
        // back.
        slide(resView(1), 40);
        slide(resView(1), 40);
        focus(2);
        type("4");
        // Rows 3 to 5 each get their own index as text, so with the empty bottom row the sheet has
        // seven rows.
        for (int i = 3; i < 6; i++) {
            focus(i);
            type(String.valueOf(i));
        }
        focus(2);
    }

    @Test
    public void aSavedSheetIsReadBackWhole() {
        start();
        buildLinkedSheet();
        ScrollView scroll = app.findViewById(R.id.scrollView);
        // The scroll is set just before saving, and the loaded sheet must come back at the same 40
        // px.
        scroll.scrollTo(0, 40);
        save("whole");
        press("C");
        load("whole");
        assertEquals(7, rows().getChildCount());
        assertEquals("1+2*3", text(1));
        MainActivity.MyRepSpan[] links = links(expr(1));
        assertEquals(1, links.length);
        // The link must point at the loaded row 0 view itself. The later edit of row 0 updating
        // row 1 relies on this.
        assertSame(row(0), links[0].exprInst);
        assertEquals(2, expr(1).getText().getSpanStart(links[0]));
        // cMax_DIG holds each row's digit count: 6 for the row that was slid and 4 for a row left
        // alone.
        assertEquals(6, expr(1).cMax_DIG);
        assertEquals(4, expr(2).cMax_DIG);
        assertSame(expr(2), app.getCurrentFocus());
        assertEquals(40, scroll.getScrollY());
        focus(0);
        type("0");
        assertEquals("1+20*3", text(1));
    }

    @Test
    public void aSheetIsPastedAtARowWithItsLinksShifted() {
        start();
        type("2");
        focus(1);
        type("1+");
        tap(resView(0));
        save("pasted");
        press("C");
        type("100");
        focus(1);
        type("200");
        View paste = app.findViewById(R.id.select_paste_sh_lay);
        // A long press on row 1's add button opens the paste list, and Cancel hides it again
        // without any change.
        row(1).findViewById(R.id.buttonAddAfter).performLongClick();
        assertEquals(View.VISIBLE, paste.getVisibility());
        click(find(paste, "Cancel"));
        assertEquals(View.GONE, paste.getVisibility());
        row(1).findViewById(R.id.buttonAddAfter).performLongClick();
        pick(app.findViewById(R.id.select_paste_sh), "pasted");
        assertEquals(View.GONE, paste.getVisibility());
        // The two saved rows, "2" and "1+" with its link, go in at index 1 before "200", giving
        // five rows. The link now points at row 1, so row 2 still works out 1+2 = 3.
        assertEquals(5, rows().getChildCount());
        assertEquals("100 2 1+2 200 ", text(0) + " " + text(1) + " " + text(2) + " " + text(3) + " " + text(4));
        assertSame(row(1), links(expr(2))[0].exprInst);
        assertEquals("3", res(2));
    }

    @Test
    public void theWorkingSheetIsKeptBetweenRuns() {
        start();
        type("7*6");
        restart();
        assertEquals("7*6", text(0));
        assertEquals("42", res(0));
    }
}
