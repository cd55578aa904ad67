/*
 * Stand-in for the XRefreshView pull-to-refresh layout (com.andview:xrefreshview), which no
 * registry here serves. It holds the page, tells its listener when a refresh starts and keeps the
 * time of the last refresh. No header is drawn.
 */
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class XRefreshView extends FrameLayout {

    public interface XRefreshViewListener {
        void onRefresh();

        void onHeaderMove(double headerMovePercent, int offsetY);

        void onRelease(float direction);

        void onLoadMore(boolean isSlience);
    }

    private XRefreshViewListener listener;
    private boolean autoRefresh;
    private boolean refreshing;
    private long lastRefreshTime;
    private float downY = -1;

    public XRefreshView(Context context) {
        super(context);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    /** With true, one refresh starts once the view is shown. */
    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoRefresh) {
            autoRefresh = false;
            post(this::startRefresh);
        }
    }

    public void startRefresh() {
        refreshing = true;
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            lastRefreshTime = System.currentTimeMillis();
        }
    }

    public void restoreLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    /** A downward pull that starts while the page is at its top starts a refresh. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean atTop = getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1);
                downY = atTop ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && !refreshing
                        && event.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    downY = -1;
                    startRefresh();
                }
                break;
            default:
                downY = -1;
        }
        return false;
    }
}
