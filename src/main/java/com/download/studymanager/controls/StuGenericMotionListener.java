package com.download.studymanager.controls;

import android.view.MotionEvent;
import android.view.View;

public class StuGenericMotionListener implements View.OnGenericMotionListener {

    private int maxItemSize = -1;
    private int itemSize = -1;
    public StuGenericMotionListener(int itemSize,int maxItemSize){
        this.itemSize = itemSize;
        this.maxItemSize = maxItemSize;
    }

    /**
     * when the item size changes, update it here
     * @param itemIndex
     */
    public void setItemSize(int itemIndex){
        this.itemSize = itemIndex;
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {

        // consume scroll-down wheel events while itemSize is below maxItemSize
        if (event.getAction() == MotionEvent.ACTION_SCROLL && event.getAxisValue(MotionEvent.AXIS_VSCROLL)< 0.0f) {
            // Down scrolling is blocked while itemSize is under maxItemSize; otherwise the event
            // passes on.
            if (itemSize < maxItemSize) {
                return true;
            }
        }
        return false;

    }
}
