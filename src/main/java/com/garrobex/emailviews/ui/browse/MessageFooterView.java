/*
 * Footer under each message in a conversation, holding an open button plus reply, reply all,
 * forward and overflow actions. onFinishInflate must run first to find the child views. bindItem
 * then chooses what is visible from the hidden flag, whether the body is loaded, and whether the
 * message is an RFC 822 message, and wires the clicks. The menu item list is built once per item,
 * and the action buttons look up their intent in it by action id at click time. setCallbacks must
 * be called before any click or parent layout change, since callbacks is used without a null
 * check.
 */
package com.garrobex.emailviews.ui.browse;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import app.compose.HideController;
import app.compose.MailtoHelper;
import app.compose.MessageBodyHelper;
import app.conversation.AccountHolder;
import app.conversation.ConversationMessage;
import app.intent2.IntentUtils;
import app.log.Logger;
import app.resources.IdsMain;
import app.resources.StringIds;

import com.garrobex.emailviews.ui.EmailViewUtils;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import java.util.List;

import menu.MenuService;

public class MessageFooterView extends LinearLayout implements ConversationContainer.ConversationContainerListener
{
    private static final String LOG_TAG = "MessageFooterView";

    /**
     * The bound footer item. It is null until bindItem, and the click handlers read it assuming it
     * has been set.
     */
    private ConversationViewAdapter.FooterItem messageItem;

    private Button primaryButton;

    private LinearLayout actionRow;
    private ImageButton replyButton;
    private ImageButton replyAllButton;
    private ImageButton forwardButton;
    private ImageButton overflowButton;

    private View divider;
    private LinearLayout bannerLayout;

    private FooterCallbacks callbacks;
    /**
     * Set only by hide(). Nothing in this class resets it, so every later bindItem takes the
     * hidden branch.
     */
    private boolean hidden = false;

    /**
     * Host hooks: the hide controller used for delete, the banner flag added to open intents,
     * position reports, and launching activities for a result.
     */
    public interface FooterCallbacks {
        HideController getHideController();
        boolean getShowPicturesBanner();
        void onItemAction(ConversationViewAdapter.FooterItem item, int action);
        void onMessageOpening(ConversationMessage message);
        void startActivityForResult(Intent intent, int requestCode);
    }

    /**
     * Built on the first overflow tap and reused until clearMenu drops it.
     */
    private PopupMenu overflowMenu;

    public MessageFooterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The next overflow tap rebuilds the popup from the currently bound item's menu items.
     */
    public void clearMenu()
    {
        overflowMenu = null;
    }

    /**
     * The intent is looked up when the click happens, not when the listener is created, so it
     * reflects whatever menu list the item holds at that moment.
     */
    private class ActionClickListener implements OnClickListener
    {
        int actionId;

        public ActionClickListener(int actionId)
        {
            this.actionId = actionId;
        }

        @Override
        public void onClick(View v)
        {
            // Null when the item has no menu list or no entry with this action id.
            Intent intent = findIntentById(actionId);

            try {
                switch (actionId) {
                    // reply, reply all and forward are started for a result
                    case 9:
                    case 10:
                    case 11:
                        // Reply, reply all and forward carry the message's own downloadImages
                        // flag, not the host's banner flag used by the open button.
                        intent.putExtra("showPicturesBannerClicked", messageItem.getMessageItem().getMessage().downloadImages);
                        callbacks.startActivityForResult(intent, 1000);
                        break;
                    default:
                        // Any other action id is started directly from the view's context, with
                        // the flag added by IntentUtils.addNewTaskFlag.
                        Context context = v.getContext();
                        context.startActivity(IntentUtils.addNewTaskFlag(context, intent));
                        break;
                }
            } catch (ActivityNotFoundException e) {
                Logger.error(LOG_TAG, e, "no activity for %s", intent);
                String noAppMessage = getContext().getString(StringIds.noActivityFound);
                Toast.makeText(getContext(), noAppMessage, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Logger.error(LOG_TAG, e, "exception on start activity %s", intent);
            }
        }
    }

