/*
 * Scroll listener that calls the given callback once scrolling stops with the list's last item in
 * view.
 */
package com.download.studymanager.controls;

import android.widget.AbsListView;

/**
 * Asks for the next page when a list is scrolled to its last item.
 */
public class AutoLoadListener implements AbsListView.OnScrollListener {

    public interface AutoLoadCallBack {
        void execute();
    }

    private final AutoLoadCallBack mCallback;

    public AutoLoadListener(AutoLoadCallBack callback) {
        mCallback = callback;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the change to idle counts, so each stop triggers at most one call. A list of 20
        // items fires when position 19 is the last visible one, and an empty list never fires.
        if (scrollState == SCROLL_STATE_IDLE && view.getCount() > 0
                && view.getLastVisiblePosition() == view.getCount() - 1) {
            mCallback.execute();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
