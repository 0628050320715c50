/*
 * Draws a gauge inside a LinearLayout: a fixed grey 300-degree background arc, plus a thick
 * primary arc and a thin accent arc that both sweep from zero up to a target angle. setAngle
 * stores the target and may start a background thread that raises the shared current angle one
 * degree at a time and asks for redraws. onDraw reads that angle on the UI thread and sets the
 * first-draw flag that later setAngle calls check.
 */
package com.pribezo.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pribezo.R;

public class GaugeLayout
    extends LinearLayout
{
    private Paint _paintPrimary, _paintAccent, _paintBackground;
    private float _angleMax, _angleCurrent;
    private boolean _firstDraw;

    public GaugeLayout(Context context)
    {
        this(context, null);
    }

    public GaugeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // ViewGroups skip onDraw by default, so this flag must be cleared for the arcs to appear.
        setWillNotDraw(false);

        _firstDraw = false;

        _paintPrimary = null;
        _paintAccent = null;
        _paintBackground = null;

        _paintPrimary = new Paint();
        _paintPrimary.setColor(getResources().getColor(R.color.colorPrimary));
        _paintPrimary.setAntiAlias(true);
        _paintPrimary.setStrokeCap(Paint.Cap.BUTT);
        _paintPrimary.setStyle(Paint.Style.STROKE);
        _paintPrimary.setStrokeWidth(15);

        _paintBackground = new Paint();
        _paintBackground.setColor(getResources().getColor(android.R.color.darker_gray));
        _paintBackground.setAntiAlias(true);
        _paintBackground.setStrokeCap(Paint.Cap.BUTT);
        _paintBackground.setStyle(Paint.Style.STROKE);
        _paintBackground.setStrokeWidth(15);

        _paintAccent = new Paint();
        _paintAccent.setColor(getResources().getColor(R.color.colorAccent));
        _paintAccent.setAntiAlias(true);
        _paintAccent.setStrokeCap(Paint.Cap.BUTT);
        _paintAccent.setStyle(Paint.Style.STROKE);
        _paintAccent.setStrokeWidth(2);
    }

    public void setAngle(float angle)
    {
        setAngle(angle, false);
    }

    public void setAngle(float angle, boolean animate)
    {
        // Each call restarts the sweep from zero, so setAngle(90) animates 0 to 90 even if 60 was
        // already shown.
        _angleCurrent = 0;
        _angleMax = angle;

        // Before the first onDraw and without animate, no thread starts and the sweep stays at
        // zero.
        if (_angleCurrent < _angleMax && (_firstDraw || animate))
        {
            startAnimatingArc();
        }
    }

    private void startAnimatingArc()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // This runs off the UI thread, hence postInvalidate; one degree every 4 ms makes a
                // full 300-degree sweep take about 1.2 s.
                while (_angleCurrent < _angleMax)
                {
                    try
                    {
                        Thread.sleep(4);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    _angleCurrent += 1;
                    postInvalidate();
                }
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (canvas.getWidth() != canvas.getHeight())
        {
            return;
        }

        // A 15-wide stroke is centred on its path, so a 15 inset keeps the thick arcs inside the
        // view; the 7 inset puts the thin accent arc on their outer edge.
        RectF outerRect = new RectF(15, 15, canvas.getWidth() - 15, canvas.getHeight() - 15);
        RectF innerRect = new RectF(7, 7, canvas.getWidth() - 7, canvas.getHeight() - 7);

        // Draw background arc
        canvas.drawArc(outerRect, 120, 300, false, _paintBackground);

        // Draw animating arcs
        canvas.drawArc(outerRect, 120, _angleCurrent, false, _paintPrimary);
        // Start angle 120 is measured clockwise from three o'clock, so the 300-degree track leaves
        // a 60-degree gap at the bottom.
        canvas.drawArc(innerRect, 120, _angleCurrent, false, _paintAccent);

        _firstDraw = true;
    }
}
