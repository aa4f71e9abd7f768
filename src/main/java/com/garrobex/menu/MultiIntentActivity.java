/*
 * Launches each item carried in a merged multi-select intent, then finishes without showing any
 * content of its own.
 */
package com.garrobex.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public class MultiIntentActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<MenuItemDetails> items = getIntent()
                .getParcelableArrayListExtra(MenuItemDetails.MULTISELECT_ITEMS);
        // A missing or empty list launches nothing; the activity still finishes below.
        if ((items != null) && (items.size() > 0)) {
            for (MenuItemDetails item : items) {
                // launchItem catches its own launch exceptions, so one failing item does not stop
                // the rest.
                item.launchItem(this);
            }
        }

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        return true;
    }
}
