/*
 * Lets the user choose one of the device profiles and reports the choice to the hosting activity,
 * which must implement ProfileSelectDialogHandler. showProfileSelectDialog calls the handler
 * directly when there is exactly one profile, and otherwise shows ProfileSelectDialogFragment,
 * whose positive button reports the highlighted profile. The type argument travels through the
 * fragment arguments and selects a row of dialog texts. The highlighted index survives recreation
 * through the saved state.
 */
package app.intent2;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.log.Logger;
import app.res2.StringIds;
import app.res2.ThemeResources;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.base.Preconditions;

/**
 * Utility class for selecting a profile to use among the current available profiles.
 */
public final class ProfileSelectDialogUtil {

    private static final String LOG_TAG = "ProfileSelectDialogUtil";

    /**
     * Rows are indexed by type (0 or 1), and the columns are the title, positive button and
     * negative button string ids; any other type makes onCreateDialog throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[][] optionResourceIds = new int[][] {
            {StringIds.profileSelectTitle, StringIds.profileSelectPositive, StringIds.profileSelectNegative},
            {StringIds.profileSelectSecondaryTitle, StringIds.profileSelectSecondaryPositive, StringIds.profileSelectNegative},
    };

    /**
     * Shows a dialog to select a 'ProfileValue' from the currently available profiles. If more
     * than one profile is available, a dialog will be shown to pick a profile. Once
     * selected, the callback {@link ProfileSelectDialogHandler#onProfileSelected(ProfileValue)}
     * will be called. If only one available profile exists on the device, the callback will
     * be called directly without the need to show a dialog.
     *
     * @param activity The activity to attach the fragment.
     * @param type The index of the title and button resources to use in the dialog.
     */
    public static void showProfileSelectDialog(final Activity activity, final int type) {
        PreconditionUtils.checkNotNullWithMessage(activity, "Activity cannot be null.");
        // Checked up front because the single-profile path casts the activity to the handler
        // without any further check.
        Preconditions.checkArgument(activity instanceof ProfileSelectDialogHandler,
                "Activity must implement ProfileSelectDialogHandler.");

        ProfileValue[] profiles = ProfileManager.getProfiles(activity);

        if (profiles.length > 1) {
            // Reuses a fragment already registered under the tag and shows it only if it is not
            // yet added, so repeated calls do not stack dialogs.
            ProfileSelectDialogFragment dialog = (ProfileSelectDialogFragment)
                    activity.getFragmentManager().findFragmentByTag(ProfileSelectDialogFragment.TAG);
            if (dialog == null) {
                dialog = ProfileSelectDialogFragment.newInstance(type);
            }
            if (!dialog.isAdded()) {
                dialog.show(activity.getFragmentManager(), ProfileSelectDialogFragment.TAG);
            }
        } else if (profiles.length > 0) {
            ProfileSelectDialogHandler handler = (ProfileSelectDialogHandler) activity;
            handler.onProfileSelected(profiles[0]);
        } else {
            // With no profiles, nothing is shown and the handler is not called.
            Logger.warn(LOG_TAG, "No profile available to add a new account to.");
        }
    }

    /**
     * An interface to handle profile selection events.
     */
    public interface ProfileSelectDialogHandler {
        /**
         * Called when a profile has been selected.
         *
         * @param profile The selected profile.
         */
        void onProfileSelected(ProfileValue profile);
    }

    public static class ProfileSelectDialogFragment extends DialogFragment {

        private static final String TAG = "ProfileSelectDialogFragment";

        private static final String KEY_TYPE =
                "profile_select_dialog_fragment.type";
        private static final String KEY_SELECTED_INDEX =
                "profile_select_dialog_fragment.selected_index";

        /**
         * Loaded in onCreateDialog, so a position picked in the list lines up with the labels
         * built from the same array.
         */
        private ProfileValue[] profiles;
        /**
         * The row highlighted in the list; it starts at the first profile and is the one the
         * positive button reports.
         */
        private int selectedIndex = 0;

        /**
         * Labels are built in profile order, so list position i names profiles[i].
         */
        private static CharSequence[] buildProfileLabels(Context context, ProfileValue[] profiles) {
            final CharSequence[] labels = new CharSequence[profiles.length];

            for (int i = 0; i < profiles.length; i++) {
                labels[i] = ProfileManager.getProfileLabel(context, profiles[i]);
            }
            return labels;
        }

        public static ProfileSelectDialogFragment newInstance(int type) {
            ProfileSelectDialogFragment fragment = new ProfileSelectDialogFragment();
            Bundle args = new Bundle();
            args.putInt(KEY_TYPE, type);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Restores the highlighted row after recreation, such as a rotation, so the user's
            // pick is kept.
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTED_INDEX)) {
                selectedIndex = savedInstanceState.getInt(KEY_SELECTED_INDEX);
            }

            Bundle args = getArguments();
            final int type = args.getInt(KEY_TYPE);
            // Profiles are fetched again here rather than passed in the arguments, so the list
            // reflects the device at the time the dialog is created.
            profiles = ProfileManager.getProfiles(getActivity());
            CharSequence[] labels = buildProfileLabels(getActivity(), profiles);

            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
            		getActivity(), ThemeResources.dialogTheme);
            return dialogBuilder.setTitle(optionResourceIds[type][0])
                    .setSingleChoiceItems(labels, selectedIndex,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Tapping a row only records it; nothing is reported until the
                                    // positive button is pressed.
                                    selectedIndex = which;
                                }
                            })
                    .setPositiveButton(optionResourceIds[type][1],
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The activity is looked up at click time rather than
                                    // captured, and it is checked with instanceof, so a host that
                                    // is not a handler only causes a logged warning.
                                    Activity activity = getActivity();
                                    if (activity instanceof ProfileSelectDialogHandler) {
                                        ProfileSelectDialogHandler handler =
                                                (ProfileSelectDialogHandler) activity;
                                        handler.onProfileSelected(profiles[selectedIndex]);
                                    } else {
                                        Logger.warn(TAG,
                                                "Could not notify profile selection. Activity " +
                                                        "is not an instanceof " +
                                                        "ProfileSelectDialogHandler.");
                                    }
                                }
                            })
                    .setNegativeButton(optionResourceIds[type][2], null)
                    .create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Persists the highlighted row so onCreateDialog can restore it.
            outState.putInt(KEY_SELECTED_INDEX, selectedIndex);
        }
    }

}
