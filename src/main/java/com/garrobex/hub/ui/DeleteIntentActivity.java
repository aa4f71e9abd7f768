/*
 * Turns a delete request into a start of the target app's service, after an optional confirmation
 * dialog. onCreate starts a DeleteThread that builds DeleteParams and stores them in the shared
 * volatile field, then signals DeleteHandler on the main thread. The handler finishes when no
 * target is known, and otherwise calls showDeleteConfirmation. Dialog callbacks set the delete
 * mode and reach deleteMessages, which groups bulk items per target service.
 */
package com.garrobex.hub.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garrobex.hub.R;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.bootstrap.DeleteDialogs;
import app.bootstrap.PermissionUtils;
import app.log.Logger;
import app.theme.ThemeFlavour;
import app.theme.ThemeManager;

/**
 * Intermediary activity that receives a delete request and, depending on the
 * delete confirmation settings, displays a confirmation dialog. Once the
 * dialog is handled, the intent is recreated and sent to the target
 * application's service.
 */
public class DeleteIntentActivity extends Activity implements DeleteDialogs.DeleteDialogHost {
    private static final String TAG = "DeleteIntentActivity";
    /**
     * Written by DeleteThread and read later on the main thread; volatile so the handler sees the
     * finished object. onConfirm and buildTargetIntent also rewrite its mode.
     */
    private volatile DeleteParams params;
    /**
     * True when the request's action is the batch multiselect action; set in onCreate before the
     * thread starts, which is what lets DeleteThread read it.
     */
    private boolean bulkMode;

    /**
     * Builds DeleteParams off the main thread, then posts message 0 to the activity's handler. It
     * holds the activity weakly and stops if it has been collected.
     */
    private static class DeleteThread extends Thread {

        private final Context appContext;
        private final Intent requestIntent;
        private final WeakReference<DeleteIntentActivity> activityRef;

        DeleteThread(Context appContext, Intent requestIntent, DeleteIntentActivity activity) {
            this.appContext = appContext;
            this.requestIntent = requestIntent;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            DeleteIntentActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            Intent deleteIntent = requestIntent;

            // In bulk mode, params come from the first selected item's intent rather than the
            // request; with an absent or empty list the request intent is used as is.
            if (activity.bulkMode) {
                ArrayList<MenuItemDetails> items =  deleteIntent.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
                if (items != null && items.size () > 0) {
                    MenuItemDetails itemDetails = items.get(0);
                    deleteIntent = itemDetails.getIntent();
                }
            }
            activity.params = new DeleteParams(appContext, deleteIntent);

            // handler was created in onCreate on the main thread, so handleMessage runs there and
            // can show dialogs.
            activity.handler.sendEmptyMessage(0);
        }
    }

    private static class DeleteHandler extends Handler {
        private final WeakReference<DeleteIntentActivity> activityRef;

        public DeleteHandler(DeleteIntentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            DeleteIntentActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Both target package and service are needed to build the component, so missing either
            // ends the activity without a dialog.
            if ((activity.params == null) || (activity.params.targetPackage == null)
                    || (activity.params.targetService == null)) {

                activity.finish();

            } else {
                activity.showDeleteConfirmation();
            }
        }
    }

    private DeleteHandler handler;

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(baseContext);
        ThemeManager tm = ThemeManager.getInstance(this);

