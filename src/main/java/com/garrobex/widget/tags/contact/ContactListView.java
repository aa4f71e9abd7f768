/*
 * Provides a ListView without dividers that shows details for one Contact through the adapters
 * nested inside it. ConcatAdapter joins two adapters end to end. WarningHeaderAdapter inserts a
 * warning row built from the contact's name and note. ActionAdapter lists menu actions for the
 * contact while the view is read-only. The nested adapters other than ConcatAdapter read contact,
 * readOnly and darkTheme from the enclosing view at the moment they are called. setContact and
 * setReadOnly notify the BaseAdapter last passed to setAdapter, so they should be called after the
 * adapter is attached.
 */
package com.garrobex.widget.tags.contact;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.widget.WrappedAdapter;
import com.garrobex.widget.tags.Colors;
import com.garrobex.widget.tags.ItemIds;
import com.garrobex.widget.tags.LayoutIds;
import com.garrobex.widget.tags.Tag;
import com.garrobex.widget.tags.WarningTagView;

import java.util.ArrayList;
import java.util.List;

import menus.ActionMenuBuilder;

public class ContactListView extends ListView {
    /**
     * Last BaseAdapter passed to setAdapter; passing any other ListAdapter leaves the earlier
     * value in place.
     */
    private BaseAdapter adapter;
    private Contact contact;
    private OnClickListener onDeleteClickListener;
    private Tag.TagDataListener onExpandedAreaItemClicked;
    private boolean readOnly = false;
    private boolean darkTheme = false;

    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Removes row separators so that adjacent rows sit flush against each other.
        setDivider(null);
        setDividerHeight(0);
    }

    /**
     * Returns null when there is no contact or it has no content URI. Otherwise it asks the
     * builder for menu items for one requested item made from that URI, the contact item MIME
     * type, id 0 and the contact's account id.
     */
    private List<MenuItemDetails> getActions() {
        if (contact == null) {
            return null;
        }

        Uri contactUri = contact.getContentUri();

        if (contactUri == null) {
            return null;
        }

        Context context = getContext();

        ActionMenuBuilder builder = createMenuBuilder();
        builder.addRequestedItem(
                new RequestedItem(contactUri, "vnd.android.cursor.item/contact", 0L,
                        contact.getAccount().getId()));

        return builder.getMenuItemsWithFlags(context, 64);
    }

    /**
     * Subclasses can override this to supply their own builder.
     */
    public ActionMenuBuilder createMenuBuilder() {
        return new ActionMenuBuilder();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Forwards to the expanded-area listener and is ignored when none is set.
     */
    public void notifyExpandedAreaClicked() {
        if (onExpandedAreaItemClicked != null) {
            onExpandedAreaItemClicked.onDataChanged();
        }
    }

    /**
     * Reaches only the adapter stored by setAdapter; does nothing when none has been stored.
     */
    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public Contact getContact() {
        return contact;
    }

    public OnClickListener getOnDeleteClickListener() {
        return onDeleteClickListener;
    }

    public Tag.TagDataListener getOnExpandedAreaItemClicked() {
        return onExpandedAreaItemClicked;
    }

    /**
     * The notification makes WarningHeaderAdapter recompute its count and warning row;
     * ActionAdapter keeps its cached action list until invalidate() is called.
     */
    public void setContact(Contact contact) {
        this.contact = contact;
        notifyAdapterChanged();
    }

    /**
     * No notification is sent, so the change shows only when ActionAdapter next builds a row.
     */
    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    public void setOnDeleteClickListener(OnClickListener onDeleteClickListener) {
        this.onDeleteClickListener = onDeleteClickListener;
    }

    public void setOnExpandedAreaItemClicked(Tag.TagDataListener onExpandedAreaItemClicked) {
        this.onExpandedAreaItemClicked = onExpandedAreaItemClicked;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        notifyAdapterChanged();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Only a BaseAdapter can be stored, because notifyAdapterChanged relies on
        // notifyDataSetChanged.
        if (adapter instanceof BaseAdapter) {
            this.adapter = (BaseAdapter) adapter;
        }

        super.setAdapter(adapter);
    }

    /**
     * Provides a chain of two {@link Adapter} instances as one {@code Adapter}. This allows you to
     * select items from one of two (sub-){@code Adapter} instances via their position index.
     */
    public static class ConcatAdapter extends BaseAdapter {
        private Adapter first;
        private Adapter second;

        /**
         * Both adapters must be non-null, since every method reads first.getCount() and getCount
         * also reads second.
         */
        public ConcatAdapter(Adapter a, Adapter b) {
            first = a;
            second = b;
        }

        /**
         * Example: when first holds 3 items, combined position 4 maps to position 1 in second.
         */
        private int toSecondPosition(int position) {
            return position - first.getCount();
        }

        private boolean isInFirst(int position) {
            return position < first.getCount();
        }

        @Override
        public int getCount() {
            return first.getCount() + second.getCount();
        }

        @Override
        public long getItemId(int position) {
            // The combined position serves as the id, and ids from the sub-adapters are not
            // consulted.
            return position;
        }

        @Override
        public Object getItem(int position) {
            final boolean isInFirst = isInFirst(position);

            final Object returnedObj =
                    isInFirst ? first.getItem(position) : second.getItem(toSecondPosition(position));

            return returnedObj;
        }

        @Override
        public int getItemViewType(int position) {
            final boolean isInFirst = isInFirst(position);

            final int returnedIt = isInFirst ? first.getItemViewType(position)
                    : second.getItemViewType(toSecondPosition(position));

            return returnedIt;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final boolean isInFirst = isInFirst(position);

            // convertView is passed through unchanged, so either sub-adapter can receive a view
            // built by the other when their view type ids match.
            final View returnedView =
                    isInFirst ? first.getView(position, convertView, parent)
                            : second.getView(toSecondPosition(position), convertView, parent);

            return returnedView;
        }

        @Override
        public int getViewTypeCount() {
            // Takes the larger count, not the sum, and passes type ids through unchanged, so both
            // sub-adapters share one id range.
            return Math.max(first.getViewTypeCount(), second.getViewTypeCount());
        }
    }

    /**
     * Wraps an {@link Adapter} and inserts a warning row at position 1 (position 0 when the
     * wrapped adapter is empty) when the contact has 'name' or 'note' information to show.
     */
    public class WarningHeaderAdapter extends WrappedAdapter {
        public WarningHeaderAdapter(Adapter adapter) {
            super(adapter);
        }

        @Override
        public int getCount() {
            // With the warning shown, an inner adapter of 3 rows yields 4.
            return super.getCount() + (shouldShowWarning() ? 1 : 0);
        }

        @Override
        public int getViewTypeCount() {
            // At least 2, so the warning row's type 1 is always a valid id.
            return Math.max(super.getViewTypeCount(), 2);
        }

        @Override
        public int getItemViewType(int position) {
            final int returnedIt;

            if (shouldShowWarning()) {
                // Example with 3 inner rows: position 0 maps to inner 0, 1 is the warning, 2 maps
                // to inner 1 and 3 to inner 2. With 0 inner rows the warning sits at position 0.
                if (position == Math.min(1, super.getCount())) {
                    // The warning row has view type 1.
                    returnedIt = 1;
                } else if (position > 1) {
                    // Delegate to inner adapter that got the positions offset by 1.
                    returnedIt = super.getItemViewType(position - 1);
                } else { // position == 0
                    // Position 0 comes before the warning row and is delegated unchanged.
                    returnedIt = super.getItemViewType(position);
                }
            } else { // !shouldShow
                // Delegate to inner adapter when the warning row isn't showing.
                returnedIt = super.getItemViewType(position);
            }

            return returnedIt;
        }

        @Override
        public Object getItem(int position) {
            final Object returnedObj;

            if (shouldShowWarning()) {
                // Callers get null for the warning row and must not treat it as an inner item.
                if (position == Math.min(1, super.getCount())) {
                    // The warning row has no item.
                    returnedObj = null;
                } else if (position > 1) {
                    // Delegate to inner adapter with the position offset by 1.
                    returnedObj = super.getItem(position - 1);
                } else { // position == 0
                    // This is the first row and is never the warning.
                    returnedObj = super.getItem(position);
                }
            } else {
                // Delegate to inner adapter when the warning row isn't showing.
                returnedObj = super.getItem(position);
            }

            return returnedObj;
        }

        @Override
        public View getView(int position, View recycledView, ViewGroup parent) {
            final View returnedView;

            if (shouldShowWarning()) {
                // The warning view is built anew each time, and recycledView is not reused for it.
                if (position == Math.min(1, super.getCount())) {
                    // The warning row.
                    returnedView = buildWarningView(parent);
                } else if (position > 1) {
                    // Delegate to inner adapter with the position offset by 1.
                    returnedView = super.getView(position - 1, recycledView, parent);
                } else { // position == 0
                    // This is the first row and is never the warning.
                    returnedView = super.getView(position, recycledView, parent);
                }
            } else {
                // Delegate to inner adapter when the warning row isn't showing.
                returnedView = super.getView(position, recycledView, parent);
            }

            return returnedView;
        }

        /**
         * Evaluated on every call, so the count and the position mapping follow whatever contact
         * is current.
         */
        private boolean shouldShowWarning() {
            return contact != null && contact.hasText();
        }

        private View buildWarningView(ViewGroup viewGroup) {
            // Only reached when shouldShowWarning is true, so contact is non-null here. The note
            // fills the internal text, the name fills the external text, and then the contact's
            // warning state is applied.
            final WarningTagView warningTagView = createWarningView(viewGroup);
            if (contact.hasNote()) {
                warningTagView.setInternalWarningText(contact.getNote());
            }
            if (contact.hasName()) {
                warningTagView.setExternalWarningText(contact.getName());
            }
            warningTagView.setState(contact.getWarningState());
            return warningTagView;
        }

        private WarningTagView createWarningView(ViewGroup viewGroup) {
            final WarningTagView warningView;
            // A name together with a note uses the combined layout and a note alone uses the
            // internal layout. Every other case uses the external layout.
            if (contact.hasName() && contact.hasNote()) {
                warningView = new WarningTagView(viewGroup.getContext(),
                        LayoutIds.warning_internal_and_external);
            } else if (contact.hasNote()) {
                warningView = new WarningTagView(viewGroup.getContext(),
                        LayoutIds.warning_internal);
            } else {
                warningView = new WarningTagView(viewGroup.getContext(),
                        LayoutIds.warning_external);
            }
            return warningView;
        }
    }

    public class ActionAdapter extends BaseAdapter {
        private List<MenuItemDetails> actions;

        /**
         * Loads once and caches the result until invalidate(). Actions are fetched only in
         * read-only mode; in any other case, or when getActions returns null, the list is empty
         * and the adapter shows no rows.
         */
        private void loadActions() {
            if (actions != null) {
                return;
            }

            if (isReadOnly()) {
                actions = getActions();
            }

            if (actions == null) {
                actions = new ArrayList<>(0);
            }
        }

        /**
         * Clears the cache so the next call reloads; this is needed after the contact or the
         * read-only flag changes.
         */
        public void invalidate() {
            actions = null;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            loadActions();
            return actions.size();
        }

        @Override
        public Object getItem(int i) {
            loadActions();
            return actions.get(i);
        }

        @Override
        public long getItemId(int i) {
            loadActions();
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            loadActions();

            // A view is inflated only when none is recycled; a recycled view must already contain
            // action_label and action_icon.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                view = inflater.inflate(LayoutIds.action_item, viewGroup, false);
            }

            TextView label = (TextView) view.findViewById(ItemIds.action_label);
            ImageView icon = (ImageView) view.findViewById(ItemIds.action_icon);

            MenuItemDetails item = actions.get(i);

            label.setText(item.getLabel(getContext()));
            Drawable iconDrawable = item.getIcon(getContext());

            // Both the icon tint and the label colour change only when the theme is dark and an
            // icon exists. A recycled view keeps any colours it was given earlier.
            if (darkTheme && iconDrawable != null) {
                iconDrawable.setTint(getContext().getResources().getColor(android.R.color.white));
                label.setTextColor(getContext().getResources().getColor(Colors.action_text_dark));
            }

            icon.setImageDrawable(iconDrawable);

            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Type 2 out of 3 keeps these rows apart from types 0 and 1 when the adapter is placed
            // in a ConcatAdapter.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return 2;
        }
    }
}
