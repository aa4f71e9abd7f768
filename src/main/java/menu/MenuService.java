/*
 * Builds context-menu entries for requested items by asking content providers for MenuItemDetails
 * and combining their answers. Providers are looked up per mime type, optionally under a profile.
 * Callers queue RequestedItem objects with addRequestedItem(s), then call getMenuItems or
 * getMenuItemsWithFlags, which go through processRequestedItems, queryForMimeType, queryLocal or
 * queryProfileCursor, fetchMenuItems and the provider call helpers. Answers from successive
 * batches are combined by mergeMenuItems and dedupeMenuItems. The instance keeps three lists in
 * step (queued requests, answered requests and the current merged menu), while a static cursor
 * cache keyed by mime type is shared by all instances and emptied by a content observer. Request
 * or existing-entry lists too large for one call are streamed to the provider in chunks before the
 * main getMenuItems call.
 */
package menu;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Menu;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.MenuItemListeners;
import com.garrobex.menu.MenuItemUtils;
import com.garrobex.menu.MultiIntentActivity;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;

import menu.service.MenuServiceContract;
import app.menu.MenuCallback;
import app.log.Logger;

public class MenuService {
    /**
     * Filter set attached as listener to the items handed back; setMenuFilter replaces its
     * contents, and getMenuItemsWithFlags and buildPendingItems pass it on to what they return.
     */
    private MenuItemListeners menuFilter = new MenuItemListeners();

    /**
     * Requests whose entries are already in menuItems; its size is sent as the presented count
     * when new pending requests are fetched, and the whole list is queried again when nothing is
     * pending.
     */
    private ArrayList<RequestedItem> processedItems = new ArrayList<>();
    /**
     * Requests queued by addRequestedItem(s) and not yet answered; cleared by the
     * getMenuItemsWithFlags path that processes them.
     */
    private ArrayList<RequestedItem> pendingItems = new ArrayList<>();
    /**
     * Current combined menu for all processed requests; replaced as a whole by
     * processRequestedItems or mergeInto and sent back to providers as the existing entries.
     */
    private ArrayList<MenuItemDetails> menuItems = new ArrayList<>();

    /**
     * Provider lookup rows per mime type, shared across instances and threads; queryLocal and
     * queryProfileCursor fill it, and ContentChangeObserver clears all of it on any change.
     */
    private static ConcurrentHashMap<String, MatrixCursor> cursorCache = new ConcurrentHashMap<>();

    /**
     * Do-not-merge items act as placeholders: mergeMenuItems groups them by action through
     * collectActionItems instead of merging them one to one.
     */
    private static boolean isPlaceholder(MenuItemDetails mid) {
        return mid.isDoNotMerge();
    }

