package com.garrobex.widget.tags.contact.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.provider.ContactsContract;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrobex.widget.tags.BaseTags;
import com.garrobex.widget.tags.TagListener;
import com.garrobex.widget.tags.ItemIds;
import com.garrobex.widget.tags.contact.ContactListAdapter;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchData;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchExpandedArea;
import com.garrobex.widget.tags.internal.activity.TagsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.device.ContactsRowsProvider;
import app.contacts.RemoteSearchControllerTest;

/** The recipient field: typed addresses become tags, contacts of the Contacts provider and its remote directories complete. */
@RunWith(RobolectricTestRunner.class)
public class EmailTagsTest {
    private EmailTags tags;
    private Activity activity;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(ContactsRowsProvider.class, ContactsContract.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tags = new EmailTags(activity, null);
        activity.setContentView(tags);
        tags.getTextView().requestFocus();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void typingAnAddressMakesATag() {
        List<String> told = new ArrayList<>();
        tags.setOnTagListChanged(new TagListener<EmailContact>() {
            @Override public void onTagSelected(EmailContact tag) { told.add("+" + tag.getSelectedAddress().getData()); }
            @Override public void onTagRemoved(EmailContact tag) { told.add("-" + tag.getSelectedAddress().getData()); }
            @Override public void onTagUpdated(EmailContact tag) { }
        });
        tags.getTextView().append("ann@example.com,");
        tags.getTextView().append("bo");
        ShadowLooper.idleMainLooper();

        List<EmailContact> made = tags.getTags(BaseTags.TAGS);
        assertEquals(1, made.size());
        assertEquals("ann@example.com", made.get(0).getSelectedAddress().getData());
        assertEquals("bo", tags.getTextView().getPendingText());
        assertEquals(2, tags.getTags(BaseTags.TAGS | BaseTags.PENDING).size());

        // Tapping the tag opens its card; the card's delete button removes the tag.
        long now = SystemClock.uptimeMillis();
        tags.getTextView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 3, 3, 0));
        tags.getTextView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 3, 3, 0));
        ShadowLooper.idleMainLooper();
        EmailExpandedContactView card = findCard(tags);
        EmailContactExpandedArea area = (EmailContactExpandedArea) card.findViewById(ItemIds.emailExpandedArea);
        area.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        area.layout(0, 0, 480, area.getMeasuredHeight());
        assertEquals(2, area.getCount());
        area.getChildAt(0).findViewById(ItemIds.delete_image).performClick();
        assertEquals(0, tags.getTags(BaseTags.TAGS).size());
        assertEquals(null, findCard(tags));
        assertEquals(Arrays.asList("+ann@example.com", "-ann@example.com"), told);
    }

    private static EmailExpandedContactView findCard(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EmailExpandedContactView) {
                return (EmailExpandedContactView) child;
            }
            if (child instanceof ViewGroup && findCard((ViewGroup) child) != null) {
                return findCard((ViewGroup) child);
            }
        }
        return null;
    }

    @Test
    public void autocompleteOffersAContactOfTheContactsProvider() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        RemoteSearchControllerTest.insertContact(app, "Ann Lee", "ann@example.com", "ann-key", 0);

        tags.getTextView().append("lee");
        ContactListAdapter completions = (ContactListAdapter) tags.getCompletionsAdapter();
        for (int i = 0; i < 500 && completions.getCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(1, completions.getCount());
        EmailContactTagView row = (EmailContactTagView) completions.getView(0, null, new FrameLayout(app));
        assertEquals("ann@example.com", ((TextView) row.findViewById(ItemIds.title)).getText().toString());
        assertEquals("Ann Lee", ((TextView) row.findViewById(ItemIds.information)).getText().toString());

        // A tap on the row reaches the field, which takes the contact as a tag in place of the text.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 480, row.getMeasuredHeight());
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        List<EmailContact> made = tags.getTags(BaseTags.TAGS);
        assertEquals(1, made.size());
        assertEquals("Ann Lee", made.get(0).getDisplayName());
        assertTrue(made.get(0).isLocalOnly());
        assertEquals("", tags.getTextView().getPendingText());
    }

    @Test
    public void aSwipeCutShortLeavesTheRowReadyForATap() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        RemoteSearchControllerTest.insertContact(app, "Ann Lee", "ann@example.com", "ann-key", 0);
        tags.getTextView().append("lee");
        ContactListAdapter completions = (ContactListAdapter) tags.getCompletionsAdapter();
        for (int i = 0; i < 500 && completions.getCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        FrameLayout list = new FrameLayout(app);
        EmailContactTagView row = (EmailContactTagView) completions.getView(0, null, list);
        list.addView(row);
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 480, row.getMeasuredHeight());

        // A sideways drag on the row that the system cancels, then a tap: the tap takes the contact.
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_CANCEL, 200, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now + 500, now + 500, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now + 500, now + 550, MotionEvent.ACTION_UP, 10, 10, 0));
        List<EmailContact> made = tags.getTags(BaseTags.TAGS);
        assertEquals(1, made.size());
        assertEquals("Ann Lee", made.get(0).getDisplayName());
    }

    @Test
    public void aRemoteSearchCardShowsEachResultsOwnNote() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues directory = new ContentValues();
        directory.put(ContactsContract.Directory._ID, 5);
        directory.put(ContactsContract.Directory.DISPLAY_NAME, "Work directory");
        app.getContentResolver().insert(ContactsContract.Directory.CONTENT_URI, directory);
        for (String name : new String[] {"Dee Ray", "Max Ray"}) {
            ContentValues remote = new ContentValues();
            remote.put(ContactsContract.Contacts.DISPLAY_NAME, name);
            remote.put(ContactsContract.CommonDataKinds.Email.ADDRESS, name.replace(' ', '.') + "@work.example");
            remote.put("directory", 5);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, remote);
        }
        EmailTags field = new EmailTags(activity, null, true);
        activity.setContentView(field);
        field.getTextView().requestFocus();
        field.getTextView().append("ray");
        ListAdapter completions = field.getCompletionsAdapter();
        for (int i = 0; i < 500 && completions.getCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        field.selectItemAt(0);
        ShadowLooper.idleMainLooper();

        // The search's tag opened: under its header, one warning row per result, each with its own note.
        long now = SystemClock.uptimeMillis();
        field.getTextView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 3, 3, 0));
        field.getTextView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 3, 3, 0));
        ShadowLooper.idleMainLooper();
        RemoteSearchExpandedArea area = (RemoteSearchExpandedArea) field.findViewById(ItemIds.remoteSearchExpandedArea);
        area.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        area.layout(0, 0, 480, 1200);
        assertEquals(3, area.getChildCount());
        assertEquals("Work directory: Dee Ray", ((TextView) area.getChildAt(1).findViewById(ItemIds.internal_warning_text)).getText().toString());
        assertEquals("Work directory: Max Ray", ((TextView) area.getChildAt(2).findViewById(ItemIds.internal_warning_text)).getText().toString());
    }

    @Test
    public void aRemoteDirectorySearchBecomesTheContactFound() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues directory = new ContentValues();
        directory.put(ContactsContract.Directory._ID, 5);
        directory.put(ContactsContract.Directory.DISPLAY_NAME, "Work directory");
        app.getContentResolver().insert(ContactsContract.Directory.CONTENT_URI, directory);
        ContentValues remote = new ContentValues();
        remote.put(ContactsContract.Contacts.DISPLAY_NAME, "Dee Ray");
        remote.put(ContactsContract.CommonDataKinds.Email.ADDRESS, "dee@work.example");
        remote.put(ContactsContract.CommonDataKinds.Email.LOOKUP_KEY, "dee-key");
        remote.put("directory", 5);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, remote);
        EmailTags field = new EmailTags(activity, null, true);
        activity.setContentView(field);
        field.getTextView().requestFocus();

        // No local contact has the text: the completions offer the search of the directory.
        field.getTextView().append("dee");
        ListAdapter completions = field.getCompletionsAdapter();
        for (int i = 0; i < 500 && completions.getCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, completions.getCount());
        assertTrue(completions.getItem(0) instanceof RemoteSearchData);

        // Choosing it searches; the one contact found takes the search tag's place.
        field.selectItemAt(0);
        ShadowLooper.idleMainLooper();
        List<EmailContact> made = field.getTags(BaseTags.TAGS);
        assertEquals(1, made.size());
        assertEquals("dee@work.example", made.get(0).getSelectedAddress().getData());
        assertEquals("", field.getTextView().getPendingText());
    }

    @Test
    public void aContactPickedInThePickerBecomesATag() {
        RemoteSearchControllerTest.insertContact(RuntimeEnvironment.getApplication(), "Ann Lee", "ann@example.com", "ann-key", 0);

        tags.pickContacts();
        TagsActivity picker = Robolectric.buildActivity(TagsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        ShadowLooper.idleMainLooper();

        List<EmailContact> made = tags.getTags(BaseTags.TAGS);
        assertEquals(1, made.size());
        assertEquals("Ann Lee", made.get(0).getDisplayName());
        assertEquals("ann@example.com", made.get(0).getSelectedAddress().getData());
    }
}
