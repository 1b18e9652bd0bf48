package com.calnerio.scadaalarm.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout that asks a listener whether its content can scroll up. Its direct child
 * may be a container that never scrolls, so the listener looks at the list inside it instead.
 */
public class GeneralSwipeRefreshLayout extends SwipeRefreshLayout {

    private OnChildScrollUpListener mChildScrollUpListener;

    public interface OnChildScrollUpListener {
        boolean canChildScrollUp();
    }

    public GeneralSwipeRefreshLayout(Context context) {
        super(context);
    }

    public GeneralSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Listener that controls if scrolling up is allowed to child views or not
     */
    public void setOnChildScrollUpListener(OnChildScrollUpListener listener) {
        mChildScrollUpListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        // Without a listener the default check of the direct child applies.
        if (mChildScrollUpListener == null) {
            return super.canChildScrollUp();
        }
        return mChildScrollUpListener.canChildScrollUp();
    }
}
