package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrobex.emailviews.ui.compose.ComposeAccountValue;

/**
 * The accounts a message can be sent from, one row each ("Name <address>"), in the row layout
 * the spinner gives.
 */
public class FromAddressAdapter extends ArrayAdapter<ComposeAccountValue> {
    private final int layout;

    public FromAddressAdapter(Context context, int layout) {
        super(context, layout);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent);
    }

    private View bind(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false));
        ComposeAccountValue account = getItem(position);
        view.setText(TextUtils.isEmpty(account.displayName) || account.displayName.equals(account.name)
                ? account.name : account.displayName + " <" + account.name + ">");
        return view;
    }
}
