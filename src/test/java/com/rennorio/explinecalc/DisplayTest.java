/*
 * Checks how a result is shown: digits in groups of three split by spaces, cut values ending in
 * "..", exponent form for large and small values, and "error" for a division by zero or an
 * unfinished expression. It also checks that sliding along a result changes the row's digit count
 * by one per slide, within one to eleven.
 */
package com.rennorio.explinecalc;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DisplayTest extends AppDriver {
    private String shown(String keys) {
        // Clearing first means each call starts from a single empty row, so row 0 holds only the
        // given keys.
        press("C");
        type(keys);
        return res(0);
    }

    @Test
    public void resultsAreGroupedAndCut() {
        start();
        assertEquals("0", res(0));
        assertEquals("1 234.5", shown("1234.5"));
        assertEquals("1 234.568..", shown("1234.5678"));
        assertEquals("0.123 5..", shown("0.1234567"));
        assertEquals("1.234568..e8", shown("123456789"));
        assertEquals("1.234e-4", shown("0.0001234"));
        assertEquals("error", shown("1/0"));
        assertEquals("error", shown("2+"));
    }

    @Test
    public void slidingAlongAResultSetsItsDigits() {
        start();
        type("1/3");
        assertEquals("0.333 3..", res(0));
        slide(resView(0), 40);
        assertEquals("0.333 33..", res(0));
        slide(resView(0), -40);
        assertEquals("0.333 3..", res(0));
    }

    @Test
    public void digitCountStaysWithinOneToEleven() {
        start();
        type("1/3");
        // Twelve slides are more than the range needs. The count stops at one digit, and later at
        // eleven, where the value is shown whole in exponent form.
        for (int i = 0; i < 12; i++) {
            slide(resView(0), -40);
        }
        assertEquals("0.3..", res(0));
        for (int i = 0; i < 12; i++) {
            slide(resView(0), 40);
        }
        assertEquals("3.3333333333e-1", res(0));
    }
}
