/*
 * Backs a list of accounts that can be reordered. Each row shows an account's display name, its
 * name when that differs, and a color strip, and swapItems exchanges two entries in the list the
 * adapter shares with its caller. selectedPosition, set and cleared from outside, makes the row at
 * that index render with its title, summary, color strip and drag handle hidden, so it shows as an
 * empty slot.
 */
package accounts.rearrange;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.hub.R;

import java.util.ArrayList;

import app.account.Account2;
import app.account2.AccountRecord;

public class AccountsRearrangeAdapter extends BaseAdapter {
    /**
     * The list is held by reference, so swaps here change the caller's list, and setItems replaces
     * it outright.
     */
    private ArrayList<Account2> items;
    private LayoutInflater inflater;
    /**
     * -1 means no row is selected; any other value is the index that getView renders blank.
     */
    int selectedPosition = -1;

    public AccountsRearrangeAdapter(Context c, ArrayList<Account2> items) {
        initialize(c, items);
    }

    private void initialize(Context c, ArrayList<Account2> items) {
        inflater = LayoutInflater.from(c);
        this.items = items;
    }

    @Override
    public Account2 getItem(int i) {
        return items.get(i);
    }

    /**
     * Only the backing list changes here; nothing notifies observers, so the caller must do that
     * for the list to redraw.
     */
    public void setItems(ArrayList<Account2> items) {
        this.items = items;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void clearSelection() {
        this.selectedPosition = -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        AccountRecord account=items.get(i);
        Long id=account.getRecordId();
        String title=account.getDisplayName();
        String subtitle=account.getName();
        account.getType();
        int color=account.getColor();

        // A display name equal to the account name would show twice, so the summary is dropped.
        // For example, title "Work" with name "Work" yields only a title line.
        if (TextUtils.equals(title,subtitle)) {
            subtitle=null;
        }

        //  Inflate the item
        convertView=inflater.inflate(R.layout.accounts_rearrange_list_item, null);

        //  Store the id
        convertView.setTag(id);

        TextView tvTitle=convertView.findViewById(R.id.title);

        if (null!=tvTitle) {
            if (!TextUtils.isEmpty(title)) {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setVisibility(View.GONE);
            }
        }

        TextView tvSubtitle=convertView.findViewById(R.id.summary);

        if (null!=tvSubtitle) {
            if (!TextUtils.isEmpty(subtitle)) {
                tvSubtitle.setText(subtitle);
                tvSubtitle.setVisibility(android.view.View.VISIBLE);
            } else {
                tvSubtitle.setVisibility(View.GONE);
            }
        }

        View vColorStrip=convertView.findViewById(R.id.color_strip);

        if (null!=vColorStrip) {
            // -1 is treated as no color, which leaves the strip's layout background in place.
            if (-1!=color) {
                vColorStrip.setBackgroundColor(color);
            }
        }

        ImageView imageView = convertView.findViewById(R.id.drag_handle);

        // Only the row at selectedPosition is blanked; the other rows keep their content.
        if (selectedPosition!=-1) {
            if (i == selectedPosition) {
                tvTitle.setVisibility(android.view.View.GONE);
                tvSubtitle.setVisibility(android.view.View.GONE);
                vColorStrip.setVisibility(android.view.View.GONE);
                imageView.setVisibility(android.view.View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Exchanges two entries in place. With [A, B, C], swapItems(0, 2) gives [C, B, A]. Equal
     * positions leave the list unchanged, and an out-of-range position throws from ArrayList.get.
     */
    public void swapItems(int fromPosition, int toPosition) {
        Account2 oldItem = items.get(fromPosition);

        items.set(fromPosition, items.get(toPosition));
        items.set(toPosition, oldItem);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
