package com.rennorio.explinecalc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinLayWithCustBorder extends LinearLayout{
    private float mPosX = 0f;
    private float mPosY = 0f;




    /**
     * Outline drawn clockwise from straight segments and quarter arcs. The shape depends on rcx,
     * rcy and radius, which all start at 0, so the corners collapse to points until they are set.
     */
    public void drawLines(Canvas canvas) {

        // Matches the stroke width set in init(); edges are inset by it so the stroke, centred on
        // the line, is not cut off at the view border.
        int lWidth=3;
        ///// рисую сами границы и линии///////
        //от левой-верхней точки до правой-верхней, по часовой стрелке
        borderPaint.setStyle(Paint.Style.STROKE);

        canvas.drawLine(radius+rcy, lWidth, 
                getWidth()-radius, lWidth, borderPaint);

        //рисую радиусы
        drawArc(canvas, getWidth()-radius-lWidth, 
                radius+lWidth, radius+0, 270);

        canvas.drawLine(getWidth()-lWidth,		radius, getWidth()-lWidth,	getHeight()-radius, borderPaint);

        drawArc(canvas, getWidth()-radius-lWidth, 
                getHeight()-radius-lWidth, radius+0, 0);

        canvas.drawLine(radius, getHeight()-lWidth,	getWidth()-radius, getHeight()-lWidth, borderPaint);

        drawArc(canvas, radius+lWidth, 
                getHeight()-radius-lWidth, radius+0, 90);

        canvas.drawLine(lWidth, getHeight()-radius,		lWidth, radius+rcx, borderPaint);

        drawArc(canvas, radius+lWidth, 
                rcy+radius, radius+0, 180);

        canvas.drawLine(radius, rcy, 
                rcx-radius, rcy, borderPaint);

        drawArc(canvas, rcx-radius, 
                rcy-radius, radius+0, 0);

        canvas.drawLine(rcx, radius,
                rcx, rcy-radius, borderPaint);

        drawArc(canvas, rcx+radius, 
                radius+lWidth, radius+0, 180);


    }
    int rcy=0;
    int rcx=0;
    int radius=0;
    /**
     * Sweep is always 90 degrees, measured clockwise from the positive x axis: start 270 gives the
     * top-right corner, 0 bottom-right, 90 bottom-left, 180 top-left.
     */
    private void drawArc(
            Canvas canvas,
            float center_x,

            float center_y,
            int radius,
            float stAngle) {

        //рисую четверть окружности (90°) вокруг (center_x, center_y), начиная с угла stAngle
        RectF oval = new RectF();		    
        // The oval is the circle's bounding square: centre (50, 40), radius 10 gives left 40, top
        // 30, right 60, bottom 50.
        oval.set(center_x-radius, center_y-radius, 
                center_x+radius, center_y+radius);		

        //drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint)
        canvas.drawArc(oval, stAngle, 
                90, false, borderPaint);
    }
    private void pathARC(Path path, 
                         float center_x, 
                         float center_y, 
                         int radius, 
                         float stAngle) {
        RectF oval = new RectF();		    
        oval.set(center_x-radius, center_y-radius, 
                center_x+radius, center_y+radius);
        // With forceMoveTo false, a line joins the path's last point to the arc start.
        path.arcTo(oval, stAngle,
                90, false);
    }
    Paint borderPaint;
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save/restore undoes the translate so later drawing is not shifted.
        canvas.save();
        canvas.translate(mPosX, mPosY);

        drawLines(canvas);

        canvas.restore();

    }
    Path mPath;

    public void init() {
        // Must run before any drawing, because drawLines and drawArc use this paint; every
        // constructor calls it. A LinearLayout skips onDraw unless told otherwise, so without a
        // background the border would never be drawn.
        setWillNotDraw(false);
        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(3);
        mPath = new Path();
    }

    Context context;
    public LinLayWithCustBorder(Context context) {

        super(context);
        this.context=context;
        init();
    }

    //вот этот вот - стандартный конструктор
    public LinLayWithCustBorder(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context=context;
        init();
    }

    public LinLayWithCustBorder(Context context, AttributeSet attrs,
            int defStyle) {

        super(context, attrs, defStyle);
        this.context=context;
        init();
    }



}
