package ui.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.resources.IdsMain;
import app.resources.LayoutIds;

import app.signing.MessageSecurity;

import mail.account.AccountSettings;

/**
 * An adapter that shows each item as the name the formatter gives for its code.
 */
public class ItemAdapter extends ArrayAdapter<MessageSecurity> {

    private AccountSettings formatter;
    private LayoutInflater inflater;

    /**
     * Default adapter constructor.
     *
     * @param context The current application {@link Context}.
     * @param formatter Resolves the displayed name of an item.
     */
    public ItemAdapter(Context context, AccountSettings formatter) {
        // The base class gets the same layout and text view ids that bindView uses for the closed
        // spinner.
        super(context, LayoutIds.spinnerItem, IdsMain.itemText);

        this.formatter = formatter;
    }

    /**
     * Binds a view.
     *
     * @param position The position of the item in the adapter.
     * @param view The convertedView to show the data.
     * @param parent The parent view group.
     * @param layoutId The layout id to use when inflating a new view.
     */
    private View bindView(int position, View view, ViewGroup parent, int layoutId) {
        MessageSecurity item = getItem(position);

        View v = view;

        if (v == null) {
            // Inflated with a null root, so the parent does not apply the root layout params of
            // the item layout.
            v = getInflater().inflate(layoutId, null);
        }

        TextView upperText = (TextView) v.findViewById(IdsMain.itemText);

        // The row shows the formatter's name for the item's code rather than the item's own text.
        upperText.setText(formatter.getEncodingName(item.toCode()));

        return v;
    }

    /**
     * Items are added in array order; an empty array adds nothing.
     */
    public void addItems(MessageSecurity[] items) {
        for (MessageSecurity i : items) {
            add(i);
        }
    }

    /**
     * Gets the {@link LayoutInflater} to use.
     *
     * @return the {@link LayoutInflater} being used.
     */
    protected LayoutInflater getInflater() {
        // The inflater is fetched once, on the first inflate, and then reused.
        if (inflater == null) {
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        return inflater;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return bindView(position, view, parent, LayoutIds.spinnerDropdownItem);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return bindView(position, view, parent, LayoutIds.spinnerItem);
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
