/*
 * A placeholder action mode with no menu, title or view, used only to run one bar item's action
 * when it is finished. finish calls the stored item's performAction and then clears it, so the
 * action runs at most once per instance. clearCallback drops the item so that a later finish does
 * nothing. Every getter returns null and every setter is ignored, so callers must not rely on
 * them.
 */
package app.intent2;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.view.ActionMode;

import com.garrobex.ui.appbar.BarItem;

public class ActionModeStub extends ActionMode {
    private BarItem callback;

    public ActionModeStub(BarItem callback) {
        this.callback = callback;
    }

    @Override
    public void finish() {
        if (this.callback != null) {
            this.callback.performAction();
            this.callback = null;
        }
    }

    public void clearCallback() {
        this.callback = null;
    }

    @Override
    public View getCustomView() {
        return null;
    }

    @Override
    public Menu getMenu() {
        return null;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return null;
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public void invalidate() {
    }

    @Override
    public void setCustomView(View customView) {
    }

    @Override
    public void setSubtitle(int resId) {
    }

    @Override
    public void setSubtitle(CharSequence title) {
    }

    @Override
    public void setTitle(int resId) {
    }

    @Override
    public void setTitle(CharSequence subtitle) {
    }
}
