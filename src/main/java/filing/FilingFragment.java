/*
 * Bottom-sheet dialog that offers folders for filing one item or a batch of multiselected items,
 * driven by the Intent passed to newInstance. onCreate reads the arguments and gathers
 * suggestions, either from the intent's own extras or, for a batch, as the intersection of every
 * item's suggestions. It then runs the quick-file path, or opens the full folder picker instead of
 * the sheet when nothing is suggested. Otherwise onCreateDialog lists each suggestion plus an
 * open-all-folders entry. A tap either starts the filing service with the chosen destination or
 * opens the folder picker. The intent, suggestions and profile fields are filled by readArguments
 * and read by the later steps.
 */
package filing;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import app.bootstrap.QuickFileUtils;
import app.log.Logger;
import app.theme.ThemeManager;

import com.garrobex.folder.service.FolderSuggestionValue;
import com.garrobex.hub.R;
import com.garrobex.hub.folders.FolderActivity;
import com.garrobex.hub.folders.PimFolder;
import com.garrobex.hub.ui.FilingIntentActivity;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.bottomsheet.BottomSheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Enables filing of selected items to chosen folder
 */
public class FilingFragment extends DialogFragment {

    /**
     * Item ids: the open-all-folders entry uses 1, and suggestion i uses 100 + i. Any id of 100 or
     * more therefore maps back to a list index by subtracting FIRST_SUGGESTED_FOLDER_BUTTON.
     */
    private static final int FETCH_ALL_FOLDERS_BUTTON = 1;
    private static final int FIRST_SUGGESTED_FOLDER_BUTTON = 100;

    /**
     * Null when the extras carried no suggestions; a null or empty list makes onCreate skip the
     * sheet.
     */
    private ArrayList<FolderSuggestionValue> suggestedFolders;
    /**
     * Profile the filing service is started under; for a batch it can come from the items,
     * otherwise it comes from the arguments.
     */
    private ProfileValue profileValue;
    private Intent intent;


    /**
     * Builds quick file intent and starts it.
     */
    private void launchQuickFile(Context context, long accountId) {
        // Embeds the original intent under intent_key and marks the launch as a
        // destination-configuration request for this account; request code 7 identifies the
        // result.
        Intent intentLaunch = new Intent(context, FolderActivity.class);
        intentLaunch.setAction("com.garrobex.intent.action.PIM_ITEM_ACTION_QUICK_FILE");
        intentLaunch.putExtra("intent_key", intent);
        intentLaunch.putExtra("account_id", accountId);
        intentLaunch.putExtra("quick_file_dest_config", true);
        try {
            ProfileManager.startActivityForResult(getActivity(),
                ProfileManager.getCurrentProfile(context),
                intentLaunch,
                7, null);
        } catch (ActivityNotFoundException e) {
            // A missing target activity is only logged; the user gets no feedback.
            Logger.warn("FilingFragment", e.toString());
        }
    }

    /**
     * Calculates common suggestions across several different arrays of suggestions
     */
    private ArrayList<FolderSuggestionValue> collectSuggestions(
        ArrayList<MenuItemDetails> _menuItemDetails) {

        // Starts null, so the first item with an intent supplies the initial list, and each later
        // item narrows it through retainCommon. Example: items suggesting {A, B} and {B, C} leave
        // {B}.
        ArrayList<FolderSuggestionValue> commonSuggestions = null;

        if(null != _menuItemDetails) {

            for(MenuItemDetails _menuItemDetail : _menuItemDetails) {

                Intent intent = _menuItemDetail.getIntent();
                ProfileValue profile = _menuItemDetail.getProfile();
                if(null != intent) {
                    Bundle extras = intent.getExtras();
                    if(null == commonSuggestions) {
                        commonSuggestions = readSuggestions(extras);
                    }
                    else {
                        ArrayList<FolderSuggestionValue> itemSuggestions = readSuggestions(extras);
                        // An item without suggestions counts as an empty list, which removes every
                        // folder from the common set.
                        commonSuggestions = retainCommon(commonSuggestions,
                            null != itemSuggestions ? itemSuggestions : new ArrayList<FolderSuggestionValue>());
                    }
                    // The profile of the last item that carries one is kept, and readArguments
                    // then leaves it in place of the argument profile.
                    if(null != profile) {
                        if((null == profileValue) || (profileValue != profile)) {
                            profileValue = profile;
                        }
                    }
                }
            }
        }
        return commonSuggestions;
    }


    /**
     * Factory method to retrieve suggestions array from bundle.
     */
    private ArrayList<FolderSuggestionValue> readSuggestions(Bundle bundle) {

        ArrayList<FolderSuggestionValue> suggestions = null;
        Bundle infra;

        if(null != bundle) {
            // Both bundles get the class loader of the suggestion type before reading; without it,
            // unmarshalling the parcelable suggestions can fail.
            bundle.setClassLoader(FolderSuggestionValue.class.getClassLoader());
            // The list sits in a nested bundle stored under the same key as the list inside it.
            // Null is returned when either bundle is missing.
            infra = bundle.getBundle("com.garrobex.infrastructure.suggested_folders");
            if(null != infra) {
                infra.setClassLoader(FolderSuggestionValue.class.getClassLoader());
                suggestions = infra.getParcelableArrayList("com.garrobex.infrastructure.suggested_folders");
            }
        }
        return suggestions;
    }

