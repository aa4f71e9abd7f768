package app.hub.shortcut;

import app.adapter.CursorType;
import app.adapter.ListNavigator;
import app.hub.shortcut.ActionShortcut.ShortcutKey;
import app.log.Logger;
import app.shortcut.ActivityShortcutTarget;
import app.shortcut.KeyCode;
import app.shortcut.ShortcutManager2;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.ui.HubActivity;
import com.garrobex.menu.MenuItemDetails;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry for all Hub shortcuts
 */
public class ShortcutRegistry extends ActivityShortcutTarget<HubActivity, MenuItemDetails> {
    /**
     * Menu items
     */
    private Map<ShortcutKey, MenuItemDetails> menuItems = new HashMap<>();
    /**
     * Default action
     */
    private NoSelectionAction defaultAction;

    /**
     * Call setDefaultAction before registerShortcuts. Every registration also adds whatever
     * defaultAction holds at that moment.
     */
    public ShortcutRegistry(HubActivity $activity) {
        super($activity);
    }

    /**
     * Find a {@link ListNavigator} of a given type
     *
     * @param $type type
     * @return ListNavigator
     */
    private ListNavigator findCursor(CursorType $type) {
        // Fetches the cursor from the list controller on every call.
        return getTarget().getListController().getRowHandler($type);
    }

    /**
     * Register shortcut
     *
     * @param $sm       shortcut manager
     * @param $c        character
     * @param $shortcut hubaction stortcut
     */
    private void bindKeyShortcut(ShortcutManager2 $sm, KeyCode $c, HubAction $shortcut) {
        // The key gets two observers: the specific action first, then defaultAction. defaultAction
        // is read now, so a later setDefaultAction does not change this registration.
        $sm.registerKeyCode(this, $c, $shortcut);
        $sm.registerKeyCode(this, $c, defaultAction);
    }

    /**
     * Register cancel selection shortcut
     *
     * @param $sm shortcutmanager
     */
    private void registerCancelShortcut(ShortcutManager2 $sm) {
        // Accepted only while something is selected, and clears that selection.
        registerShortcut($sm,
                R.string.sc_hub_cancel_selection,
                new RequiresSelectionAction(this) {
                    @Override
                    public void onShortcutFired(int $i, char $c) {
                        getHubActivity().getListController().finishSelection();
                    }
                });
    }

    /**
     * Register delete shortcut
     *
     * @param $sm shortuct manager
     */
    private void registerDeleteShortcut(ShortcutManager2 $sm) {
        // Delete is bound to the Backspace key code. The other menu shortcuts are bound through a
        // label resource.
        bindKeyShortcut($sm, KeyCode.BACKSPACE, new ActionShortcut(this, ShortcutKey.DELETE) {
                    @Override
                    public void onShortcutFired(int $i, char $c) {
                        super.onShortcutFired($i, $c);
                    }
                }
        );
    }

    /**
     * Register file shortcut
     *
     * @param $sm shortcut manager
     */
    private void registerFileShortcut(ShortcutManager2 $sm) {
        registerShortcut($sm, R.string.sc_hub_file, new ActionShortcut(this, ShortcutKey.FILE) {
            @Override
            public void onShortcutFired(int $i, char $c) {
                super.onShortcutFired($i, $c);
            }
        });
    }

    /**
     * Register flag/unflag shortcut
     *
     * @param $sm shortcut manager
     */
    private void registerFlagShortcut(ShortcutManager2 $sm) {
        registerShortcut($sm, R.string.sc_hub_flag, new ActionShortcut(this, ShortcutKey.FLAG) {
            @Override
            public void onShortcutFired(int $i, char $c) {
                super.onShortcutFired($i, $c);
            }
        });
    }

    /**
     * Register forward shortcut
     *
     * @param $sm shortcut manager
     */
    private void registerForwardShortcut(ShortcutManager2 $sm) {
        registerShortcut($sm, R.string.sc_hub_forward, new ActionShortcut(this, ShortcutKey.FORWARD) {
            @Override
            public void onShortcutFired(int $i, char $c) {
                super.onShortcutFired($i, $c);
            }
        });
    }

    /**
     * Register mark read shortcut
     *
     * @param $sm shortcut manager
     */
    private void registerMarkReadShortcut(ShortcutManager2 $sm) {
        registerShortcut($sm, R.string.sc_hub_mark_read_unread, new
                ActionShortcut(this, ShortcutKey.READ_UNREAD) {
                    @Override
                    public void onShortcutFired(int $i, char $c) {
                        super.onShortcutFired($i, $c);
                    }
                });
    }

