package com.rennorio.explinecalc;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TypingTest extends AppDriver {
    @Test
    public void keysTypeAndTheRowIsEvaluated() {
        start();
        type("1+2");
        assertEquals("1+2", text(0));
        assertEquals("3", res(0));
    }
}
