/*
 * Key listener for an edit field that hides the soft keyboard when down is pressed on the D-pad,
 * while letting the key through for normal handling.
 */
package com.download.studymanager.controls;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class OnKeyListenerForEdit  implements View.OnKeyListener {

    Context context = null;
    EditText editView = null;

    public OnKeyListenerForEdit(Context context,EditText editTview)
    {
        super();
        this.context = context;
        this.editView = editTview;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if(event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch(keyCode)
            {
                // moving focus down hides the soft keyboard
                case KeyEvent.KEYCODE_DPAD_DOWN :{
                    InputMethodManager  inputMethodManager = (InputMethodManager)   context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(editView.getWindowToken(), 0);
                }
                break;
            }

        }

        // Returning false leaves the event unconsumed, so the view still processes the key and can
        // move focus. Only key-down events reach the switch.
        return false;
    }
}
