/*
 * A RecyclerView that clears its adapter when it is removed from its window, so that a detached
 * list no longer keeps the adapter or its views attached.
 */
package com.Mivorio.suara.mobilelegend;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
        super.onDetachedFromWindow();

        // Passing true also removes and recycles the current child views while the adapter is set
        // to null.
        swapAdapter(null, true);
    }
}
