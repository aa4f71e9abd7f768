package com.garrobex.hub.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;

import com.garrobex.hub.R;
import com.garrobex.hub.settings.applications.InstalledApplicationsListActivity;
import com.garrobex.hub.ui.InfoListPreference;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import app.device.AccountRefreshConstants;
import app.device.DeviceIds;
import app.intent2.AccountIntents;

import java.util.List;

/**
 * A preference fragment listing the ways to add an account.
 */
public class AccountsPreferenceFragment extends PreferenceFragmentCompat {

    private PreferenceCategory personalProfileCategory;
    private PreferenceCategory workProfileCategory;

    /**
     * True if at least one broadcast receiver resolves for the explicit component. This decides
     * both the text and the click action of every ThirdPartyPreference.
     */
    private boolean isAccountSetupReceiverAvailable(){
        Intent intent = new Intent();
        intent.setComponent(AccountRefreshConstants.accountRefreshReceiver);
        final List<ResolveInfo> resolveInfos =
                getActivity()
                        .getPackageManager().queryBroadcastReceivers
                        (intent, 0);

        return (null != resolveInfos && resolveInfos.size() > 0);
    }

    /**
     * Create the appropriate account preference based on the supplied candidates. If there is
     * more than one candidate, {@link ExistingAccountPreference} is returned to provide the user
     * with a list of candidates to choose from. Otherwise {@link DelegateAccountPreference} is
     * returned for the single candidate.
     *
     * @param context      The application context.
     * @param profileValue The associated profile value of the account.
     * @param candidates    A LongSparseArray containing all the current
     *                     accounts where the key is the account's ID and the value is
     *                     the account's name.
     * @return The appropriate preference.
     */
    private Preference createAccountPreference(Context context, ProfileValue profileValue, LongSparseArray<String> candidates) {
        Preference preference;

        // Precondition: candidates is non-empty, since keyAt(0) needs an entry; the loader passes
        // only non-empty arrays. One account with id 7 yields a delegate preference for 7; two or
        // more yield a picker.
        if (candidates.size() > 1) {
            preference =
                    new ExistingAccountPreference(context, profileValue, candidates);
        } else {
            preference =
                    new DelegateAccountPreference(context, profileValue, candidates.keyAt(0));
        }
        return preference;
    }