    /**
     * Decides which actions get the generic one-to-one merge in mergeMenuItems; an action in the
     * listed set returns false, so a non-placeholder item with it that is not one of the four
     * paired actions contributes nothing to the merged result.
     */
    private static boolean isSingleItemAction(MenuItemDetails mid) {
        switch (mid.getAction()) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 22:
            case 25:
            case 31:
            case 32:
            case 33:
            case 34:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 44:
            case 48:
            case 49:
            case 50:
            case 53:
            case 54:
            case 55:
            case 56:
            case 66:
            case 67:
            case 73:
                return false;
            default:
                return true;
        }
    }

    /**
     * True when the item's action equals either id; used to test membership in an action pair such
     * as 2 and 3.
     */
    private static boolean matchesAction(MenuItemDetails mid, int firstActionId, int secondActionId) {
        return mid.getAction() == firstActionId || mid.getAction() == secondActionId;
    }

    /**
     * The reference mime type comes from the first processed request, or from the first pending
     * one when nothing is processed yet; both lists must then match it, and two empty lists count
     * as uniform. Example: processed [text/plain] and pending [text/plain, image/png] give false,
     * which sends getMenuItemsWithFlags down the per-request path.
     */
    private boolean allSameMimeType() {
        if (processedItems.size() == 0 && pendingItems.size() == 0) {
            return true;
        }
        String mimeType;
        if (processedItems.size() > 0) {
            mimeType = processedItems.get(0).getMimeType();
        } else {
            mimeType = pendingItems.get(0).getMimeType();
        }

        for (RequestedItem item: processedItems) {
            if (!item.getMimeType().equals(mimeType)) {
                return false;
            }
        }

        for (RequestedItem item: pendingItems) {
            if (!item.getMimeType().equals(mimeType)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Merges two lists of {@code MenuItemDetails} into a single collection by comparing the
     * action of each item. Items with the same action are merged using
     * {@link MenuItemDetails#merge(Context, MenuItemDetails, MenuItemDetails)}; paired actions
     * (read/unread, flag/clear flag, star/unstar, important/not important) are handled together.
     *
     * @param  context the {@link android.content.Context} used for merging
     * @param  fetchedItems the first list of {@code MenuItemDetails}
     * @param   existingItems the second list of {@code MenuItemDetails}
     * @return combined {@code MenuItemDetails} list as a {@code ArrayList<MenuItemDetails>}
     */
    static ArrayList<MenuItemDetails> mergeMenuItems(Context context, ArrayList<MenuItemDetails> fetchedItems,
                        ArrayList<MenuItemDetails> existingItems) {
        // The output is built in the iteration order of fetchedItems; the placeholder set makes
        // sure each placeholder action is collected only once even when several fetched
        // placeholders share it.
        ArrayList<MenuItemDetails> mergedItems = new ArrayList<>();
        HashSet<Integer> placeholderItems = new HashSet<>();

        // MergeState carries the lists and a done flag per pair, so applyAction can run for both
        // members of a pair while adding unmatched existing items only on the first.
        MergeState state = new MergeState(context, fetchedItems, existingItems, mergedItems);

        // Each fetched item takes exactly one branch: placeholder grouping, one of the four paired
        // actions, or a one-to-one merge with every existing item of the same action.
        for (MenuItemDetails item : fetchedItems) {
            state.setCurrentItem(item);

            if (isPlaceholder(item)) {
                if (!placeholderItems.contains(item.getAction())) {
                    collectActionItems(context, item, fetchedItems, existingItems, mergedItems);
                    placeholderItems.add(item.getAction());
                }
            } else if (matchesAction(item, 2, 3)) {
                applyAction(state, MergeState.ActionType.READ_UNREAD);
            } else if (matchesAction(item, 6, 7)) {
                applyAction(state, MergeState.ActionType.FLAG_CLEAR_FLAG);
            } else if (matchesAction(item, 16, 17)) {
                applyAction(state, MergeState.ActionType.ADD_STAR_REMOVE_UNSTAR);
            } else if (matchesAction(item, 35, 36)) {
                applyAction(state, MergeState.ActionType.IMPORTANT_NOT_IMPORTANT);
            } else if (isSingleItemAction(item)) {
                // Only actions present in both lists come out of this branch: a fetched item with
                // no same-action existing item is not added, and several existing matches produce
                // several merged entries.
                for (MenuItemDetails existing: existingItems) {
                    if (item.getAction() == existing.getAction()) {
                        mergedItems.add(MenuItemDetails.merge(context, item, existing));
                    }
                }
            }
        }
        // finishMerge puts the lower id of each pair first and returns the same list built above.
        return state.finishMerge();
    }

    /**
     * Removes duplicate {@code MenuItemDetails} from the provided list, in place.
     *
     * @param context the {@link android.content.Context} in, which the check is done
     * @param listIn an old list of {@code MenuItemDetails}
     */
    static void dedupeMenuItems(Context context, List<MenuItemDetails> listIn) {
        // Quadratic scan: every later item with the same action as slot i is merged with the item
        // read at i, the result is stored at i and the later slot is set to null, so the first
        // occurrence keeps its position. Null entries and do-not-merge items are skipped, because
        // placeholders may repeat an action. Example: actions [4, 5, 4] become [merge(4,4), 5,
        // null] and then [merged 4, 5].
        for (int i = 0; i < listIn.size(); i++) {
            MenuItemDetails currItem = listIn.get(i);
            if (currItem == null || currItem.isDoNotMerge()) {
                continue;
            }

            for (int j = i+1; j < listIn.size(); j++) {
                MenuItemDetails compItem = listIn.get(j);

                if (compItem == null || compItem.isDoNotMerge()) {
                    continue;
                }

                if (currItem.getAction() == compItem.getAction()) {
                    Logger.warn("MenuService", "getMenuItems found a two MenuItemDetails with the same action, %s, working around by merging, but this error should be investigated and resolved.", currItem.getAction());
                    listIn.set(i, MenuItemDetails.merge(context, currItem, compItem));
                    listIn.set(j, null);
                }
            }
        }

        // Nulls are removed only after the scan so the indices used above stay stable; this also
        // drops null entries that were in the list before the call.
        for (ListIterator<MenuItemDetails> iter = listIn.listIterator(); iter.hasNext();) {
            if (iter.next() == null) {
                iter.remove();
            }
        }
    }

    /**
     * When no request has been processed yet, the batch is taken as is; after that, new results
     * are combined with the current menu through mergeInto.
     */
    private void addFetchedItems(Context context, ArrayList<MenuItemDetails> fetchedItems) {
        if (processedItems.isEmpty()) {
            menuItems.addAll(fetchedItems);
        } else {
            mergeInto(context, fetchedItems);
        }
    }

    /**
     * Adds every item whose type shares at least one bit with 7, that is, any of the three low
     * bits.
     */
    public static void populateMenu(final Context context, final Menu menu, final List<MenuItemDetails> items) {
        populateMenuFiltered(context, menu, items, 7);
    }

    /**
     * Items are added in list order. An item is skipped when it is null or when its type ANDed
     * with mType is zero, e.g. type 4 with mType 3. A null context, menu or list makes the call do
     * nothing.
     */
    public static void populateMenuFiltered(final Context context, final Menu menu, final List<MenuItemDetails> items, final int mType) {
        if (context == null || menu == null || items == null) {
            return;
        }

        for (MenuItemDetails mid : items) {
            if (mid != null && (mid.getMType() & mType) != 0) {
                mid.addToMenu(menu, context);
            }
        }
    }

    static void logProviderUnavailable(Context context, Uri providerUri) {
        Logger.error("MenuService", "Menu Provider %s not available.", providerUri);
    }

    /**
     * Copies list[start, start+count) into result and stores it under the items key; start+count
     * must not pass the list size, which holds for the first chunk because streaming only happens
     * for lists longer than 24.
     */
    private static ArrayList<RequestedItem> copySublistToBundle(ArrayList<RequestedItem> list, int start, int count, ArrayList<RequestedItem> result, Bundle bundle) {
        result.addAll(list.subList(start, start+count));
        bundle.putParcelableArrayList("com.garrobex.menu.service.items", result);
        return result;
    }

    /**
     * Swallows an IllegalStateException from release, so cleanup in finally blocks and in the
     * retry path of callProvider does not throw from here.
     */
    private static void releaseClient(ContentProviderClient client) {
        try {
            client.release();
        } catch (IllegalStateException e) {
            Logger.debug("MenuService", "Caught IllegalStateException trying to release. Already released.");
        }
    }

    /**
     * Streams existing entries over one client, one per putExistingMenuItemDetails call. The first
     * call carries newcall and hasmore, middle calls carry only hasmore, and the last call carries
     * neither, which marks the sequence end for the provider. Any failure is logged and the client
     * is still released in finally.
     */
    private static void sendExistingDetails(Context context, Uri providerUri, ArrayList<MenuItemDetails> items) {
        ContentProviderClient client = null;

        try {
            client = context.getContentResolver().acquireUnstableContentProviderClient(providerUri);
            if (client != null) {
                Bundle existingBundle = new Bundle();
                existingBundle.putBoolean("com.garrobex.menu.service.newcall", true);
                existingBundle.putBoolean("com.garrobex.menu.service.hasmore", true);
                // remove(0) takes the first entry out of the caller's list, so the list passed in,
                // which can be the instance's menuItems, is one shorter afterwards.
                existingBundle.putParcelable("com.garrobex.menu.service.existingMenuItemDetails", items.remove(0));
                callProvider(client, context, providerUri, "putExistingMenuItemDetails", existingBundle, true);
                existingBundle.remove("com.garrobex.menu.service.newcall");

                // After the removal, indexes 0 to size-1 go out in the loop and index size, the
                // last remaining entry, goes in the final call; with four entries to start, three
                // remain, size is 2, the loop sends two and the final call the third.
                int size = items.size() - 1;
                if (!items.isEmpty() && size > 0) {
                    for (int i = 0; i < size; i++) {
                        existingBundle.remove("com.garrobex.menu.service.existingMenuItemDetails");
                        existingBundle.putParcelable("com.garrobex.menu.service.existingMenuItemDetails", items.get(i));
                        callProvider(client, context, providerUri, "putExistingMenuItemDetails", existingBundle, true);
                    }
                }

                existingBundle.remove("com.garrobex.menu.service.hasmore");
                existingBundle.remove("com.garrobex.menu.service.existingMenuItemDetails");
                existingBundle.putParcelable("com.garrobex.menu.service.existingMenuItemDetails", items.get(size));
                callProvider(client, context, providerUri, "putExistingMenuItemDetails", existingBundle, true);
            }
        } catch (Exception e) {
            logProviderUnavailable(context, providerUri);
        } finally {
            if (client != null) {
                releaseClient(client);
            }
        }
    }

    /**
     * Same call sequence and flags as sendExistingDetails, but each call goes through callProfile
     * with the profile's serial number, so no client is acquired or released here.
     */
    private static void sendExistingDetailsProfile(Context context, ProfileValue profile, Uri providerUri, ArrayList<MenuItemDetails> items) {
        try {
            final Bundle existingBundle = new Bundle();
            existingBundle.putBoolean("com.garrobex.menu.service.newcall", true);
            existingBundle.putBoolean("com.garrobex.menu.service.hasmore", true);
            existingBundle.putParcelable("com.garrobex.menu.service.existingMenuItemDetails", items.remove(0));
            callProfile(context, profile.serialNumber, providerUri, "putExistingMenuItemDetails", existingBundle, true);
            existingBundle.remove("com.garrobex.menu.service.newcall");

            int size = items.size() - 1;
            if (!items.isEmpty() && size > 0) {
                for (int i = 0; i < size; i++) {
                    existingBundle.remove("com.garrobex.menu.service.existingMenuItemDetails");
                    existingBundle.putParcelable("com.garrobex.menu.service.existingMenuItemDetails", items.get(i));
                    callProfile(context, profile.serialNumber, providerUri, "putExistingMenuItemDetails", existingBundle, true);
                }
            }

            existingBundle.remove("com.garrobex.menu.service.hasmore");
            existingBundle.remove("com.garrobex.menu.service.existingMenuItemDetails");
            existingBundle.putParcelable("com.garrobex.menu.service.existingMenuItemDetails", items.get(size));
            callProfile(context, profile.serialNumber, providerUri, "putExistingMenuItemDetails", existingBundle, true);
        } catch (Exception e) {
            logProviderUnavailable(context, providerUri);
        }
    }

    /**
     * Streams a long request list through putRequestedItems in chunks of at most 24. The first
     * call carries newcall, and every call but the last carries hasmore. The getMenuItems bundle
     * built afterwards then carries no items key.
     */
    private static void sendRequestedItems(Context context, Uri providerUri, ArrayList<RequestedItem> items) {
        ContentProviderClient client = null;
        try {
            client = context.getContentResolver().acquireUnstableContentProviderClient(providerUri);
            if (client != null) {
                // 24 equals the inline limit in buildRequestBundle, so a list that reaches this
                // method has at least 25 entries and needs more than one chunk.
                int maxTransferSize = 24;
                int size = items.size();
                int start = 0;
                int count = maxTransferSize;

                Bundle itemsBundle = new Bundle();
                itemsBundle.putBoolean("com.garrobex.menu.service.newcall", true);
                itemsBundle.putBoolean("com.garrobex.menu.service.hasmore", true);
                // One sublist object is refilled by fillItemsBundle for each chunk, so the bundle
                // holds only the chunk being sent.
                ArrayList<RequestedItem> sublist = new ArrayList<>();
                sublist = copySublistToBundle(items, start, count, sublist, itemsBundle);

                callProvider(client, context, providerUri, "putRequestedItems", itemsBundle, true);
                itemsBundle.remove("com.garrobex.menu.service.newcall");

                // The loop runs while more items lie beyond one chunk from start; the final call,
                // with hasmore removed, carries the tail, which fillItemsBundle clamps to the list
                // end.
                while ((start + maxTransferSize) < size) {
                    fillItemsBundle(items, start, count, itemsBundle, sublist);
                    callProvider(client, context, providerUri, "putRequestedItems", itemsBundle, true);
                    start = start + count;
                }
                itemsBundle.remove("com.garrobex.menu.service.hasmore");

                fillItemsBundle(items, start, count, itemsBundle, sublist);
                callProvider(client, context, providerUri, "putRequestedItems", itemsBundle, true);
            }
        } catch (Exception e) {
            logProviderUnavailable(context, providerUri);
        } finally {
            if (client != null) {
                releaseClient(client);
            }
        }
    }

    /**
     * Profile variant of sendRequestedItems with the same chunking and flags, sending each chunk
     * through callProfile instead of a held client.
     */
    private static void sendRequestedItemsProfile(Context context, ProfileValue profile, Uri providerUri, ArrayList<RequestedItem> items) {
        try {
            int maxTransferSize = 24;
            int size = items.size();
            int start = 0;
            int count = maxTransferSize;

            Bundle itemsBundle = new Bundle();
            itemsBundle.putBoolean("com.garrobex.menu.service.newcall", true);
            itemsBundle.putBoolean("com.garrobex.menu.service.hasmore", true);
            ArrayList<RequestedItem> sublist = new ArrayList<>();
            sublist = copySublistToBundle(items, start, count, sublist, itemsBundle);

            callProfile(context, profile.serialNumber, providerUri, "putRequestedItems", itemsBundle, true);
            itemsBundle.remove("com.garrobex.menu.service.newcall");

            while ((start + maxTransferSize) < size) {
                fillItemsBundle(items, start, count, itemsBundle, sublist);
                callProfile(context, profile.serialNumber, providerUri, "putRequestedItems", itemsBundle, true);
                start = start + count;
            }
            itemsBundle.remove("com.garrobex.menu.service.hasmore");

            fillItemsBundle(items, start, count, itemsBundle, sublist);

            callProfile(context, profile.serialNumber, providerUri, "putRequestedItems", itemsBundle, true);
        } catch (Exception ex) {
            logProviderUnavailable(context, providerUri);
        }
    }

    /**
     * Returned in place of provider results when the providers lookup yields no cursor or throws,
     * so the caller still gets one entry carrying a message that the menu service is uninstalled
     * or disabled.
     */
    static List<MenuItemDetails> uninstalledItems(Context context) {

        Intent dummy = new Intent();
        MenuItemDetails uninstalledMenuItem = new MenuItemDetails(dummy, 1, context.getPackageName(),
                "Menu Service is uninstalled or disabled", 0);
        List<MenuItemDetails> uninstalledItems = new ArrayList<>(1);
        uninstalledItems.add(uninstalledMenuItem);
        return uninstalledItems;
    }

    /**
     * Splits a providers lookup cursor into one owning provider URI and a list of guest provider
     * URIs.
     */
    static class MultiUriWrapper {
        private Uri ownerUri;
        private ArrayList<Uri> providerUris;
        private final Cursor cursor;

        MultiUriWrapper(Cursor cursor) {
            this.cursor = cursor;
        }

        public ArrayList<Uri> getProviderUris() { return providerUris; }

        public Uri getOwnerUri() { return ownerUri; }

        /**
         * Each row with a non-zero isowner value sets the owner, so with several such rows the
         * last one wins; all other rows become guests. An exception is logged and keeps the rows
         * read so far, and the cursor is closed in finally in every case.
         */
        public MultiUriWrapper load() {
            ownerUri = null;
            providerUris = new ArrayList<>();

            // Locks on the cursor because it may be a cached MatrixCursor reached by concurrent
            // callers.
            synchronized (cursor) {
                try {
                    final int idxOwner = cursor.getColumnIndex("isowner");
                    final int idxUri = cursor.getColumnIndex("provideruri");

                    // Rewinds before reading and again afterwards, so the scan starts at the first
                    // row wherever earlier use left the cursor.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        int owner = cursor.getInt(idxOwner);
                        Uri uri = Uri.parse(cursor.getString(idxUri));

                        if (owner != 0) {
                            ownerUri = uri;
                        } else {
                            providerUris.add(uri);
                        }
                    }
                    cursor.moveToPosition(-1);
                } catch (Exception e) {
                    Logger.warn("MenuService", e, "Error invoking MultiUriWrapper");
                } finally {
                    cursor.close();
                }
            }
            // With no owner row, or after a failure before one was read, requests go to the
            // contract's fallback menu URI.
            if (ownerUri == null) {
                ownerUri = MenuServiceContract.FallbackMenuContract.menuUri;
            }

            return this;
        }
    }

    /**
     * Per-call context for mergeMenuItems: the three lists, the pair being handled, the fetched
     * item being processed, and one done flag per pair so that pair-wide work happens once per
     * merge.
     */
    private static class MergeState {
        Context context;
        ArrayList<MenuItemDetails> sourceItems;
        ArrayList<MenuItemDetails> existingItems;
        ArrayList<MenuItemDetails> resultItems;

        /**
         * Set by markActionDone after the first fetched item of the pair is handled; checked
         * through isActionDone before collectUnmatchedItems runs.
         */
        boolean readUnreadDone = false;
        boolean flagClearDone = false;
        boolean starDone = false;
        boolean importantDone = false;

        enum ActionType {
            READ_UNREAD,
            FLAG_CLEAR_FLAG,
            ADD_STAR_REMOVE_UNSTAR,
            IMPORTANT_NOT_IMPORTANT
        }

        /**
         * Written by setAction at the start of each applyAction call; isActionDone and
         * markActionDone read it, so they only mean something after setAction.
         */
        ActionType action;
        int firstActionId;
        int secondActionId;

        MenuItemDetails currentItem;

        MergeState(Context context, ArrayList<MenuItemDetails> sourceItems,
                   ArrayList<MenuItemDetails> existingItems,
                   ArrayList<MenuItemDetails> resultItems) {
            this.context = context;
            this.sourceItems = sourceItems;
            this.existingItems = existingItems;
            this.resultItems = resultItems;
        }

        /**
         * Returns the done flag of the pair selected by action; an unset pair reads as not done.
         */
        boolean isActionDone() {
            switch (action) {
                case READ_UNREAD: return readUnreadDone;
                case FLAG_CLEAR_FLAG: return flagClearDone;
                case ADD_STAR_REMOVE_UNSTAR: return starDone;
                case IMPORTANT_NOT_IMPORTANT: return importantDone;
                default: return false;
            }
        }

        void markActionDone() {
            switch (action) {
                case READ_UNREAD: readUnreadDone = true; break;
                case FLAG_CLEAR_FLAG: flagClearDone = true; break;
                case ADD_STAR_REMOVE_UNSTAR: starDone = true; break;
                case IMPORTANT_NOT_IMPORTANT: importantDone = true; break;
                default: break;
            }
        }

        /**
         * Runs the four pair swaps over resultItems and returns it; called once, after every
         * fetched item has been handled.
         */
        ArrayList<MenuItemDetails> finishMerge() {
            // Swap pairs of items to put "opposite" items in proper order (mark read/unread, flag/clear flag)
            swapActions(resultItems, 2, 3);
            swapActions(resultItems, 6, 7);
            swapActions(resultItems, 16, 17);
            swapActions(resultItems, 35, 36);
            return resultItems;
        }

        /**
         * Maps the pair to its two action ids with the lower id first, the order applyAction,
         * collectUnmatchedItems and swapActions depend on.
         */
        void setAction(ActionType action) {
            this.action = action;

            switch (action) {
                case READ_UNREAD:
                    firstActionId = 2;
                    secondActionId = 3;
                    break;

                case FLAG_CLEAR_FLAG:
                    firstActionId = 6;
                    secondActionId = 7;
                    break;

                case ADD_STAR_REMOVE_UNSTAR:
                    firstActionId = 16;
                    secondActionId = 17;
                    break;

                case IMPORTANT_NOT_IMPORTANT:
                    firstActionId = 35;
                    secondActionId = 36;
                    break;

                default:
                    break;
            }
        }

        void setCurrentItem(MenuItemDetails currentItem) {
            this.currentItem = currentItem;
        }
    }

    /**
     * Handles a fetched item from one of the four pairs. The item is merged with each existing
     * item of exactly its action; if none matched but existing holds the partner action, the
     * fetched item is added unmerged, and if neither is present nothing is added for it. On the
     * first item of a pair, existing pair items missing from the fetched list are brought in too.
     * Example: fetched [3], existing [2] yields [3, 2], which finishMerge swaps to [2, 3].
     */
    static void applyAction(MergeState state, MergeState.ActionType actionType) {
        state.setAction(actionType);

        boolean firstExists = false;
        boolean secondExists = false;

        for (MenuItemDetails existing: state.existingItems) {
            if (state.currentItem.getAction() == existing.getAction()) {
                state.resultItems.add(MenuItemDetails.merge(state.context, state.currentItem, existing));
                firstExists = true;
            }

            if (matchesAction(existing, state.firstActionId, state.secondActionId)) {
                secondExists = true;
            }
        }

        // A fetched pair item with no exact counterpart is kept only when the other half of its
        // pair is present in existing.
        if (firstExists == false && secondExists) {
            state.resultItems.add(state.currentItem);
        }

        // Runs once per pair even when both ids of a pair appear in the fetched list; running it
        // again would add the same existing items a second time.
        if (!state.isActionDone()) {
            collectUnmatchedItems(state.sourceItems, state.existingItems, state.resultItems,
                    state.firstActionId, state.secondActionId);
        }

        state.markActionDone();
    }

    /**
     * Collects items from {@code existingItems} that match the specified action IDs but
     * are not already present in {@code sourceItems}, and adds them to {@code resultItems}.
     *
     * @param sourceItems the new list of items
     * @param existingItems the old list of items to collect from
     * @param resultItems the list to which matching unprocessed old items are added
     * @param firstActionId the first action ID to match
     * @param secondActionId the second action ID to match
     */
    private static void collectUnmatchedItems(ArrayList<MenuItemDetails> sourceItems,
                ArrayList<MenuItemDetails> existingItems, ArrayList<MenuItemDetails> resultItems,
                int firstActionId, int secondActionId) {
        // An existing item is added when its action is in the pair, no source item has that exact
        // action, and some source item checked before any exact match belongs to the pair. Because
        // the inner loop breaks on an exact match, alreadyProcessed takes precedence over
        // duplicateExists.
        for (MenuItemDetails existing : existingItems) {
            boolean matchesAction = matchesAction(existing, firstActionId, secondActionId);
            boolean alreadyProcessed = false;
            boolean duplicateExists = false;

            if (matchesAction) {
                for (MenuItemDetails source : sourceItems) {
                    if (source.getAction() == existing.getAction()) {
                        alreadyProcessed = true;
                        break;
                    }
                    if (matchesAction(source, firstActionId, secondActionId)) {
                        duplicateExists = true;
                    }
                }
            }

            if (!alreadyProcessed && duplicateExists) {
                resultItems.add(existing);
            }
        }
    }

    /**
     * Keeps the last index seen for each id. The swap happens only when the second id was found
     * before the first; when the first id is absent its index stays -1, so nothing moves. Example:
     * actions [3, 9, 2] for pair 2/3 give indexes 2 and 0 and become [2, 9, 3].
     */
    private static void swapActions(ArrayList<MenuItemDetails> items, int firstActionId, int secondActionId) {
        int firstActionIndex = -1;
        int secondActionIndex = -1;

        for (int i = 0; i < items.size(); i++) {
            int action = items.get(i).getAction();
            if (action == firstActionId) {
                firstActionIndex = i;
            } else if (action == secondActionId) {
                secondActionIndex = i;
            }
        }

        boolean actionsOutOfOrder = firstActionIndex > secondActionIndex;
        boolean foundBothActions = secondActionIndex >= 0;

        if (actionsOutOfOrder && foundBothActions) {
            Collections.swap(items, firstActionIndex, secondActionIndex);
        }
    }

    /**
     * Collects items that have the same action type between source and existing lists
     * and adds them to the destination list for later processing.
     *
     * @param context the {@link android.content.Context} used for processing
     * @param placeholderItem the placeholder item being processed
     * @param sourceItems the source list of items
     * @param existingItems the list of existing items
     * @param destinationList the destination list where matching items are added
     */
    private static void collectActionItems(Context context, MenuItemDetails placeholderItem,
                ArrayList<MenuItemDetails> sourceItems, ArrayList<MenuItemDetails> existingItems,
                ArrayList<MenuItemDetails> destinationList) {
        // Called for a placeholder taken from sourceItems, so its action is always found there and
        // the outcome depends on existingItems holding that action. When it does, every
        // do-not-merge item with that action from both lists is appended unmerged, fetched ones
        // first.
        boolean actionExistsInSource = false;
        boolean actionExistsInExisting = false;

        for (MenuItemDetails item : sourceItems) {
            if (item.getAction() == placeholderItem.getAction()) {
                actionExistsInSource = true;
                break;
            }
        }

        for (MenuItemDetails item : existingItems) {
            if (item.getAction() == placeholderItem.getAction()) {
                actionExistsInExisting = true;
                break;
            }
        }

        boolean shouldCollectItems = actionExistsInSource && actionExistsInExisting;

        if (shouldCollectItems) {
            for (MenuItemDetails item : sourceItems) {
                if (item.getAction() == placeholderItem.getAction() && item.isDoNotMerge()) {
                    destinationList.add(item);
                }
            }

            for (MenuItemDetails item : existingItems) {
                if (item.getAction() == placeholderItem.getAction() && item.isDoNotMerge()) {
                    destinationList.add(item);
                }
            }
        }
    }

    /**
     * Calls the provider method on the held client. Only a DeadObjectException is retried, and
     * only once: the client is released, a fresh unstable client is acquired, and the call repeats
     * with retry off, so a second DeadObjectException is logged and rethrown. Other
     * RemoteExceptions propagate at once.
     */
    private static Bundle callProvider(ContentProviderClient client, Context context, Uri providerUri, String methodName, Bundle bundle, boolean retryOnContent) throws RemoteException {
        Bundle rc = null;
        try {
            rc = client.call(methodName, null, bundle);
        } catch (RemoteException e) {
            if (e instanceof DeadObjectException) {
                if (!retryOnContent) {
                    Logger.error("MenuService", e, "FATAL DeadObjectException in callNoProfile encountered calling %s.%s",
                            providerUri, methodName);
                    throw e;
                }
                releaseClient(client);
                Logger.warn("MenuService", e, "DeadObjectException in callNoProfile RETRYING %s.%s",
                        providerUri, methodName);
                client = context.getContentResolver().acquireUnstableContentProviderClient(providerUri);
                rc = callProvider(client, context, providerUri, methodName, bundle, false);
            } else {
                throw e;
            }
        }
        return rc;
    }

    /**
     * Profile counterpart of callProvider: any exception from ProfileManager.callProvider is
     * caught, but only a DeadObjectException leads to a single retry with retry off; anything else
     * is rethrown.
     */
    private static Bundle callProfile(Context context, long profileId, Uri providerUri, String methodName, Bundle bundle, boolean retryOnContent) throws RemoteException {
        Bundle rc = null;
        try {
            rc = ProfileManager.callProvider(context, profileId, providerUri, methodName, null, bundle);
        } catch (Exception e) {
            if (e instanceof DeadObjectException) {
                if (!retryOnContent) {
                    Logger.error("MenuService", e, "FATAL DeadObjectException in callProfile encountered calling %s.%s",
                            providerUri, methodName);
                    throw e;
                }
                Logger.warn("MenuService", e, "DeadObjectException in callProfile RETRYING %s.%s",
                        providerUri, methodName);
                rc = callProfile(context, profileId, providerUri, methodName, bundle, false);
            } else {
                throw e;
            }
        }
        return rc;
    }

    /**
     * Chooses the transport. Without a profile it acquires an unstable client for the URI and
     * releases it afterwards; with one it goes through ProfileManager. Failures are logged and
     * give null, as does a missing client, and fetchMenuItems treats null as an empty result.
     */
    private static Bundle queryItems(Context context, Uri providerUri, String methodName, ProfileValue selectedProfile, Bundle bundle) {
        Bundle rc = null;
        ContentProviderClient client = null;

        if (selectedProfile == null) {
            try {
                client = context.getContentResolver().acquireUnstableContentProviderClient(providerUri);
                if (client != null) {
                    rc = callProvider(client, context, providerUri, methodName, bundle, true);
                }
            } catch (Exception ex) {
                logProviderUnavailable(context, providerUri);
            } finally {
                if (client != null) {
                    releaseClient(client);
                }
            }
        } else {
            try {
                rc = callProfile(context, selectedProfile.serialNumber, providerUri, methodName, bundle, true);
            } catch (Exception ex) {
                logProviderUnavailable(context, providerUri);
            }
        }
        return rc;
    }

    /**
     * Drops every cached provider lookup whenever anything under the providers URI changes, so the
     * next query for each mime type reads fresh rows.
     */
    private static class ContentChangeObserver extends ContentObserver {
        ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument form so either callback clears the cache.
            this.onChange(selfChange, null);
            Logger.verbose("MenuService", "onChange(boolean) is called");
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The map is static, so one change notification empties the cache for every mime type
            // and every instance.
            if (cursorCache != null) {
                cursorCache.clear();
            }
            Logger.verbose("MenuService", "onChange(boolean, Uri) is called");
        }
    }

    /**
     * One observer per process, created lazily by registerObserver; nothing in this class
     * unregisters it.
     */
    private static ContentChangeObserver observer;

    /**
     * Register a {@link ContentChangeObserver} with the current context's {@link android.content.ContentResolver}.
     *
     * @param context the {@link android.content.Context} in, which the check is done
     * @param active  indicates whether the associated Profile is current or not
     */
    private static synchronized void registerObserver(Context context, boolean active) {
        // Registers at most once. A call with active false does nothing, so a lookup for a
        // non-current profile does not install the observer, while a later call with active true
        // still can. Changes on descendant URIs are included.
        if (observer == null && active) {
            observer = new ContentChangeObserver(null);
            context.getContentResolver().registerContentObserver(MenuServiceContract.providersUri, true, observer);
        }
    }

    /**
     * Checks if RequestedItem and the profile have matching IDs.
     *
     * @param currentProfile the {@link RequestedItem} to check the {@code ProfileValue} from.
     * @param targetProfile      the {@link ProfileValue} to compare with, may be null.
     * @return {@code true} if {@code ProfileValue} fetched from {@code currentProfile} and {@code targetProfile} matches,
     * {@code false} otherwise
     */
    private static boolean matchesProfile(RequestedItem currentProfile, ProfileValue targetProfile) {
        // Two null profiles match; a null profile on the item never matches a non-null target;
        // otherwise equals decides.
        return (currentProfile.getProfile() == null && targetProfile == null)
                || (currentProfile.getProfile() != null && currentProfile.getProfile().equals(targetProfile));
    }

    /**
     * Replaces the chunk in the bundle with list[start, min(start+count, size)); with 30 items,
     * start 24 and count 24 it copies the six items at indexes 24 to 29.
     */
    private static void fillItemsBundle(ArrayList<RequestedItem> items, int start, int count, Bundle bundle, ArrayList<RequestedItem> sublist) {
        bundle.remove("com.garrobex.menu.service.items");
        sublist.clear();
        // the last chunk may hold fewer than count items
        sublist.addAll(items.subList(start, Math.min(start + count, items.size())));
        bundle.putParcelableArrayList("com.garrobex.menu.service.items", sublist);
    }

    /**
     * Copies content of a {@link Cursor} to a new {@code MatrixCursor}.
     *
     * @param cursor {@code Cursor} that should be copied.
     * @return returns copied {@code MatrixCursor}.
     */
    static MatrixCursor copyCursor(Cursor cursor) {
        // The copy holds its own rows, so it can stay in the cache after the source cursor is
        // closed.
        final String[] columns = cursor.getColumnNames();
        MatrixCursor newCursor = new MatrixCursor(columns);

        // Copies row by row from the first row; an empty source yields a cursor with the same
        // columns and no rows.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MatrixCursor.RowBuilder builder = newCursor.newRow();

            for (String name : columns) {
                final int columnIndex = cursor.getColumnIndex(name);
                final int type = cursor.getType(columnIndex);

                // Only integer values, read as int, and string values are carried over; values of
                // other types are not added.
                switch (type) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        builder.add(cursor.getInt(columnIndex));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        builder.add(cursor.getString(columnIndex));
                        break;
                    default:
                        break;
                }
            }
            cursor.moveToNext();
        }

        // Leaves the source before its first row, ready for MultiUriWrapper.load, which rewinds it
        // again anyway.
        cursor.moveToPosition(-1);

        return newCursor;
    }

    /**
     * Fetches the menu items for the provided {@code list} from the provider at {@code providerUri}.
     *
     * @param context        the {@link android.content.Context} used for the request.
     * @param providerUri    the URI of the owning provider.
     * @param list           the list of {@link RequestedItem}.
     * @param presentedCount the count of items presented prior to this request. For a new query, this is zero.
     * @param existingMenu   the old list of {@code MenuItemDetails}.
     * @param existingUris   the guest provider {@link Uri}s.
     * @param resultType     the type flags of the wanted menu items.
     * @param selectedProfile  the {@link ProfileValue} of the requested items, or null.
     * @return fetched items as list of {@code MenuItemDetails}.
     */
    static List<MenuItemDetails> fetchMenuItems(Context context, Uri providerUri, ArrayList<RequestedItem> list, int presentedCount,
                                                ArrayList<MenuItemDetails> existingMenu, ArrayList<Uri> existingUris,
                                                int resultType, ProfileValue selectedProfile) {
        // Builds the request bundle, which may first stream large lists to the provider, then
        // calls getMenuItems. If the reply sets requiresPerActionFetch, its item list is discarded
        // and the details are paged one at a time instead. A null reply or a null list gives an
        // empty list.
        final String methodName = "getMenuItems";
        final Bundle itemsBundle = buildRequestBundle(context, providerUri, list, presentedCount, existingMenu,
                                                      existingUris, resultType, selectedProfile);

        final Bundle extras = queryItems(context, providerUri, methodName, selectedProfile, itemsBundle);
        ArrayList<MenuItemDetails> mids;
        if (extras != null) {
            // The reply holds parcelables of this package's classes, so the context class loader
            // is set before any of them are read.
            extras.setClassLoader(context.getClassLoader());
            mids = extras.getParcelableArrayList("com.garrobex.menu.service.items");

            if (extras.getBoolean("com.garrobex.menu.service.requiresPerActionFetch", false)) {
                mids = fetchPerActionDetails(context, providerUri, selectedProfile);
            }
        } else {
            mids = null;
        }

        if (mids == null) {
            return new ArrayList<>(0);
        }

        ArrayList<MenuItemDetails> new_items = new ArrayList<>();
        // Null entries are dropped; multi-select items get the extras class loader set and their
        // component switched to MultiIntentActivity.
        for (MenuItemDetails mid : mids) {
            if (mid == null) {
                continue;
            }
            if (mid.isMultiSelect()) {
                mid.setExtrasClassLoader(context.getClass().getClassLoader());
                mid.setComponentClass(context, MultiIntentActivity.class);
            }
            new_items.add(mid);
        }

        return new_items;
    }

    private static Bundle buildRequestBundle(Context context, Uri providerUri, ArrayList<RequestedItem> list,
                                             int presentedCount, ArrayList<MenuItemDetails> existingMenu,
                                             ArrayList<Uri> existingUris, int resultType, ProfileValue selectedProfile) {
        // Requests travel inline up to 24; longer lists are streamed with sendRequestedItems or
        // its profile variant before this returns, and the items key stays unset. Example: 24
        // requests go inline, 25 are streamed.
        final Bundle itemsBundle = new Bundle();
        final int maxItems = 24;

        itemsBundle.putInt("com.garrobex.menu.service.type", resultType);

        if (list.size() < (maxItems + 1)) {
            itemsBundle.putParcelableArrayList("com.garrobex.menu.service.items", list);
        } else if (selectedProfile == null) {
            sendRequestedItems(context, providerUri, list);
        } else {
            sendRequestedItemsProfile(context, selectedProfile, providerUri, list);
        }
        itemsBundle.putParcelableArrayList("com.garrobex.menu.service.guests", existingUris);
        itemsBundle.putInt("com.garrobex.menu.service.previousItemsCount", presentedCount);

        // Existing entries are streamed only when at least 50 were presented and the list is not
        // empty; otherwise they go inline. With presentedCount 0, as buildPendingItems passes with
        // a null list, the first test fails, so isEmpty is never called on null.
        if ((presentedCount >= 50) && !existingMenu.isEmpty()) {
            if (selectedProfile == null) {
                sendExistingDetails(context, providerUri, existingMenu);
            } else {
                sendExistingDetailsProfile(context, selectedProfile, providerUri, existingMenu);
            }
        } else {
            itemsBundle.putParcelableArrayList("com.garrobex.menu.service.existingMenuItemDetails", existingMenu);
        }
        return itemsBundle;
    }

    /**
     * Processes all items from {@code items} and merges them.
     *
     * @param context        the {@link android.content.Context} in, which the check is done.
     * @param items          list of {@link RequestedItem}.
     * @param presentedCount the count of items presented prior to this request. For a new query, this is zero.
     * @param existingItems  old list of {@code MenuItemDetails}.
     * @param resultType     the type flags of the wanted menu items.
     * @return fetched items as list of {@code MenuItemDetails}.
     */
    static ArrayList<MenuItemDetails> processRequestedItems(Context context, ArrayList<RequestedItem> items,
                                                            int presentedCount, ArrayList<MenuItemDetails> existingItems,
                                                            int resultType) {
        // Works on a clone, so removing grouped requests does not change the caller's list, which
        // may be pendingItems or processedItems.
        ArrayList<RequestedItem> ris = (ArrayList<RequestedItem>) items.clone();
        ArrayList<MenuItemDetails> combinedMenuItems = null;
        ArrayList<RequestedItem> processed = null;

        // Each pass takes the profile of the first remaining request and moves every request with
        // a matching profile into one group, so the loop runs once per distinct profile. Example:
        // profiles [A, none, A] give the groups [A, A] and then [none].
        while (ris.size() > 0) {
            ProfileValue currentProfile = ris.get(0).getProfile();

            processed = new ArrayList<>();
            for (Iterator<RequestedItem> iter = ris.iterator(); iter.hasNext(); ) {
                RequestedItem current = iter.next();
                if (matchesProfile(current, currentProfile)) {
                    processed.add(current);
                    iter.remove();
                }
            }

            // The first group's result becomes the combined list; later groups are queried with
            // that list as their existing entries and then merged with it. An empty input leaves
            // this null, and null is what gets returned.
            if (combinedMenuItems == null) {
                combinedMenuItems = (ArrayList<MenuItemDetails>) queryForMimeType(context, processed, presentedCount,
                        existingItems, resultType, currentProfile);
            } else {
                final List<MenuItemDetails> mids = queryForMimeType(context, processed, presentedCount, combinedMenuItems,
                        resultType, currentProfile);
                combinedMenuItems = mergeMenuItems(context, combinedMenuItems, (ArrayList<MenuItemDetails>) mids);
            }
        }
        return combinedMenuItems;
    }

    static List<MenuItemDetails> queryForMimeType(Context context, ArrayList<RequestedItem> list, int presentedCount, ArrayList<MenuItemDetails> existingItems, int resultType, ProfileValue selectedProfile) {
        // The whole group is queried under the first request's mime type; callers reach here only
        // with uniform types or a single request.
        String mimeType = list.get(0).getMimeType();
        if (selectedProfile == null) {
            Logger.verbose("MenuService", "No profile. Mime type: %s", mimeType);
            // Without a profile the lookup uses the local resolver and the shared cache, so the
            // observer that clears that cache is registered.
            registerObserver(context, true);
            return queryLocal(context, mimeType, list, presentedCount, existingItems, resultType);
        } else {
            // Only the current profile may read and fill the shared cache; the same flag decides
            // whether the observer is registered.
            boolean isCurrentProfile = ProfileManager.isCurrentProfile(context, selectedProfile);
            Logger.verbose("MenuService", "profile: %s  Mime type: %s isCurrentProfile: %b", selectedProfile, mimeType, isCurrentProfile);
            registerObserver(context, isCurrentProfile);
            return queryProfileCursor(context, mimeType, list, presentedCount, existingItems, resultType, selectedProfile, isCurrentProfile);
        }
    }

    /**
     * Fetches {@link Cursor} from a content provider URI for provided mime type. Provides this information
     * to {@link #fetchMenuItems(Context, Uri, ArrayList, int, ArrayList, ArrayList, int, ProfileValue)}.
     *
     * @param context        the {@link android.content.Context} in, which the check is done.
     * @param mimeType          mime type of the source item for which the Content Provider URIs are checked
     * @param list           the list of {@link RequestedItem}.
     * @param presentedCount the count of items presented prior to this request. For a new query, this is zero.
     * @param existingItems  old list of {@code MenuItemDetails}.
     * @param resultType     the type flags of the wanted menu items.
     * @return List of {@code MenuItemDetails}.
     */
    static List<MenuItemDetails> queryLocal(Context context, String mimeType, ArrayList<RequestedItem> list, int presentedCount,
                                            ArrayList<MenuItemDetails> existingItems, int resultType) {
        // A cache hit skips the providers query. On a miss, the mime type is the only selection
        // argument, the rows are copied into the cache, and the original cursor goes to
        // MultiUriWrapper, which closes it.
        Cursor cursor = cursorCache.get(mimeType);
        if (cursor == null) {
            try {
                cursor = context.getContentResolver().query(MenuServiceContract.providersUri, null,
                        null, new String[]{mimeType}, null);
                if (cursor == null) {
                    return uninstalledItems(context);
                }
                final MatrixCursor cache = copyCursor(cursor);
                cursorCache.put(mimeType, cache);
            } catch (Exception ex) {
                return uninstalledItems(context);
            }
        }

        // Resolves owner and guest URIs, then asks the owner with the guests attached; the profile
        // is null, so the local resolver is used.
        MultiUriWrapper pair = new MultiUriWrapper(cursor).load();
        return fetchMenuItems(context, pair.getOwnerUri(), list, presentedCount,
                existingItems, pair.getProviderUris(), resultType, null);
    }

    /**
     * Fetches {@code Cursor} from a content provider URI for provided mime type and profile.
     * Provides this information to {@link #fetchMenuItems(Context, Uri, ArrayList, int, ArrayList, ArrayList, int, ProfileValue)}.
     *
     * @param context        the {@link android.content.Context} in, which the check is done.
     * @param mimeType          mime type of the source item for which the Content Provider URIs are checked.
     * @param list           the list of {@link RequestedItem}.
     * @param presentedCount the count of items presented prior to this request. For a new query, this is zero.
     * @param existingItems  old list of {@code MenuItemDetails}.
     * @param resultType     the type flags of the wanted menu items.
     * @param selectedProfile  the {@link ProfileValue} of the requested items.
     * @param cacheOwner     whether the profile is the current one; only then the cached cursor is used and updated
     * @return List of {@code MenuItemDetails}.
     */
    static List<MenuItemDetails> queryProfileCursor(Context context, String mimeType, ArrayList<RequestedItem> list,
                                                    int presentedCount, ArrayList<MenuItemDetails> existingItems, int resultType,
                                                    ProfileValue selectedProfile, boolean cacheOwner) {
        // A non-current profile always queries through ProfileManager and never reads or writes
        // the cache, which only holds lookups made locally or for the current profile.
        Cursor cursor = cursorCache.get(mimeType);
        if (cursor == null || !cacheOwner) {
            try {
                cursor = ProfileManager.query(context, selectedProfile, MenuServiceContract.providersUri,
                        null, null, new String[]{mimeType}, null);
                if (cursor == null) {
                    return uninstalledItems(context);
                }
                if (cacheOwner) {
                    final MatrixCursor cache = copyCursor(cursor);
                    cursorCache.put(mimeType, cache);
                }
            } catch (Exception ex) {
                return uninstalledItems(context);
            }
        }

        MultiUriWrapper pair = new MultiUriWrapper(cursor).load();
        return fetchMenuItems(context, pair.getOwnerUri(), list, presentedCount,
                existingItems, pair.getProviderUris(), resultType, selectedProfile);
    }

    /**
     * Chooses the paged fetch by transport: a local client without a profile, ProfileManager
     * otherwise.
     */
    private static ArrayList<MenuItemDetails> fetchPerActionDetails(Context context, Uri providerUri, ProfileValue profile) {
        ArrayList<MenuItemDetails> new_items;
        if (profile == null) {
            new_items = fetchAllDetails(context, providerUri);
        } else {
            new_items = fetchAllDetailsProfile(context, profile, providerUri);
        }
        return new_items;
    }

    /**
     * Pages through results, one item per call. Each call sends the current offset, and paging
     * goes on while the reply contains newoffset, whose value becomes the next offset. A null
     * reply or any exception ends paging and keeps the items read so far; no client gives an empty
     * list.
     */
    private static ArrayList<MenuItemDetails> fetchAllDetails(Context context, Uri providerUri) {
        final ArrayList<MenuItemDetails> new_items = new ArrayList<>();
        ContentProviderClient client = null;

        try {
            client = context.getContentResolver().acquireUnstableContentProviderClient(providerUri);
            if (client == null) {
                return new_items;
            }
            boolean hasMore = true;
            final String getMethod = "getResultMenuItemDetails";
            int offset = 0;

            while (hasMore) {
                final Bundle getBundle = new Bundle();
                getBundle.putInt("com.garrobex.menu.service.offset", offset);
                Bundle action = callProvider(client, context, providerUri, getMethod, getBundle, true);
                if (action != null) {
                    action.setClassLoader(context.getClassLoader());
                    final MenuItemDetails actionDetails = action.getParcelable("com.garrobex.menu.service.items");
                    if (actionDetails != null) {
                        actionDetails.setExtrasClassLoader(context.getClassLoader());
                        new_items.add(actionDetails);
                    }
                    hasMore = action.containsKey("com.garrobex.menu.service.newoffset");
                    if (hasMore) {
                        offset = action.getInt("com.garrobex.menu.service.newoffset");
                    }
                } else {
                    hasMore = false;
                }
            }
        } catch (Exception ex) {
            logProviderUnavailable(context, providerUri);
        } finally {
            if (client != null) {
                releaseClient(client);
            }
        }

        return new_items;
    }

    /**
     * Profile variant of fetchAllDetails; each page goes through callProfile, and an exception is
     * logged and stops paging, keeping the items already gathered.
     */
    private static ArrayList<MenuItemDetails> fetchAllDetailsProfile(Context context, ProfileValue profile, Uri providerUri) {
        final ArrayList<MenuItemDetails> new_items = new ArrayList<>();
        boolean hasMore = true;
        int offset = 0;

        while (hasMore) {
            try {
                final Bundle getBundle = new Bundle();
                getBundle.putInt("com.garrobex.menu.service.offset", offset);

                final Bundle action = callProfile(context, profile.serialNumber, providerUri, "getResultMenuItemDetails", getBundle, true);
                if (action != null) {
                    action.setClassLoader(context.getClassLoader());
                    final MenuItemDetails actionDetails = action.getParcelable("com.garrobex.menu.service.items");
                    if (actionDetails != null) {
                        actionDetails.setExtrasClassLoader(context.getClassLoader());
                        new_items.add(actionDetails);
                    }
                    hasMore = action.containsKey("com.garrobex.menu.service.newoffset");
                    if (hasMore) {
                        offset = action.getInt("com.garrobex.menu.service.newoffset");
                    }
                } else {
                    hasMore = false;
                }
            } catch (Exception ex) {
                logProviderUnavailable(context, providerUri);
                hasMore = false;
            }
        }

        return new_items;
    }

    /**
     * Merges a list of {@code MenuItemDetails} into the current menu items.
     * {@link #mergeMenuItems(Context, ArrayList, ArrayList)}
     *
     * @param context {@link Context} object
     * @param listIn  newly fetched list of {@code MenuItemDetails}
     */
    void mergeInto(Context context, ArrayList<MenuItemDetails> listIn) {
        // The current menu is passed as the fetched side and listIn as the existing side, so pair
        // and placeholder handling iterates over the current menu.
        menuItems = mergeMenuItems(context, menuItems, listIn);
    }

    /**
     * Leaves exactly one filter active; earlier filters are dropped.
     */
    public void setMenuFilter(MenuItemDetails.MenuItemFilter menuItemFilter) {
        menuFilter.clearFilters();
        menuFilter.addFilter(menuItemFilter);
    }

    /**
     * Null requests are ignored; others wait until the next getMenuItems call.
     */
    public void addRequestedItem(RequestedItem ri) {
        if (ri != null) {
            pendingItems.add(ri);
        }
    }

    public void addRequestedItems(List<RequestedItem> requestedItems) {
        if (requestedItems != null) {
            pendingItems.addAll(requestedItems);
        }
    }

    /**
     * Resets the instance so the next batch is appended without merging; the static cursor cache
     * is left untouched.
     */
    public void clearAll() {
        processedItems.clear();
        pendingItems.clear();
        menuItems.clear();
    }

    /**
     * Process the specified requests and returns the responses.
     *
     * @param context Current Context both for App Context and to also process each
     *                item in the pending list.
     * @return List of MenuItemDetails constructed by processing all the pending requests.
     */
    public List<MenuItemDetails> getMenuItems(Context context) {
        // Asks for every item whose type shares at least one bit with 7.
        return getMenuItemsWithFlags(context, 7);
    }

    /**
     * Process the specified requests and returns the responses.
     *
     * @param context Current Context both for App Context and to also process each
     *                item in the pending list.
     * @param mType type flags of the wanted menu items
     * @return List of MenuItemDetails constructed by processing all the pending requests.
     */
    public List<MenuItemDetails> getMenuItemsWithFlags(MenuCallback callback, int mType) {
        // Uses the callback's context, so a null context from it yields an empty list.
        return getMenuItemsWithFlags(callback.getContext(), mType);
    }

    /**
     * Mixed mime types go through buildPendingItems. Otherwise pending requests are queried with
     * the processed count as presentedCount and then moved to processedItems; with nothing
     * pending, every processed request is queried again.
     */
    public List<MenuItemDetails> getMenuItemsWithFlags(Context context, int mType) {
        if (context == null) {
            return new ArrayList<>(0);
        }
        // With nothing queued or processed there is no provider to ask, so an empty list is
        // returned and menuItems is not touched.
        if (processedItems.isEmpty() && pendingItems.isEmpty()) {
            return new ArrayList<>(0);
        }

        if (!allSameMimeType()) {
            return buildPendingItems(context, mType);
        }

        if (!pendingItems.isEmpty()) {
            menuItems = processRequestedItems(context, pendingItems, processedItems.size(), menuItems, mType);
            // Moved only after the query, so the processedItems.size() passed above counts just
            // the requests presented before this batch.
            processedItems.addAll(pendingItems);
            pendingItems.clear();
        } else {
            // A presentedCount of -1 is below 50, so buildRequestBundle keeps the existing menu
            // inline.
            menuItems = processRequestedItems(context, processedItems, -1, menuItems, mType);
        }

        // dedupe list
        dedupeMenuItems(context, menuItems);

        // Hands out items built by MenuItemUtils with the current filter as listener.
        return MenuItemUtils.copyItemsWithListener(menuItems, menuFilter);
    }

    /**
     * Handles requests with differing mime types. With nothing pending it returns copies of the
     * current menu; otherwise each pending request is queried alone, with no existing entries and
     * a presented count of 0, and its result is appended or merged. No dedupe runs on this path.
     */
    private List<MenuItemDetails> buildPendingItems(Context context, int mType) {
        if (pendingItems.isEmpty()) {
            ArrayList<MenuItemDetails> matchedClone = new ArrayList<>(menuItems.size());
            for (MenuItemDetails mid : menuItems) {
                matchedClone.add(new MenuItemDetails(mid));
            }
            return matchedClone;
        }
        for (RequestedItem pri : pendingItems) {
            // A singleton list means queryForMimeType's use of the first request's mime type and
            // profile covers the whole call.
            addFetchedItems(context, processRequestedItems(context, new ArrayList<>(Collections.singleton(pri)), 0, null, mType));
            // When processedItems started empty, the first result is appended, and marking that
            // request processed makes every later result go through mergeInto.
            processedItems.add(pri);
        }
        pendingItems.clear();

        ArrayList<MenuItemDetails> processedItemsClone = new ArrayList<>(menuItems.size());
        for (MenuItemDetails mid : menuItems) {
            if (mid != null) {
                // The filter is attached to the stored item itself before the copy is made.
                mid.replaceListener(menuFilter);
                processedItemsClone.add(new MenuItemDetails(mid));
            }
        }
        return processedItemsClone;
    }
}
