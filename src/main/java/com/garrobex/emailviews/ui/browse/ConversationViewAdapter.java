/*
 * Backs a conversation screen with an ordered list of row items: a conversation header, message
 * header rows with their footers, collapsed super blocks and spacers. Each item creates and binds
 * its own view, and getView only picks the item by position and reuses any recycled view. The
 * adapter keeps positionsById, which maps each message item's key to its index; every insert and
 * remove renumbers the items that follow, so the map and each item's stored index stay in step.
 * Callers push new message data or selection through the update methods, which collect changed
 * indices in a set for the caller to refresh. An inner controller follows web view scrolling to
 * show or hide a bottom action drawer, whose buttons are built on a background task.
 */
package com.garrobex.emailviews.ui.browse;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import app.actiondrawer.ButtonDataBuilder;
import app.actiondrawer.MenuItemButtonData;
import com.garrobex.attachmentviews.ui.attachment.AttachmentController;
import com.garrobex.emailviews.Address;
import com.garrobex.emailviews.ui.ConversationViewFragment.MessageEntry;
import com.garrobex.emailviews.ui.ConversationViewFragment.SuperBlock;
import com.garrobex.emailviews.ui.ExternalImageAttachmentPresenter;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.widget.actiondrawer.ActionButtonAdapter;
import com.garrobex.widget.actiondrawer.ButtonData;
import com.garrobex.widget.actiondrawer.DrawerLayout;
import com.garrobex.widget.actiondrawer.RelativeLayoutBottomDrawer;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import app.compose.HideController;
import app.conversation.AccountHolder;
import app.conversation.ConversationMessage;
import app.conversation.MessageListItem;
import app.log.Logger;
import menu.MenuService;
import app.resources.DateFormatter;
import app.resources.IdsMain;
import app.resources.LayoutIds;
import app.resources.PhotoSource;
import app.resources.StringIds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConversationViewAdapter extends BaseAdapter {
    private final MessageFooterView.FooterCallbacks messageFooterCallbacks;
    private final MessageHeaderView.MessageHeaderCallbacks messageHeaderCallbacks;
    private ConversationViewHeader.ConversationHeaderCallbacks conversationHeaderListener;
    private final AccountHolder headerListener;
    private final AttachmentController attachmentCallbacks;
    private final PhotoSource conversationSource;
    private final MessageSuperBlockView.SuperBlockCallback superBlockCallbacks;
    private final DateFormatter dateFormatter;
    private final LayoutInflater inflater;
    /**
     * Row items in display order; an item's index here is also the value last given to its
     * setHeight.
     */
    private final List<MessageListItem> items;
    private Context context;
    /**
     * Handed to every message header view in MessageItem.createView.
     */
    private Map<String, Address> addressMap;
    private HideController unreadSource;
    /**
     * Stays null until attachDrawer runs, so getDrawer returns null before then.
     */
    private DrawerController drawer;
    /**
     * Maps idKey(message id) to the item's current index, for MessageItem rows only; insertItem,
     * removeItem and clearItems keep it current.
     */
    private HashMap<String, Integer> positionsById;

    public ConversationViewAdapter(Activity activity, AccountHolder headerListener,
            AttachmentController attachmentController, LoaderManager loaderManager,
            MessageHeaderView.MessageHeaderCallbacks messageCallbacks,
            MessageFooterView.FooterCallbacks messageFooterCallbacks,
            MessageSuperBlockView.SuperBlockCallback superBlockCallbacks, PhotoSource conversationSource,
            ConversationViewHeader.ConversationHeaderCallbacks conversationHeaderListener,
            Map<String, Address> addressMap,
            DateFormatter dateFormatter, HideController unreadCountSource) {
        super();
        this.context = activity;
        this.dateFormatter = dateFormatter;
        this.headerListener = headerListener;
        this.attachmentCallbacks = attachmentController;
        this.messageHeaderCallbacks = messageCallbacks;
        this.messageFooterCallbacks = messageFooterCallbacks;
        this.superBlockCallbacks = superBlockCallbacks;
        this.conversationSource = conversationSource;
        this.conversationHeaderListener = conversationHeaderListener;
        this.addressMap = addressMap;
        this.inflater = LayoutInflater.from(activity);
        this.items = Lists.newArrayList();
        this.unreadSource = unreadCountSource;
        this.positionsById = new HashMap<String, Integer>();
    }

    /**
     * Static factory that lets code outside this package build a MessageItem, whose constructor is
     * package-private, without adding it to the list.
     */
    public static MessageItem newMessageItem(ConversationViewAdapter adapter,
                                             DateFormatter dateFormatter,
            ConversationMessage message, int flags, boolean header, boolean footer) {
        return new MessageItem(adapter, dateFormatter, message, flags, header, footer);
    }

    @Override
    public MessageListItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the item index reached after counting the given number of blocks,
     * starting at index 1. A message item also skips the item that follows it.
     */
    public int toItemIndex(int position) {
        // Walks forward from index 1, since index 0 is treated as outside the count. A MessageItem
        // counts one block and skips its following row, a SuperBlockItem counts one, and any other
        // item is passed without counting. Example: items [header, msg, footer, superblock, msg,
        // footer] with position 3 give msg at 1 (count 1, index 3), then the superblock (count 2,
        // index 4), and the method returns 4.
        final int count = items.size();
        int superBlockCount = 0;
        int adjIndex = 1;
        // The loop stops when position - 1 blocks are counted or the list ends, so a position of 1
        // or less returns 1.
        while (adjIndex < count && superBlockCount < position - 1) {
            if (items.get(adjIndex) instanceof MessageItem) {
                adjIndex++;
                superBlockCount++;
            } else if (items.get(adjIndex) instanceof SuperBlockItem) {
                superBlockCount++;
            }
            adjIndex++;
        }
        return adjIndex;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public String idKey(long id) {
        // Builds the positionsById key, for example id 42 gives "m42".
        return "m" + id;
    }

    public int positionOf(String idKey) {
        // The key must be in the map: a missing key unboxes null and throws NullPointerException.
        // findRowFor and removeById check containsKey first.
        return positionsById.get(idKey);
    }

    public int countSuperBlocksBefore(int position) {
        // Counts super blocks at indices 0 up to, but not including, position.
        int superblocks = 0;
        for (int i = 0; i < position; i++) {
            MessageListItem item = items.get(i);
            if (item instanceof SuperBlockItem) {
                superblocks++;
            }
        }
        return superblocks;
    }

    public View getItemView(MessageListItem item, View convertView, ViewGroup parent,
            boolean hideFade) {
        // A recycled view is reused as is; createView runs only when the list has no view to hand
        // back, and bindView runs every time.
        if (convertView == null) {
            convertView = item.createView(context, inflater, parent);
        }

        item.bindView(convertView, hideFade);
        return convertView;
    }

    /**
     * Find a row for a message id
     */
    public int findRowFor(String idKey) {
        // Messages that are not in the map give -1 and skip the conversion below.
        int position = positionsById.containsKey(idKey) ? positionsById.get(idKey) : -1;
        if (position != -1) {

            /**
             * Each message takes two items and each superblock one.
             */
            int superBlockCount = countSuperBlocksBefore(position);
            // Example: items [header, msg, footer, superblock, msg, footer]. The msg at index 4
            // has one super block before it, so (5 - 1) / 2 + 1 = 3. The msg at index 1 gives (2 -
            // 0) / 2 + 0 = 1.
            position++;
            position = (position - superBlockCount) / 2 + superBlockCount;
        }
        return position;
    }

    /**
     * Remove the item at the given position and shift the positions of the
     * items that follow it. Returns -1 if the position is out of range.
     */
    public int removeItem(int position) {
        final int count = items.size();
        if (position >= count) {
            return -1;
        }

        // The removed item is read before the list changes so its map entry can be dropped
        // afterwards.
        final MessageListItem removedItem = items.get(position);

        // fixup the items that follow this one
        for (int i = position + 1; i < count; i++) {
            // Each following item gets the index it will have once the removal shifts it down by
            // one; the list itself is only changed after this loop.
            final MessageListItem item = items.get(i);
            int itemPosition = i - 1;
            item.setHeight(itemPosition);
            if (item instanceof MessageItem) {
                positionsById.put(idKey(((MessageItem) item).getMessage().getId()), itemPosition);
            }
        }

        // The map entries of later items were already rewritten above, so only the removed
        // message's own key is still stale here.
        items.remove(position);

        if (removedItem instanceof MessageItem) {
            positionsById.remove(idKey(((MessageItem) removedItem).getMessage().getId()));
        }
        notifyDataSetChanged();
        return position;
    }

    /**
     * Remove an item by id, if it is found.
     */
    public void removeById(String idKey) {
        if (positionsById.containsKey(idKey)) {
            // The second call removes whatever row moved into the freed index, normally the footer
            // that followed the message header.
            int position = positionsById.get(idKey);
            removeItem(position); // first side of message
            removeItem(position); // second side of message
        }
    }

    public void updateMessageState(long id, Set<Integer> changes, boolean selected) {
        final int count = items.size();
        for (int i = 0; i < count; i++) {
            MessageListItem item = items.get(i);
            // Only MessageItem rows take the selection; footers and super blocks holding the same
            // id are skipped even though they accept it.
            if (item.acceptsId(id) && item instanceof MessageItem) {
                MessageItem messageItem = ((MessageItem) item);
                messageItem.setSelected(selected);

                // The set collects list indices for the caller to refresh, not message ids.
                changes.add(i);
            }
        }
    }

    /**
     * Update the internal message values of the items that hold the given
     * message and collect their positions.
     */
    public void updateMatchingItems(ConversationMessage message, Set<Integer> changes) {
        final int count = items.size();
        for (int i = 0; i < count; i++) {
            MessageListItem item = items.get(i);
            // A message can match several rows, such as its header row and its footer, which both
            // delegate to the same MessageItem, or a super block entry; each one gets the new data
            // and is recorded.
            if (item.acceptsMessage(message)) {
                item.onBindData(message);
                changes.add(i);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value returned by getLayoutResId, which here runs from 0 (header) to 4
        // (super block), because ListView expects view types in the range 0 to count - 1.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // The value is a small type code, not a resource id, so recycled views are only handed
        // back to items of the same kind.
        return items.get(position).getLayoutResId();
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the index, so a row's id changes whenever an item is inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(getItem(position), convertView, parent, false);
    }

    public int addSpacer() {
        return addItem(new SpacerItem());
    }

    public int addConversationHeader(ConversationValue value) {
        return addItem(new ConversationHeaderItem(value));
    }

    /**
     * Add a hidden footer for the message and set up the action drawer
     */
    public void attachDrawer(Fragment fragment, MessageItem messageItem, ViewGroup parent,
            ExternalImageAttachmentPresenter imagePresenter) {
        // The footer is created collapsed, so its view is made invisible and hidden in
        // FooterItem.createView.
        addItem(new FooterItem(messageItem, false, imagePresenter));
        drawer = new DrawerController(fragment, messageItem);

        // setup looks up the drawer and web view under parent and starts the button load, so
        // parent must already hold those views.
        drawer.setup(context, inflater, parent);
    }

    public int addItem(MessageListItem item) {
        return insertItem(item, items.size());
    }

    /**
     * Insert an item into the adapter and shift the positions of the items
     * that follow it. Returns -1 if the position is out of range.
     */
    public int insertItem(MessageListItem item, int position) {
        final int count = items.size();
        // Appending at position == count is allowed; negative positions are not checked here.
        if (position > count) {
            return -1;
        }

        // fixup the items that follow this one
        for (int i = position; i < count; ++i) {
            // Walks the items that will move up by one. Example: with 3 items and an insert at 1,
            // the items at 1 and 2 become 2 and 3, and their map entries are rewritten.
            final MessageListItem followingItem = items.get(i);
            int itemPosition = i + 1;
            followingItem.setHeight(itemPosition);
            if (followingItem instanceof MessageItem) {
                positionsById.put(idKey(((MessageItem) followingItem).getMessage().getId()), itemPosition);
            }
        }

        // insert the new item
        item.setHeight(position);
        items.add(position, item);
        if (item instanceof MessageItem) {
            positionsById.put(idKey(((MessageItem) item).getMessage().getId()), position);
        }
        // Only inserts before the end notify; an append relies on a later notify from the caller
        // or on clearItems.
        if (position < count) {
            notifyDataSetChanged();
        }
        return position;
    }

    public int addMessage(MessageItem parentMessage, ExternalImageAttachmentPresenter presenter) {
        // Adds an expanded footer row tied to an existing message item, not a new message header
        // row.
        return addItem(new FooterItem(parentMessage, true, presenter));
    }

    public int insertMessage(MessageItem parentMessage, int position,
            ExternalImageAttachmentPresenter presenter) {
        // Returns -1 without adding anything when position is past the end of the list.
        return insertItem(new FooterItem(parentMessage, true, presenter), position);
    }

    public int addMessageItem(ConversationMessage message, int flags,
            boolean header, boolean footer) {
        // Returns the index of the new row, which callers can later pass to insertItem or
        // removeItem.
        return addItem(new MessageItem(this, dateFormatter, message, flags, header, footer));
    }

    public int insertMessageItem(ConversationMessage message, int flags,
            boolean header, boolean footer, int index) {
        return insertItem(new MessageItem(this, dateFormatter, message, flags, header,
                footer), index);
    }

    public int addSuperBlock(SuperBlock data) {
        return addItem(new SuperBlockItem(this, data));
    }

    public void clearItems() {
        // The list and the map are cleared together so no stale index is left behind; the drawer
        // controller is kept.
        items.clear();
        positionsById.clear();
        notifyDataSetChanged();
    }

    public AccountHolder getListener() {
        return headerListener;
    }

    public DrawerLayout getDrawer() {
        // The drawer view is only looked up in DrawerController.setup, so it can be null even
        // after attachDrawer if the layout has no bottom drawer.
        return drawer == null ? null : drawer.drawerView;
    }

    public void collectPositions(int position, Set<Integer> changes) {
        final int count = items.size();
        // Marks every index from position to the end, for example after an insert or removal has
        // shifted them all.
        for (int i = position; i < count; i++) {
            changes.add(i);
        }
    }

    /**
     * A message header row. Its flags bits drive its state: bit 1 is read and visible, bit 2 is an
     * attachment and bit 0x20 is flagged.
     */
    public static class MessageItem extends MessageListItem {
        public int flags;
        public boolean highlighted = false;
        private ConversationMessage message;
        private long cachedTime;
        private CharSequence relativeTimeSpan;
        private CharSequence displayDate;
        private boolean selected;
        private boolean collapsed;
        private boolean footer;
        private final ConversationViewAdapter adapter;
        private DateFormatter dateFormatter;

        MessageItem(ConversationViewAdapter adapter,
                DateFormatter dateFormatter,
                ConversationMessage message, int flags, boolean header, boolean footer) {
            this.adapter = adapter;
            this.dateFormatter = dateFormatter;
            this.message = message;
            this.flags = flags;
            // The header argument sets the collapsed state, which the drawer later sends as an
            // intent extra.
            this.collapsed = header;
            this.footer = footer;
        }

        /**
         * Cache the formatted dates until the timestamp changes
         */
        private void loadFields() {
            // cachedTime starts at 0, so a timestamp of 0 is treated as already formatted and both
            // date fields stay null.
            long time = message.timestamp;
            if (time != cachedTime) {
                cachedTime = time;
                // Both strings are rebuilt together, so they always come from the same timestamp.
                this.relativeTimeSpan = dateFormatter.formatRelativeTimeSpan(time);
                this.displayDate = dateFormatter.formatRelativeDate(cachedTime);
            }
        }

        public CharSequence getDisplayDate() {
            loadFields();
            return displayDate;
        }

        public CharSequence getDisplayName() {
            loadFields();
            // The value held in relativeTimeSpan is the relative time span text, not a subject line.
            return relativeTimeSpan;
        }

        public boolean isFlagged() {
            // Any set bit in the mask makes the value positive, since the masks are small positive
            // ints.
            return (flags & 0x20) > 0;
        }

        public boolean hasAttachment() {
            return (flags & 2) > 0;
        }

        public boolean isExpandable2() {
            // Returns the footer argument given at construction, which is also passed to
            // setExpandable on the header view.
            return footer;
        }

        public void setRead(boolean isRead) {
            // Sets or clears only bit 1, which is the same bit isVisible reads, so marking a
            // message read makes it visible and not expandable.
            flags = isRead ? flags | 1 : flags & ~1;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
        }

        @Override
        public boolean acceptsId(long id) {
            // A row whose message is null never matches an id.
            return message != null && message.id == id;
        }

        @Override
        public boolean acceptsMessage(ConversationMessage message2) {
            // Null-safe equality through Guava, so two null messages are treated as a match.
            return Objects.equal(message, message2);
        }

        @Override
        public void bindView(View convertView, boolean hideFade) {
            MessageHeaderView messageView = (MessageHeaderView) convertView;
            messageView.bind(this, hideFade);
        }

        @Override
        public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
            // Inflated without attaching to parent so ListView can add it itself; every
            // collaborator comes from the owning adapter.
            final MessageHeaderView messageView = (MessageHeaderView) inflater.inflate(
                    LayoutIds.message_header, parent, false);
            messageView.initialize(adapter.headerListener, adapter.attachmentCallbacks, adapter.addressMap);
            messageView.setCallbacks(adapter.messageHeaderCallbacks);
            messageView.setContactInfoSource(this.adapter.conversationSource);
            messageView.setExpandable(footer);
            return messageView;
        }

        @Override
        public boolean isExpandable() {
            // The exact opposite of isVisible: an unread message is expandable and a read one is
            // not.
            return !isVisible();
        }

        @Override
        public boolean isVisible() {
            return (this.flags & 1) > 0;
        }

        @Override
        public int getLayoutResId() {
            // Type code 1 for message header rows.
            return 1;
        }

        @Override
        public void onViewAttached(View view) {
            MessageHeaderView headerView = (MessageHeaderView) view;
            headerView.refresh();
        }

        @Override
        public void onViewDetached(View view) {
            MessageHeaderView headerView = (MessageHeaderView) view;
            // Passes this item so the view can drop its binding to this row.
            headerView.unbind(this);
        }

        @Override
        public void onBindData(ConversationMessage message) {
            // Replaces the whole message, and with it the id and timestamp that acceptsId and
            // loadFields read.
            this.message = message;
        }

        public ConversationViewAdapter getAdapter() {
            return this.adapter;
        }

        public ConversationMessage getMessage() {
            return message;
        }

        public long getMessageId() {
            // Returns -1 when no message is held.
            return message == null ? -1 : message.getId();
        }

        public boolean isSelected() {
            return this.selected;
        }

        public boolean isCollapsed() {
            return this.collapsed;
        }
    }

    /**
     * A collapsed group of messages; it matches any message held in its entries and counts as one
     * block in the index arithmetic.
     */
    public class SuperBlockItem extends MessageListItem {
        private ConversationViewAdapter adapter;
        private SuperBlock superBlockParams;

        public SuperBlockItem(ConversationViewAdapter adapter, SuperBlock superBlockParams) {
            this.adapter = adapter;
            this.superBlockParams = superBlockParams;
        }

        @Override
        public boolean acceptsId(long id) {
            boolean accept = false;
            // Null parameters match no id.
            if (superBlockParams != null) {
                for (MessageEntry entry : superBlockParams.entries) {
                    if (entry.message.getId() == id) {
                        accept = true;
                        break;
                    }
                }
            }
            return accept;
        }

        @Override
        public boolean acceptsMessage(ConversationMessage message) {
            boolean updated = false;
            if (superBlockParams != null) {
                for (MessageEntry entry : superBlockParams.entries) {
                    // Matches on full message equality, while onBindData below matches by id.
                    if (Objects.equal(entry.message, message)) {
                        updated = true;
                        break;
                    }
                }
            }
            return updated;
        }

        @Override
        public void bindView(View view, boolean hideFade) {
            MessageSuperBlockView blockView = (MessageSuperBlockView) view;
            // Recycled block views get new parameters; the callback set in createView is kept.
            blockView.setParameters(superBlockParams);
        }

        @Override
        public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
            MessageSuperBlockView blockView = (MessageSuperBlockView) inflater.inflate(
                    LayoutIds.message_super_block, parent, false);
            blockView.setParameters(superBlockParams);
            blockView.setSuperBlockCallback(superBlockCallbacks);
            return blockView;
        }

        @Override
        public boolean isExpandable() {
            return true;
        }

        @Override
        public int getLayoutResId() {
            // Type code 4 for super block rows.
            return 4;
        }

        @Override
        public void onViewAttached(View view) {
            MessageSuperBlockView blockView = (MessageSuperBlockView) view;
            blockView.updateCount();
        }

        @Override
        public void onBindData(ConversationMessage message) {
            if (superBlockParams != null) {
                for (MessageEntry entry : superBlockParams.entries) {
                    // Every entry with the same id gets the new message object; message must not
                    // be null.
                    if (entry.message.getId() == message.getId()) {
                        entry.message = message;
                    }
                }
            }
        }

        public long getConversationId() {
            // The id of the block's parameters, or -1 when there are none.
            return superBlockParams != null ? superBlockParams.id : -1;
        }
    }

    /**
     * Footer row for a message header; all matching and data updates go to the parent MessageItem,
     * so the footer always shows the parent's data.
     */
    public class FooterItem extends MessageListItem {
        private final MessageItem message;
        private boolean expanded;
        private List<MenuItemDetails> menuItems;
        private ExternalImageAttachmentPresenter imagePresenter;

        private FooterItem(MessageItem parentMessage, boolean expanded,
                ExternalImageAttachmentPresenter imagePresenter) {
            this.message = parentMessage;
            this.expanded = expanded;
            this.imagePresenter = imagePresenter;
        }

        @Override
        public boolean acceptsId(long id) {
            return message.acceptsId(id);
        }

        @Override
        public boolean acceptsMessage(ConversationMessage message) {
            return this.message.acceptsMessage(message);
        }

        @Override
        public void bindView(View view, boolean hideFade) {
            MessageFooterView footerView = (MessageFooterView) view;
            // The view is given the whole item, so it reads the message and menu items through the
            // getters below.
            footerView.bindItem(this);
            footerView.onParentLayoutChanged();
        }

        @Override
        public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
            MessageFooterView footerView = (MessageFooterView) inflater.inflate(
                    LayoutIds.message_footer, parent, false);
            if(imagePresenter !=null) {
                this.imagePresenter.bindViews(footerView);
            }
            footerView.setCallbacks(this.message.getAdapter().messageFooterCallbacks);
            // INVISIBLE keeps the view's layout space, unlike GONE; hide() then sets the footer's
            // own collapsed state.
            if (!expanded) {
                footerView.setVisibility(View.INVISIBLE);
                footerView.hide();
            }
            return footerView;
        }

        @Override
        public boolean isExpandable() {
            return true;
        }

        @Override
        public boolean isVisible() {
            // Follows the parent's read bit rather than the footer's own expanded field.
            return message.isVisible();
        }

        @Override
        public int getLayoutResId() {
            // Type code 2 for footer rows.
            return 2;
        }

        @Override
        public void onViewAttached(View view) {
            MessageFooterView footerView = (MessageFooterView) view;
            footerView.updateReplyText();
            // Clears the menu each time the view is attached, so menu contents are set again after
            // that.
            footerView.clearMenu();
        }

        @Override
        public void onBindData(ConversationMessage message) {
            this.message.onBindData(message);
        }

        public MessageItem getMessageItem() {
            return message;
        }

        public ConversationMessage getMessage() {
            return this.message.getMessage();
        }

        public long getConversationId() {
            // Returns the parent's message id, or -1 when the parent holds no message.
            return this.message.getMessageId();
        }

        public List<MenuItemDetails> getMenuItems() {
            return menuItems;
        }

        public boolean hasNoMenu() {
            // A null list means no menu has been set; an empty list set through setMenuItems
            // counts as having a menu.
            return menuItems == null;
        }

        public void setMenuItems(List<MenuItemDetails> menuItems) {
            this.menuItems = menuItems;
        }
    }

    /**
     * Blank filler row; it has no data, never matches a message and needs no binding.
     */
    public class SpacerItem extends MessageListItem {
        private SpacerItem() {

        }

        @Override
        public void bindView(View convertView, boolean hideFade) {
        }

        @Override
        public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
            return inflater.inflate(LayoutIds.spacer, parent, false);
        }

        @Override
        public boolean isExpandable() {
            return true;
        }

        @Override
        public int getLayoutResId() {
            // Type code 3 for spacer rows.
            return 3;
        }
    }

    /**
     * Top row showing the conversation subject, categories, unread count and muted state.
     */
    public class ConversationHeaderItem extends MessageListItem {
        public final ConversationValue conversation;
        private ConversationViewHeader header;

        private ConversationHeaderItem(ConversationValue newConversation) {
            this.conversation = newConversation;
        }

        @Override
        public void bindView(View convertView, boolean hideFade) {
            final ConversationViewHeader header = (ConversationViewHeader) convertView;
            // Keeps the first header view bound, so getHeader and setHeaderExpanded act on that
            // view even when a later bind uses another one.
            if (this.header == null) {
                this.header = header;
            }
            header.setSubject(conversation.subject);
            header.setCategories(conversation.categoryValues);

            // The unread count is only set for this exact mime type and when the conversation has
            // more than one message.
            if (conversation.mimeType.equals("vnd.android.cursor.item/vnd.bb.email-conversation")) {
                if (conversation.totalMessageCount > 1) {
                    // Subtracts the count of hidden messages reported by the HideController given
                    // to the adapter.
                    header.setUnreadCount((int) conversation.unreadCount
                            - unreadSource.getHiddenCount());
                }
            }
            // Muted state is read from one bit of the conversation state.
            header.setMutedState((conversation.state & 0x200000L) != 0);

            header.bind(this);
        }

        @Override
        public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
            this.header = (ConversationViewHeader) inflater.inflate(LayoutIds.conversation_header,
                    parent, false);

            // Attach our listeners
            this.header.setCallbacks(conversationHeaderListener, headerListener);
            // Binds once here for the new view; bindView binds again with data when the list shows
            // the row.
            this.header.bind(this);
            return this.header;
        }

        @Override
        public boolean isExpandable() {
            return true;
        }

        @Override
        public int getLayoutResId() {
            // Type code 0 for the conversation header row.
            return 0;
        }

        public ConversationViewHeader getHeader() {
            return header;
        }

        public void setHeaderExpanded(boolean expand) {
            // Needs createView or bindView to have run first; otherwise header is null and this
            // throws.
            header.setExpanded(expand);
        }
    }

    /**
     * Direction of the latest scroll step, compared against the previous position.
     */
    private enum ScrollDirection {
        Still, Up, Down
    };

    /**
     * Shows or hides the bottom action drawer from web view scroll steps, and builds the drawer's
     * buttons for one message.
     */
    private class DrawerController implements ScrollNotifier.Listener, ConversationWebView.ScrollListener {
        /**
         * Held weakly so the controller does not keep the fragment alive; get() can return null
         * later.
         */
        private WeakReference<Fragment> fragmentRef;
        private final MessageItem messageItem;
        private RelativeLayoutBottomDrawer drawerView;
        private ScrollDirection scrollState = ScrollDirection.Still;
        /**
         * Pixels the view must move in one direction from where that direction began before the
         * drawer is toggled.
         */
        private final int scrollThreshold = 30;
        /**
         * Scroll position where the current direction began; it is only reset when the direction
         * changes.
         */
        private int lastScrollY = 0;
        private int lastScrollPosition = 0;
        private boolean drawerVisible = true;
        private boolean ignoreScroll = false;

        private DrawerController(Fragment fragment, MessageItem messageItem) {
            this.fragmentRef = new WeakReference<Fragment>(fragment);
            this.messageItem = messageItem;
        }

        @Override
        public void setScrollIgnored(boolean ignore) {
            // While set, scroll steps update only lastScrollPosition and never toggle the drawer.
            this.ignoreScroll = ignore;
        }

        @Override
        public void onScrollChanged(int verticalPos) {
            if (drawerView != null) {
                // Direction is found by comparing with the previous call's position, so a step of
                // even 1 pixel counts.
                ScrollDirection newScrollState = (verticalPos == lastScrollPosition) ? ScrollDirection.Still
                        : (verticalPos < lastScrollPosition) ? ScrollDirection.Up
                                : ScrollDirection.Down;
                if (newScrollState != ScrollDirection.Still && !ignoreScroll) {
                    // The first step in a new direction only records where it began; only later
                    // steps in the same direction can toggle the drawer. Example: going down from
                    // an anchor of 100, a step to 130 moves 30, which meets the threshold and
                    // hides a visible drawer.
                    if (scrollState == newScrollState) {
                        if (Math.abs(lastScrollY - verticalPos) >= scrollThreshold) {
                            // The drawerVisible checks stop show or hide from repeating while the
                            // view keeps moving the same way past the threshold.
                            if (verticalPos < lastScrollY && !drawerVisible) {
                                drawerVisible = true;
                                drawerView.show();
                            } else {
                                if (verticalPos > lastScrollY && drawerVisible) {
                                    drawerVisible = false;
                                    drawerView.hide();
                                }
                            }
                        }
                    } else {
                        scrollState = newScrollState;
                        lastScrollY = verticalPos;
                    }
                }
            }
            // Updated even when the drawer is missing or scrolling is ignored, so the next
            // direction check compares with the real last position.
            lastScrollPosition = verticalPos;
        }

        public void setup(final Context context, LayoutInflater inflater, ViewGroup parent) {
            // The drawer lives in the parent's own parent, while the web view is looked up inside
            // parent.
            drawerView = (RelativeLayoutBottomDrawer) ((View) parent.getParent())
                    .findViewById(IdsMain.bottom_drawer);
            final ConversationWebView webView = (ConversationWebView) parent
                    .findViewById(IdsMain.conversation_webview);
            // Registered for both listener kinds: setScrollIgnored and onScrollChanged come
            // through these.
            webView.addScrollListener(this);
            webView.addScrollNotifierListener(this);
            ConversationMessage message = messageItem.getMessage();

            // Menu items are loaded off the UI thread; onPostExecute runs on the UI thread and
            // only then gives the drawer its buttons, after drawerView was set above.
            new AsyncTask<ConversationMessage, Void, ActionButtonAdapter>() {
                @Override
                public ActionButtonAdapter doInBackground(ConversationMessage... messages) {
                    return buildDrawerButtons(menuItemsFor(messages[0], 4));
                }

                @Override
                public void onPostExecute(ActionButtonAdapter actionButtonAdapter) {
                    drawerView.setBarAdapter(actionButtonAdapter);
                }
            }.execute(message);
        }

        private List<MenuItemDetails> menuItemsFor(ConversationMessage message, int location) {
            // Describes the one message for the menu service by its entity URI, mime type, state
            // and account.
            RequestedItem requestedItem = new RequestedItem(message.entityUri, message.mimeType,
                    message.getState(), message.accountId);
            Context context = ConversationViewAdapter.this.context;
            // A new MenuService for each call, holding only this message's request.
            MenuService menuService = new MenuService();
            menuService.addRequestedItem(requestedItem);
            return menuService.getMenuItemsWithFlags(context, location);
        }

        private ActionButtonAdapter buildDrawerButtons(List<MenuItemDetails> menuItems) {
            ArrayList<ButtonData> actions = new ArrayList<>();
            // Turns the menu items into button data, added to the actions list.
            ButtonDataBuilder.addMenuButtons(context, actions, menuItems);
            final ActionButtonAdapter adapter = new ActionButtonAdapter(actions, true);
            adapter.setClickListener(new ActionButtonAdapter.ButtonClickListener() {
                @Override
                public void onButtonClick(View view, ActionButtonAdapter adapter, int position) {
                    ButtonData buttonData = adapter.getButton(position);
                    if (buttonData instanceof MenuItemButtonData) {
                        MenuItemDetails item = ((MenuItemButtonData) buttonData).getMenuItem();
                        // A service item (flag, mark read, delete) is started as the hub's menu starts it.
                        if (item.isStartAsService()) {
                            item.launchItem(context);
                            return;
                        }
                        Intent intent = item.getIntent();
                        // Sends the message row's collapsed state under this extra key.
                        intent.putExtra("showPicturesBannerClicked",
                                messageItem.isCollapsed());
                        // A non-negative request code makes startIntent start through the fragment
                        // so the result comes back to it.
                        startIntent(context, intent, 1000);
                    }
                }
            });
            return adapter;
        }

        private void startIntent(Context context, final Intent intent, int requestCode) {
            if (intent != null) {
                try {
                    // A request code of -1 or below starts from the context with no result
                    // expected.
                    if (requestCode > -1) {
                        // If the fragment has already been collected, get() returns null and the
                        // exception is only logged by the generic catch below.
                        fragmentRef.get().startActivityForResult(intent, requestCode);
                    } else {
                        context.startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    Logger.error("ConversationViewAdapter", e, "no activity for %s", intent);
                    // The user sees a toast and the failure is logged, since no app can handle the
                    // intent.
                    Toast.makeText(context, ConversationViewAdapter.this.context
                            .getString(StringIds.activity_not_found), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Logger.error("ConversationViewAdapter", e, "exception on start activity %s",
                            intent);
                }
            }
        }
    }
}
