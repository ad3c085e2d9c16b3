/*
 * Clears its adapter with swapAdapter(null, true) whenever the list leaves its window; the three
 * constructors only forward to RecyclerView's.
 */
package com.cynelia.realcatsoundsoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; true recycles the current item views rather than
        // keeping them.
        swapAdapter(null, true);
    }
}
