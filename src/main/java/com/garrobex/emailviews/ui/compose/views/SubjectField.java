/*
 * EditText for a subject line that steers the soft keyboard's action key toward Next, moves focus
 * forward on Ctrl+Enter, and reports each text change to a TextChangeListener as dirty.
 */
package com.garrobex.emailviews.ui.compose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class SubjectField extends EditText {

    private TextChangeListener listener;

    public SubjectField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(TextChangeListener l) {
        listener = l;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection ic = super.onCreateInputConnection(editorInfo);
        // set NEXT 
        int imeActions = editorInfo.imeOptions & (EditorInfo.IME_MASK_ACTION);
        // The masked action is a single value, so this test matches any action that shares a bit
        // with IME_ACTION_NEXT (5). NONE (1), SEARCH (3), SEND (4), DONE (6) and PREVIOUS (7) all
        // become NEXT, while UNSPECIFIED (0) and GO (2) stay.
        if ((imeActions & EditorInfo.IME_ACTION_NEXT) != 0) {
            editorInfo.imeOptions &= (~EditorInfo.IME_MASK_ACTION);
            editorInfo.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        }

        // clear the no enter action flag
        if ((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            // With this flag cleared, the keyboard shows the action key instead of a plain enter
            // key.
            editorInfo.imeOptions &= (~EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        }
        // editorInfo is changed after super has filled it, and the IME reads it after this method
        // returns.
        return ic;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.isCtrlPressed()) {
            // With no next-focus id, findViewById finds nothing, and the key falls back to default
            // handling.
            View nextView = getRootView().findViewById(getNextFocusForwardId());
            if (nextView != null) {
                nextView.requestFocus();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // listener is null until setListener is called, including during construction. Only true
        // is ever reported here, even for programmatic changes.
        if (listener != null) {
            listener.onDirtyChanged(true);
        }
    }
}
