/*
 * Serves menu items to other processes over ContentProvider.call, while every table-style
 * operation is a final no-op. Callers may first stage requested items and existing item details in
 * the provider's lists with putRequestedItems and putExistingMenuItemDetails, then invoke
 * getMenuItems. getMenuItems parses its bundle into a MenuRequest, which falls back to the staged
 * lists when the bundle carries none. A subclass's buildItems produces the details. Small result
 * sets come back in one bundle; larger ones are kept and fetched one item per call with
 * getResultMenuItemDetails by offset. All of this state is reached only through the synchronized
 * call method.
 */
package menu;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Parcelable;
import android.os.ParcelFileDescriptor;

import app.log.Logger;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Content provider that publishes menu items to other processes through {@link #call}.
 *
 * The abstract class provides the following functionality:
 * <ul>
 * <li> Storing/querying of existing menu item details.</li>
 * <li> Storing/querying of requested items and of the resulting MenuItemDetails.</li>
 * </ul>
 */
public abstract class AbstractMenuProvider extends ContentProvider {
    /**
     * Details staged by putExistingMenuItemDetails, one per call. They are copied into a request
     * only when the getMenuItems bundle has no list of its own, and getMenuItems never clears
     * them.
     */
    private ArrayList<MenuItemDetails> existingDetails = new ArrayList<MenuItemDetails>();
    /**
     * Requested items accumulated by putRequestedItems. They become the request's items when the
     * bundle has none, and are cleared at the end of each getMenuItems call that reaches
     * buildItems.
     */
    private ArrayList<RequestedItem> mItems = new ArrayList<RequestedItem>();
    /**
     * Result set kept by the last getMenuItems call that chose per-item fetching. Only the next
     * such call replaces it, and getResultMenuItemDetails reads it by offset.
     */
    private ArrayList<MenuItemDetails> resultDetails = new ArrayList<MenuItemDetails>();

    /**
     * Concrete classes need to implement this method to generate MenuItemDetails based on the
     * request being passed in.
     *
     * @param request the MenuRequest containing the inputs to generate the MenuItemDetails
     */
    protected abstract ArrayList<MenuItemDetails> buildItems(final MenuRequest request);

    /**
     * Nothing to set up, because the three lists are created with the instance.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Table operations are disabled and final so subclasses cannot enable them; data moves only
     * through call.
     */
    @Override
    public final int delete(final Uri uri, final String where, final String[] whereArgs) {
        return 0;
    }

    @Override
    public final Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    /**
     * Always yields no cursor, and the cancellable query overload returns the same.
     */
    @Override
    public final Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        return null;
    }

    @Override
    public final String getType(final Uri uri) {
        return null;
    }

    @Override
    public final int update(final Uri uri, final ContentValues values, final String where, final String[] whereArgs) {
        return 0;
    }

    /**
     * Dispatches on the method name, and an unrecognised name returns null. Synchronized because
     * staging, getMenuItems and offset fetches share the three lists across incoming calls.
     */
    @Override
    public synchronized Bundle call(final String method, final String arg, final Bundle bundle) {
        if ((method.equals("getMenuItems"))) {
            return handleGetMenuItems(arg, bundle);
        } else if ((method.equals("getResultMenuItemDetails"))) {
            return getResultMenuItemDetails(arg, bundle);
        } else if ((method.equals("putExistingMenuItemDetails"))) {
            return putExistingDetails(arg, bundle);
        } else if (method.equals("putRequestedItems")) {
            return putRequestedItems(arg, bundle);
        }
        return null;
    }

    private Bundle handleGetMenuItems(final String arg, final Bundle bundle) {
        if (bundle == null) {
            Logger.error("MenuProvider", "extras is null.");
            return null;
        }
        // When the provider has no context, the request comes back with no items, so the check
        // below returns null.
        final MenuRequest request = buildRequest(bundle);
        // Also reached when the bundle has no items list and nothing was staged; on this path the
        // staged items are not cleared.
        if (request.getRequestedItems() == null || request.getRequestedItems().size() <= 0) {
            Logger.error("MenuProvider", "Selected Items is null or empty.");
            return null;
        }
        ArrayList<MenuItemDetails> result = buildItems(request);
        final Bundle returnValue = new Bundle();
        // The per-item decision uses the staged item count when the caller reports no previous
        // items, and the caller's previous count otherwise. For example, with previousCount 0 and
        // 60 staged items, the result is kept and only the flag is returned. With previousCount
        // 10, the full list is returned whatever its size.
        if (request.getPreviousCount() == 0) {
            if (mItems.size() < 50) { // Return the full result set
                returnValue.putParcelableArrayList("com.garrobex.menu.service.items", result);
            } else { // Keep the result set so the caller can fetch each item by offset
                resultDetails.clear();
                resultDetails.addAll(result);
                returnValue.putBoolean("com.garrobex.menu.service.requiresPerActionFetch", true);
            }
        } else { // allow for previous model
            if (request.getPreviousCount() < 50) { // Smaller previous result set -> return the full requested result set
                returnValue.putParcelableArrayList("com.garrobex.menu.service.items", result);
            } else { // Keep the result set so the caller can fetch each item by offset
                resultDetails.clear();
                resultDetails.addAll(result);
                returnValue.putBoolean("com.garrobex.menu.service.requiresPerActionFetch", true);
            }
        }
        // Staged items are consumed here, so the next request must stage them again or send its
        // own list.
        mItems.clear();
        return returnValue;
    }

    private MenuRequest buildRequest(final Bundle bundle) {
        final MenuRequest request = new MenuRequest();
        final Context c = getContext();
        if (c != null) {
            // The class loader must be set before reading the parcelable lists, or the custom
            // Parcelable types cannot be unmarshalled.
            bundle.setClassLoader(c.getClassLoader());
            int selection = 7;
            try {
                // A missing key reads as 0, which the check below replaces; the 7 survives only if
                // this read throws.
                selection = bundle.getInt("com.garrobex.menu.service.type");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // the type must be non-zero and use only the known flag bits
            if (selection == 0 || (selection | 0x1ff) != 511) {
                Logger.error("MenuProvider", "Bad type specified. Defaulting to Normal");
                selection = 1;
            }
            request.setType(selection);
            // Each reader uses the bundle's list when present and otherwise a copy of the matching
            // staged list.
            readRequestedItems(bundle, request);
            readPreviousCount(bundle, request);
            final ArrayList statuses = bundle.getParcelableArrayList("com.garrobex.menu.service.guests");
            final GuestList guestList = new GuestList(statuses);
            request.setGuests(guestList);
            readExistingDetails(bundle, request);
        }
        return request;
    }

    private Bundle getResultMenuItemDetails(final String arg, final Bundle bundle) {
        final Bundle returnBundle = new Bundle();
        // A null bundle reads from offset 0.
        int index = bundle != null ? bundle.getInt("com.garrobex.menu.service.offset") : 0;
        // Empty when no getMenuItems call has stored a result set.
        if (resultDetails.isEmpty()) {
            return returnBundle;
        }
        if (index >= 0 && index < resultDetails.size()) {
            returnBundle.putParcelable("com.garrobex.menu.service.items", resultDetails.get(index));
            // newoffset is present only when more items follow. With three stored items, offset 1
            // returns item 1 with newoffset 2. Offset 2 returns the last item with no newoffset,
            // which tells the caller to stop.
            if (index + 1 < resultDetails.size()) {
                returnBundle.putInt("com.garrobex.menu.service.newoffset", index + 1);
            }
        } else {
            // An out-of-range offset yields an empty bundle rather than an error.
            Logger.warn("MenuProvider", ":getResultMenuItemDetails offset out of bounds");
        }
        return returnBundle;
    }

    private Bundle putExistingDetails(final String arg, final Bundle bundle) {
        final Bundle returnBundle = new Bundle();
        final Context c = getContext();
        if (c != null && bundle != null) {
            bundle.setClassLoader(getContext().getClassLoader());
            // The newcall key marks the first call of a batch and drops earlier details before
            // appending.
            if (bundle.containsKey("com.garrobex.menu.service.newcall")) {
                existingDetails.clear();
            }
            final MenuItemDetails details = bundle.getParcelable("com.garrobex.menu.service.existingMenuItemDetails");
            // One value is appended per call, whatever the bundle holds under the key.
            existingDetails.add(details);
        }
        return returnBundle;
    }

    private Bundle putRequestedItems(final String arg, final Bundle bundle) {
        final Bundle returnBundle = new Bundle();
        final Context c = getContext();
        if (c != null && bundle != null) {
            bundle.setClassLoader(getContext().getClassLoader());
            // As with existing details, newcall starts a fresh batch of staged items.
            if (bundle.containsKey("com.garrobex.menu.service.newcall")) {
                mItems.clear();
            }
            final ArrayList<RequestedItem> requestedItems = bundle.getParcelableArrayList("com.garrobex.menu.service.items");
            // Null or empty lists are ignored, so a call carrying only newcall just resets the
            // staged items.
            if (requestedItems != null && !requestedItems.isEmpty()) {
                mItems.addAll(requestedItems);
            }
        }
        return returnBundle;
    }

    @SuppressWarnings("deprecation")
    private void readExistingDetails(final Bundle bundle, final MenuRequest request) {
        final ArrayList<MenuItemDetails> bundledDetails = bundle.getParcelableArrayList("com.garrobex.menu.service.existingMenuItemDetails");
        if (bundledDetails == null) {
            // A copy keeps the request's list independent of later staging calls.
            request.setExistingItems(new ArrayList<MenuItemDetails>(existingDetails)); // no existing models recieved, default to cached models
        } else { // bundle had a list parcelled, assume its the correct format
            request.setExistingItems(bundledDetails);
        }
    }

    private void readPreviousCount(final Bundle bundle, final MenuRequest request) {
        // Older callers send the whole previous list, and only its size is used. Newer callers
        // send the count, which defaults to 0 when absent.
        if (bundle.containsKey("com.garrobex.menu.service.previousItems")) { // old model format
            Logger.warn("MenuProvider", "Received a bundle from an outdated MenuProvider");
            final ArrayList<Parcelable> previousList = bundle.getParcelableArrayList("com.garrobex.menu.service.previousItems");
            if (previousList != null) {
                request.setPreviousCount(previousList.size());
            } else {
                request.setPreviousCount(0);
            }
        } else {
            request.setPreviousCount(bundle.getInt("com.garrobex.menu.service.previousItemsCount", 0));
        }
    }

    @SuppressWarnings("deprecation")
    private void readRequestedItems(final Bundle bundle, final MenuRequest request) {
        final ArrayList<RequestedItem> bundledRequestedItems = bundle.getParcelableArrayList("com.garrobex.menu.service.items");
        if (bundledRequestedItems == null) {
            // Copied because the staged list is cleared once getMenuItems finishes.
            request.setRequestedItems(new ArrayList<RequestedItem>(mItems)); // No items received, defaulting to cached values
        } else { // bundle had a list parcelled, assume its the correct format
            request.setRequestedItems(bundledRequestedItems);
        }
    }

    // Pass-through overrides; the final ones cannot be changed by subclasses.

    @Override
    public final ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        return super.applyBatch(operations);
    }

    @Override
    public final void attachInfo(final Context context, final ProviderInfo info) {
        super.attachInfo(context, info);
    }

    @Override
    public final int bulkInsert(final Uri uri, final ContentValues[] values) {
        return super.bulkInsert(uri, values);
    }

    @Override
    public final Uri canonicalize(final Uri uri) {
        return super.canonicalize(uri);
    }

    @Override
    public String[] getStreamTypes(final Uri uri, final String mimeTypeFilter) {
        return super.getStreamTypes(uri, mimeTypeFilter);
    }

    @Override
    protected final boolean isTemporary() {
        return super.isTemporary();
    }

    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) throws FileNotFoundException {
        return super.openAssetFile(uri, mode);
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        return super.openFile(uri, mode);
    }

    @Override
    public <T> ParcelFileDescriptor openPipeHelper(final Uri uri, final String mimeType, final Bundle opts,
                        final T args, final ContentProvider.PipeDataWriter<T> writer) throws FileNotFoundException {
        return super.openPipeHelper(uri, mimeType, opts, args, writer);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(final Uri uri, final String mimeTypeFilter, final Bundle opts)
            throws FileNotFoundException {
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    @Override
    public final Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder, final CancellationSignal signal) {
        // Forwards to the five-argument query, so the cancellation signal is ignored and the
        // result is null.
        return query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public final void shutdown() {
        super.shutdown();
    }

    @Override
    public final Uri uncanonicalize(final Uri uri) {
        return super.uncanonicalize(uri);
    }

    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode, final CancellationSignal signal)
            throws FileNotFoundException {
        return super.openAssetFile(uri, mode, signal);
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode, final CancellationSignal signal)
            throws FileNotFoundException {
        return super.openFile(uri, mode, signal);
    }
}