    private void fileToSuggestedFolder(FolderSuggestionValue folderSuggestion) {

        Activity activity = getActivity();

        if(null != activity) {

            // Works on a copy, so the destination extras and explicit component do not alter the
            // intent used by the sheet's other actions.
            Intent intentLaunch = new Intent(intent);

            intentLaunch.putExtra("account_id", folderSuggestion.accountId);
            intentLaunch.putExtra("dst_folder_id", folderSuggestion.folderId);
            intentLaunch.putExtra("folder_name", folderSuggestion.folderName);
            intentLaunch.putExtra("folder_type", folderSuggestion.folderType);

            intentLaunch.setComponent(new ComponentName("com.garrobex.infrastructure",
                    "com.garrobex.email.service.EmailIntentService"));

            // Started as a foreground service under profileValue, which for a batch may be the
            // last item's profile.
            ProfileManager.startForegroundService(activity, profileValue, intentLaunch);

            // Only a single-item filing aimed at FilingIntentActivity closes that activity, with
            // result code 3; batch filing leaves the host open.
            if(!TextUtils.equals(intent.getAction(), "com.garrobex.intent.action.PIM_BATCH_MULTISELECT_ACTION")) {
                if (FilingIntentActivity.class.getName().
                        equals(intent.getComponent().getClassName())) {
                    activity.setResult(3);
                    activity.finish();
                }
            }
        }
    }

    private void openFolderPicker() {
        Activity activity = getActivity();

        if(null != activity) {
            // For a batch, the stored intent itself is retargeted and started, while a single item
            // is sent as a copy. Either way the activity, not this fragment, receives the result
            // for request code 1001.
            if(TextUtils.equals(intent.getAction(),"com.garrobex.intent.action.PIM_BATCH_MULTISELECT_ACTION")) {
                intent.setComponent(new ComponentName("com.garrobex.hub", FolderActivity.class.getName()));
                activity.startActivityForResult(intent, 1001);
            }
            else {
                Intent intentLaunch = new Intent(intent);
                intentLaunch.setComponent(new ComponentName("com.garrobex.hub", FolderActivity.class.getName()));
                activity.startActivityForResult(intentLaunch, 1001);
            }
        }
    }

    private void performQuickFile() {
        Context context;

        context = getActivity().getApplicationContext();
        // Defaults to -1 when the intent carries no account id.
        long id = intent.getLongExtra("account_id", -1L);
        PimFolder quickFileFolder = QuickFileUtils.getQuickFileFolder(context, id);

        // A configured folder that is not visible in the list gets the item filed at once. A
        // visible folder shows a toast naming it, saves the folder names and reopens destination
        // configuration. Having no folder at all also reopens destination configuration.
        if(null!=quickFileFolder) {
            if(!quickFileFolder.isVisibleInList()) {
                QuickFileUtils.sendQuickFileIntent(context, intent, quickFileFolder);
            } else {
                String toastMessage = getString(R.string.target_folder_restriction_message,
                        quickFileFolder.getDisplayName());
                Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();
                QuickFileUtils.saveQuickFileFolderNames(context, id, profileValue);
                launchQuickFile(context, id);
            }
        } else {
            launchQuickFile(context, id);
        }
    }

