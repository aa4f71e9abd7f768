package app.contacts;


import stubs.device.ContactsRowsProvider;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Directory;

import org.robolectric.RuntimeEnvironment;

import app.provider.SuggestContract;

import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.email.EmailContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.companion.Companion;

/** Contact lookups of a recipient field: email details from the Contacts provider, suggestions. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSearchControllerTest {
    private Application context;

    /** Inserts one contact with one address into the Contacts provider. */
    public static void insertContact(Application context, String name, String address, String lookup, int starred) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(Email.ADDRESS, address);
        values.put(Email.LOOKUP_KEY, lookup);
        values.put(Email.CONTACT_ID, 7);
        values.put(Email.TYPE, Email.TYPE_WORK);
        values.put(Email.STARRED, starred);
        values.put(Email.IS_SUPER_PRIMARY, 1);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsRowsProvider.class, ContactsContract.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void emailDetailsLookupFindsTheContactOfAnAddress() {
        insertContact(context, "Ann Lee", "ann@example.com", "ann-key", 1);
        RemoteSearchController controller = new RemoteSearchController(context, 3L, false);
        Map<String, Contact.ContactDetails> found = new HashMap<>();

        controller.loadContactDetails(Arrays.asList("ann@example.com", "bob@example.com"), found::putAll, true);
        ShadowLooper.idleMainLooper();

        assertEquals(Collections.singleton("ann@example.com"), found.keySet());
        Contact.ContactDetails details = found.get("ann@example.com");
        assertEquals("Ann Lee", details.getDisplayName());
        assertEquals("ann-key", details.getLookupKey());
        assertEquals("ann@example.com", details.getEmailAddresses().get(0).getData());
        assertFalse(details.isReadOnly());

        // With favorites asked for, the starred contact's default address is marked on the contact.
        EmailContact contact = new EmailContact("ann@example.com");
        contact.setDetailsOrDefault(details);
        contact.setAccount(controller);
        assertTrue(contact.getSelectedAddress().isFavorite());
        assertTrue(contact.getSelectedAddress().isPrimary());
        assertTrue(contact.isLocalOnly());
    }

    @Test
    public void suggestionsComeFromTheCompanionAsContacts() {
        Companion.install(context);
        ContentValues row = new ContentValues();
        row.put("display_name", "Cy Park");
        row.put("address", "cy@example.com");
        row.put("address_id", 12);
        row.put("contact_lookup_key", "cy-key");
        row.put("photo_uri", (String) null);
        context.getContentResolver().insert(SuggestContract.suggestUri, row);
        RemoteSearchController controller = new RemoteSearchController(context, 3L, false);
        List<Contact> loaded = new ArrayList<>();

        new EmailContactsLoadTask(context, controller, 3L, loaded::addAll,
                Collections.singletonList(new EmailContact("ann@example.com"))).execute();
        ShadowLooper.idleMainLooper();

        assertEquals(1, loaded.size());
        assertEquals("Cy Park", loaded.get(0).getDisplayName());
        assertEquals("cy@example.com", loaded.get(0).getDetails().getEmailAddresses().get(0).getData());
        assertEquals(12, loaded.get(0).getDetails().getEmailAddresses().get(0).getItemId());
        assertTrue(loaded.get(0).isLocalOnly());
    }

    @Test
    public void remoteSearchAsksTheDirectoryOfEachAccount() {
        ContentValues local = new ContentValues();
        local.put(Directory._ID, Directory.LOCAL_INVISIBLE);
        local.put(Directory.DISPLAY_NAME, "Local");
        context.getContentResolver().insert(Directory.CONTENT_URI, local);
        ContentValues work = new ContentValues();
        work.put(Directory._ID, 5);
        work.put(Directory.DISPLAY_NAME, "Work directory");
        context.getContentResolver().insert(Directory.CONTENT_URI, work);
        ContentValues remote = new ContentValues();
        remote.put(ContactsContract.Contacts.DISPLAY_NAME, "Dee Ray");
        remote.put(Email.ADDRESS, "dee@work.example.com");
        remote.put("directory", 5);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, remote);
        RemoteSearchController controller = new RemoteSearchController(context, 3L, true);
        List<Contact> found = new ArrayList<>();

        controller.refresh();
        assertTrue(controller.isEnabled());
        controller.search("dee", EnumSet.of(RemoteQuery.RemoteQueryType.EMAIL), found::addAll);
        ShadowLooper.idleMainLooper();

        assertEquals(1, found.size());
        assertEquals("dee@work.example.com", found.get(0).getDetails().getEmailAddresses().get(0).getData());
        assertEquals("Work directory: Dee Ray", found.get(0).getNoteText());
        assertTrue(found.get(0).isReadOnly());
    }
}
