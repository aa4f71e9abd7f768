package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.widget.listview.BBListView;

/**
 * The default {@link ScrollHelper}: the item a navigator scrolled to takes the focus once it is
 * laid out, so it shows as the list's current item.
 */
public class ModelTarget implements ScrollHelper {

    private final BBListView listView;
    private final LinearLayoutManager layoutManager;
    private int target = RecyclerView.NO_POSITION;

    public ModelTarget(BBListView listView, LinearLayoutManager layoutManager) {
        this.listView = listView;
        this.layoutManager = layoutManager;
    }

    @Override
    public void scrollTo(int position) {
        target = position;
        listView.post(new Runnable() {
            @Override
            public void run() {
                View view = layoutManager.findViewByPosition(target);
                if (view != null) {
                    view.requestFocus();
                }
            }
        });
    }

    @Override
    public void reset() {
        target = RecyclerView.NO_POSITION;
    }
}
