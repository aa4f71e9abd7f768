/*
 * Runs the email compose screen. Startup is held back until installed dependencies, runtime
 * permissions and the account provider's lock state all pass. It then reads the launch intent, or
 * the intent kept in saved state, to decide whether to build a new message, a reply or forward
 * response screen, or an editor for a referenced message, and hands the real work to a
 * ComposeScreenController. Lifecycle callbacks drive draft saving: onPause saves only when
 * saveOnPause and pausedByUser are both set, and onStop saves unless the activity is finishing.
 * The send, discard and delete paths clear saveOnPause first so no draft is written. State
 * survives recreation through a "compose_state" bundle and a retained fragment that holds the
 * message, while a second retained fragment receives permission results and runs the deferred
 * initialization, start and resume steps.
 */
package com.garrobex.emailviews.ui.compose.controllers;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ConciergePermissionCheckResult;
import com.garrobex.concierge.SimpleDependencyCheck;
import com.garrobex.emailviews.ui.EmailViewUtils;
import com.garrobex.emailviews.ui.ReadReceiptsConfirmationDialog;
import com.garrobex.emailviews.ui.ReceiptOptionsDialog;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;

import app.compose.MessageBodyReader;
import app.compose.PermissionConfig;
import app.device.DeviceIds;
import app.intent2.IntentUtils;
import app.log.LogTag;
import app.log.Logger;
import app.permission.AbstractPermissionDialog;
import app.permission.PermissionCheckCallback;
import app.resources.IdsMain;
import app.resources.MenuIds;
import app.resources.StringIds;
import app.resources.ThemeStyles;
import app.renlefen.dialog.DownloadInProgressDialog;
import app.renlefen.dialog.ErrorDialog;
import app.theme.ThemeFlavour;
import app.theme.ThemeManager;
import app.usage.TrackerHolder;
import menu.MenuService;
import permissions.PermissionCallback;
import provider.AccountContract;
import provider.AttachmentContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * Activity for composing an email message.
 */
