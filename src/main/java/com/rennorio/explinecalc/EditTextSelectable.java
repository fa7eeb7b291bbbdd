/*
 * An EditText that reports each selection change to one registered listener, unless the public
 * disableEventSelChange flag is set, in which case the change is dropped. It also carries public
 * fields that other code reads and writes: a numeric value, a formula string, a spannable buffer
 * and an integer limit, all starting at zero or empty.
 */
package com.rennorio.explinecalc;

import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextSelectable extends EditText{
    private float mPosX = 0f;
    private float mPosY = 0f;
    /**
     * Only one listener is kept; a later setOnSelChangeListener call replaces it, and passing null
     * stops delivery.
     */
    OnSelChangeListener mListener;

    public double exprValue = 0;
    public String Formula = "";
    public SpannableStringBuilder SpanEvalET = new SpannableStringBuilder("");;
    String VEvalET = "?";
    public int cMax_DIG=0;

    public EditTextSelectable(Context context) {
        super(context);

    }

    public EditTextSelectable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextSelectable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSelChangeListener(OnSelChangeListener eventListener) {
        mListener = eventListener;
    }	

    public interface OnSelChangeListener {

        public void OnSelChange(int selStart,int selEnd);
    }

    //флаг: пока он установлен, onSelectionChanged() не передаёт событие слушателю
    public	boolean disableEventSelChange=false;
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {

        if (disableEventSelChange) {return;}
        else {
            if (mListener != null) {
                mListener.OnSelChange(selStart,selEnd);
            }
        }
    }

    Paint red;
}
