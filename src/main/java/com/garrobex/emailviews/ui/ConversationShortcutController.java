/*
 * Binds keyboard shortcuts in the email viewer activity to navigation and to message actions.
 * registerShortcuts always registers next and previous handlers, and registers the reply, forward,
 * flag, file, delete and read-toggle handlers only when a host is present and shows a
 * single-message conversation. performAction and isActionEnabled use the menu item details
 * recorded for each action by refreshShortcuts or addMenuItems. Navigation goes to the fragment's
 * conversation iterator in multi-message conversations, otherwise to the activity's mode switcher.
 * unregisterShortcuts removes every registration and forgets the menu items.
 */
package com.garrobex.emailviews.ui;

import android.os.Bundle;

import app.log.Logger;
import app.resources.StringIds;
import app.shortcut.ActivityShortcutTarget;
import app.shortcut.KeyCode;
import app.shortcut.ShortcutManager2;

import com.garrobex.emailviews.activity.SwipeableEmailActivity;
import com.garrobex.emailviews.ui.MessageActionListener.MessageAction;
import com.garrobex.menu.MenuItemDetails;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers for shortcut events, and performs respective actions when fired.
 */
public class ConversationShortcutController extends ActivityShortcutTarget<SwipeableEmailActivity, MenuItemDetails> {
    /**
     * One entry per action; a later menu item with the same action replaces the earlier one.
     */
    private Map<MessageActionListener.MessageAction, MenuItemDetails> shortcuts;
    private AbstractConversationViewFragment host;

    /** The shortcut manager, made on first use as the hub's list makes it (a viewer opened on its own has none). */
    private ShortcutManager2 shortcutManager() {
        if (ShortcutManager2.getInstance() == null) {
            ShortcutManager2.init(getTarget().getApplicationContext());
        }
        return ShortcutManager2.getInstance();
    }

    public ConversationShortcutController(SwipeableEmailActivity activity, AbstractConversationViewFragment host) {
        super(activity);
        shortcuts = new HashMap<MessageActionListener.MessageAction, MenuItemDetails>();
        this.host = host;
    }

    private abstract class BaseKeyHandler implements ShortcutManager2.ShortcutObserver {

        /**
         * keyCode is not consulted; the answer depends only on the conversation type and the
         * activity's state.
         */
        @Override
        public boolean accepts(int keyCode) {
            // Multi-message conversations need an enabled menu, otherwise a mode switcher must be present.
            return host != null && host.isMultiMessageConversation() ? (host == null ? false : getTarget().isMenuEnabled()) : (getTarget().getModeSwitcher() == null) ? false : true;
        }
    }

    private class NextKeyHandler extends BaseKeyHandler {
        @Override
        public void onShortcutFired(int keyCode, char ch) {
            if (host != null && host.isMultiMessageConversation()) {
                // Multi-message hosts other than ConversationViewFragment ignore the key.
                if (host instanceof ConversationViewFragment) {
                    ConversationViewFragment f = (ConversationViewFragment) host;
                    f.getConversationIterator().moveToNext();
                }
            } else {
                getTarget().getModeSwitcher().moveToNext();
            }
        }
    }

    private class PreviousKeyHandler extends BaseKeyHandler {
        @Override
        public void onShortcutFired(int keyCode, char ch) {
            if (host != null && host.isMultiMessageConversation()) {
                if (host instanceof ConversationViewFragment) {
                    ConversationViewFragment f = (ConversationViewFragment) host;
                    f.getConversationIterator().moveToPrevious();
                }
            } else {
                getTarget().getModeSwitcher().moveToPrevious();
            }
        }
    }

    private void applyMenuItems(Collection<MenuItemDetails> menuItems, boolean clear) {
        // clear=true replaces the whole map (refreshShortcuts); false merges into it
        // (addMenuItems). Items whose action code maps to no MessageAction are skipped.
        if (clear) {
            this.shortcuts.clear();
        }

        for (MenuItemDetails details : menuItems) {
            MessageAction action = MessageAction.fromCode(details.getAction());
            if (action != null) {
                shortcuts.put(action, details);
            }
        }
    }

    @Override
    public void refreshShortcuts(Collection<MenuItemDetails> menuItems) {
        applyMenuItems(menuItems, true);
    }

    public void addMenuItems(Collection<MenuItemDetails> menuItems) {
        applyMenuItems(menuItems, false);
    }

    void performAction(MessageAction action) {
        MenuItemDetails details = shortcuts.get(action);
        // DELETE first asks the host to finish with the item. If that returns false, it falls
        // through to the final branch and launches the item like any other action.
        if (action == MessageAction.DELETE && host.finishWithResult(details)) {
            return;
        } else if (action == MessageAction.FILE) {
            // FILE launches for a result with request code 1001 and an empty argument bundle.
            Bundle actionArgs = new Bundle();
            details.launchItemForResult(getTarget(), 1001, actionArgs);
        } else {
            details.launchItem(getTarget());
        }
    }

    boolean isActionEnabled(MessageAction action) {
        // True only when a menu item exists for the action and the activity's menu is enabled.
        return shortcuts.containsKey(action) && getTarget().isMenuEnabled();
    }

    public void registerShortcuts() {
        ShortcutManager2 manager = shortcutManager();

        // A failure is logged; handlers registered before it stay registered.
        try {
            manager.registerCharacter(this, StringIds.shortcutNext, new NextKeyHandler());
            manager.registerCharacter(this, StringIds.shortcutPrevious, new PreviousKeyHandler());
            // With no host, only next and previous are registered.
            if (host != null && !host.isMultiMessageConversation()) {
                manager.registerCharacter(this, StringIds.shortcutReply, new MessageActionListener(this, MessageAction.REPLY));
                manager.registerCharacter(this, StringIds.shortcutReplyAll, new MessageActionListener(this, MessageAction.REPLY_ALL));
                manager.registerCharacter(this, StringIds.shortcutForward, new MessageActionListener(this, MessageAction.FORWARD));
                manager.registerCharacter(this, StringIds.shortcutFlag, new MessageActionListener(this, MessageAction.FLAG));
                manager.registerCharacter(this, StringIds.shortcutFile, new MessageActionListener(this, MessageAction.FILE));
                manager.registerKeyCode(this, KeyCode.BACKSPACE, new MessageActionListener(this, MessageAction.DELETE));
                manager.registerCharacter(this, StringIds.shortcutToggleRead, new MessageActionListener(this, MessageAction.TOGGLE_READ_UNREAD));
            }
        } catch (Exception e) {
            Logger.error("ConversationShortcutController", e, "Error registering for keyboard shortcuts!");
        }

    }

    public void unregisterShortcuts() {
        // The map is cleared too, so actions stay disabled until menu items are supplied again.
        shortcutManager().unregister(this);
        shortcuts.clear();
    }
}