    /**
     * Get the {@link ProfileValue} of the work profile.
     *
     * @param context Used to get the {@link ProfileValue}s from the ProfileManager.
     * @return The work profile, or null if there is none.
     */
    private static ProfileValue getWorkProfileValue(Context context) {
        ProfileValue[] profileValues = ProfileManager.getAllProfiles(context);

        // Returns the first managed profile found. If there is none, null is returned and passed
        // on to the work-profile preferences.
        for (ProfileValue profile : profileValues) {
            if (ProfileManager.isManagedProfile(context, profile)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Show the data usage warning for delegate accounts.
     *
     * @param context Used to create the dialog.
     */
    private static void showSharedDataWarning(Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(com.garrobex.hub.R.string.common_ews_data_usage_warning)
                .setCancelable(true)
                .show();
    }

    /**
     * Called at fragment creation. The preference screen is built here with the options to
     * add an account for each profile. The account specific preferences are added later
     * through {@link #addExistingAccounts(LongSparseArray, ProfileValue)}.
     *
     * @param savedInstanceState A reference to a Bundle object that is passed into the
     *                           onCreate method of every Fragment. The Fragment can read it's state
     *                           from here.
     * @param rootKey            The String key of the root preference
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        final Context context = getActivity();

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(root);

        ProfileValue currentProfile = ProfileManager.getCurrentProfile(context);

        boolean isAccountSetupReceiverAvailable = isAccountSetupReceiverAvailable();

        // Without cross-profile access the options sit directly under the root. With it they are
        // grouped per profile, and the categories set below mark that layout for
        // addExistingAccounts.
        if (!ProfileManager.isCrossProfileEnabled(context)) {

            // add account option for the current profile
            Preference addPref = new AddAccountPreference(context, currentProfile);
            root.addPreference(addPref);

            // no third party accounts in hijacked mode
            if (!DeviceIds.isHijacked()) {

                // On a managed profile, 3rd party accounts are only offered up to API 28
                if (!ProfileManager.isManagedProfile(context, currentProfile) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    // add third party option for the current profile
                    Preference addPreferencePref = new ThirdPartyPreference(context, currentProfile, isAccountSetupReceiverAvailable);
                    root.addPreference(addPreferencePref);
                }
            }

        } else {

            // add accounts options for the personal profile
            personalProfileCategory = new PreferenceCategory(context);
            root.addPreference(personalProfileCategory);
            personalProfileCategory.setTitle(com.garrobex.hub.R.string.profile_personal_profile);
            Preference addPref = new AddAccountPreference(context, currentProfile);
            personalProfileCategory.addPreference(addPref);

            // The personal profile gets the third-party option on any API level; only the work
            // profile is capped at P.
            if (!DeviceIds.isHijacked()) {
                Preference addPreferencePref = new ThirdPartyPreference(context, currentProfile, isAccountSetupReceiverAvailable);
                personalProfileCategory.addPreference(addPreferencePref);
            }

            // add accounts options for the work profile
            ProfileValue profileValue = getWorkProfileValue(context);
            // Set together with personalProfileCategory, so a non-null value here implies both
            // exist.
            workProfileCategory = new PreferenceCategory(context);
            root.addPreference(workProfileCategory);
            workProfileCategory.setTitle(com.garrobex.hub.R.string.profile_work_profile);
            Preference addAccountPref = new AddAccountPreference(context, profileValue);
            workProfileCategory.addPreference(addAccountPref);

            // On the work profile, 3rd party accounts are only offered up to API 28
            if (!DeviceIds.isHijacked() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Preference addPreferencePref = new ThirdPartyPreference(context, profileValue, isAccountSetupReceiverAvailable);
                workProfileCategory.addPreference(addPreferencePref);
            }
        }
    }

    /**
     * Called from {@link AddAccountDisambiguatorActivity} once the accounts of a profile have
     * been loaded. This method adds the account specific preferences to the correct location.
     * <p/>
     * * If the profile categories exist, the preference is added to the work category when the
     * accounts are on the managed profile and to the personal category otherwise.
     * * Otherwise the preference is added to the root screen.
     *
     * @param accounts     A LongSparseArray containing all the current Exchange accounts where the
     *                     key is the account's ID, the value is the account's name.
     * @param profileValue The associated profile value of the accounts being passed through.
     */
    void addExistingAccounts(LongSparseArray<String> accounts, ProfileValue profileValue) {
        final Context context = getActivity();

        // Non-null only on the cross-profile layout built in onCreatePreferences, where
        // personalProfileCategory is also set.
        if (workProfileCategory != null) {

            // Results from the two profile tasks may arrive in either order, so placement is
            // decided per call from the profile, not from arrival order.
            if (ProfileManager.isManagedProfile(context, profileValue)) {
                workProfileCategory.addPreference(createAccountPreference(context, profileValue, accounts));
            } else {
                personalProfileCategory.addPreference(createAccountPreference(context, profileValue, accounts));
            }

        } else {
            getPreferenceScreen().addPreference(createAccountPreference(context, profileValue, accounts));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * A dialog for entering the email address of a delegate.
     */
    public static class DelegateInputDialogFragment extends DialogFragment {

        /**
         * The values go into the arguments bundle so they come back with the fragment when it is
         * recreated. The keys must match the reads in the dialog code below.
         */
        static DelegateInputDialogFragment newInstance(ProfileValue profileValue, long id) {
            Bundle args = new Bundle();

            DelegateInputDialogFragment fragment = new DelegateInputDialogFragment();
            args.putLong("account_id", id);
            args.putParcelable("item_profile_value", profileValue);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();

            final Bundle args = getArguments();
            // A missing account_id reads as 0, the Bundle default.
            final long accountId = args.getLong("account_id");
            final ProfileValue profileValue = args.getParcelable("item_profile_value");

            LayoutInflater inflater = LayoutInflater.from(activity);
            final View rootView = inflater.inflate(com.garrobex.hub.R.layout.input_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            TextView title = rootView.findViewById(com.garrobex.hub.R.id.title);
            title.setText(com.garrobex.hub.R.string.add_hub_plus_delegate_email_input_dialog_title);
            builder.setView(rootView);

            final EditText input = rootView.findViewById(com.garrobex.hub.R.id.user_name_input);
            // Not cancelable, so only the Cancel button closes the dialog without an address. The
            // positive listener is left null here and replaced after show().
            builder.setCancelable(false).setPositiveButton(com.garrobex.hub.R.string.ok, null).setNegativeButton(com.garrobex.hub.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();

            dialog.show();

            // getButton returns null until the dialog is shown, so this must follow show().
            // Replacing the listener keeps the dialog open on invalid input, which the default
            // button handler would otherwise dismiss.
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {


                    String email =
                            input.getText().toString().trim();
                    boolean isValidEmail =
                            Patterns.EMAIL_ADDRESS.matcher(email).matches();

                    if (isValidEmail) {
                        dialog.dismiss();
                        AccountIntents.launchCreateAccount(activity, profileValue, accountId,
                                email);
                        activity.finish();
                    } else {
                        // On invalid input the error is shown on the field and the dialog stays
                        // open for another try.
                        input.setError(activity.getString(R.string.analytics_msg_invalid_address));
                    }
                }
            });

            return dialog;
        }
    }

    /**
     * A preference for adding a new account.
     */
    private class AddAccountPreference extends Preference implements Preference.OnPreferenceClickListener {
        private final ProfileValue profileValue;

        /**
         * Constructor.
         *
         * @param profileValue The associated profile of this preference.
         * @param context      The application's context.
         */
        AddAccountPreference(Context context, ProfileValue profileValue) {
            super(context);
            setOnPreferenceClickListener(this);
            setPersistent(false);
            setTitle(R.string.add_hub_plus_account_title);
            setSummary(R.string.add_hub_plus_account_summary);

            this.profileValue = profileValue;
        }

        /**
         * Called when this preference has been clicked.
         *
         * @param preference This instance.
         * @return Returns true to indicate that the click was handled.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Activity activity = AccountsPreferenceFragment.this.getActivity();
            // The host activity finishes right after the launch, so returning does not show this
            // screen again.
            AccountIntents.launchInsert(activity, profileValue);
            activity.finish();
            return true;
        }
    }

    private class ThirdPartyPreference extends Preference implements Preference.OnPreferenceClickListener {
        private final ProfileValue profileValue;
        private final boolean isThirdPartyEnabled;

        /**
         * Constructor.
         *
         * @param context       The application's context.
         * @param profileValue  The associated profile of this preference.
         * @param checkReceiver Whether the account setup receiver is available, which decides
         *                      if the add account option is enabled or disabled.
         */
        ThirdPartyPreference(Context context, ProfileValue profileValue, boolean checkReceiver) {
            super(context);
            setOnPreferenceClickListener(this);
            setPersistent(false);

            setTitle(checkReceiver ? R.string.add_3rd_party_account_title_enabled : R.string.add_3rd_party_account_title_disabled);
            setSummary(checkReceiver ? R.string.add_3rd_party_account_summary_enabled : R.string.add_3rd_party_account_summary_disabled);

            this.profileValue = profileValue;
            isThirdPartyEnabled = checkReceiver;
        }

        /**
         * Called when this preference has been clicked.
         *
         * @param preference This instance.
         * @return Returns true to indicate that the click was handled.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Context context = AccountsPreferenceFragment.this.getActivity();
            // When enabled, starts the installed-applications list in this preference's profile.
            // When disabled, opens the store listing with a view intent in the current context,
            // whatever the profile.
            if (isThirdPartyEnabled) {
                Intent installedApplicationsListIntent = new Intent();
                installedApplicationsListIntent.setClass(context, InstalledApplicationsListActivity.class);
                ProfileManager.startActivity(context, profileValue, installedApplicationsListIntent);
            } else {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.garrobex.infrastructure"));
                context.startActivity(intent);
            }
            return true;
        }
    }

    /**
     * A preference for adding a delegate.
     */
    private class DelegateAccountPreference extends Preference implements Preference.OnPreferenceClickListener, View.OnClickListener {
        private final ProfileValue profileValue;
        private final long accountId;
        private View.OnClickListener clickListener;


        /**
         * Constructor.
         *
         * @param context      The application's context.
         * @param profileValue The associated profile of this preference.
         * @param accountId    The account this preference is associated with.
         */
        DelegateAccountPreference(Context context, ProfileValue profileValue, long accountId) {
            super(context);

            setPersistent(false);
            setLayoutResource(R.layout.icon_preference);
            setTitle(R.string.add_hub_plus_delegate_account_title);
            setSummary(R.string.add_hub_plus_delegate_account_summary);
            setIcon(R.drawable.commonui_ic_info_outline_grey600_24dp);

            this.profileValue = profileValue;
            this.accountId = accountId;

            setOnPreferenceClickListener(this);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSharedDataWarning(AccountsPreferenceFragment.this.getActivity());
                }
            };
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            // Clicks are split between children: the icon shows the data-usage warning and the
            // content area opens the delegate dialog. The layout must contain both
            // android.R.id.icon and android.R.id.content, or these lookups return null and throw.
            holder.itemView.setOnClickListener(null);
            ImageView imageView = holder.itemView.findViewById(android.R.id.icon);
            imageView.setOnClickListener(clickListener);
            holder.itemView.findViewById(android.R.id.content).setOnClickListener(this);

        }

        /**
         * Invoked when the view is clicked.
         *
         * @param view The view which is clicked.
         */
        @Override
        public void onClick(View view) {
            FragmentActivity activity = AccountsPreferenceFragment.this.getActivity();
            //Confirmed we want to launch a dialog fragment to get email address
            DelegateInputDialogFragment dialog = DelegateInputDialogFragment.
                    newInstance(profileValue, accountId);
            // Uses the same tag as the picker dialog in ExistingAccountPreference.
            dialog.show(activity.getSupportFragmentManager(), "SharedDelegateInput");
        }

        /**
         * Called when this preference has been clicked.
         *
         * @param preference This instance.
         * @return Returns true to indicate that the click was handled.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Consumes the row click without acting; the dialog opens only through the content
            // view listener set in onBindViewHolder.
            return true;
        }
    }

    /**
     * A preference for selecting from a list of possible delegates to connect an account to.
     */
    private class ExistingAccountPreference extends InfoListPreference implements Preference.OnPreferenceChangeListener,
            InfoListPreference.InfoClickListener {

        private final ProfileValue profileValue;

        /**
         * Constructor.
         *
         * @param context      The application's context.
         * @param profileValue The associated profile of this preference.
         * @param accounts     The list of possible accounts related to this preference.
         */
        ExistingAccountPreference(Context context, ProfileValue profileValue, LongSparseArray<String> accounts) {
            super(context);
            this.profileValue = profileValue;

            setPersistent(false);

            setKey(Long.toString(profileValue.serialNumber));

            setInfoClickListener(this);
            setInfoIconVisible(true);

            setTitle(R.string.add_hub_plus_delegate_account_title);
            setSummary(R.string.add_hub_plus_delegate_account_summary);
            setDialogTitle(R.string.add_hub_plus_delegate_existing_account_dialog_title);

            setOnPreferenceChangeListener(this);

            // The two arrays are parallel by index, in ascending id order. For example, accounts
            // {12:"Work", 40:"Home"} gives names ["Work","Home"] and ids ["12","40"].
            CharSequence[] names = new CharSequence[accounts.size()];
            CharSequence[] ids = new CharSequence[accounts.size()];

            for (int i = 0; i < accounts.size(); i++) {
                ids[i] = Long.toString(accounts.keyAt(i));
                names[i] = accounts.valueAt(i);
            }

            setEntries(names);
            setEntryValues(ids);
        }

        /**
         * Called when the information icon is clicked.
         */
        @Override
        public void onInfoClick(View view) {
            showSharedDataWarning(AccountsPreferenceFragment.this.getActivity());
        }

        /**
         * Called when a preference has been changed by the user. The preference is not
         * yet updated at this time.
         *
         * @param preference This instance.
         * @param newValue   The value that preference is to be changed to.
         * @return Return true to update the state of the preference with the new value
         * provided.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            FragmentActivity activity = AccountsPreferenceFragment.this.getActivity();
            DelegateInputDialogFragment dialog = DelegateInputDialogFragment.newInstance
                    (profileValue, Long.parseLong((String) newValue));
            dialog.show(activity.getSupportFragmentManager(), "SharedDelegateInput");
            return true;
        }
    }

}
