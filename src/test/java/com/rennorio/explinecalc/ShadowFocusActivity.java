package com.rennorio.explinecalc;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's ShadowActivity answers getCurrentFocus() from a field that only its own setter
 * sets; on a phone the answer is the window's focused view, which the app reads everywhere.
 */
@Implements(Activity.class)
public class ShadowFocusActivity extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected View getCurrentFocus() {
        return realActivity.getWindow().getCurrentFocus();
    }
}
