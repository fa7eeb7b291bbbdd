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

    public Paint painT;
    public Paint painT2;
    public float raDius;
    public float raDius2;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(0, 0);
        RectF oval = new RectF();


        // A radius of 0 or below skips that circle. init sets both to 0, so nothing shows until a
        // caller sets one.
        if (raDius>0) {
            oval.set(ax-raDius, ay-raDius,
                    ax+raDius, ay+raDius);
            canvas.drawOval(oval, painT);
        }

        // Drawn second, so the ring lies over the filled circle.
        if (raDius2>0) {
            oval.set(ax-raDius2, ay-raDius2,
                    ax+raDius2, ay+raDius2);
            canvas.drawOval(oval, painT2);
        }
        canvas.restore();
    }

    public void init() {
        painT=new Paint();
        // The leading byte is alpha, so both paints are partly transparent.
        painT.setColor(Color.parseColor("#77FCFDFF"));

        painT.setAntiAlias(true);
        painT.setStrokeWidth(1);
        painT.setStyle(Paint.Style.FILL_AND_STROKE);

        painT2=new Paint();
        painT2.setColor(Color.parseColor("#C62BFF00"));

        painT2.setAntiAlias(true);
        painT2.setStrokeWidth(10);
        painT2.setStyle(Paint.Style.STROKE);

        raDius=0;
        raDius2=0;
        // A ViewGroup skips onDraw by default; without this the circles never appear.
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
