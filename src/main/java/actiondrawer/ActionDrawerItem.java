/*
 * Declares a drawer item that can be parcelled, attached to a RecyclerView, and asked for its
 * primary and secondary button listeners.
 */
package actiondrawer;

import android.os.Parcelable;

import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.widget.actiondrawer.ButtonActionListener;

/**
 * An action drawer item.
 */
public interface ActionDrawerItem extends Parcelable {

    void attachToRecyclerView(RecyclerView view);

    ButtonActionListener getPrimaryButton();

    ButtonActionListener getSecondaryButton();
}
