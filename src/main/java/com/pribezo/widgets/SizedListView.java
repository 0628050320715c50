/*
 * A ListView that reports the full height of its items rather than a scrolling viewport.
 */
package com.pribezo.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SizedListView
    extends ListView
{
    public SizedListView(Context context)
    {
        super(context);
    }

    public SizedListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SizedListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Let the list grow to the height of all its items instead of scrolling
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 2 is the largest size that fits a measure spec's size bits; AT_MOST
        // lets ListView sum its item heights up to that.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
