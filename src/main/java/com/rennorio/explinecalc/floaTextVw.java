/*
 * A RelativeLayout that paints up to two circles around the public centre (ax, ay): a translucent
 * filled disc of size radius and a stroked ring of size radius2, each drawn only while its radius
 * is above zero. Every constructor runs init, which builds both paints and zeroes both radii, so
 * nothing shows until other code sets them.
 */
package com.rennorio.explinecalc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class floaTextVw extends RelativeLayout{
    //центр рисуемых кругов
    public float ax = 0f;
    public float ay = 0f;

    public Paint paint;
    public Paint paint2;
    public float radius;
    public float radius2;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(0, 0);
        RectF oval = new RectF();


        // The one RectF is reused for both circles; for example ax=50, ay=40, radius=10 gives
        // bounds 40,30 to 60,50, a circle 20 across.
        if (radius>0) {
            oval.set(ax-radius, ay-radius,
                    ax+radius, ay+radius);
            canvas.drawOval(oval, paint);
        }

        if (radius2>0) {
            oval.set(ax-radius2, ay-radius2,
                    ax+radius2, ay+radius2);
            canvas.drawOval(oval, paint2);
        }
        canvas.restore();
    }

    public void init() {
        paint=new Paint();
        paint.setColor(Color.parseColor("#77FCFDFF"));

        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        paint2=new Paint();
        paint2.setColor(Color.parseColor("#C62BFF00"));

        paint2.setAntiAlias(true);
        // The 10-pixel stroke is centred on the circle's edge, so the ring reaches 5 pixels past
        // radius2.
        paint2.setStrokeWidth(10);
        paint2.setStyle(Paint.Style.STROKE);

        radius=0;
        radius2=0;
        // A ViewGroup skips onDraw unless this is cleared.
        setWillNotDraw(false);
    }

    Context context;

    public floaTextVw(Context context) {
        super(context);
        this.context=context;
        init();

    }
    public floaTextVw(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();

    }

    public floaTextVw(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        init();

    }

}