        // Three flavours are registered: dark maps to CustomActivityTheme, light to
        // ComposeTheme_Dark, and the system flavour to CustomActivityTheme with ComposeTheme_Dark
        // as its night style.
        tm.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(tm.getDarkFlavour(), R.style.CustomActivityTheme).build());

        tm.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(tm.getLightFlavour(), R.style.ComposeTheme_Dark).build());

        // Theme flavours for "System"
        tm.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(getResources().getString(R.string.theme_flavour_system), R.style.CustomActivityTheme)
                .setNightStyleRes(R.style.ComposeTheme_Dark)
                .build());

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PermissionUtils.ensurePermissions(this)) {
            finish();
        }
        else {
            Context appContext = getApplicationContext();
            handler = new DeleteHandler(this);

            Intent deleteIntent = getIntent();
            // Example: action PIM_BATCH_MULTISELECT_ACTION gives bulkMode true; any other or null
            // action gives false, since equals is called on the constant.
            bulkMode = "com.garrobex.intent.action.PIM_BATCH_MULTISELECT_ACTION".equals(deleteIntent.getAction());

            Thread t = new DeleteThread(appContext, deleteIntent, this);
            // The thread is started last, after handler and bulkMode are set, because run reads
            // both.
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
    }

    /**
     * Based on the processed message parameters determine what type of dialog
     * should be shown to the user.
     */
    private void showDeleteConfirmation() {

        // Order matters: the prompt case comes first and does not need confirmEnabled, while each
        // later case does. Example: mode PROMPT, single dialog true, simple and text false shows
        // the prompt even with confirmation off. If nothing matches, deletion runs at once.
        if (params.mode == DeleteDialogs.DeleteOnMode.PROMPT && params.showSingleDialog
                && !params.simpleDialog && !params.showTextDialog) {
            confirmDialog = DeleteDialogs.showPromptDialog(this);
        } else if (params.confirmEnabled && params.showConversationDialog) {
            hintDialog = DeleteDialogs.showDeleteDialog(this, R.string.delete_conversation_hint);
        } else if (params.confirmEnabled && params.showSingleDialog && !params.showTextDialog) {
            hintDialog = DeleteDialogs.showDeleteDialog(this, R.string.delete_hint);
        } else if (params.confirmEnabled && params.showTextDialog) {
            hintDialog = DeleteDialogs.showDeleteDialogWithTitle(this, R.string.delete_text_message_message, R.string.delete_text_message_hint);
        } else {
            onDelete(true);
        }
    }

    /**
     * Dialog for per message deletion
     */
    private DeleteDialogs.DeleteDialog hintDialog;
    /**
     * deleteMessages checks these two fields: when a dialog was shown, it does not call finish
     * itself.
     */
    private DeleteDialogs.PromptDialog confirmDialog;

    @Override
    public void onPromptDismissed() {
        finish();
    }
    @Override
    public void onDelete(boolean triggeredByPrompt) {
        deleteMessages(params, triggeredByPrompt);
    }
    /**
     * Only records a cancelled result; it does not finish the activity.
     */
    @Override
    public void onCancel() {
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Callback from the {@link DeleteDialogs.DeleteDialogHost} dismissal. This will call
     * deleteMessages to continue the operation.
     */
    @Override
    public void onConfirm(boolean isPrompt, int buttonId) {
        // The hub-only button selects HUB_ONLY; any other button id selects HUB_AND_SERVER. Only a
        // prompt choice is persisted through saveDeleteOnMode.
        params.mode = buttonId == R.id.btn_delete_from_hub
                ? DeleteDialogs.DeleteOnMode.HUB_ONLY
                : DeleteDialogs.DeleteOnMode.HUB_AND_SERVER;
        if (isPrompt) {
            DeleteDialogs.saveDeleteOnMode(this, params.mode);
        }
        onDelete(false);
    }

    /**
     * Snapshot of delete settings and request extras. mode starts from the saved delete-on setting
     * for accountName and may be overwritten later.
     */
    static class DeleteParams {
        public boolean confirmEnabled;
        public String accountName;
        public DeleteDialogs.DeleteOnMode mode;
        public boolean showSingleDialog;
        public boolean showConversationDialog;
        public boolean localDelete;
        public boolean simpleDialog;
        public boolean showTextDialog;
        public String targetPackage;
        public String targetService;

        public DeleteParams(final Context context, final Intent requestIntent) {

            SettingsPreferences sp = new SettingsPreferences(context);
            confirmEnabled = sp.isConfirmDeleteMessage();
            accountName = sp.getDeleteOn();
            mode = DeleteDialogs.getDeleteOnMode(context, accountName);

            // Absent extras default to showing the single-message dialog and to false for every
            // other flag; target package and service stay null when absent.
            showSingleDialog = requestIntent.getBooleanExtra("show_single_message_delete_dialog", true);
            showConversationDialog = requestIntent.getBooleanExtra("show_conversation_delete_dialog", false);
            localDelete = requestIntent.getBooleanExtra("is_local_delete", false);
            simpleDialog = requestIntent.getBooleanExtra("simple_delete_dialog", false);
            showTextDialog = requestIntent.getBooleanExtra("show_text_message_delete_dialog", false);
            targetPackage = requestIntent.getStringExtra("target_delete_package");
            targetService = requestIntent.getStringExtra("target_delete_service");
        }
    }

    /**
     * Services listed here get one batch intent carrying many items; deleteMessages sends any
     * other service one intent per item.
     */
    private static final ArrayList<String> BULK_CAPABLE_SERVICES = new ArrayList<String>(
            Arrays.asList("com.garrobex.email.service.EmailIntentService"));

    /**
     * Builds the target intent straight from a request and its own target extras, without showing
     * any dialog.
     */
    public static Intent buildDeleteIntent(Context context, Intent srcIntent) {
        DeleteParams params = new DeleteParams(context, srcIntent);
        return buildTargetIntent(params, srcIntent, params.targetPackage, params.targetService);
    }

    /**
     * Copies the source's filter fields and all extras, points the copy at
     * targetPackage/targetService, and encodes the mode in is_local_delete. It may overwrite
     * params.mode, which callers share.
     */
    static Intent buildTargetIntent(DeleteParams params, Intent srcIntent, String targetPackage, String targetService) {
        Bundle extras = srcIntent.getExtras();

        // Set up new intent for a target application's service
        // Preserve original filter data
        Intent targetIntent = srcIntent.cloneFilter();
        targetIntent.setComponent(new ComponentName(targetPackage, targetService));
        targetIntent.putExtras(extras);
        // Without the single-message dialog the saved mode is ignored and the request's own local
        // flag decides: is_local_delete true gives HUB_ONLY, otherwise HUB_AND_SERVER.
        if (!params.showSingleDialog) {
            if (params.localDelete) {
                params.mode = DeleteDialogs.DeleteOnMode.HUB_ONLY;
            } else {
                params.mode = DeleteDialogs.DeleteOnMode.HUB_AND_SERVER;
            }
        }
        // Update current Intent with new extra
        if (params.mode == DeleteDialogs.DeleteOnMode.HUB_ONLY) {
            targetIntent.putExtra("is_local_delete", true);
        } else if (params.mode == DeleteDialogs.DeleteOnMode.HUB_AND_SERVER) {
            targetIntent.putExtra("is_local_delete", false);
        }
        return targetIntent;
    }

    private static void executeSingleIntent(Context context, Intent reqIntent, DeleteParams params) {
        String targetPackage = reqIntent.getStringExtra("target_delete_package");
        String targetService = reqIntent.getStringExtra("target_delete_service");
        Intent targetIntent = buildTargetIntent(params, reqIntent, targetPackage, targetService);
        // The profile comes from the item_profile_value extra when present; otherwise the current
        // profile is used.
        ProfileValue targetProfile = targetIntent.getParcelableExtra("item_profile_value");
        if ( targetProfile == null) {
            targetProfile = ProfileManager.getCurrentProfile(context);
        }
        Logger.info(TAG, "executeSingleIntent profile %s  intent %s", targetProfile, targetIntent);
        ProfileManager.startForegroundService(context, targetProfile, targetIntent);
    }

    /**
     * Sends one batch multiselect intent per component, carrying all of its items, and starts it
     * under the first item's profile or the current profile.
     */
    private static void executeBulkIntents(Context context, Map<ComponentName, ArrayList<MenuItemDetails>> retBuckets) {
        if(retBuckets.size() > 0) {
            for (Map.Entry<ComponentName, ArrayList<MenuItemDetails>> entry : retBuckets.entrySet()) {
                ComponentName cn = entry.getKey();
                ArrayList<MenuItemDetails> bucketDetails = entry.getValue();
                if( bucketDetails.size() > 0) {
                    Intent serviceIntent = new Intent("com.garrobex.intent.action.PIM_BATCH_MULTISELECT_ACTION");
                    serviceIntent.setComponent(cn);
                    serviceIntent.putParcelableArrayListExtra("com.garrobex.menu.service.multiselect", bucketDetails);
                    // Use the profile of the first item.
                    ProfileValue targetProfile = bucketDetails.get(0).getProfile();
                    if(targetProfile == null) {
                        targetProfile = ProfileManager.getCurrentProfile(context);
                    }
                    Logger.info(TAG, "executeBulkComponents profile %s  intent %s", targetProfile, serviceIntent);
                    ProfileManager.startForegroundService(context, targetProfile, serviceIntent);
                }
                else {
                    Logger.warn(TAG, "outMenuItemDetails.size() is zero");
                }
            }
        }
    }

    /**
     * Reads the request again via getIntent, so the per-item target extras decide routing.
     * Example: three selected items, two aimed at the email service in one package and one at
     * another service, give one batch intent holding two items plus one single start.
     */
    public void deleteMessages(DeleteParams params, boolean dateBasedDeletion) {
        Logger.info(TAG, "deleteMessages isBulkIncoming %b", bulkMode);
        Intent reqIntent = getIntent();

        if (reqIntent != null) {
            if (bulkMode) {
                final ArrayList<MenuItemDetails> multiSelectDetails = reqIntent.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
                Map<ComponentName, ArrayList<MenuItemDetails>> retBuckets = new HashMap<>();
                for (MenuItemDetails mItemDetails : multiSelectDetails) {
                    Intent reqItemIntent = mItemDetails.getIntent();
                    if (reqItemIntent != null) {
                        String targetPackage = reqItemIntent.getStringExtra("target_delete_package");
                        String targetService = reqItemIntent.getStringExtra("target_delete_service");
                        if (targetPackage == null || targetService == null) {
                            Logger.warn(TAG, "package or targetServiceName is null");
                            continue;
                        }

                        if (BULK_CAPABLE_SERVICES.contains(targetService)) {
                            Intent targetIntent = buildTargetIntent(params, reqItemIntent, targetPackage, targetService);
                            ComponentName cn = new ComponentName(targetPackage, targetService);
                            // Each bulk item is rewrapped around its rebuilt target intent and
                            // tagged with that intent's profile, which executeBulkIntents reads
                            // from the first item.
                            MenuItemDetails targetDeets = new MenuItemDetails(targetIntent, 1);
                            targetDeets.setProfile((ProfileValue) targetIntent.getParcelableExtra("item_profile_value"));
                            // Items are grouped by package plus service, so the same service in
                            // two packages yields two buckets.
                            if (retBuckets.containsKey(cn)) {
                                retBuckets.get(cn).add(targetDeets);
                            } else {
                                ArrayList<MenuItemDetails> al = new ArrayList<MenuItemDetails>();
                                al.add(targetDeets);
                                retBuckets.put(cn, al);
                            }
                        } else {
                            executeSingleIntent(this, reqItemIntent, params);
                        }
                    }
                }
                executeBulkIntents(this, retBuckets);
            } else {
                executeSingleIntent(this, reqIntent, params);
            }
        }

        setResult(RESULT_OK);
        // Remove this activity from launch stack
        if (hintDialog == null && confirmDialog == null) {
            finish();
        }
    }

}
