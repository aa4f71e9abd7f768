/*
 * Shortcut that runs the menu item registered for one ShortcutKey. It accepts a key only when a
 * selection exists, the accounts panel check passes and the registry holds an item for that key.
 * ShortcutKey maps menu action ids to keys.
 */
package app.hub.shortcut;

import java.util.HashMap;
import java.util.Map;

/**
 * Generic action shortcut
 */
@SuppressWarnings("WeakerAccess")
public class ActionShortcut extends RequiresSelectionAction {

    /**
     * Shortcut key, mapped from menu item action ids
     */
    public enum ShortcutKey {
        DELETE(1),
        REPLY_ALL(10),
        FILE(8),
        /**
         * Two ids map to this key, so fromId(6) and fromId(7) both give FLAG; READ_UNREAD likewise
         * covers 3 and 2.
         */
        FLAG(6, 7),
        FORWARD(11),
        READ_UNREAD(3, 2),
        REPLY(9);

        private static final Map<Integer, ShortcutKey> lookup = new HashMap<>();

        static {
            for (ShortcutKey key : ShortcutKey.values()) {
                for (Integer id : key.ids) {
                    lookup.put(id, key);
                }
            }
        }

        /**
         * Key index
         */
        private Integer[] ids;

        /**
         * Ctor
         *
         * @param keyIndices key index
         */
        ShortcutKey(Integer... keyIndices) {
            ids = keyIndices;
        }

        public static ShortcutKey fromId(Integer $key) {
            return lookup.get($key);
        }
    }

    /**
     * Shorcut key
     */
    private ShortcutKey action;

    /**
     * Ctor
     *
     * @param $shortcutRegistry shortcut registry
     * @param $action shrotcut key
     */
    public ActionShortcut(ShortcutRegistry $shortcutRegistry, ShortcutKey $action) {
        super($shortcutRegistry);
        action = $action;
    }

    @Override
    public boolean accepts(int $i) {
        // Because of short-circuit evaluation, the registry is consulted only after the selection
        // and accounts-panel checks pass.
        return super.accepts($i) && registry.hasAction(action);
    }

    @Override
    public void onShortcutFired(int $i, char $c) {
        registry.runAction(action);
    }
}