    /**
     * Register reply shortcut
     *
     * @param $sm shortcut manager
     */
    private void registerReplyShortcut(ShortcutManager2 $sm) {
        registerShortcut($sm, R.string.sc_hub_reply, new ActionShortcut(this, ShortcutKey.REPLY) {
            @Override
            public void onShortcutFired(int $i, char $c) {
                super.onShortcutFired($i, $c);
            }
        });
    }

    /**
     * Register reply all shortcut
     *
     * @param $sm shortcut manager
     */
    private void registerReplyAllShortcut(ShortcutManager2 $sm) {
        registerShortcut($sm, R.string.sc_hub_reply_all, new ActionShortcut(this, ShortcutKey.REPLY_ALL) {
            @Override
            public void onShortcutFired(int $i, char $c) {
                super.onShortcutFired($i, $c);
            }
        });
    }

    /**
     * Register all menu shortcuts
     *
     * @param $sm shortcut manager
     */
    private void registerMenuShortcuts(ShortcutManager2 $sm) {
        registerReplyAllShortcut($sm);
        registerFileShortcut($sm);
        registerFlagShortcut($sm);
        registerForwardShortcut($sm);
        registerMarkReadShortcut($sm);
        registerReplyShortcut($sm);
        registerCancelShortcut($sm);
        registerDeleteShortcut($sm);
    }

    /**
     * Register compoe email shortcut
     *
     * @param $sm shortcut manager
     */
    private void registerComposeShortcut(ShortcutManager2 $sm) {
        registerShortcut($sm, R.string.sc_hub_compose, new NoSelectionAction(this) {

            @Override
            public boolean accepts(int $i) {
                // Compose only applies in the default perspective
                boolean $accepts = super.accepts($i);
                if ($accepts) {
                    Perspective $s = getHubActivity().getPerspective();
                    // A missing perspective counts as not default.
                    $accepts = $s != null && $s.isDefault();
                }
                return $accepts;
            }

            @Override
            public void onShortcutFired(int $i, char $c) {
                getHubActivity().startCompose();
            }
        });
    }


    /**
     * Register next email shortcut
     *
     * @param $sm shorcut manager
     */
    private void registerNextItemShortcut(ShortcutManager2 $sm) {
        registerShortcut($sm, R.string.sc_hub_next_item, new NoSelectionAction(this) {
            @Override
            public void onShortcutFired(int $i, char $c) {
                // Next item moves the DATE_SEPARATOR cursor with moveToPrevious, and the
                // previous-item shortcut uses moveToNext.
                findCursor(CursorType.DATE_SEPARATOR).moveToPrevious();
            }
        });
    }

    /**
     * Register open next unread email shortcut
     *
     * @param $sm shortcut manager
     */
    private void registerNextUnreadShortcut(ShortcutManager2 $sm) {
        registerShortcut($sm, R.string.sc_hub_next_unread, new NoSelectionAction(this) {
            @Override
            public void onShortcutFired(int $i, char $c) {
                findCursor(CursorType.UNREAD).moveToNext();
            }
        });
    }

    /**
     * Register open previous email shortcut
     *
     * @param $sm shorcut manager
     */
    private void registerPreviousItemShortcut(ShortcutManager2 $sm) {
        registerShortcut($sm, R.string.sc_hub_previous_item, new NoSelectionAction(this) {
            @Override
            public void onShortcutFired(int $i, char $c) {
                findCursor(CursorType.DATE_SEPARATOR).moveToNext();
            }
        });
    }

    /**
     * Register scroll list to top shrotcut
     *
     * @param $sm shortcut manager
     */
    private void registerMoveToTopShortcut(ShortcutManager2 $sm) {
        registerShortcut($sm, R.string.sc_hub_move_to_top, new NoSelectionAction(this) {
            @Override
            public void onShortcutFired(int $i, char $c) {
                findCursor(CursorType.UNREAD).reset();
            }
        });
    }

    /**
     * Register open/close accounts tree shortcut
     *
     * @param $sm shortcut manager
     */
    private void registerOpenAccountsShortcut(ShortcutManager2 $sm) {
        registerShortcut($sm, R.string.sc_hub_open_accounts, new NoSelectionAction(this) {
            @Override
            public void onShortcutFired(int $i, char $c) {
                // Toggles the accounts view. It stays usable while accounts are open because
                // bypassesSelectionCheck returns true. The no-selection and action-mode checks
                // still apply.
                if (getHubActivity().isAccountsOpen()) {
                    getHubActivity().closeAccounts();
                } else {
                    getHubActivity().openAccounts();
                }
            }

            @Override
            public boolean bypassesSelectionCheck() {
                return true;
            }
        });
    }

