package app.resources;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

/**
 * Loads the contact photo of each email address in the key set, from the contacts provider.
 * Each result's status is 1 when the address belongs to a contact with a photo, else 0.
 */
public class ItemLoader extends AsyncTaskLoader<ImmutableMap<String, PhotoResult>> {

    private final Set<String> keys;

    public ItemLoader(Context context, Set<String> keys) {
        super(context);
        this.keys = keys;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public ImmutableMap<String, PhotoResult> loadInBackground() {
        final ImmutableMap.Builder<String, PhotoResult> results = ImmutableMap.builder();
        for (String email : new ArrayList<>(keys)) {
            results.put(email, loadPhoto(email));
        }
        return results.build();
    }

    private PhotoResult loadPhoto(String email) {
        final Uri lookup = Uri.withAppendedPath(
                ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
        try (Cursor cursor = getContext().getContentResolver().query(lookup,
                new String[] {ContactsContract.Contacts.PHOTO_URI}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                final Uri photoUri = Uri.parse(cursor.getString(0));
                try (InputStream in = getContext().getContentResolver().openInputStream(photoUri)) {
                    return new PhotoResult(photoUri, 1, in == null ? null : ByteStreams.toByteArray(in));
                }
            }
        } catch (Exception e) {
            // No permission or no contacts provider: no photo.
        }
        return new PhotoResult(null, 0);
    }
}