public class ComposeActivity extends AppCompatActivity implements ErrorDialog.ErrorDialogListener,
                                                                  DownloadInProgressDialog.DownloadDialogListener,
                                                                  ReceiptOptionsDialog.ReceiptOptionsListener,
                                                                  ReadReceiptsConfirmationDialog.ReadReceiptListener {

    /**
     * Assigned once in the static block below and used by every log call and dialog in this class.
     */
    private static final String TAG;

    static {
        // The name is registered before TAG is read back, so TAG takes whatever LogTag.getTag
        // returns after this registration.
        LogTag.setTag("ComposeActivity");
        TAG = LogTag.getTag();
    }

    /**
     * Created once in onCreate and set to null in onDestroy; most callbacks call it without a null
     * check, so they rely on running between those two points.
     */
    private ComposeScreenController composeController;
    /**
     * Set to true by the menu filter that onPrepareOptionsMenu installs; other code reads it
     * through getResultSet.
     */
    private boolean resultSet = false;
    /**
     * The compose mode of this screen.
     */
    protected int composeMode = -1;
    private MenuItem saveItem;
    private MenuItem sendItem;
    private MenuItem fromItem;
    private MenuItem bccItem;
    private MenuItem attachItem;
    private MenuItem sendOrSaveItem;
    private MenuItem trackingItem;
    /**
     * Looked up lazily in onPrepareOptionsMenu and kept once found, then passed to
     * MenuService.populateMenu.
     */
    private MenuItemDetails menuItemDetails;
    /**
     * Cleared by the send, discard and delete paths so that a later onPause skips the draft save;
     * persistState stores it and onRestoreInstanceState reads it back.
     */
    private boolean saveOnPause = true;
    /**
     * The external URI this screen was opened with; the menu filter prefers it over the message's
     * entityUri when it builds the result intent.
     */
    private Uri originalUri;
    /**
     * When set, onPause saves the draft if saving on pause is enabled.
     */
    private boolean pausedByUser = false;

    /**
     * True from the end of onPause until handleOnResume runs; read through getPaused.
     */
    private boolean paused = false;
    protected Bundle composeState;

    /**
     * Set when the dependency check fails; onStop then returns early, skipping the draft save and
     * send cancellation for an activity that is about to close.
     */
    private boolean upgradeInProgress;
    /**
     * Read from the launch intent extra of the same name and written into the compose state
     * bundle.
     */
    private boolean pictureBannerClicked = false;
    /**
     * True after onCreate, onStart and onResume, and false after onPause; passed to setInlineMode
     * when the window gains focus.
     */
    private boolean resumed = true;

    /**
     * Retained fragment found or added under the "ref_message" tag in onCreate; persistState puts
     * the message in it and onRestoreInstanceState hands it back to the controller.
     */
    private RetainedMessageFragment refMessageFragment;

    /**
     * Builds an explicit new-compose intent with action extra -1, so initFromIntent never builds
     * an editor for a reference message. The data URI is checked by isExternalUri, so an image URI
     * whose authority matches neither provider takes the local-intent path.
     */
    public static void startNewCompose(Context context, AccountValue accountValue, Uri imageUri){
        Intent intent = new Intent(context, ComposeActivity.class);
        intent.setAction("com.garrobex.email.COMPOSE_NEW");
        intent.putExtra("fromemail", true);
        intent.putExtra("action", -1);
        intent.putExtra("account", accountValue);
        intent.setData(imageUri);
        context.startActivity(IntentUtils.addNewTaskFlag(context, intent));
    }

    /**
     * Acts only when the context is a ComposeActivity. Action extra 5 makes the new instance show
     * the add-account dialog instead of initializing compose, once it has permissions; the result
     * comes back under request code 3 and is forwarded to the controller.
     */
    public static void startComposeForResult(Context context){
        if(context instanceof ComposeActivity) {
            Intent intent = new Intent(context, ComposeActivity.class);
            intent.setAction("com.garrobex.email.COMPOSE_NEW");
            intent.putExtra("action", 5);
            ((ComposeActivity) context).startActivityForResult(intent, 3);
        }
    }


    /**
     * A null data URI gives false. The authority match ignores case, and the intent checked is
     * always getIntent(), not the saved intent that getLaunchIntent may return.
     */
    private boolean isExternalUri() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            String auth = uri.getAuthority();
            if((MailTo.isMailTo(uri.toString())) || (AttachmentContract.AUTHORITY.equalsIgnoreCase(auth)) || ("com.garrobex.securemessage.provider".equalsIgnoreCase(auth))){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the launch intent, or the one kept in the saved compose state on restart.
     *
     * @return The launch intent in use.
     */
    private Intent getLaunchIntent() {
        // Gives null when the saved bundle has no "intent_values" entry; initFromIntent then
        // returns without setting anything up.
        return null != composeState ? (Intent) composeState.getParcelable("intent_values") : getIntent();
    }

    /** selected navigation entry of the action bar when in list mode, otherwise -1 */
    private int getActionBarNavigationMode() {
        ActionBar bar = getSupportActionBar();
        // The saved compose state stores this value under the key "action".
        return null != bar && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST ? bar.getSelectedNavigationIndex() : -1;
    }

    /**
     * Maps reply to 0, reply-all to 1, forward to 2 and plain compose to 3. Any other action,
     * including null, gives -1.
     */
    private int getComposeModeForAction(String action) {

        int mode = -1;
        if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_REPLY".equals(action)) {
            mode = 0;
        } else if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_REPLY_ALL".equals(action)) {
            mode = 1;
        } else if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_FORWARD".equals(action)) {
            mode = 2;
        } else if ("com.garrobex.email.COMPOSE".equals(action)) {
            mode = 3;
        }

        return mode;
    }

    /**
     * Checks the installed dependencies and provider lock state, then initializes the compose screen.
     */
    private void initializeCompose(){
        final ConciergeManager conciergeManager = ConciergeManager.getInstance();
        // An unsatisfied module status starts a dependency check and ends here: the positive
        // choice finishes the activity and a failed check exits the process, so compose is never
        // initialized in this instance.
        if (!conciergeManager.evaluateModuleStatus(this).isSatisfied()) {
            // Makes onStop return early so no draft save or send cancellation runs while the
            // upgrade dialog is in control.
            upgradeInProgress = true;
            new SimpleDependencyCheck(this, TAG, new HashSet<String>()){
                @Override
                public void onPositive(String clickLabel) {
                    Logger.info(TAG, "Concierge check - user chose upgrade or install");
                    super.onPositive(clickLabel);
                    ComposeActivity.this.finish();
                }

                @Override
                protected void onDependenciesFailed() {
                    Logger.error(TAG, "Concierge check failed");
                    // System.exit ends the whole process, not just this activity.
                    System.exit(0);
                }
            }.check();
        } else {
            Uri uri = AccountContract.AccountColumns.contentUri;
            String lockColumn = "pimbcp_lock_status";
            // A positive lock state shows a dialog whose OK button finishes the activity. The
            // return skips reading composeState and initFromIntent.
            if (conciergeManager.queryLockState(this, uri, lockColumn).isPositive()) {
                (new AbstractPermissionDialog(this, TAG, getResources().getString(StringIds.appName), uri, lockColumn) {
                    @Override
                    public void onOk() {
                        Logger.info(TAG, "ComposeActivity - user acknowledged providers not available");
                        ComposeActivity.this.finish();
                    }
                }).createDialog();
                Logger.debug(TAG, "ComposeActivity -  Providers not ready.");
                return;
            }

            // Reads the savedInstanceState field, which onCreate sets to the incoming bundle or to
            // a new empty Bundle. On a first start getBundle therefore returns null and
            // getLaunchIntent falls back to getIntent.
            composeState = savedInstanceState != null ? savedInstanceState.getBundle("compose_state") : null;
            // Any exception during setup becomes a long toast and a finish instead of a crash.
            try {
                initFromIntent();
            } catch (Exception ex) {
                Logger.warn(TAG, ex, "Exception creating ComposeActivity");
                Toast.makeText(this, StringIds.composeStartError, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }


    /**
     * Runs only once permissions are granted, either from onResume or from the permission
     * fragment.
     */
    private void handleOnResume(){
        // lastConfiguration is snapshotted in onStop. If the configuration has changed since then,
        // for example after a rotation, the child-activity flag stays set; before the first onStop
        // the snapshot is null and equals returns false.
        if ((getResources().getConfiguration().equals(lastConfiguration)) && childActivityInForeground) {
            childActivityInForeground = false;
        }

        Logger.info(TAG, "handleOnResume()");
        paused = false;
        // Reconnects the document observer and refreshes attachment sizes each time the screen
        // returns, because attachments may have changed while it was away.
        composeController.connectDocumentObserver();
        composeController.updateAttachmentSizes();
    }

    private void handleOnStart() {
        // Like handleOnResume, this is reached only after permissions are granted, either from
        // onStart or from the permission fragment.
        composeController.onStart();
        TrackerHolder.getInstance().onActivityStarted(this);
        Logger.info(TAG, "onStart()");
    }

    /**
     * The error dialog's second corrective option runs the controller's discard action.
     */
    @Override
    public void onSecondCorrectiveOption() {
        composeController.onDiscardAction();
    }

    @Override
    public void onSendAnyway() {
        // Discards the draft; onSendAnywayOffline below does the same.
        composeController.discardDraft();
    }

    public void onSecureDelegateChanged() {
        // Asks the controller to persist its own state; unrelated to this activity's persistState
        // method.
        composeController.persistState();
    }

    /**
     * Left empty; no dialog open or close needs handling here.
     */
    public void onDialogClosed() {
    }

    public void onDialogOpened() {
    }

    @Override
    public void onCorrectiveOption() {
        // The error dialog's first corrective option runs the controller's save action.
        composeController.onSaveAction();
    }

    @Override
    public void onSendAnywaySmimeReply() {
        // The S/MIME reply variant runs the controller's stop action.
        composeController.onStopAction();
    }

    @Override
    public void onSendAnywayPartial() {
        // The partial variant runs the controller's delete action.
        composeController.onDeleteAction();
    }

    @Override
    public void onReceiptConfirmed(String delegate, boolean enableDelivery, boolean enableReadState) {
        // Only the delegate and the delivery flag are passed on; enableReadState is not used.
        composeController.updateDelegateText(delegate, enableDelivery);
    }

    @Override
    public void onConfirm() {
        // The read-receipt confirmation reports a successful delete to the controller.
        composeController.onDeleteSuccess();
    }

    @Override
    public void onCancelSend() {
        // Cancelling from the dialog tells the controller that the secure send was cancelled.
        composeController.onSecureSendCancelled();
    }

    @Override
    public void onSendAnywayOffline() {
        composeController.discardDraft();
    }

    /**
     * Initialize the compose and response screen controllers.
     */
    private void initFromIntent() {
        final Intent launchIntent = getLaunchIntent();
        if (null == launchIntent) {
            return;
        }

        // The flag comes from the launch intent's extras and defaults to false.
        pictureBannerClicked = launchIntent.getBooleanExtra("showPicturesBannerClicked", false);

        // On a first start the mode comes from the intent action; after recreation the saved
        // "composeMode" entry wins, even if the saved intent carries a different action.
        if (composeState == null){
            composeMode = getComposeModeForAction(launchIntent.getAction());
        }else{
            composeMode = composeState.getInt("composeMode", -1); // Re-apply compose mode.
        }

        // Provider and mailto URIs take this branch; every other intent goes to the local branch
        // below.
        if(isExternalUri()){
            // handle uri as entity uri of a known provider
            Uri uri = Uri.EMPTY;
            // The data URI takes precedence over a "uri" string extra. If neither gives a URI, uri
            // stays EMPTY and control falls through to the action handling after the branches.
            Bundle extras = launchIntent.getExtras();
            if(launchIntent.getData() != null){
                uri = launchIntent.getData();
            }else if(extras.containsKey("uri")){
                uri = Uri.parse(extras.getString("uri"));
            }
            if(!uri.equals(Uri.EMPTY)){
                originalUri = uri;
                if(uri.isOpaque() || "mailto".equals(uri.getScheme())){
                    composeController.initFromIntent(launchIntent);
                }else{
                    //Do we have a Threaded Conversation URI?
                    Uri messageUri = uri;
                    // A thread URI whose path begins with /conversations is replaced by the URI of
                    // the thread's last message, so the response targets the newest message in the
                    // thread.
                    if(uri.getPath() != null && uri.getPath().startsWith("/conversations")) {
                        messageUri = MessageBodyReader.getLastMessageUri(this, uri);
                    }

                    // Missing account_id gives -1; the response kind is the composeMode chosen
                    // above.
                    long accountId = launchIntent.getLongExtra("account_id", -1);
                    final int action = composeMode;
                    composeController.createResponseScreen(accountId, messageUri, action);
                }
                // Returning here means the action and reference-message extras below are never
                // read for external URIs.
                return;
            }
        }else{
            // handle values from local intent
            final long localAccountId = launchIntent.getLongExtra("local_acct_id", -1);
            if (localAccountId != -1) {
                composeController.createScreen(localAccountId);
            } else {
                composeController.initFromIntent(launchIntent);
            }
        }

        // A present action extra overrides composeMode. For example, extra 2 with an
        // "in-reference-to-message" parcel builds a forward editor for that message;
        // startNewCompose passes -1, which leaves the mode as it was.
        final int action = launchIntent.getIntExtra("action", -1);

        if(action != -1) {
            composeMode = action;

            final MessageValue refMsg = launchIntent.getParcelableExtra("in-reference-to-message");
            if (null != refMsg) {
                composeController.createEditorForMessage(refMsg, action);
            }
        }
    }

    private boolean isProfileChanged() {
        // Missing extra gives -1. No current profile also counts as changed: a serial of 4 against
        // the default -1 gives true, and onCreate then sets the task description.
        long profileId = getIntent().getLongExtra("originalProfileId", -1);
        ProfileValue currentProfile = ProfileManager.getCurrentProfile(this);
        return currentProfile == null || currentProfile.serialNumber != profileId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Tracking methods

    /**
     * Used for automated testing - track when a message is sent or saved.
     *
     * @param sendOrSave true for "message_save", false for "message_send"
     */
    private void logSendOrSave(boolean sendOrSave){
        // Tracking happens only in automated tests; in all other runs this returns at once.
        if(TrackerHolder.isNotAutomatedTest()){
            return;
        }

        // The only call site, in onStop, passes true and runs while finishing, so only
        // "message_save" events are logged from there.
        final String category = sendOrSave ? "message_save" : "message_send";
        String action = getActionName(composeMode);
        TrackerHolder.getInstance().trackEvent(category, action, null, 0L);
    }

    /**
     * The inverse of getComposeModeForAction, except that plain compose mode 3 and mode 5 both
     * fall to "unknown".
     */
    private static String getActionName(int composeMode) {
        switch(composeMode){
        case -1:
            return "new_message";
        case 2:
            return "forward";
        case 0:
            return "reply";
        case 1:
            return "reply_all";
        default:
            return "unknown";
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private void goBack() {
        // Routes the action bar's home button through the same exit checks as the back key.
        this.onBackPressed();
    }

    private void applyTaskDescription() {
        String title = getResources().getString(StringIds.appName);
        // Sets the recents-screen title to the application name; onCreate calls this only when the
        // profile check reports a change.
        setTaskDescription(new ActivityManager.TaskDescription(title));
    }

    /**
     * Persist the state of the compose window to the given bundle.
     *
     * @param bundle The bundle in which to persist state.
     */
    private void saveComposeState(Bundle bundle) {
        // The activity's own intent is given the reference message URI as its data before it is
        // stored, so the saved intent carries that URI when getLaunchIntent reads it back.
        Intent intent = getIntent();
        if(intent != null && composeController != null){
            if (composeController.getRefMessageUri() != null) {
                intent.setData(composeController.getRefMessageUri());
            }
        }
        bundle.putParcelable("intent_values", intent);
        bundle.putInt("composeMode", composeMode);
        bundle.putBoolean("showPicturesBannerClicked", pictureBannerClicked);
        if(null != composeController){
            // The controller writes its own entries into the same bundle after the activity's
            // keys.
            composeController.onSaveInstanceState(bundle);
        }
        // This "action" key holds the action bar navigation index and lives in the saved bundle,
        // separate from the intent's "action" extra.
        bundle.putInt("action", getActionBarNavigationMode());
    }

    //////////////////////////////////////////// accessors ////////////////////////////////////////////

    public boolean getResultSet() {
        return resultSet;
    }

    public void setResultSet(final boolean resultSet) {
        this.resultSet = resultSet;
    }

    public void setComposeMode(final int composeMode) {
        this.composeMode = composeMode;
    }

    /////////////////////////////////////////// lifecycle /////////////////////////////////////////

    @Override
    protected void attachBaseContext(Context context) {
        // The base context is attached first, because the theme manager and getResources below
        // need it.
        super.attachBaseContext(context);
        ThemeManager themeManager = ThemeManager.getInstance(this);
        int darkStyle = ThemeStyles.darkStyle;
        // Three flavours are registered: dark, light, and a system-named one that uses the dark
        // style with the light style as its alternate. applyFlavour then applies the active one.
        themeManager.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(themeManager.getDarkFlavour(), darkStyle).build());
        int lightStyle = ThemeStyles.lightStyle;
        themeManager.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(themeManager.getLightFlavour(), lightStyle).build());
        themeManager.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(getResources().getString(StringIds.systemThemeName), darkStyle)
                .setAlternateStyle(lightStyle).build());
        themeManager.applyFlavour(this);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Adds the editor's link items to text-selection action modes; nothing is added while no
        // editor exists.
        super.onActionModeStarted(mode);
        if (null != composeController && composeController.hasEditor()) {
            composeController.editor.addLinkMenuItems(mode);
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A SecurityException from handling the result, such as a picked file without read access,
        // becomes a short toast instead of a crash.
        try {
            composeController.onActivityResult(requestCode, resultCode, data);
        } catch (SecurityException e) {
            Logger.error(TAG, "Can't access file. " + e.getMessage());
            Toast.makeText(this, StringIds.fileAccessError, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Checks run in order and the first match wins: unsaved editor content resumes the editor
        // and stays on screen; a send without a ready delegate deletes the draft and finishes
        // without saving; a running send task is cancelled; a ready account with a save item asks
        // for discard confirmation; anything else just finishes.
        if (composeController.hasEditorContent()) {
            composeController.onEditorResume();
        } else if (composeController.getEditorState() == IdsMain.modeSending && !composeController.isDelegateReady()) {
            saveOnPause = false;
            composeController.deleteDraft();
            composeController.finish();

            // back pressed while a send task is still running: try to cancel it
        } else if (composeController.getEditorState() == IdsMain.modeSending && (composeController.getSendTask() != null)
                && (composeController.getSendTask().getStatus() != AsyncTask.Status.FINISHED)) {
            // AsyncTask.cancel returns false when the task cannot be cancelled, usually because it
            // has already completed; only then does the screen finish without saving. A successful
            // cancel keeps the screen open.
            if (!composeController.getSendTask().cancel(true)) {
                saveOnPause = false;
                composeController.finish();
            }
        } else if (null != saveItem && composeController.isDelegateReady() && null != composeController.getCurrentAccount()) {
            // Its buttons save, dismiss, or delete and finish; see DiscardConfirmDialog.
            DialogFragment dialogFragment = new DiscardConfirmDialog();
            dialogFragment.show(this.getFragmentManager(), "discard confirm");
        } else {
            composeController.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeManager themeManager = ThemeManager.getInstance(this);
        // The theme is chosen before any view is created, so the screen is built with the light or
        // dark style from the start.
        if(themeManager.isLightFlavourActive(this)){
            setTheme(ThemeStyles.lightStyle);
        }else{
            setTheme(app.resources.ThemeStyles.darkStyle);
        }
        resumed = true;
        // Keeps the whole window and all its descendants out of autofill.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // onSaveInstanceState and persistState write into this field later, and initializeCompose
        // reads "compose_state" from it.
        this.savedInstanceState = savedInstanceState;
        Logger.info(TAG, "ComposeScreen - onCreate()");
        if (null == composeController) {
            if (this.savedInstanceState == null) {
                // Replaced with an empty bundle so the controller never receives null.
                this.savedInstanceState = new Bundle();
            }
            composeController = new ComposeScreenController(this, this.savedInstanceState);
        }

        // getCallingActivity is non-null only when the activity was started for a result. Callers
        // from the two listed packages skip URI checks, and one viewer class also marks the screen
        // ready to send.
        ComponentName caller = getCallingActivity();
        if(caller != null  && (TextUtils.equals(caller.getPackageName(), "com.garrobex.hub") || TextUtils.equals(caller.getPackageName(), "com.garrobex.infrastructure"))){
            if(TextUtils.equals(caller.getClassName(), "com.garrobex.hub.ui.HubAttachmentViewActivity")){
                composeController.setSendReady(true);
            }
            composeController.setSkipUriChecks(true);
        }else{
            composeController.setSkipUriChecks(false);
        }

        if (isProfileChanged()) {
            applyTaskDescription();
        }

        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A retained listener from before recreation is reused by its tag. setContext runs only on
        // a new instance, and onAttach refreshes the context afterwards.
        PermissionListenerFragment permListener = (PermissionListenerFragment) fm.findFragmentByTag("listener");
        if(permListener == null){
            permListener = new PermissionListenerFragment();
            permListener.setContext(this);
            ft.add(permListener, "listener");
        }

        refMessageFragment = (RetainedMessageFragment) fm.findFragmentByTag("ref_message");
        if(refMessageFragment == null){
            refMessageFragment = new RetainedMessageFragment();
            // Added and committed in its own transaction, ahead of the listener transaction
            // committed below.
            fm.beginTransaction().add(refMessageFragment, "ref_message").commit();
        }
        ft.commit();
        boolean permissionsHeld = PermissionManager.hasAllPermissions(this, Arrays.asList(PermissionConfig.permissionNames));
        // With every configured permission held and a positive runtime check, setup runs now:
        // action extra 5 shows the add-account dialog, and every other intent initializes compose.
        // Otherwise a first creation asks for a permission check, and a recreation without
        // permissions goes down the back path.
        if(permissionsHeld && ConciergeManager.getInstance().checkRuntimePermissions(this).isPositive()){   // permission held
            permissionsGranted = true;
            Intent intent = getIntent();
            if(intent.hasExtra("action") && intent.getIntExtra("action", -1) == 5){
                showAddAccountDialog();
            }else {
                initializeCompose();
            }
        }else if(savedInstanceState == null){
            // The answer arrives in PermissionListenerFragment.onResult, which requests the
            // permissions and later runs the deferred setup.
            ConciergeManager.getInstance().requestPermissionCheck(this, permListener);   // permission not held
        }else{
            onBackPressed(); // permission denied
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The cached items serve getMenuItemById and onPrepareOptionsMenu; the latter calls
        // methods on them directly, so this menu must hold every one of them.
        getMenuInflater().inflate(MenuIds.composeMenu, menu);
        sendItem = menu.findItem(IdsMain.menuSend);
        fromItem = menu.findItem(IdsMain.menuFrom);
        saveItem = menu.findItem(IdsMain.menuSave);
        bccItem = menu.findItem(IdsMain.menuBcc);
        attachItem = menu.findItem(IdsMain.menuAttach);
        sendOrSaveItem = menu.findItem(IdsMain.menuSendOrSave);
        trackingItem = menu.findItem(IdsMain.menuTracking);
        if (null != composeController) {
            // The controller is told the items now exist so it can update their state.
            composeController.notifyMenuCreated();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The controller is released and its service connection closed before it is set to null,
        // so later null-checked paths skip it.
        if (null != composeController) {
            composeController.release();
            composeController.closeServiceConnection();
            composeController.onStopEditing();
            composeController = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Instead of reusing this screen, the new intent is started as a fresh activity and this
        // one finishes. The overridden startActivity also sets childActivityInForeground.
        super.onNewIntent(intent);
        startActivity(intent);
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean result;
        int actionId = menuItem.getItemId();
        // Every selection is tracked, including selections of disabled items.
        TrackerHolder.getInstance().trackValue("menu_item", actionId, null, 0L);

        if (menuItem.isEnabled()) {

            // Enabled items go to the controller first. Send also clears saveOnPause, and tracking
            // opens the receipt options dialog through the support fragment manager.
            result = composeController.handleMenuItem(actionId);

            if (actionId == IdsMain.menuSend) {
                saveOnPause = false;
            } else if (actionId == IdsMain.menuTracking) {
                ReceiptOptionsDialog frag = ReceiptOptionsDialog.newInstance(composeController.getMessage());
                frag.show(this.getSupportFragmentManager(), "MessageTrackingFrag");
                result = true;
            }
        } else {
            result = false;
        }

        // The result is kept only for the home item, which also takes the back path. Every other
        // id resets it to false, so the superclass decides the return value.
        if (actionId == android.R.id.home) {
            goBack();
        } else {
            result = false;
        }

        return result || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // The editor is flushed first so that a save on pause writes the latest text.
        composeController.flushEditor();
        // Saves only when saveOnPause is set and setPausedByUser(true) was called since the last
        // resume.
        if (saveOnPause && pausedByUser) {
            composeController.performAction(IdsMain.menuSave, false);
        }
        paused = true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Editor existence controls whether the send-or-save item is shown and enabled; its title
        // is the save title in rich text and the send title otherwise.
        final boolean attachable = composeController.hasEditor();
        sendOrSaveItem.setEnabled(attachable);
        sendOrSaveItem.setVisible(attachable);
        // The from item follows shouldPromptForResize; bcc is hidden in rich text, and tracking
        // shows only for a secure account.
        fromItem.setVisible(composeController.shouldPromptForResize());
        bccItem.setVisible(!composeController.isRichText());
        trackingItem.setVisible(composeController.isAccountSecure());

        if (attachable) {
            sendOrSaveItem.setTitle(composeController.isRichText() ? StringIds.saveTitle : StringIds.sendTitle);
        }
        // This item is optional in the menu, so it is looked up and checked for null rather than
        // cached.
        MenuItem saveStateItem = menu.findItem(IdsMain.menuSaveState);
        if (null != saveStateItem) {
            saveStateItem.setVisible(composeController.hasEditor());
            saveStateItem.setTitle(composeController.hasUnsavedChanges() ? StringIds.unsavedChangesTitle : StringIds.noChangesTitle);
        }

        composeController.refreshEditorState();
        if(composeController.hasAccounts()){
            // The menu entry is fetched only for a message with state bit 0 set, and only until a
            // lookup succeeds. Its listener is then replaced by the filter below.
            if (null == menuItemDetails) {
                MessageValue composedMessage = composeController.getMessage();
                if (composedMessage != null && composedMessage.isStateBit0()) {
                    menuItemDetails = composeController.findMenuItem(composedMessage, 1);
                    if (null != menuItemDetails) {
                        final MessageValue message = composedMessage;
                        menuItemDetails.replaceListener(new MenuItemDetails.MenuItemFilter() {

                            @Override
                            public boolean matches(MenuItemDetails item) {

                                // The filter always sets resultSet. When delete confirmation is
                                // skipped and the caller is a known component, it returns
                                // RESULT_OK with an item intent built from the URI (originalUri
                                // first), MIME type, sender and subject, finishes, and reports a
                                // match; otherwise it reports no match.
                                boolean result = true;
                                setResultSet(true);

                                if (EmailViewUtils.isDeleteConfirmSkipped(ComposeActivity.this)
                                        && EmailViewUtils.isKnownComponent(getCallingActivity())) {
                                    String uri = (null != originalUri ? originalUri : message.entityUri).toString();
                                    Intent intent = EmailViewUtils.buildItemIntent(item, uri, message.mimeType, message.sender,
                                            message.subject);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    result = false;
                                }
                                return result;
                            }
                        });
                    }
                }
            }

            boolean deleteItemPresent = false;
            // Stops at the first item whose intent carries the delete action. Only when there is
            // none is the menu filled from menuItemDetails, which avoids adding it again on each
            // prepare.
            for (int index = 0; index < menu.size() && !deleteItemPresent; ++index) {
                MenuItem item = menu.getItem(index);
                Intent intent = null != item ? item.getIntent() : null;
                if (null != intent && "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE".equals(intent.getAction())) {
                    deleteItemPresent = true;
                }
            }

            if (!deleteItemPresent) {
                MenuService.populateMenu(this, menu, Collections.singletonList(menuItemDetails));
            }
        }

        // The attach item's visibility follows hasSignature and overrides any earlier setting.
        menu.findItem(IdsMain.menuAttach).setVisible(composeController.hasSignature());
        return true;
    }

    @Override
    protected final void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Reads back the values persistState wrote. The message comes from the retained fragment,
        // not from the bundle.
        childActivityInForeground = inState.getBoolean("childActivityInForeground");
        lastConfiguration = inState.getParcelable("lastConfiguration");

        saveOnPause = inState.getBoolean("saveOnPause");

        composeController.setMessage(refMessageFragment.getMessage());
        composeController.refreshEditorState();

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The flag is cleared on every resume, so each pause that should save needs a new
        // setPausedByUser(true) call.
        pausedByUser = false;
        if(permissionsGranted) {
            handleOnResume();
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // The field is pointed at outState before persistState writes into it.
        savedInstanceState = outState;
        super.onSaveInstanceState(outState);
        persistState();
    }

    /**
     * Can also be called from outside; it writes into the savedInstanceState field, which onCreate
     * or onSaveInstanceState has already set.
     */
    public void persistState(){
        Bundle bundle = new Bundle();
        saveComposeState(bundle);
        if(null != composeController){
            // Keeps the live message in the retained fragment so onRestoreInstanceState can give
            // it back to the controller.
            refMessageFragment.setMessage(composeController.getMessage());
            if(null != composeController.getRefMessageUri()){
                savedInstanceState.putParcelable("uri", composeController.getRefMessageUri());
            }
        }
        // The nested bundle becomes composeState on the next creation, through initializeCompose.
        savedInstanceState.putBundle("compose_state", bundle);
        savedInstanceState.putBoolean("childActivityInForeground", childActivityInForeground);
        savedInstanceState.putParcelable("lastConfiguration", lastConfiguration);
        savedInstanceState.putBoolean("saveOnPause", saveOnPause);
    }

    @Override
    protected void onStart() {
        super.onStart();
        resumed = true;
        // Start handling waits for permissions, like onResume.
        if(permissionsGranted) {
            handleOnStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While an upgrade dialog is in control, no configuration snapshot, save or send
        // cancellation takes place.
        if(upgradeInProgress){
            return;
        }
        // The configuration is copied so later changes to the live configuration cannot alter the
        // snapshot that handleOnResume compares against.
        lastConfiguration = new Configuration(getResources().getConfiguration());
        // A stop without finishing saves the draft quietly; a finishing stop only logs the save
        // event in tests.
        if (!isFinishing()) {
            composeController.performAction(IdsMain.menuSave, false);
        } else {
            logSendOrSave(true);
        }

        // Any pending send is cancelled on every stop that reaches this point.
        composeController.cancelSend();

        TrackerHolder.getInstance().onActivityStopped(this);

    }
    /**
     * Set when another activity is launched from this one.
     */
    private boolean childActivityInForeground;
    /**
     * Null until the first onStop; persistState stores it and onRestoreInstanceState reads it
     * back.
     */
    private Configuration lastConfiguration;
    /**
     * Separate from the onCreate parameter of the same name; it holds the bundle that persistState
     * and initializeCompose use.
     */
    private Bundle savedInstanceState;
    /**
     * Guards handleOnStart, handleOnResume and focus handling; set by onCreate or by the
     * permission fragment.
     */
    public boolean permissionsGranted;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Inline mode follows whether the screen is resumed, but only once a permitted window
        // gains focus.
        if(permissionsGranted && hasFocus) {
            composeController.setInlineMode(resumed);
        }
    }


    public void setSaveOnPause(boolean saveOnPause) {
        // Cleared by callers before actions that must not leave a draft.
        this.saveOnPause = saveOnPause;
    }

    /**
     * Sets whether onPause should save the draft (when saving on pause is enabled).
     * @param pausedByUser whether the pause was by the user
     */
    public void setPausedByUser(boolean pausedByUser)  {
        this.pausedByUser = pausedByUser;
    }

    /**
     * Dialog used to prompt for confirmation of discard draft.
     */
    public static class DiscardConfirmDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Positive asks the controller to save, neutral only dismisses, and negative clears
            // saveOnPause, deletes the draft, finishes and shows a toast.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(StringIds.discardMessage)
                    .setPositiveButton(StringIds.discardPositive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            // save the draft
                            ((ComposeActivity) getActivity()).composeController.requestAction(IdsMain.menuSave);
                        }
                    }).setNeutralButton(StringIds.discardNeutral, null).setNegativeButton(StringIds.discardNegative, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The cast relies on the dialog being shown by a ComposeActivity.
                            ComposeActivity activity = (ComposeActivity) getActivity();
                            activity.saveOnPause = false;
                            activity.composeController.deleteDraft();
                            activity.composeController.finish();
                            Toast.makeText(activity, StringIds.draftDiscarded, Toast.LENGTH_SHORT).show();
                        }
                    }).create();

            // keep focus out of the button panel
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface iface) {
                    // The platform's internal "buttonPanel" id is looked up by name at runtime.
                    // Blocking descendant focus keeps the buttons from taking initial focus.
                    ViewGroup buttonLayout = (ViewGroup) dialog.findViewById(Resources.getSystem().getIdentifier("buttonPanel", "id",
                            "android"));
                    buttonLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    buttonLayout.clearFocus();
                }
            });
            return dialog;
        }
    }

    public ComposeScreenController getComposeController() {
        return composeController;
    }

    /**
     * Retained fragment that carries permission results to whichever ComposeActivity currently
     * hosts it, found through getActivity.
     */
    public static class PermissionListenerFragment extends Fragment implements PermissionCallback, PermissionCheckCallback {
        /**
         * A weak reference, so the fragment does not keep a destroyed activity reachable.
         */
        private WeakReference<Context> contextRef;

        public void onPermissionsRequested(PermissionRequest permRequest, RuntimePermission[] requestedPermissions) {}

        @Override
        public void onPermissionsGranted(PermissionRequest permRequest) {
            // Runs the steps that onCreate, onStart and onResume skipped, in lifecycle order:
            // initialization, then start, then resume.
            ComposeActivity activity = (ComposeActivity) getActivity();
            if(activity != null) {
                activity.permissionsGranted = true;
                activity.initializeCompose();
                activity.handleOnStart();
                activity.handleOnResume();
            }
        }

        @Override
        public void onPermissionsDenied(PermissionRequest permRequest, RuntimePermission[] requestedPermissions) {
            ComposeActivity activity = (ComposeActivity) getActivity();
            if(activity != null){
                activity.permissionsGranted = false;
                // Denial finishes the screen without any compose setup.
                getActivity().finish();
            }
        }

        @Override
        public void onResult(ConciergePermissionCheckResult result) {
            if(result.isPositive()){
                // Builds one critical permission per entry. The three PermissionConfig arrays are
                // read with the same index, so they must be the same length and in matching order.
                ArrayList<RuntimePermission> permissions = new ArrayList<>(PermissionConfig.permissionNames.length);
                for(int i = 0; i < PermissionConfig.permissionNames.length; i++) {
                    RuntimePermission runtimePermission = new RuntimePermission.RuntimePermissionBuilder(PermissionConfig.permissionNames[i])
                            .setCritical(true)
                            .setLabelResId(PermissionConfig.permissionLabels[i])
                            .setLearnMoreInfo(PermissionConfig.learnMoreTopics[i])
                            .build();
                    permissions.add(runtimePermission);
                }
                // The request is made only while the weakly held context still exists, and it sets
                // the don't-ask-again option.
                if(contextRef.get() != null) {
                    PermissionManager.requestPermissions(new PermissionRequest.PermissionRequestBuilder(contextRef.get(), permissions, this).setDontAskAgain(true).build());
                }

            }
        }

        public void setContext(Context context){
            this.contextRef = new WeakReference<>(context);
        }
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Runs on every attach, so after recreation the context points to the new activity.
            setContext(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this fragment, and the callback it represents, alive across configuration
            // changes.
            setRetainInstance(true);

        }
    }

    /**
     * Dialog offering to add an account.
     */
    public static class AddAccountDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Positive sets RESULT_OK and starts the controller's insert-picture flow; negative
            // sets RESULT_CANCELED and finishes. showAddAccountDialog makes the dialog
            // non-cancelable, so one of the two buttons ends it.
            final AlertDialog dialog =  new AlertDialog.Builder(getActivity())
                    .setTitle(StringIds.addAccountTitle)
                    .setMessage(StringIds.addAccountMessage)
                    .setPositiveButton(StringIds.addAccountPositive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().setResult(RESULT_OK);
                            ((ComposeActivity) getActivity()).composeController.launchInsertPicture();
                        }
                    })
                    .setNegativeButton(StringIds.addAccountNegative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().setResult(RESULT_CANCELED);
                            getActivity().finish();
                        }
                    }).create();

            // keep focus out of the button panel
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface iface) {
                    // The same focus block on the platform button panel as in
                    // DiscardConfirmDialog.
                    ViewGroup buttonLayout = (ViewGroup) dialog.findViewById(Resources.getSystem().getIdentifier("buttonPanel", "id",
                            "android"));
                    buttonLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    buttonLayout.clearFocus();
                }
            });
            return dialog;
        }
    }

    /**
     * Returns the items cached in onCreateOptionsMenu. The result is null before the menu exists
     * and for any id not listed, including the tracking item.
     */
    public MenuItem getMenuItemById(int menuId) {

        MenuItem item = null;

        if (menuId == IdsMain.menuSend) {
            item = sendItem;
        } else if (menuId == IdsMain.menuSave) {
            item = saveItem;
        } else if (menuId == IdsMain.menuAttach) {
            item = attachItem;
        } else if (menuId == IdsMain.menuSendOrSave) {
            item = sendOrSaveItem;
        } else if (menuId == IdsMain.menuBcc) {
            item = bccItem;
        } else if (menuId == IdsMain.menuFrom) {
            item = fromItem;
        }
        return item;
    }

    public boolean getPaused() {
        return paused;
    }
    public boolean getPictureBannerClicked(){
        return pictureBannerClicked;
    }


    @Override
    public void finish() {
        super.finish();
        // A 0, 0 transition removes the exit animation on every finish.
        overridePendingTransition(0, 0);
    }

    public void onSaveRequested() {
        // Runs the controller's delete action.
        composeController.onDeleteAction();
    }

    public void onTrackingRequested() {
        // Handles the request as a send menu action.
        composeController.handleMenuItem(IdsMain.menuSend);
    }

    @Override
    public void applyReceiptOptions(boolean deliveryConf, boolean readConf) {
        // Passes the delivery and read receipt choices to the controller as security flags.
        composeController.setSecurityFlags(deliveryConf, readConf);
    }

    public void showAddAccountDialog(){
        final DialogFragment dialog = new AddAccountDialog();
        // Not cancelable, so back or an outside touch cannot dismiss it.
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "add account dialog");
    }

    /** The plain-text warning's confirm button: the body leaves rich text. */
    public void convertToPlainText() {
        // Toggles the mode on the editor directly; onAccountSelected below uses the controller's
        // toggle instead.
        composeController.editor.togglePlainTextMode();
    }

    public void onAccountSelected() {
        composeController.togglePlainTextMode();
    }

    public void onRecipientsChanged(int curField, int recipientSize) {
        // Field index and size are not used; the controller is only told that recipients changed.
        composeController.onRecipientsChanged();
    }

    @Override
    public void startActivity(Intent intent){
        // Marks that another screen is on top. handleOnResume clears the flag only if the
        // configuration did not change.
        childActivityInForeground = true;
        // The flag is set before the launch, so it stays set even when the launch fails.
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options){
        // Same marking for the overload that takes options.
        childActivityInForeground = true;
        super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult (Intent intent, int requestCode){
        childActivityInForeground = true;
        // The "_display_name" extra is removed before launch and kept only for the error toast.
        String displayName = null;
        if (intent.hasExtra("_display_name")) {
            displayName = intent.getStringExtra("_display_name");
            intent.removeExtra("_display_name");
        }

        try {
            // For a camera capture with an output extra, the private "tempImage" URI is given to
            // the controller and removed, so the camera app receives neither private extra.
            if ("android.media.action.IMAGE_CAPTURE".equalsIgnoreCase(intent.getAction()) && intent.hasExtra(MediaStore.EXTRA_OUTPUT)) {
                if (intent.hasExtra("tempImage")) {
                    Uri imageUri = intent.getParcelableExtra("tempImage");
                    intent.removeExtra("tempImage");
                    if (imageUri != null && composeController != null) {
                        composeController.setImageUri(imageUri);
                    }
                }
            }
            super.startActivityForResult(intent, requestCode);

        } catch (ActivityNotFoundException ex) {
            Logger.error(TAG, ex, "Activity not found");
            String message;
            // For example, a "_display_name" of "Scanner" with no matching handler gives the named
            // message formatted with "Scanner". The Google Play services variant of each string is
            // used when DeviceIds reports those services enabled.
            if(!TextUtils.isEmpty(displayName)) {
                message = getString(DeviceIds.isGoogleServicesEnabled() ? StringIds.noActivityNamedGms : StringIds.noActivityNamed, displayName);
            }else{
                message = getString(DeviceIds.isGoogleServicesEnabled() ? StringIds.noActivityGms : StringIds.noActivity);
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
}