    /**
     * Factory to create new fragment instance
     */
    public static FilingFragment newInstance(Intent intent, ProfileValue profile) {
        FilingFragment fragment = new FilingFragment();
        Bundle bundle = new Bundle();
        // The intent is copied before storing, so later changes by the caller do not reach the
        // fragment's arguments.
        bundle.putParcelable("intent_key", new Intent(intent));
        bundle.putParcelable("profile_value_key", profile);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void readArguments() {

        // Batch intents gather suggestions across the multiselect item list, and any other intent
        // reads its own. A missing arguments bundle, intent or extras is only logged and leaves
        // those fields unset.
        if(null != getArguments()) {
            intent = getArguments().getParcelable("intent_key");
            if(null != intent) {
                Bundle extras = intent.getExtras();
                if(null != extras) {
                    if (TextUtils.equals(intent.getAction(), "com.garrobex.intent.action.PIM_BATCH_MULTISELECT_ACTION")) {
                        suggestedFolders = collectSuggestions(extras.getParcelableArrayList("com.garrobex.menu.service.multiselect"));
                    } else {
                        suggestedFolders = readSuggestions(extras);
                    }
                }
                else {
                    Logger.debug("FilingFragment", "Extras are NULL");
                }
            }
            else {
                Logger.debug("FilingFragment", "Intent is NULL");
            }
            // Checked after collectSuggestions, so a profile found on the batch items takes
            // precedence over the one passed to newInstance.
            if (null == profileValue) {
                profileValue = getArguments().getParcelable("profile_value_key");
            }
        }
        else {
            Logger.debug("FilingFragment", "Arguments are NULL");
        }
    }

    /**
     * Extracts common items in two different arrays of suggestions
     */
    private ArrayList<FolderSuggestionValue> retainCommon(
        ArrayList<FolderSuggestionValue> list1,
        ArrayList<FolderSuggestionValue> list2) {

        // Keeps in list1, in place, only the suggestions whose folderId occurs in list2, and
        // returns list1. Each match is removed from list2, so one list2 entry pairs with at most
        // one list1 entry: list1 [A, A] against list2 [A] keeps only the first A. Both lists are
        // modified.
        Iterator<FolderSuggestionValue> iterator1 = list1.iterator();

        while(iterator1.hasNext()){
            FolderSuggestionValue folderSuggestion1 = iterator1.next();

            boolean found = false;
            Iterator<FolderSuggestionValue> iterator2 = list2.iterator();
            while (iterator2.hasNext()) {
                FolderSuggestionValue suggestionValue2 = iterator2.next();
                if (suggestionValue2.folderId.equals(folderSuggestion1.folderId)) {
                    found = true;
                    iterator2.remove();
                    break;
                }
            }
            if (!found) {
                iterator1.remove();
            }
        }

        return list1;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);

        Activity activity = getActivity();
        if(null != activity) {
            // Cancelling the sheet also closes the host when the intent was aimed at
            // FilingIntentActivity.
            if (FilingIntentActivity.class.getName().
                    equals(intent.getComponent().getClassName())) {
                activity.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        // Has to run before the intent is read below, since it fills intent, suggestions and
        // profile.
        readArguments();

        // Quick file never shows the sheet: the work is done here, and then the host activity
        // finishes or the fragment dismisses itself.
        if(TextUtils.equals(intent.getAction(),
                "com.garrobex.intent.action.PIM_ITEM_ACTION_QUICK_FILE")) {
            performQuickFile();
            Map<String, Integer> extras = new HashMap<>();
            extras.put("pending_action", 19);
            if (activity instanceof FilingIntentActivity) {
                activity.finish();
            } else {
                dismiss();
            }
        }
        else {
            // With nothing to suggest, the sheet is skipped and the full folder picker opens
            // directly.
            if (null == suggestedFolders || suggestedFolders.size() == 0) {
                openFolderPicker();
                dismiss();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        ThemeManager themeManager = ThemeManager.getInstance(activity);
        Drawable dropDownArrowDrawable = getResources().getDrawable(R.drawable.ic_launch_black_24dp);

        // In the light flavour, the launch arrow icon is tinted grey.
        if (themeManager.isLightFlavourActive(activity)) {
            dropDownArrowDrawable.setTint(getResources().getColor(R.color.Grey_600));
        }

        BottomSheet.Builder dialog;

        // The batch and single-item sheets differ only in the separator before the
        // open-all-folders entry.
        if (TextUtils.equals(intent.getAction(), "com.garrobex.intent.action.PIM_BATCH_MULTISELECT_ACTION")) {

            dialog = new BottomSheet.Builder(
                getActivity(), !themeManager.isLightFlavourActive(activity) ? R.style.BottomSheet_Dialog : R.style.Hub_BottomSheet_Dialog_Dark)
                .setTitle(R.string.dialog_title_filing);

            if (null != suggestedFolders) {
                for (int i = 0; i < suggestedFolders.size(); i++) {
                    dialog.addItem(i + 100, getActivity().getDrawable(R.drawable.ic_menu_move_to_holo_light), suggestedFolders.get(i).folderName);
                }
            }
            dialog.addItem(FETCH_ALL_FOLDERS_BUTTON, dropDownArrowDrawable, getString(R.string.dialog_action_open_folders));
        } else {
            dialog = new BottomSheet.Builder(
                getActivity(), !themeManager.isLightFlavourActive(activity) ? R.style.BottomSheet_Dialog : R.style.Hub_BottomSheet_Dialog_Dark)
                .setTitle(R.string.dialog_title_filing);

            if (null != suggestedFolders) {
                for (int i = 0; i < suggestedFolders.size(); i++) {
                    dialog.addItem(i + 100, getActivity().getDrawable(R.drawable.ic_menu_move_to_holo_light), suggestedFolders.get(i).folderName);
                }
            }
            dialog.addSeparator().addItem(FETCH_ALL_FOLDERS_BUTTON, dropDownArrowDrawable, getString(R.string.dialog_action_open_folders));
        }

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // Example: a tap on id 102 files to suggestedFolders.get(2), and id 1 opens the
                // picker.
                if (null != suggestedFolders &&
                        id >= FIRST_SUGGESTED_FOLDER_BUTTON) {
                    fileToSuggestedFolder(suggestedFolders.get(id - FIRST_SUGGESTED_FOLDER_BUTTON));
                } else if (id == FETCH_ALL_FOLDERS_BUTTON) {
                    openFolderPicker();
                } else {
                    Logger.debug("FilingFragment", "Unknown dialog action!");
                }
            }
        };
        dialog.setOnClickListener(listener);

        return dialog.create();
    }
}