    /**
     * Register open search view shortcut
     *
     * @param $sm shortcut manager
     */
    private void registerSearchShortcut(ShortcutManager2 $sm) {
        registerShortcut($sm, R.string.sc_hub_search, new NoSelectionAction(this) {
            @Override
            public void onShortcutFired(int $i, char $c) {
                getHubActivity().openSearch();
            }
        });
    }

    /**
     * Register navigation shortcuts
     *
     * @param $sm shortcut manager
     */
    private void registerNavigationShortcuts(ShortcutManager2 $sm) {
        registerComposeShortcut($sm);
        registerOpenAccountsShortcut($sm);
        registerSearchShortcut($sm);
        registerNextUnreadShortcut($sm);
        registerPreviousItemShortcut($sm);
        registerNextItemShortcut($sm);
        registerMoveToTopShortcut($sm);
    }

    /**
     * Register shortcuts
     *
     * @param $sm  shortcut manager
     * @param $str action label
     * @param $ha  HubAction
     */
    private void registerShortcut(ShortcutManager2 $sm, int $str, HubAction $ha) {
        // Same pairing as bindKeyShortcut: the action first, then the current defaultAction, both
        // under the label resource.
        $sm.registerCharacter(this, $str, $ha);
        $sm.registerCharacter(this, $str, defaultAction);
    }


    /**
     * If no ShortcutManager2 exists, tries init once with this activity. Any exception is logged.
     * If there is still no instance, nothing is registered. Navigation shortcuts are registered
     * before menu shortcuts.
     */
    public void registerShortcuts() {
        ShortcutManager2 $sm = ShortcutManager2.getInstance();
        if ($sm == null) {
            Logger.warn(Logger.TAG,
                    "ShortcutManager instance was null will attempt to recreate it");

            try {
                ShortcutManager2.init(getTarget());
            } catch (Exception $e) {
                Logger.warn(Logger.TAG, $e, "Unable to recreate ShortcutManager");
            }
            $sm = ShortcutManager2.getInstance();

            if ($sm == null) {
                Logger.wtf(Logger.TAG,
                        "ShortcutManager instance is still null after recreating it..." +
                                " Shortcuts wont be registered");
                return;
            }
        }
        registerNavigationShortcuts($sm);
        registerMenuShortcuts($sm);
    }

    /**
     * Set default action
     *
     * @param $defaultAction default action
     */
    public void setDefaultAction(NoSelectionAction $defaultAction) {
        // Only registrations made after this call use the new action.
        defaultAction = $defaultAction;
    }

    /**
     * After this, hasAction is false for every key until refreshShortcuts runs again.
     */
    public void unregisterShortcuts() {
        ShortcutManager2.getInstance().unregister(this);
        menuItems.clear();
    }

    @Override
    public void refreshShortcuts(Collection<MenuItemDetails> $items) {
        // Rebuilds the map from the current menu. Items whose action id has no ShortcutKey are
        // ignored. For other keys the later item wins, except for READ_UNREAD.
        menuItems.clear();
        for (MenuItemDetails $i : $items) {
            ShortcutKey $sk = ShortcutKey.fromId($i.getAction());
            if ($sk != null) {
                // Example: items with ids 2 then 3 leave 2 stored, and 3 then 2 also leave 2. An
                // item with id 2 always wins whenever one is present.
                if ($sk == ShortcutKey.READ_UNREAD) {
                    MenuItemDetails $d = menuItems.get($sk);
                    // keep an already stored item with action id 2
                    if ($d != null && $d.getAction() == 2) {
                        continue;
                    }
                }
                menuItems.put($sk, $i);
            }
        }
    }

    /**
     * Run action
     *
     * @param $sk action to run
     */
    void runAction(ShortcutKey $sk) {
        // The activity gets first chance through handleMenuItem. The item is launched only if that
        // returns false. With no stored item, nothing runs, but the selection is cleared in every
        // case.
        MenuItemDetails $item = menuItems.get($sk);
        HubActivity $h = getTarget();
        if ($item != null && !$h.handleMenuItem($item)) {
            $item.launchItem($h);
        }
        getTarget().getListController().finishSelection();
    }

    /**
     * Get status of presence of a given action
     *
     * @param $key action
     * @return {@code true} if action is available
     */
    boolean hasAction(ShortcutKey $key) {
        // ActionShortcut.accepts uses this, so a key with no current menu item never fires.
        return menuItems.containsKey($key);
    }
}
