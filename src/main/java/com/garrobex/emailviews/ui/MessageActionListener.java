/*
 * Links keyboard shortcuts to message actions. Each listener pairs one MessageAction with the
 * ConversationShortcutController, which decides whether the action is enabled and performs it. The
 * enum maps key codes to actions through a table built once, when the enum class loads.
 */
package com.garrobex.emailviews.ui;

import app.shortcut.ShortcutManager2;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements {@link ShortcutManager2.ShortcutObserver} interface for message actions.
 */
public class MessageActionListener implements ShortcutManager2.ShortcutObserver {

    /**
     * Message actions which can be invoked via physical keyboard shortcuts.
     */
    public static enum MessageAction {

        /**
         * FLAG and TOGGLE_READ_UNREAD each own two codes; fromCode returns the same action for
         * either of them.
         */
        REPLY(9), REPLY_ALL(10), FORWARD(11), FLAG(6, 7),  FILE(8), DELETE(1),
        TOGGLE_READ_UNREAD(2, 3);

        private Integer[] codes;
        private static final Map<Integer, MessageAction> actionsByCode;

        static {
            // Built from every constant's codes; a code listed by two constants would map to the
            // later one.
            actionsByCode = new HashMap<Integer, MessageAction>();
            for (MessageAction message_action: values()) {
                for (Integer code: message_action.codes) {
                    actionsByCode.put(code, message_action);
                }
            }
        }

        MessageAction(Integer... codes) {
            this.codes = codes;
        }

        /**
         * Returns null for a code that no action lists, for example fromCode(4).
         */
        public static MessageAction fromCode(Integer keyCode) {
            return actionsByCode.get(keyCode);
        }
    }

    private ConversationShortcutController handler;

    private MessageAction action;

    MessageActionListener(ConversationShortcutController handler, MessageAction action) {
        this.action = action;
        this.handler = handler;
    }

    /**
     * The keycode is ignored; acceptance depends only on whether the controller has this action
     * enabled.
     */
    @Override
    public boolean accepts(int keycode) {
        // Disable keyboard shortcuts for disabled actions
        return handler.isActionEnabled(action);
    }

    @Override
    public void onShortcutFired(int keycode, char unicode) {
        // The keycode and character are ignored; the controller performs the fixed action.
        handler.performAction(action);
    }

}
