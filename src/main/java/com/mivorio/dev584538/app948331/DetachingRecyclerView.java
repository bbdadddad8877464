package com.mivorio.dev584538.app948331;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This RecyclerView drops its adapter when it is detached from the window.
 *
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The superclass detach runs first, then the adapter is swapped out; passing true lets
        // RecyclerView recycle existing views instead of keeping them bound to the old adapter.
        super.onDetachedFromWindow();
        // Remove reference to the adapter on detach
        swapAdapter(null, true);
    }
}
