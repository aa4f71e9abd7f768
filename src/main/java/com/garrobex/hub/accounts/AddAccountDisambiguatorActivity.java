package com.garrobex.hub.accounts;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import appbar.AppBarCompatActivity;
import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import app.device.DeviceIds;
import app.intent2.AccountIntents;
import app.log.Logger;
import app.profile2.ChangeListener;
import provider.AccountContract;

import java.lang.ref.WeakReference;

/**
 * A generic activity for disambiguating various account related operations. Presents preferences to
 * the user and when one is clicked will launch the chosen operation.
 */
public class AddAccountDisambiguatorActivity extends AppBarCompatActivity implements ChangeListener {

    /**
     * Kept so onChange can cancel them. onChange is registered only on the cross-profile path,
     * which is also the only path that stores these tasks.
     */
    private LoadAccountsTask primaryTask;
    private LoadAccountsTask secondaryTask;
    /** Reads the accounts the perspectives keep (shared by every PerspectiveManager), with no hub running. */
    private PerspectiveManager perspectiveManager;

    @Override
    protected void onSupportActionBarReady(final ActionBar actionBar) {
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Called from the LoadAccountsTask, the fragment is retrieved and then passes the accounts
     * onto the fragment to display. If there is any issue retrieving the fragment a message
     * is logged. This method executes on the UI thread.
     *
     * @param accounts     A LongSparseArray containing all the current Exchange accounts where the
     *                     key is the account's ID, the value is the account's name.
     * @param profileValue The associated profile value of the accounts being passed through.
     */
    void passAccountsToFragment(LongSparseArray<String> accounts, ProfileValue profileValue) {
        // Looks up the same tag the fragment is added with in onCreate. If it is absent, the
        // loaded accounts are dropped and only a debug line is logged.
        AccountsPreferenceFragment fragment = (AccountsPreferenceFragment)getSupportFragmentManager().findFragmentByTag("AddAccountDisambiguator");
        if (fragment != null) {
            fragment.addExistingAccounts(accounts, profileValue);
        } else {
            Logger.debug("AddAccountDisambiguator", "Unable to find disambiguator fragment");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        perspectiveManager = new PerspectiveManager(this, getLoaderManager());

        // Asynchronously find current Exchange accounts on all profiles
        if (ProfileManager.isCrossProfileEnabled(this)) {
            ProfileValue[] profiles = ProfileManager.getProfiles(this);
            // One task runs for the current profile and one for a managed profile. No other
            // profile is queried.
            for (ProfileValue profile : profiles) {
                if (ProfileManager.isCurrentProfile(this, profile)) {
                    primaryTask = new LoadAccountsTask(this, profile);
                    // Tasks start before the fragment is added. onPostExecute runs on the UI
                    // thread, so it cannot deliver results until onCreate has returned.
                    primaryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (ProfileManager.isManagedProfile(this, profile)) {
                    secondaryTask = new LoadAccountsTask(this, profile);
                    secondaryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            // The same tag must be used to unregister in onDestroy.
            ProfileManager.registerCommunicationObserver("AddAccountDisambiguator", this, null);
        } else {
            ProfileValue current = ProfileManager.getCurrentProfile(this);
            new LoadAccountsTask(this, current).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        setTitle(R.string.commonui_add_account_add);
        setContentView(R.layout.add_account_disambiguator_activity);

        AccountsPreferenceFragment disambiguatorFragment = new AccountsPreferenceFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.appbar_activity_content, disambiguatorFragment, "AddAccountDisambiguator").commit();
    }

    @Override
    public void onDestroy() {
        ProfileManager.unregisterCommunicationObserver("AddAccountDisambiguator");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onChange(int operation, Object data) {
        if (primaryTask != null) {
            primaryTask.cancel(true);
        }

        if (secondaryTask != null) {
            secondaryTask.cancel(true);
        }
        // A profile change rebuilds the whole screen. Running tasks are cancelled first so their
        // results are never delivered to the old instance.
        recreate();
    }

    private static class LoadAccountsTask extends AsyncTask<Void, Void, LongSparseArray<String>> {

        //Use a WeakReference so that this activity doesn't get leaked when it is destroyed
        WeakReference<AddAccountDisambiguatorActivity> activityRef;
        ProfileValue profileValue;

        LoadAccountsTask(AddAccountDisambiguatorActivity activity, ProfileValue profileValue) {
            activityRef = new WeakReference<>(activity);
            this.profileValue = profileValue;
        }

        @Override
        protected LongSparseArray<String> doInBackground(Void... params) {

            // If the activity is already gone, the task returns an empty array unless it has been
            // cancelled.
            Context context = activityRef.get();
            LongSparseArray<String> accounts = new LongSparseArray<>();
            if (context != null) {

                // Cancellation is checked before the query and on every row. A cancelled task
                // returns null, which AsyncTask hands to onCancelled rather than onPostExecute.
                if (isCancelled()) {
                    return null;
                }

                // Selects only accounts whose capabilities value shares a bit with this mask; only
                // the _id column is read.
                try (Cursor accountCursor = ProfileManager.queryProfile(context, profileValue,
                        AccountContract.AccountColumns.CONTENT_URI,
                        new String[] {"_id"},
                        "capabilities & (281474976710656) > 0",
                        null,
                        null)) {

                    PerspectiveManager manager =
                            ((AddAccountDisambiguatorActivity) context).perspectiveManager;

                    while (accountCursor != null && accountCursor.moveToNext() && !isCancelled()) {
                        long id = accountCursor.getLong(accountCursor.getColumnIndex("_id"));
                        accounts.put(id, manager.getAccount(id).getDisplayName());
                    }
                } catch (Exception e) {
                    // On any failure the accounts read so far are returned, so the list may be
                    // partial.
                    Logger.error("AddAccountDisambiguator", e, "Failed to retrieve exchange accounts");
                    return accounts;
                }
            }

            if (!isCancelled()) {
                return accounts;
            }

            return null;
        }

        @Override
        protected void onPostExecute(LongSparseArray<String> accounts) {
            AddAccountDisambiguatorActivity activity = activityRef.get();
            // accounts is never null here: null is returned only when cancelled, and a cancelled
            // task does not reach onPostExecute.
            if (activity != null) {
                //If we are hijacked, have no cross profile access and have no
                //existing accounts, launch account insertion directly
                if (DeviceIds.isHijacked() && !ProfileManager.isCrossProfileEnabled(activity) &&
                        accounts.size() == 0) {
                    final ProfileValue profileValue = ProfileManager.getCurrentProfile(activity);
                    AccountIntents.launchInsert(activity, profileValue);
                    activity.finish();
                }

                //Otherwise pass the async stuff we found back up to the fragment
                else if (accounts.size() > 0){
                    // Only non-empty results reach the fragment; createAccountPreference relies on
                    // this because it reads the first key. An empty result otherwise adds nothing.
                    activity.passAccountsToFragment(accounts, profileValue);
                }
            }
        }
    }

}
