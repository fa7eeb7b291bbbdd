package com.rennorio.explinecalc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

// A keyboard key: it types its text, or its tag where one is set, into the expression.
public class myButton extends Button {

    public myButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