    /**
     * Linear scan where the first item with a matching action wins, so later duplicates are
     * ignored.
     */
    private Intent findIntentById(int id) {
        Intent result = null;
        List<MenuItemDetails> menuItems = messageItem.getMenuItems();
        if (menuItems == null) {
            return result;
        }

        for (MenuItemDetails item : menuItems) {
            if (item.getAction() == id) {
                result = item.getIntent();
                break;
            }
        }
        return result;
    }

    /**
     * Build the requested set of menu items for the menu type.
     *
     * @param menuType the type of menu we're building for.
     * @return the list of menu items to use
     */
    private List<MenuItemDetails> buildMenuItems(final int menuType)
    {
        // The request describes the message by its entity URI, MIME type, state and account id.
        // MenuService resolves menu entries for that item.
        ConversationMessage message = messageItem.getMessageItem().getMessage();
        RequestedItem requestedItem = new RequestedItem(message.entityUri, message.mimeType, message.getState(), message.accountId);
        final Context context = getContext();
        MenuService menuService = new MenuService();
        menuService.addRequestedItem(requestedItem);
        // The filter becomes each item's click interceptor: a tapped delete entry that matches is
        // handed to hideItemWithPreview instead of being launched.
        menuService.setMenuFilter(new MenuItemDetails.MenuItemFilter() {
            @Override
            public boolean matches(MenuItemDetails details) {
                // a delete is handed to the menu handler when the view utilities allow it
                if ("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE".equals(details.getIntent().getAction())) {
                    // Deletion is intercepted only when EmailViewUtils says to skip confirmation
                    // and the host supplies a HideController. Otherwise false is returned and the
                    // delete entry launches normally.
                    if (EmailViewUtils.isDeleteConfirmSkipped(context)) {
                        HideController controller = callbacks.getHideController();
                        if (controller != null) {
                            controller.hideItemWithPreview(message, details);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // Called with type 4 for the list behind the action buttons and type 2 for the overflow
        // popup.
        return menuService.getMenuItemsWithFlags(context, menuType);
    }

    /**
     * The banner extra is added only when the adapter's listener also implements FooterCallbacks.
     * Otherwise the intent goes out without it.
     */
    private void attachBannerExtra(Intent intent) {
        AccountHolder listener = messageItem.getMessageItem().getAdapter().getListener();
        if (listener instanceof FooterCallbacks) {
            intent.putExtra(
                    "showPicturesBannerClicked",
                    ((FooterCallbacks) listener).getShowPicturesBanner());

        }
    }

    /**
     * Runs only when the view is attached, bound, and its item is not clean. Marking the item
     * clean at the end makes repeated layout passes do nothing until the item is no longer clean.
     */
    @Override
    public void onParentLayoutChanged()
    {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null && messageItem != null) {
            if (!messageItem.isClean()) {
                // Example: a stored position of 3 and a returned value of 5 sets the position to 5
                // and reports 5 through onItemAction. A returned 3 reports nothing, but the item
                // is still marked clean.
                int adapterId = MailtoHelper.measureHeight(this, parent);
                if (messageItem.getPosition() != adapterId) {
                    messageItem.setPosition(adapterId);
                    messageItem.getMessageItem();
                    callbacks.onItemAction(messageItem, adapterId);
                }

                messageItem.markClean();
            }
        }
    }

    /**
     * The body counts as loaded when its text is non-empty. The three branches are hidden, loaded,
     * and not loaded; only the loaded branch wires click listeners.
     */
    public void bindItem(ConversationViewAdapter.FooterItem item)
    {
        messageItem = item;

        ConversationViewAdapter.MessageItem body = item.getMessageItem();
        boolean itemLoaded = !TextUtils.isEmpty(body.getMessage().getBody());
        boolean isTransient = body.getMessage().isRfc822Message();

        if (hidden) {
            primaryButton.setVisibility(GONE);
            actionRow.setVisibility(GONE);
            replyButton.setVisibility(GONE);
            replyAllButton.setVisibility(GONE);
            forwardButton.setVisibility(GONE);
            divider.setVisibility(GONE);
        } else if (itemLoaded) {
            primaryButton.setVisibility(VISIBLE);
            actionRow.setVisibility(VISIBLE);
            bannerLayout.setVisibility(VISIBLE);
            updateReplyText();
            divider.setVisibility(VISIBLE);

            // INVISIBLE rather than GONE, so the hidden reply buttons still take their space in
            // the row.
            if (isTransient) {
                replyButton.setVisibility(INVISIBLE);
                replyAllButton.setVisibility(INVISIBLE);
                forwardButton.setVisibility(INVISIBLE);
            } else {
                primaryButton.setText(StringIds.openMessage);
                replyButton.setVisibility(VISIBLE);
                replyAllButton.setVisibility(VISIBLE);
                forwardButton.setVisibility(VISIBLE);
            }

            setupClickListeners();
        } else {
            primaryButton.setVisibility(GONE);
            actionRow.setVisibility(GONE);
            divider.setVisibility(GONE);
            bannerLayout.setVisibility(GONE);
        }

        // Drops the popup built for the previous item so the next overflow tap uses this one.
        clearMenu();
    }

    public void setupClickListeners()
    {
        // The action list is built only when the item reports having none, so rebinding the same
        // item reuses its list.
        if (messageItem != null && messageItem.hasNoMenu()) {
            messageItem.setMenuItems(buildMenuItems(4));
        }

        // These ids match the cases in ActionClickListener that start the activity for a result.
        replyButton.setOnClickListener(new ActionClickListener(9));
        replyAllButton.setOnClickListener(new ActionClickListener(10));
        forwardButton.setOnClickListener(new ActionClickListener(11));

        overflowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try {
                    // Any exception while building or showing the popup is logged and the tap is
                    // ignored.
                    if (overflowMenu == null) {
                        overflowMenu = new PopupMenu(getContext(), v);
                        MenuService.populateMenu(getContext(), overflowMenu.getMenu(), buildMenuItems(2));
                    }
                    overflowMenu.show();
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e, "exception populating overflow menu");
                }
            }
        });
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // The action buttons are searched inside actionRow, while the other views are searched
        // from this footer.
        primaryButton = (Button) findViewById(IdsMain.footerPrimaryButton);

        actionRow = (LinearLayout) findViewById(IdsMain.footerActionRow);
        replyButton = (ImageButton) actionRow.findViewById(IdsMain.replyButton);
        replyAllButton = (ImageButton) actionRow.findViewById(IdsMain.replyAllButton);
        forwardButton = (ImageButton) actionRow.findViewById(IdsMain.forwardButton);
        overflowButton = (ImageButton) actionRow.findViewById(IdsMain.overflowButton);

        divider = findViewById(IdsMain.footerDivider);
        bannerLayout = (LinearLayout) findViewById(IdsMain.footerBanner);

        primaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Assumes bindItem has already set messageItem; a null body or message makes the
                // tap do nothing.
                ConversationViewAdapter.MessageItem body = messageItem.getMessageItem();

                if (body != null) {
                    ConversationMessage msg = body.getMessage();

                    if (msg != null) {
                        Intent open = MessageBodyHelper.createOpenIntent(primaryButton.getContext(), msg);

                        open.putExtra("fullscreen_opened_msg", true);
                        attachBannerExtra(open);

                        try {
                            // The host is told about the opening before the activity is launched
                            // for a result with request code 1002.
                            callbacks.onMessageOpening(msg);
                            callbacks.startActivityForResult(open, 1002);
                        } catch (ActivityNotFoundException e) {
                            Logger.error(LOG_TAG, e, "no activity for %s", open);
                            String noAppMessage = getContext().getString(StringIds.noActivityFound);
                            Toast.makeText(
                                    getContext(),
                                    noAppMessage,
                                    Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, e, "exception on start activity %s", open);
                        }
                    }
                }
            }
        });
    }

    /**
     * Changes no visibility itself; it takes effect at the next bindItem.
     */
    public void hide()
    {
        hidden = true;
    }

    /**
     * Picks the transient text for RFC 822 messages and the normal text otherwise. Does nothing
     * before an item is bound.
     */
    public void updateReplyText()
    {
        if (messageItem != null) {
            boolean isTransient = messageItem.getMessage().isRfc822Message();
            primaryButton.setText(isTransient ? StringIds.openTransientMessage : StringIds.openMessage);
        }
    }

    public void setCallbacks(FooterCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
