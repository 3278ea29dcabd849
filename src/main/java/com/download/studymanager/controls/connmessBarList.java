/*
 * Drives a ListView from a pixel count supplied by the caller. User touch, wheel and focus are
 * shut off. listViewMove jumps to a row or nudges by a fixed step, and onResumeConnmess restores a
 * saved position.
 */
package com.download.studymanager.controls;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 *
 * <p>
 * Title: connmessBarList
 * </p>
 * <p>
 *  list whose scrolling is driven only by code
 * </p>
 *
 */
public class connmessBarList {
    private int itemHeight = 1;
    private ListView connmess;
    private int EvMoveSize = 1;

    public connmessBarList(ListView connmessList, ArrayAdapter<String> adapter,int itemHeightIn, int EvMoveSizeIn) {
        this.itemHeight = itemHeightIn;
        this.EvMoveSize = EvMoveSizeIn;
        this.connmess = connmessList;
        this.connmess.setAdapter(adapter);
        // swallow touch and generic motion events so the user can't scroll the list
        this.connmess.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }

        });
        this.connmess.setOnGenericMotionListener(new View.OnGenericMotionListener(){


            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return true;
            }

        });
        this.connmess.setFocusable(false);
    }

    public void listViewMove(int moveCount) {


        if (connmess!=null && connmess.getCount() > 0) {

            if (itemHeight != 0) {
                // With itemHeight 40 and EvMoveSize 2, moveCount 80 selects row 2, while 82
                // scrolls by 2 pixels.
                if (moveCount % itemHeight == 0) {
                    int iSel = moveCount / itemHeight;
                    connmess.setSelection(iSel);
                } else {
                    connmess.smoothScrollBy(EvMoveSize, 0);
                }
            }
        }
    }

    public void onResumeConnmess(int moveCount)
    {
        // The itemHeight check avoids division by zero. A moveCount of 90 with height 40 selects
        // row 2, then scrolls the remaining 10 pixels.
        if(itemHeight!=0){
            int iSel = moveCount/itemHeight;
            connmess.setSelection(iSel);
            connmess.smoothScrollBy(moveCount%itemHeight, 0);
        }

    }
}
