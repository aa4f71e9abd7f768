/*
 * Drives the compose and reply screen: it builds the editor (a ComposeScreen or a ResponseScreen),
 * loads the accounts and the reference message through cursor loaders, builds a MessageValue from
 * the editor's fields and hands it to a send delegate to be saved as a draft or sent. Loading runs
 * as a chain. The reference-message cursor starts integer stages 10 to 14 in RefreshCallbacks,
 * with the decode-error, draft-encoding, body and download steps in between, and each stage
 * destroys its own loader before starting the next. Saving, sending and deleting run in AsyncTasks
 * that hold the controller only weakly and call waitForConnection(5000L) on the attachment
 * service. Fields such as message, refMessageUri, accountId and the delegate are read and replaced
 * both by those tasks and by the loader callbacks. A camera picture is awaited on a background
 * thread guarded by threadLock. One of the create methods or initFromIntent must run first,
 * because the loader callbacks and menu actions use the editor.
 */
package com.garrobex.emailviews.ui.compose.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncTaskLoader;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.garrobex.emailviews.ui.ReadReceiptsConfirmationDialog;
import com.garrobex.emailviews.ui.compose.views.ComposeScreen;
import com.garrobex.emailviews.ui.compose.views.MailtoUri;
import com.garrobex.emailviews.ui.compose.views.ResponseScreen;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.profile.ProfileValue;
import com.garrobex.security.secureemail.client.message.service.SecureMessageValue;
import com.garrobex.widget.bottomsheet.BottomSheet;

import com.garrobex.emailviews.ui.compose.ComposeAccountValue;
import app.bugreport.DeviceInfoReport;
import app.compose2.AttachmentPickerDialog;
import compose.ComposeSendDelegate;
import app.provider2.DecodedInfoContract;
import app.provider2.DraftMessagesContract;
import app.provider2.MessageBodyContract;
import app.messageutil.MessageCryptoHelper;
import app.device.DeviceIds;
import com.google.common.io.Files;
import menu.MenuService;
import app.prefs.PreferenceStore;
import provider.AccountContract;
import provider.MessageContract;
import app.compose.ReadReceiptHelper;
import resources.DrawableIds;
import resources.ResId;
import app.resources.StringIds;
import messageview.SecureEmailComposeSendDelegate;
import app.attachment.AttachmentService;
import app.theme.ThemeManager;
import app.log.DeviceUtils;
import app.log.Logger;
import app.log.PackedAttributes;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * This is a controller class for {@link ComposeActivity}. This class takes the control of loading
 * data, sending data and dealing with UI updates from these actions.
 */
public class ComposeScreenController implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String LOG_TAG = "ComposeScreenController";

    /**
     * Ids 0 to 6 name the cursor loaders that this class's onCreateLoader and onLoadFinished
     * handle. RefreshCallbacks uses ids 10 to 14 on the same LoaderManager. The LoaderManager keys
     * loaders by id alone, so the two ranges must not overlap.
     */
    private static final int REFMESSAGE_LOADER = 0;
    private static final int ACCOUNTS_LOADER = 1;
    private static final int QUICK_RESPONSE_LOADER = 2;
    private static final int LOAD_MESSAGE = 3;
    private static final int LOAD_BODY = 4;
    private static final int LOAD_MESSAGE_ERROR = 5;
    private static final int LOAD_DRAFT_ENCODING = 6;

    /**
     * Compiled the first time splitAddresses needs it, then shared by every controller because the
     * field is static.
     */
    private static Pattern commaPattern;

    //The container that hosts the composition editor
    ComposeScreen editor = null;
    /**
     * isAttachmentAllowed refuses a file URI whose canonical path starts with this prefix.
     */
    private final String dataDirectory = Environment.getDataDirectory().toString();

    /**
     * Quick response texts of the current account.
     */
    private String[] quickResponses;

    /**
     * List of accounts returned from the message provider
     */
    private ComposeAccountValue[] accounts;

    /**
     * Selected account
     */
    private ComposeAccountValue currentAccount;

    /** Id of the message a reply or forward answers, kept once its draft replaces it as the reference. */
    private String originalId;

    /**
     * These columns are used to populate the quick response list.
     */
    private static final String[] QUICK_RESPONSE_COLUMNS = {"_id", "quickResponse"};

    /**
     * Packages whose versions are listed in a bug report.
     */
    static final Set<String> KNOWN_PACKAGES = new HashSet<>(Arrays.asList(
            "com.garrobex.hub",
            "com.garrobex.calendar",
            "com.garrobex.contacts",
            "com.garrobex.notes",
            "com.garrobex.tasks",
            "com.garrobex.infrastructure",
            "com.garrobex.blackberrylauncher",
            "com.garrobex.camera",
            "com.garrobex.keyboard",
            "com.garrobex.passwordkeeper",
            "com.garrobex.privacydashboard",
            "com.garrobex.productivityedge",
            "com.garrobex.universalsearch",
            "com.garrobex.jot",
            "com.garrobex.privacyfilter",
            "com.google.android.gms",
            "com.google.android.webview"
    ));

    /**
     * Message we are composing or editing
     */
    private MessageValue message;

    /**
     * Message last handed to the response screen
     */
    private MessageValue previewMessage;

    /**
     * This URI can be a URI of a reference message or a URI of a message that we are in
     * the process of creating. In the case of drafts, this URI enables cancel and delete
     * actions.
     */
    private Uri refMessageUri;

    /**
     * Compared with the subject when a draft is saved. If they differ, buildMessageValue drops the
     * conversation link. It is set only through setReferenceId.
     */
    private String referenceId;

    /**
     * Account we will send this message from.
     */
    private long accountId;

    /**
     * Account name or address requested by the launching intent.
     */
    private String fromAccountName;

    /**
     * State as saved in compose activity
     */
    private Bundle savedState;

    /**
     * Task saving the current draft, if one is running
     */
    private SendMessageTask sendTask;

    /**
     * Set by onMessageReady once a response screen's body is shown. refreshHeader restores the
     * response screen only while this is false, and PopulateBodyTask applies the body only after
     * it becomes true.
     */
    private boolean bodyLoaded = false;

    /**
     * saved intent for launching compose screen
     */
    private Intent intent;

    /**
     * thread handles image loading/clean up works. Used by camera
     */
    private Thread imageThread = null;

    /**
     * lock for locking thread related resources
     */
    private ReentrantLock threadLock = null;

    /**
     * Uri of the camera captured image, kept across configuration changes
     */
    private Uri cameraImageUri = null;

    /**
     * dialog shown when waiting for camera captured image to be ready
     */
    private ProgressDialog waitingDialog = null;

    /**
     * Filled from the decode-info row for secure messages and from the draft row for drafts, then
     * passed to the delegate in onMessageReady. It stays 0 when neither row is read.
     */
    private int encoding;

    /**
     * dialog shown when sending a message that has large attachment or image
     */
    private ProgressDialog progressDialog = null;

    /**
     * lock object for the progress dialog
     */
    private final Object dialogLock = new Object();

    /**
     * Raw code from the decode-info row. MessageCryptoHelper decides whether it counts as an
     * error, and combines it with the description below into the text that showDecodeError shows.
     */
    private int decodeError;

    private String decodeErrorDescription;

    /**
     * image waiting thread is ongoing
     */
    private boolean restoreImageWaiting = false;
    /**
     * The sheet built by showQuickResponseDialog. The flag below is true from show until the
     * dismiss listener runs, and onSaveInstanceState stores it so that onStart can open the sheet
     * again.
     */
    private BottomSheet quickResponseSheet;
    private boolean quickResponseShowing;

    /**
     * When true, isAttachmentAllowed accepts every URI without inspecting it.
     */
    private boolean skipUriChecks = false;

    /**
     * Lets a save go ahead even when the editor is not dirty. The save-draft menu item sets it;
     * saveDraft and the early returns of performAction clear it.
     */
    private boolean forceSend = false;

    private ComposeActivity activity;

    /**
     * Opened by persistState through the delegate. The save and send tasks and the download
     * loaders read it. closeServiceConnection releases it and sets it to null.
     */
    AttachmentService serviceConnection;

    /**
     * Replaced by createDelegate and persistState, which picks the secure variant when the account
     * is flagged secure and signed. The secure-only actions below check its runtime type before
     * they choose a send type.
     */
    private ComposeSendDelegate delegate;

    /**
     * Whether the editing session is active (between start and stop/pause)
     */
    private boolean active;

    /**
     * Callbacks for the integer loading stages 10 to 14, kept apart from this class's own cursor
     * callbacks.
     */
    RefreshCallbacks refreshCallbacks;

    /**
     * Only stored by setSendReady and read back by isReady.
     */
    private boolean sendReady = false;
    /**
     * 0 means no resize scale has been chosen yet. In that case handleMenuItem offers the resize
     * dialog before sending. A non-zero value makes SendConfirmTask lock the orientation and show
     * a progress dialog. The value is saved with the instance state and restored from it.
     */
    private int imageScale;

    /**
     * Constructor for ComposeScreenController
     *
     * @param activity
     * @param savedInstanceState
     */
    public ComposeScreenController(ComposeActivity activity, Bundle savedInstanceState) {
        // loadState must run in the constructor because it creates threadLock, which
        // saveCameraState and waitForCameraImage lock. It also sets up savedState before any
        // create method reads it.
        this.activity = activity;
        imageScale = 0;
        refreshCallbacks = new RefreshCallbacks();
        loadState(savedInstanceState);
    }

    private void loadState(Bundle savedInstanceState) {
        // If we don't have a saved instance state, we have nothing to do.
        if (savedInstanceState != null) {
            // Only the nested "compose_state" bundle is kept. The keys read later by
            // applyAccounts, onStart, restoreResponseScreen and restoreSavedState are looked up in
            // it.
            savedState = savedInstanceState.getBundle("compose_state");
        }
        threadLock = new ReentrantLock();
        restoreSavedState();
    }

    private void createDelegate() {
        // Always builds the plain delegate around the current editor, so it must follow the
        // creation of the editor. persistState later swaps in the secure delegate when the chosen
        // account needs it.
        delegate = new ComposeSendDelegate(activity, editor);
    }

    private MessageBodyValue buildBodyValue(int itemId) {
        MessageBodyValue bodyValue = new MessageBodyValue();
        // An empty body returns null, so buildMessageValue adds no body to the message. Otherwise
        // the text is first written to a provider file, and only that file's URI is stored in the
        // value.
        String body = editor.getFieldText(ComposeScreen.RecipientField.BODY);
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        bodyValue.bodyUri = writeBodyToFile(body);
        // bodyType 0 marks rich text (1 is plain, as MessageBodyValue.isPlainType reads it); isReferenceBodyHtml tests for the same value.
        bodyValue.bodyType = !editor.isDocumentModeOff() ? 0 : 1;
        bodyValue.state = 0;

        //For smart send: reciever needs to know size of new content and original content.
        if (isSmartSendable() && itemId == ResId.menu_send && isResponseScreen()) {
            Logger.info(LOG_TAG, "build body for smart send. ");
            // Worked example, rich text: a 1500-byte body with an original size of 1000 gives
            // "500,1000". Plain text: the new part is everything before the marker, and the
            // original size grows by the marker's 33 bytes. So a marker at byte 200 with an
            // original size of 1000 gives "200,1033".
            int originalContentSize = ((ResponseScreen) editor).getOriginalSize();
            int newContentSize;
            if (isRichText()) {
                newContentSize = body.getBytes().length - originalContentSize;
            } else {
                newContentSize = body.substring(0, body.indexOf("<!--start of _originalContent -->")).getBytes().length;
                originalContentSize = originalContentSize + "<!--start of _originalContent -->".getBytes().length;
            }
            String sizeString = newContentSize + "," + originalContentSize;
            bodyValue.syncData2 = sizeString;
        }

        MessageValue currentMessage = message;
        // When the loaded message has state bit 0 set (treated here as an existing draft), the new
        // body takes the row id of the draft's first stored body.
        if (currentMessage != null && currentMessage.isStateBit0()) {
            List<MessageBodyValue> bodies = message.getBodies();
            if (bodies != null && bodies.size() > 0) {
                bodyValue.rowId = bodies.get(0).rowId;
            }
        }
        return bodyValue;
    }

    private void refreshHeader() {
        activity.invalidateOptionsMenu();
        if (editor instanceof ResponseScreen) {
            if (!bodyLoaded) {
                if (getCurrentAccount() != null) {
                    restoreResponseScreen();
                } else {
                    Logger.error(LOG_TAG, "Unable to refreshHeader, account loader did not complete");
                    activity.onBackPressed();
                    Toast.makeText(activity, StringIds.account_not_loaded, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void onMessageReady() {
        activity.invalidateOptionsMenu();
        if (editor instanceof ResponseScreen && !bodyLoaded) {
            delegate.setEncoding(encoding);
            editor.setLoadingViewVisible(false);
            bodyLoaded = true;
        }
    }

    private MessageValue buildMessageValue(int itemId) {
        // Runs on the background threads of the save and send tasks. It starts from the delegate's
        // message and sets the account of the loaded message, or the selected account when no
        // message exists. It then adds the sender as a contact with fieldType 1, followed by the
        // To, Cc and Bcc recipients.
        MessageValue messageValue = delegate.createMessage();
        messageValue.accountId = getMessageId();
        messageValue.setSubject(editor.getFieldText(ComposeScreen.RecipientField.SUBJECT));
        messageValue.setSender(currentAccount.name);
        // addClassification writes into sync3Value only when the editor requires a classification.
        addClassification(messageValue);
        MessageContactValue contact = new MessageContactValue();
        contact.address = currentAccount.name;
        contact.fieldType = 1;
        contact.friendlyName = currentAccount.senderName != null ?
                currentAccount.senderName : "";
        messageValue.addContact(contact);

        // We always add primary recipients
        messageValue.addContacts(editor.getRecipients(ComposeScreen.RecipientField.TO_FIELD));
        messageValue.addContacts(editor.getRecipients(ComposeScreen.RecipientField.CC_FIELD));
        messageValue.addContacts(editor.getRecipients(ComposeScreen.RecipientField.BCC_FIELD));

        MessageBodyValue bodyValue = buildBodyValue(itemId);
        if (bodyValue != null) {
            messageValue.addBody(bodyValue);
        }

        List<MessageAttachmentValue> attachments = editor.getAttachmentList();
        // onAttachmentsReady is called even when the list is empty; only a non-empty list is added
        // to the message.
        editor.onAttachmentsReady();
        if (attachments != null && attachments.size() > 0) {
            messageValue.addAttachments(attachments);
        }

        if (this.message != null) {
            // The conversation link is carried over only when the loaded message's state has none
            // of the bits in this mask.
            if ((message.getState() & 0x39f010001000L) == 0L) {
                Uri conversationUri = message.conversationEntityUri;
                if (conversationUri != null) {
                    messageValue.setConversationEntityUri(conversationUri);
                }
            }
            //Setting the draft messageId as sync1Value
            messageValue.sync1Value = String.valueOf(message.id);
            // A reply or forward (types 0 to 2) names its original: the reference message until the
            // first save makes the draft the reference.
            if (editor.screenType >= 0 && editor.screenType <= 2 && !message.isStateBit0()) {
                // Example: replying to message 42 sets originalId to "42" on the first save. After
                // that save the message is the draft with state bit 0, so later saves keep "42"
                // instead of the draft's own id.
                originalId = String.valueOf(message.id);
            }
            // For a new message (screen type outside 0 to 2), originalId stays null unless an
            // earlier build set it.
            messageValue.originalId = originalId;

            long flags;
            // flags starts at 1 only when a save item (menu_save_draft or menu_save) is applied to
            // a message that is not yet a draft. Sending, or saving an existing draft, starts at
            // 0.
            if ((itemId != ResId.menu_save_draft && itemId != ResId.menu_save) || message.isStateBit0()) {
                flags = 0L;
            } else {
                flags = 1L;
                if (this.referenceId != null &&
                        !this.referenceId.equals(messageValue.subject)) {
                    // Subject of the message being saved different from referenceId
                    // hence we set the conversation entity uri to null to break the
                    // reference to the previous conversation.
                    messageValue.conversationEntityUri = null;
                }
            }

            // Screen types 0, 1 and 2 each add one flag to the value. Type 3 replaces the whole
            // value with the loaded message's state, which discards the 1 set above. Example: a
            // first save of type 1 gives 1 | 4294967296 = 4294967297.
            switch (editor.screenType) {
                case 0:
                    flags |= 536870912L;
                    break;
                case 1:
                    flags |= 4294967296L;
                    break;
                case 2:
                    flags |= 1073741824L;
                    break;
                case 3:
                    flags = this.message.getState();
                    break;
                default:
                    break;
            }

            // Sending a new message from a screen type outside 0 to 3 leaves the value 0, and the
            // state flags are not touched.
            if (flags != 0L) {
                messageValue.setStateFlagsMasked(flags);
            }

            // Each flag is added only when the loaded message reports the matching bit; nothing
            // here clears them.
            if (this.message.isStateBit55()) {
                messageValue.setStateBits(36028797018963968L);
            }
            if (this.message.isStateBit54()) {
                messageValue.setStateBits(18014398509481984L);
            }

        }

        // Uses the same condition as the size string in buildBodyValue, so the two are normally
        // added together.
        if (isSmartSendable() && itemId == ResId.menu_send && isResponseScreen()) {
            Logger.info(LOG_TAG, "send:: attempting smart send.");
            messageValue.setStateBits(17179869184L);
        }

        // Importance is applied after the screen-type and smart-send flags, and only the
        // forwarding flag is set after it.
        messageValue.replaceStateBits(editor.getImportanceValue());

        if (editor != null && editor.isForwardingEnabled()) {
            messageValue.setStateBits(4503599627370496L);
        }

        return messageValue;
    }

    private void loadAccounts(Cursor cursor) {
        // Every row becomes an account with its signatures loaded. The two lists are filled the
        // same way, and only fromAccounts is kept. A null or empty cursor leaves the accounts
        // array unchanged, which is null on a fresh start.
        if (cursor != null && cursor.moveToFirst()) {
            List<ComposeAccountValue> fromAccounts = new ArrayList<>();
            List<ComposeAccountValue> accounts = new ArrayList<>();
            do {
                ComposeAccountValue account = new ComposeAccountValue(cursor);
                account.loadSignatures(activity);
                fromAccounts.add(account);
                accounts.add(account);
            } while (cursor.moveToNext());
            if (fromAccounts.size() > 0) {
                this.accounts = fromAccounts.toArray(new ComposeAccountValue[fromAccounts.size()]);
                // The loading placeholder is replaced by the compose content only once at least
                // one account exists.
                View view = activity.findViewById(ResId.accounts_loading_view);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                view = activity.findViewById(ResId.compose_content_view);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            // At this point, we don't need to load new accounts again.
            destroyCursorLoader(ACCOUNTS_LOADER);
        }
    }

    private void chooseDefaultAccount() {
        // Order of choice: a non-zero accountId, matched by id. Otherwise the account name from
        // the launching intent, matched case-insensitively against name or displayName. Otherwise
        // getDefaultAccount. Example: a requested name of "Work" matches an account whose
        // displayName is "work".
        ComposeAccountValue targetAccount = null;
        if (accountId == 0) {
            if (fromAccountName != null) {
                for (ComposeAccountValue account : accounts) {
                    String address = account.displayName;
                    String accountName = account.name;
                    if ((accountName != null && accountName.equalsIgnoreCase(fromAccountName)) ||
                            (address != null && address.equalsIgnoreCase(fromAccountName))) {
                        targetAccount = account;
                        break;
                    }
                }
            } else {
                // With no id and no requested name, the account selector is shown, except on
                // screen type 3.
                editor.setAccountSelectorVisible(editor.screenType != 3);
            }
        } else {
            for (ComposeAccountValue account : accounts) {
                if (accountId == account.id) {
                    targetAccount = account;
                    break;
                }
            }
        }

        // An id or name that matches nothing falls back to the default account. So while accounts
        // is non-empty, an account is always set.
        setCurrentAccount((targetAccount != null) ? targetAccount : getDefaultAccount());
    }

    /**
     * Returns the account saved as default in the preferences, or the first account.
     * The chosen account is saved as default if no saved default matched.
     */
    private ComposeAccountValue getDefaultAccount() {
        // Relies on at least one account, which applyAccounts checks. Example: stored id 7 with
        // accounts 3 and 5 finds nothing, so account 3 is returned and "3" replaces the stored
        // preference. A missing preference (-1) also stores the first account's id.
        ComposeAccountValue defaultAccount = accounts[0];
        long defaultAccountId = getDefaultAccountId();
        if (defaultAccountId != -1L) {
            boolean found = false;
            for (ComposeAccountValue account : accounts) {
                if (account.id == defaultAccountId) {
                    found = true;
                    defaultAccount = account;
                    break;
                }
            }
            if (!found) {
                saveDefaultAccount(defaultAccount.id);
            }
            return defaultAccount;
        }
        saveDefaultAccount(defaultAccount.id);
        return defaultAccount;
    }

    private boolean usesSecureAccount() {
        Context context = activity.getApplicationContext();
        // Both helpers must agree for the selected accountId. persistState and setCurrentAccount
        // use this test to choose the secure delegate.
        return MessageCryptoHelper.hasSecureAccountFlag(context, accountId) && MessageCryptoHelper.isSigned(context, accountId);
    }

    /**
     * Determine if there is only one instance of the attachment in the list.
     *
     * @param test
     * @param testSet
     * @return
     */
    private boolean isUniqueAttachment(MessageAttachmentValue test, List<MessageAttachmentValue> testSet) {
        // Names are compared with TextUtils.equals, so two null names also match. The attachment
        // under test is expected to be in the list itself, so a count of 1 means no other entry
        // shares its name.
        int count = 0;
        for (MessageAttachmentValue attachment : testSet) {
            if (TextUtils.equals(attachment.name, test.name)) {
                count++;
            }
        }

        return count == 1;
    }

    /**
     * Display quick responses to add to the compose editor
     */
    private void showQuickResponses() {
        if (currentAccount != null) {
            // The sheet opens later, when QUICK_RESPONSE_LOADER delivers to onLoadFinished.
            // restartLoader makes every request query again instead of reusing an earlier result.
            restartCursorLoader(QUICK_RESPONSE_LOADER);
        }
    }

    private boolean setCurrentAccount(ComposeAccountValue account) {
        //if account is already selected for compose and being selected again, ignore
        if (currentAccount == null || currentAccount.id != account.id) {
            // Returns true only when the account actually changes. Only then is everything tied to
            // the account refreshed: style, spinner, recipient importance, recipients fragment,
            // body and the delegate with its connection. Selecting the current account again only
            // upgrades the delegate to the secure one.
            currentAccount = account;
            editor.applyAccountStyle(currentAccount);
            editor.getActiveAccountSpinner().setCurrentAccount(currentAccount);
            accountId = currentAccount.id;
            editor.setRecipientsImportance(accountId);

            editor.getRecipientsFragment().setAccount(currentAccount);
            editor.populateBody();

            // persistState must follow the accountId update, because it builds the delegate and
            // opens the connection for accountId.
            persistState();

            return true;
        } else if (!(delegate instanceof SecureEmailComposeSendDelegate)) {
            if (usesSecureAccount()) {
                //account is already set, recreate the delegate as a secure email delegate
                persistState();
            }
        }
        return false;
    }

    /**
     * Recreates the delegate for the current account and opens its service connection.
     */
    void persistState() {
        // The old delegate is released before the new one is built for accountId. When no
        // connection comes back, finish() is called, and the new delegate is still initialized
        // afterwards.
        delegate.release();
        if (usesSecureAccount()) {
            delegate = new SecureEmailComposeSendDelegate(activity, editor, accountId);
        } else {
            delegate = new ComposeSendDelegate(activity, editor);
        }
        serviceConnection = delegate.openServiceConnection(accountId);
        if (serviceConnection == null) {
            finish();
        }
        delegate.initialize();
    }

    public boolean hasAccounts() {
        return accounts != null && accounts.length != 0;
    }

    private void destroyCursorLoader(int id) {
        // Also destroys the integer stages, because the LoaderManager destroys by id alone. After
        // a destroy, a later initLoader with the same id gets a new loader instead of the old
        // result being delivered again.
        Logger.debug(LOG_TAG, "destroyCursorLoader %d", id);
        activity.getLoaderManager().destroyLoader(id);
    }

    /**
     * Attempt to dismiss the progress dialog we show when sending.
     */
    private void dismissProgressDialog() {
        // Locks dialogLock like SendConfirmTask.onPreExecute, so the dialog is never created and
        // dismissed at the same time. The field is set to null, so the next send builds a new
        // dialog.
        synchronized (dialogLock) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        }
    }

    /**
     * Show QuickResponse selection dialog
     *
     * @param cursor
     */
    private void showQuickResponseDialog(final Cursor cursor) {
        // The sheet style follows whichever light or dark flavour is active.
        BottomSheet.Builder builder = new BottomSheet.Builder(activity,
                ThemeManager.getInstance(activity).isLightFlavourActive(activity) ? DrawableIds.sheet_style_light : DrawableIds.sheet_style_dark);
        builder.setTitle(StringIds.quick_responses_title);

        // The cursor rows are copied into quickResponses. Each array index equals the item id
        // given to the builder, so the click listener's which value selects the same text. An
        // empty cursor gives an empty sheet.
        final int quickResponseIndex = cursor.getColumnIndex("quickResponse");
        int count = cursor.getCount();
        quickResponses = new String[count];
        cursor.moveToFirst();

        for (int i = 0; i < count; i++) {

            quickResponses[i] = cursor.getString(quickResponseIndex);
            builder.addItem(i, null, quickResponses[i]);
            cursor.moveToNext();
        }

        builder.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onQuickResponseChosen(quickResponses[which]);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                quickResponseShowing = false;
            }
        });
        // The flag is set before show, so an onSaveInstanceState that runs while the sheet is up
        // records it.
        quickResponseShowing = true;
        quickResponseSheet = builder.create();
        quickResponseSheet.show();

    }

    /**
     * Re-load message to determine if it has been deleted during
     * configuration change or other application action.
     *
     * @param cursor
     */
    private void handleDeletedMessage(Cursor cursor) {
        // Only the first row is checked. A "deleted" value above 0 destroys the loader and closes
        // the activity. With no row, the screen stays open and the loader stays registered.
        if (cursor != null && cursor.moveToFirst()) {
            int deletedIndex = cursor.getColumnIndex("deleted");
            if (cursor.getInt(deletedIndex) > 0) {
                Logger.info(LOG_TAG, "Message deleted.");
                destroyCursorLoader(LOAD_MESSAGE);

                // assume the message has been deleted
                activity.finish();
            }
        }
    }

    private void showReadReceiptConfirmation(String messageUri) {
        // The URI comes from the caller, but the account, subject and sender come from whatever
        // message is current at call time. When SendMessageTask calls this, that message is the
        // newly saved draft.
        ReadReceiptsConfirmationDialog.newInstance(message.accountId, messageUri, message.subject, message.sender)
                .show(activity.getSupportFragmentManager(), "ReadReceiptsConfirmation");
    }


    /**
     * Restores the camera image state from the saved state.
     */
    private void restoreSavedState() {
        // reset the camera image Uri, if it has value from previous
        // configuration change, it will be reset from bundle if the
        // value is still valid, otherwise leave it to be null
        cameraImageUri = null;

        // If we don't have a saved instance state, we have nothing to do.
        if (savedState == null) {
            return;
        }

        // The cast holds because saveCameraState is the only writer of this key and stores only a
        // Uri.
        if (savedState.containsKey("cameraCapturedImageUri")) {
            Parcelable parcelableUri = savedState.getParcelable("cameraCapturedImageUri");
            if (parcelableUri != null) {
                cameraImageUri = (Uri) parcelableUri;
            }
        }

        // reset the waiting flag and set the correct value if we have one
        restoreImageWaiting = false;
        if (savedState != null && savedState.containsKey("restoreImageWaitingThread")) {
            // saveCameraState stores true only while the waiting thread was still alive, so
            // applyPendingImage restarts the wait after the activity is recreated.
            restoreImageWaiting = savedState.getBoolean("restoreImageWaitingThread");
        }
    }

    /**
     * @param loaderId
     */
    private Loader<Cursor> initCursorLoader(int loaderId) {
        Logger.debug(LOG_TAG, "initCursorLoader %d", loaderId);
        // initLoader reuses a live loader with the same id and delivers its data again. A
        // destroyed or never-created id gets a new loader from onCreateLoader, which runs during
        // this call.
        return activity.getLoaderManager().initLoader(loaderId, null, this);
    }

    /**
     * Resumes waiting for the camera captured image if that was interrupted
     * by a configuration change.
     */
    private void applyPendingImage() {
        // this is when the temporary camera captured image is available
        if (cameraImageUri != null && restoreImageWaiting) {
            // Every create method calls this at its end, after the editor exists, because a
            // finished wait adds the picture to the editor.
            waitForCameraImage(cameraImageUri);
        }
    }

    /**
     * Clears the bodies of the message and reloads them.
     */
    protected void performMenuActionLoading() {
        if (message != null) {
            // Stage 12 follows the body download. The bodies are dropped and read again, so the
            // message holds what the download stored.
            message.clearBodies();
            message.reloadBody(activity);
        }
    }

    private void startRefreshLoader(int loaderId) {
        // Integer stages are handled by refreshCallbacks. Their onStartLoading forces a background
        // pass, and onLoadFinished then picks the next stage.
        activity.getLoaderManager().initLoader(loaderId, null, refreshCallbacks).startLoading();
    }


    /**
     * Returns the URI of the message being previewed, if any.
     *
     * @return the URI of the message being previewed, if any.
     */
    Uri getRefMessageUri() {
        // After a new draft's first successful save, SendMessageTask sets this to the draft's URI.
        return refMessageUri;
    }

    public void restartAccountLoader() {
        restartCursorLoader(ACCOUNTS_LOADER);
    }

    /**
     * Updates the data for the items we are displaying (i.e. refreshes them)
     */
    private Loader<Cursor> restartCursorLoader(int loaderId) {
        Logger.debug(LOG_TAG, "restartCursorLoader %d", loaderId);
        // restartLoader discards any loader with this id and queries again. Accounts and quick
        // responses use it so that each request reads current data.
        return activity.getLoaderManager().restartLoader(loaderId, null, this);
    }

    /**
     * If delegate is not ready, should disable send menu item to
     * prevent key/cert issue on send.
     *
     * @return
     */
    public boolean isDelegateReady() {
        return delegate != null && delegate.isReady();
    }

    public boolean isRichText() {
        // Rich text means document mode is on. buildBodyValue uses the same editor test to choose
        // bodyType 0.
        return editor != null && !editor.isDocumentModeOff();
    }

    public boolean hasEditor() {
        return editor != null;
    }

    public boolean hasUnsavedChanges() {
        // Only the recipients fragment is consulted here, not editor.isDirty, which saveDraft and
        // performAction use.
        return editor != null && editor.getRecipientsFragment().hasChanges();
    }

    public boolean isEditingDraft() {
        // State bit 0 is the test this class uses throughout to treat the loaded message as an
        // existing draft.
        return message != null && message.isStateBit0();
    }

    /** A reply to a plain-text message is written in plain text. */
    public boolean isPlainTextRequired() {
        // False while no body is loaded, so plain text is required only once a body exists.
        // Example: a first body of type 1 returns true.
        return message != null && !message.getBodies().isEmpty() && !isReferenceBodyHtml();
    }

    public boolean isReferenceBodyHtml() {
        // Only the first body is checked. Type 0 is the value that buildBodyValue writes for rich
        // text.
        if (message != null) {
            List<MessageBodyValue> bodies = message.getBodies();
            if (!bodies.isEmpty() && bodies.get(0).bodyType == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isComposeAllowed() {
        return true;
    }

    private void onSendSuccess() {
        // Only reply and forward screens (types 0 to 2) set result code 2 before finishing. Other
        // screens finish with whatever result was set earlier.
        editor.resetAfterSend();
        int screenType = editor.screenType;
        if (screenType == 0 || screenType == 1 || screenType == 2) {
            activity.setResult(2);
        }

        finish();
    }

    private void onSendFailed() {
        // Sending is enabled again so the user can retry. The alert appears only while active, and
        // cancelSend and onStopEditing clear that flag.
        editor.resetAfterSend();
        editor.setSendEnabled(true);
        if (active) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(StringIds.send_failed);
            builder.create().show();
        }
    }

    private void markDraftSaved() {
        // Called after each successful draft save, once SendMessageTask.onPostExecute has started
        // its follow-up loader.
        activity.setResult(4);
        editor.resetAfterSend();
    }


    /**
     * Exports body of message to a file.
     *
     * @param body
     */

    private String writeBodyToFile(String body) {
        // Each call writes to a new URI built from the body content URI, the account id and the
        // current time in milliseconds, for example account 3 gives ".../3/12345". The text is
        // written as UTF-8. An IOException is logged, and the URI is still returned.
        Uri bodyUri = Uri.parse(String.format("%s/%s/%s", MessageContract.Body.CONTENT_URI, accountId, System.currentTimeMillis()));
        try (OutputStream os = activity.getContentResolver().openOutputStream(bodyUri, "w")) {
            os.write(body.getBytes("UTF-8"));
            os.flush();
        } catch (IOException e) {
            Logger.error(LOG_TAG, e, "Failed to write message body");
        }
        return bodyUri.toString();
    }


    /**
     * Reads recipients, subject and body from a mailto URI and the extras of the intent.
     *
     * @param intent
     * @return
     */
    static ComposeScreen.PendingInput parseMailtoIntent(Intent intent) {
        // The mailto fields come first, and the extras then override them key by key. Example: a
        // mailto with To "a" and Cc "b", plus EXTRA_EMAIL {"c"}, gives To ["c"] and Cc ["b"]. The
        // single "to" extra becomes one entry even if it contains commas, and EXTRA_EMAIL, checked
        // after it, wins when both are present.
        ComposeScreen.PendingInput pendingInput = new ComposeScreen.PendingInput();
        if (intent.getData() != null && intent.getData().getScheme().equals("mailto")) {
            MailtoUri mailto = null;
            try {
                // A malformed mailto URI is logged and its fields are skipped; the extras still
                // apply.
                mailto = MailtoUri.parse(intent.getData().toString());
            } catch (IllegalArgumentException ex) {
                Logger.error(LOG_TAG, "Failed to parse mailto uri");
            }
            if (mailto != null) {
                pendingInput.toAddresses = splitAddresses(mailto.getTo());
                pendingInput.ccAddresses = splitAddresses(mailto.getCc());
                pendingInput.bccAddresses = splitAddresses(mailto.getBcc());
                pendingInput.subject = mailto.getSubject();
                pendingInput.text = mailto.getBody();
            }
        }
        if (intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("to")) {
                String to = intent.getStringExtra("to");
                pendingInput.toAddresses = new ArrayList<>(Arrays.asList(to));
            }
            if (bundle.containsKey(Intent.EXTRA_EMAIL)) {
                String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
                if (to != null) {
                    pendingInput.toAddresses = new ArrayList<>(Arrays.asList(to));
                }
            }
            if (bundle.containsKey(Intent.EXTRA_CC)) {
                String[] cc = intent.getStringArrayExtra(Intent.EXTRA_CC);
                if (cc != null) {
                    pendingInput.ccAddresses = new ArrayList<>(Arrays.asList(cc));
                }
            }
            if (bundle.containsKey(Intent.EXTRA_BCC)) {
                String[] bcc = intent.getStringArrayExtra(Intent.EXTRA_BCC);
                if (bcc != null) {
                    pendingInput.bccAddresses = new ArrayList<>(Arrays.asList(bcc));
                }
            }
            if (bundle.containsKey(Intent.EXTRA_SUBJECT)) {
                pendingInput.subject = bundle.getString(Intent.EXTRA_SUBJECT);
            }
            if (bundle.containsKey(Intent.EXTRA_TEXT)) {
                pendingInput.text = bundle.getCharSequence(Intent.EXTRA_TEXT);
            }
        }
        return pendingInput;
    }

    /**
     * Returns a non-{@code null} {@link List} of email addresses.  Given {@code null} or an empty
     * string input parameter, this method will return an empty list.  Otherwise the input is
     * split at its commas.
     *
     * @param addresses A {@code String}
     */
    private static List<String> splitAddresses(String addresses) {
        // Example: "a,b,,c" gives ["a", "b", "", "c"]. Pattern.split keeps inner empty strings but
        // drops trailing ones, and nothing is trimmed, so "a, b" gives "a" and " b". A new
        // ArrayList is always returned, so callers may modify it.
        List<String> recipients;
        if (addresses != null && !addresses.isEmpty()) {
            if (commaPattern == null) {
                commaPattern = Pattern.compile(",");
            }
            recipients = new ArrayList<>(Arrays.asList(commaPattern.split(addresses)));
        } else {
            recipients = new ArrayList<>();
        }
        return recipients;
    }

    /**
     * Does nothing without accounts. A saved state restores the selected account id and the image
     * scale before chooseDefaultAccount runs, so after recreation the same account is found by id.
     */
    private void applyAccounts() {
        if (accounts != null && accounts.length != 0) {
            // Set our current account.
            if (savedState != null) {
                accountId = savedState.getLong("selectedAccount");
                imageScale = savedState.getInt("imageScale");
            }

            // Pick the default account
            chooseDefaultAccount();

            // populate the active account drop-down list.
            editor.getActiveAccountSpinner().populate(editor.screenType, currentAccount, accounts, message);

            // The warning receives the number of accounts and both the display name and the name
            // of the chosen account.
            if (currentAccount != null && currentAccount.name != null) {
                String[] accountStrings = {currentAccount.displayName, currentAccount.name};

                editor.setRecipientWarning(accounts.length, accountStrings);
            } else {
                Logger.error(LOG_TAG, "Could not select any account. Account cache empty or preferred account not found.");
            }
        }
    }

    private void applyIntentDraft() {
        // Only set fields if we are a new message
        if (!(editor instanceof ResponseScreen)) {

            // Intent fields are applied only on a fresh new-message screen. They are skipped when
            // a saved state exists and on response screens.
            if (intent != null && savedState == null) {
                // If we're launching from a mailto: link, we may or may not have additional
                // extras in the intent. If we have a bugreport, the recipients are dropped
                // and the subject and body are generated.
                ComposeScreen.PendingInput pendingInput = parseMailtoIntent(intent);

                // For the bug-report type, the recipients are cleared and the subject and text are
                // rebuilt around the intent's subject.
                if (TextUtils.equals(intent.getType(), "application/vnd.android.bugreport")) {
                    appendBugReport(pendingInput);
                }

                editor.applyPendingInput(pendingInput);
            }
        }
    }

    protected void appendBugReport(ComposeScreen.PendingInput pendingInput) {
        Logger.info(LOG_TAG, "A bug report!");

        // We want to wipe both recipients
        pendingInput.toAddresses = null;
        pendingInput.ccAddresses = null;

        // The incoming subject becomes the first line of the text, and the subject is replaced by
        // a fixed prefix. Bcc addresses are left as they were.
        StringBuilder textBuilder = new StringBuilder(pendingInput.subject != null ? pendingInput.subject : "");
        pendingInput.subject = "Bug Report Summary: ";

        // Add the other stuff
        textBuilder.append("\n\n");
        textBuilder.append("--- Steps to Reproduce: ---\n\n\n");
        textBuilder.append("--- Actual Result: ---\n\n\n");
        textBuilder.append("--- Expected Result: ---\n\n\n");
        textBuilder.append("--- Workaround: ---\n\n\n");
        textBuilder.append("--- Performance Impact: ---\n\n\n");
        textBuilder.append("--- Environment Details: ---\n");

        // Packages with versions
        PackageManager packageManager = activity.getPackageManager();
        // KNOWN_PACKAGES is a HashSet, so the order of the version lines is not fixed. Packages
        // that are not installed are skipped without a line.
        for (String pkgName : KNOWN_PACKAGES) {
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException ex) {
                continue;
            }
            textBuilder.append("[");
            textBuilder.append(pkgName);
            textBuilder.append("] versionName = ");
            textBuilder.append(packageInfo.versionName);
            textBuilder.append("\n");
        }

        // The device info report
        DeviceInfoReport devInfoReport = new DeviceInfoReport(activity);
        textBuilder.append("\n");
        textBuilder.append(devInfoReport.toString());

        // When the DeviceIds check returns false, a fixed marker line follows the device report.
        if (!DeviceIds.isBlackBerry()) {
            textBuilder.append("\n");
            textBuilder.append("ITAANBAD");
        }

        pendingInput.text = textBuilder.toString();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each id maps to one query, and an unknown id returns null. The message-based queries
        // read refMessageUri when they are created, so it must be set before initCursorLoader or
        // restartCursorLoader is called.
        Logger.debug(LOG_TAG, "onCreateLoader %d", id);
        Loader<Cursor> loader = null;
        switch (id) {
            case REFMESSAGE_LOADER:
            case LOAD_MESSAGE:
                String[] projection;
                // REFMESSAGE_LOADER and LOAD_MESSAGE run the same query on refMessageUri. They
                // differ only in what onLoadFinished does with the row.
                Uri uri = refMessageUri;
                boolean extendedProjection = DeviceUtils.useExtendedProjection(activity);
                if (extendedProjection) {
                    projection = MessageContract.Message.EXTENDED_PROJECTION;
                } else {
                    projection = MessageContract.Message.DEFAULT_PROJECTION;
                }
                loader = new CursorLoader(activity, uri, projection, null, null, null);
                break;
            case ACCOUNTS_LOADER:
                // Selects accounts whose application_name equals the given literal, in ascending
                // id order. So accounts[0], the fallback default, is the lowest id.
                loader = new CursorLoader(activity,
                        AccountContract.Account.CONTENT_URI,
                        AccountContract.Account.PROJECTION,
                        "application_name=?",
                        new String[]{"Email Services"},
                        "_id ASC");
                break;
            case QUICK_RESPONSE_LOADER:
                // Needs currentAccount, which showQuickResponses checks before restarting this
                // loader.
                loader = new CursorLoader(
                        activity.getApplicationContext(),
                        Uri.parse(currentAccount.quickResponseUri),
                        QUICK_RESPONSE_COLUMNS,
                        null,
                        null,
                        null);
                break;
            case LOAD_BODY:
                // Bodies, decode info and draft encoding are all looked up by message_id, taken
                // from the last path segment of refMessageUri. Example: a URI ending in 42 queries
                // message_id=42.
                loader = new CursorLoader(activity
                        , MessageBodyContract.CONTENT_URI
                        , MessageContract.Body.PROJECTION
                        , "message_id=?"
                        , new String[]{refMessageUri.getLastPathSegment()}
                        , null);
                break;
            case LOAD_MESSAGE_ERROR:
                loader = new CursorLoader(activity
                        , DecodedInfoContract.CONTENT_URI
                        , new String[]{"decode_error"
                                , "encoding"
                                , "decode_error_description"}
                        , "message_id=?"
                        , new String[]{refMessageUri.getLastPathSegment()}
                        , null);
                break;
            case LOAD_DRAFT_ENCODING:
                loader = new CursorLoader(activity
                        , DraftMessagesContract.CONTENT_URI
                        , new String[]{"message_encoding"}
                        , "message_id=?"
                        , new String[]{refMessageUri.getLastPathSegment()}
                        , null);
                break;
            default:
                break;
        }

        return loader;
    }

    protected void launchInsertPicture() {
        // Request code 2. onActivityResult finishes the activity for any result of that code. A
        // missing handler is only logged.
        Intent insertIntent = new Intent();
        insertIntent.setAction("android.intent.action.INSERT");
        insertIntent.setType(AccountContract.Account.CONTENT_TYPE);
        try {
            activity.startActivityForResult(insertIntent, 2);
        } catch (ActivityNotFoundException e) {
            Logger.verbose(LOG_TAG, e.toString());
        }

    }

    /**
     * Whether the editor is a {@link ResponseScreen}.
     *
     * @return
     */
    public boolean isResponseScreen() {
        return editor instanceof ResponseScreen;
    }

    protected void openAttachmentPicker() {
        // The external picker uses request code 1, which onActivityResult sends to
        // handleAttachmentIntent. The fallback dialog is also created with 1.
        if (DeviceUtils.supportsDisambiguation(activity)) {
            // hand the current theme flavour to the attachment picker
            ThemeManager themeManager = ThemeManager.getInstance(activity);
            // The current light or dark flavour is written to the shared theme preference store
            // before the picker activity is started.
            boolean isOnLightTheme = themeManager.getLightFlavour().equals(themeManager.getCurrentFlavour());
            PreferenceStore preferenceStore = new PreferenceStore(activity.getContentResolver(), "preferences.theme", "theme", true);
            String flavour = isOnLightTheme ? themeManager.getLightFlavour() :
                    themeManager.getDarkFlavour();
            preferenceStore.edit().putString("activeFlavour", flavour).apply();

            Intent pickAttachmentIntent = new Intent();
            pickAttachmentIntent.setComponent(new ComponentName(
                    "com.garrobex.infrastructure",
                    "com.garrobex.email.attachment.ui.AttachmentDisambiguationActivity"));

            activity.startActivityForResult(pickAttachmentIntent, 1);

        } else {
            // Show the choice dialog fragment.
            DialogFragment fragment = AttachmentPickerDialog.newInstance(1);
            if (fragment == null) {
                Logger.warn(LOG_TAG, "Failed to create attachment disambiguation fragment");
            } else {
                fragment.show(activity.getFragmentManager(), "attach");
            }
        }
    }

    void setMessage(MessageValue message) {
        this.message = message;
    }

    /**
     * Processes the intent launching the activity and separate
     * different compose screens.
     *
     * @param intent
     */
    void initFromIntent(Intent intent) {
        // A fromAccountString extra is matched later by chooseDefaultAccount against account names
        // and display names.
        Bundle data = intent.getExtras();
        if (data != null) {
            if (data.containsKey("fromAccountString")) {
                fromAccountName = data.getString("fromAccountString");
            } else {
                Logger.debug(LOG_TAG, "Account name is absent in bundle, default account will be used " + data.toString());
            }
        }

        this.intent = intent;

        String scheme = intent.getScheme();
        boolean launchedFromMailToLink = scheme != null && this.intent.getScheme().equals("mailto");
        // Without saved state, a new ComposeScreen is built with screen type 4 for a mailto launch
        // and -1 otherwise. With saved state, a ResponseScreen of type 3 is rebuilt.
        if (savedState == null) {
            editor = new ComposeScreen(this, activity, savedState, launchedFromMailToLink ? 4 : -1);
            activity.setComposeMode(launchedFromMailToLink ? 4 : -1);
        } else {
            editor = new ResponseScreen(this, activity, savedState, 3);
            activity.setComposeMode(launchedFromMailToLink ? 4 : 3);
        }
        createDelegate();

        // Shared stream attachments are taken only on a fresh launch, after parseUris filters them
        // through isAttachmentAllowed.
        if (savedState == null && data != null && data.containsKey(Intent.EXTRA_STREAM)) {
            // If we have any supplied attachments, add them to the current message.
            ArrayList<Uri> attachments = parseUris(data.get(Intent.EXTRA_STREAM));
            if (attachments != null && attachments.size() > 0) {
                editor.addAttachments(attachments);
            }
        }

        // If there are queued image on main thread, handle them
        applyPendingImage();
    }

    /**
     * Turns the checks of {@link #isAttachmentAllowed(Uri)} off or on.
     *
     * @param b
     */
    public void setSkipUriChecks(boolean b) {
        skipUriChecks = b;
    }

    void togglePlainTextMode() {
        if (editor != null) {
            editor.togglePlainTextMode();
        }
    }

    public void confirmSend() {
        // check for restricted contacts
        if (editor.getRecipientsFragment().hasExternalAddress()) {
            editor.setPendingAction(-1);
            editor.showRestrictedContactDialog();
        } else {
            new SendConfirmTask(this).execute();
        }
    }

    public boolean hasEditorContent() {
        return hasEditor() && editor.hasContent();
    }

    public boolean isReady() {
        return sendReady;
    }

    /**
     * @param ready
     */
    public void setSendReady(boolean ready) {
        sendReady = ready;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        Logger.debug(LOG_TAG, "onLoadFinished %d", cursorLoader.getId());
        switch (cursorLoader.getId()) {
            // onMessageLoaded builds or refreshes the message and starts stage 10. populateBody
            // runs on every delivery of this loader.
            case REFMESSAGE_LOADER:
                Logger.info(LOG_TAG, "Reference msg loaded. Expect two of these for a message without a body");
                onMessageLoaded(cursor);
                if (editor != null) {
                    editor.populateBody();
                }
                break;
            case ACCOUNTS_LOADER:
                Logger.info(LOG_TAG, "Accounts query returned " + (cursor != null ? "" + cursor.getCount() : "no") + " accounts");
                // onAccountsLoaded may start another compose activity when there are no accounts.
                // Otherwise it applies them before the send button state is updated.
                onAccountsLoaded(cursor);
                if (editor != null) {
                    // (The plain-text warning, onSendRequested, is a dialog: no transaction may run in onLoadFinished.)
                    editor.updateSendEnabled();
                }
                break;
            case QUICK_RESPONSE_LOADER:
                // The cursor is read into the sheet at once, in showQuickResponseDialog.
                showQuickResponseDialog(cursor);
                break;
            case LOAD_MESSAGE:
                handleDeletedMessage(cursor);
                break;
            case LOAD_BODY:
                onBodyLoaded(cursor);
                break;
            case LOAD_MESSAGE_ERROR:
                onDecodeLoaded(cursor);
                break;
            case LOAD_DRAFT_ENCODING:
                onEncodingLoaded(cursor);
                break;
            default:
                break;
        }
    }

    /**
     * Ensure the source message is updated after the body has been loaded.
     *
     * @param cursor
     */
    private void onBodyLoaded(Cursor cursor) {

        // Reached for invite messages from onDecodeLoaded. The first body row replaces the message
        // body. Stage 11 then downloads attachments, and for invites refreshBody skips stage 12,
        // the body download.
        if (message != null && cursor != null && cursor.moveToFirst()) {
            MessageBodyValue body = new MessageBodyValue(cursor);

            message.setBody(body);

            destroyCursorLoader(LOAD_BODY);
            startRefreshLoader(11);
        }
    }

    /**
     * Unloading the attachments just in case they are already loaded
     */
    protected void refreshBody() {
        // Follows stage 11. Attachments are read again, then stage 12 downloads the body. Invite
        // messages go straight to stage 13, since LOAD_BODY already read their body.
        if (message != null) {
            message.clearAttachments();
            message.reloadAttachments(activity);

            if (!MessageCryptoHelper.isInviteMessage(message)) {
                startRefreshLoader(12);
            } else {
                startRefreshLoader(13);
            }
        }
    }

    private void onDecodeLoaded(Cursor cursor) {
        // Stage 10 starts this loader only for secure messages. The row's encoding and error are
        // always stored. On a response screen, an error on an invite shows the decode error and
        // skips the reload. Every other case reloads the body and attachments, then continues with
        // LOAD_BODY for invites or stage 11 otherwise.
        if (message != null && cursor != null && cursor.moveToFirst()) {
            encoding = cursor.getInt(cursor.getColumnIndex("encoding"));
            decodeError = cursor.getInt(cursor.getColumnIndex("decode_error"));
            decodeErrorDescription = cursor.getString(cursor.getColumnIndex("decode_error_description"));
            if (editor instanceof ResponseScreen) {
                boolean reloadMessage = true;
                if (MessageCryptoHelper.isError(decodeError)) {
                    if (MessageCryptoHelper.isInviteMessage(message)) {
                        showDecodeError();
                        reloadMessage = false;
                        startRefreshLoader(13);
                    } else {
                        Logger.warn(LOG_TAG, "clear signed decode error: %d", decodeError);
                    }
                }
                if (reloadMessage) {

                    //Before re-loading the message, unload the current body and attachment.
                    message.clearBodies();
                    message.clearAttachments();

                    message.reloadBody(activity);
                    message.reloadAttachments(activity);

                    if (MessageCryptoHelper.isInviteMessage(message)) {
                        initCursorLoader(LOAD_BODY);
                    } else {
                        startRefreshLoader(11);
                    }
                }
            }
            // The loader is destroyed only when a row was found. With no row, nothing further is
            // started from here.
            destroyCursorLoader(LOAD_MESSAGE_ERROR);
        }
    }

    private void onEncodingLoaded(Cursor cursor) {
        // Reached from stage 10 for drafts. The encoding is read only for a draft. The loader is
        // then destroyed and stage 13 follows whatever the cursor held, skipping the download
        // stages.
        if (cursor != null && cursor.moveToFirst()) {
            if (message != null && message.isStateBit0()) {
                encoding = (int) cursor.getLong(cursor.getColumnIndex("message_encoding"));
            }
        }
        destroyCursorLoader(LOAD_DRAFT_ENCODING);
        startRefreshLoader(13);
    }

    private void onAccountsLoaded(Cursor cursor) {
        // On a fresh start with no accounts, control passes to
        // ComposeActivity.startComposeForResult instead of the editor. Otherwise the accounts are
        // applied. A new-message screen then hides its loading view and applies the intent's
        // fields, or only refreshes its menu when there is no intent.
        loadAccounts(cursor);
        if (savedState == null && accounts == null) {
            ComposeActivity.startComposeForResult(activity);
        } else {
            applyAccounts();
            if (!isResponseScreen()) {
                editor.setLoadingViewVisible(false);
                if (intent != null) {
                    applyIntentDraft();
                } else {
                    editor.refreshMenuState();
                }
            }
            refreshEditorState();
        }
    }

    /**
     * Creates or refreshes the message from the loaded cursor.
     *
     * @param cursor
     */
    private void onMessageLoaded(Cursor cursor) {
        // The first delivery builds the message, choosing SecureMessageValue when the state column
        // marks it secure, and reads contacts, attachments and body. Later deliveries only reload
        // the bodies. In both cases the loader is destroyed and stage 10 starts.
        if (cursor != null && cursor.moveToFirst()) {
            /* set message source */
            if (message == null) {
                final long messageState = cursor.getLong(cursor.getColumnIndex("state"));
                if (MessageCryptoHelper.isSecure(messageState)) {
                    SecureMessageValue secureMessage = new SecureMessageValue(0);
                    message = secureMessage;
                    secureMessage.readCursorWithoutContext(cursor);
                } else {
                    message = new MessageValue(cursor);
                }

                message.reloadContacts(activity);
                message.reloadAttachments(activity);
                message.reloadBody(activity);
            } else {
                message.clearBodies();
                message.reloadBody(activity);
            }

            if (editor != null) {
                // 0x10000000000000 is the same value that buildMessageValue sets when forwarding
                // is enabled, so the editor's forwarding switch follows what was saved.
                editor.setForwardingEnabled((message.getState() & 0x10000000000000L) != 0L);
            }
            destroyCursorLoader(REFMESSAGE_LOADER);
            startRefreshLoader(10);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    private void finishLoading() {
        // Stage 14 ends the chain. A response screen fills its body through PopulateBodyTask. A
        // plain compose screen editing a draft starts LOAD_MESSAGE so that handleDeletedMessage
        // can close it if the draft is gone.
        activity.invalidateOptionsMenu();
        if (editor instanceof ResponseScreen) {
            new PopulateBodyTask(this).execute();
        } else if (editor instanceof ComposeScreen) {
            if (message != null && message.isStateBit0()) {
                initCursorLoader(LOAD_MESSAGE);
            }
        }
    }

    /**
     * Shows the decode error of the current message in the response screen.
     */
    private void showDecodeError() {
        // The text comes from MessageCryptoHelper and replaces the body shown. Only a response
        // screen has a body override.
        if (editor instanceof ResponseScreen) {
            ResponseScreen responseScreen = (ResponseScreen) editor;
            String decodeError = MessageCryptoHelper.getErrorMessage(activity, this.decodeError, decodeErrorDescription);
            responseScreen.setBodyOverride(decodeError);
            Logger.error(LOG_TAG, "refreshError: " + this.decodeError + ":" + decodeError);
        }
    }

    void handleAttachmentIntent(ComposeScreen screen, Intent data) {
        // A pending camera URI takes precedence over the result data, and the picture is awaited
        // instead. Otherwise the picked URIs are added, and menu_attach goes to performAction.
        // performAction stores it as the pending action and calls prepareSend, unless another
        // action is already pending.
        if (cameraImageUri != null) {
            Logger.debug(LOG_TAG, "this is camera captured image, need to wait till file is ready");
            waitForCameraImage(cameraImageUri);
        } else {
            addOtherAttachments(screen, data);
            performAction(ResId.menu_attach, false);
        }
    }

    void addOtherAttachments(ComposeScreen screen, Intent data) {
        if (screen == null) {
            Logger.warn(LOG_TAG, "null editor in addOtherAttachments()");
            return;
        }

        // A multi-select result arrives as ClipData. A single pick comes from getData, which is
        // added even when it is null. A null intent adds an empty list.
        List<Uri> uriList = new ArrayList<>();
        if (data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    uriList.add(item.getUri());
                }

            } else {
                uriList.add(data.getData());
            }
        }

        Logger.debug(LOG_TAG, "not from camera, load attachment");
        screen.addAttachments(uriList);
    }

    public void discardDraft() {
        // Each of these secure actions sets a send type on the secure delegate and then takes the
        // menu_send path, where canSend, the resize prompt and performAction decide what happens.
        // With a plain delegate they are an ordinary send.
        if (delegate instanceof SecureEmailComposeSendDelegate) {
            final SecureEmailComposeSendDelegate secureEmailComposeSendDelegate = (SecureEmailComposeSendDelegate) delegate;
            secureEmailComposeSendDelegate.useSendTypeFour();
        }
        handleMenuItem(ResId.menu_send);
    }

    public void onSecureSendCancelled() {
        // Only resets the secure delegate's send type; nothing is sent.
        if (delegate instanceof SecureEmailComposeSendDelegate) {
            final SecureEmailComposeSendDelegate secureEmailComposeSendDelegate = (SecureEmailComposeSendDelegate) delegate;
            secureEmailComposeSendDelegate.cancelSendType();
        }
    }

    public boolean hasSignature() {
        return editor != null && editor.isBodyFocused();
    }

    public void setImageUri(Uri imageUri) {
        // While this is non-null, a request-code-1 result is handled as a camera picture, and a
        // failed one deletes the file.
        cameraImageUri = imageUri;
    }

    public void onStopAction() {
        if (delegate instanceof SecureEmailComposeSendDelegate) {
            final SecureEmailComposeSendDelegate secureEmailComposeSendDelegate = (SecureEmailComposeSendDelegate) delegate;
            secureEmailComposeSendDelegate.useSendTypeFive();
        }
        handleMenuItem(ResId.menu_send);
    }

    /**
     * Cancels the send operation
     */
    void cancelSend() {
        // Clearing active stops onSendFailed and handleMenuItem from showing their dialogs.
        active = false;
        if (delegate != null) {
            delegate.hideSendDialog();
        }

        dismissProgressDialog();
    }

    void onStartEditing() {
        // Paired with onStopEditing. active gates the dialogs in onSendFailed and handleMenuItem.
        active = true;
        if (delegate != null) {
            delegate.onResume();
        }
    }

    public void onDeleteAction() {
        if (delegate instanceof SecureEmailComposeSendDelegate) {
            final SecureEmailComposeSendDelegate secureEmailComposeSendDelegate = (SecureEmailComposeSendDelegate) delegate;
            secureEmailComposeSendDelegate.useSendTypeThree();
        }
        handleMenuItem(ResId.menu_send);
    }

    public void onDiscardAction() {
        if (delegate instanceof SecureEmailComposeSendDelegate) {
            final SecureEmailComposeSendDelegate secureEmailComposeSendDelegate = (SecureEmailComposeSendDelegate) delegate;
            secureEmailComposeSendDelegate.useSendTypeOne();
        }
        handleMenuItem(ResId.menu_send);
    }

    public void onSaveAction() {
        if (delegate instanceof SecureEmailComposeSendDelegate) {
            final SecureEmailComposeSendDelegate secureEmailComposeSendDelegate = (SecureEmailComposeSendDelegate) delegate;
            secureEmailComposeSendDelegate.useSendTypeTwo();
        }
        handleMenuItem(ResId.menu_send);
    }

    public void onDeleteSuccess() {
        if (delegate instanceof SecureEmailComposeSendDelegate) {
            // The attachment status is set to COMPLETE before send type four is chosen and the
            // send path runs.
            final SecureEmailComposeSendDelegate secureEmailComposeSendDelegate = (SecureEmailComposeSendDelegate) delegate;
            secureEmailComposeSendDelegate.setAttachmentStatus(SecureEmailComposeSendDelegate.AttachmentStatus.COMPLETE);
            secureEmailComposeSendDelegate.useSendTypeFour();
        }
        handleMenuItem(ResId.menu_send);
    }

    public void setInlineMode(boolean isInlineMode) {
        if (editor != null) {
            editor.setHorizontalMargin(true, isInlineMode);
        }
    }

    public void refreshEditorState() {
        if (editor != null) {
            editor.getRecipientsFragment().updateFloatLabels();
        }
    }

    /**
     * @return
     */
    public boolean shouldPromptForResize() {
        // True when the editor reports images that can be resized. handleMenuItem asks about
        // resizing only while imageScale is still 0.
        if (editor == null) {
            Logger.warn(LOG_TAG, "null mEditor in shouldPromptForResize()");
            return false;
        }

        return editor.canShowImageAttach();
    }

    /**
     * Reads the classification of the message into the editor.
     *
     * @param message
     */
    public void applyClassification(MessageValue message) {
        // Reads both indexes from the packed sync3Value. If parsing fails, any value already read
        // is kept and the rest stay -1. Example: privacy "2" and confidentiality "x" give (2, -1).
        if (editor.isClassificationRequired()) {
            PackedAttributes messageAttributes = new PackedAttributes(message.sync3Value);
            int privacy = -1, confidentiality = -1;
            try {
                privacy = Integer.valueOf(messageAttributes.get("__CLASSIFICATION_PRIVACY_INDEX__"));
                confidentiality = Integer.valueOf(messageAttributes.get("__CLASSIFICATION_CONFIDENTIALITY_INDEX__"));
            } catch (NumberFormatException numberFormatException) {
                Logger.warn(LOG_TAG, "Failed to parse classification data from message.");
            }
            editor.setClassification(privacy, confidentiality);
        }
    }

    /**
     * Writes the classification of the editor into the message.
     *
     * @param messageValue
     */
    public void addClassification(MessageValue messageValue) {
        // Mirror of applyClassification with the same two keys, so a saved draft reopens with the
        // classification it was saved with.
        if (editor.isClassificationRequired()) {
            PackedAttributes.Editor attributeEditor = new PackedAttributes.Editor(messageValue.sync3Value);
            attributeEditor.put("__CLASSIFICATION_PRIVACY_INDEX__", String.valueOf(editor.getClassificationPrivacy()));
            attributeEditor.put("__CLASSIFICATION_CONFIDENTIALITY_INDEX__", String.valueOf(editor.getClassificationConfidentiality()));
            messageValue.sync3Value = attributeEditor.toString();
        }
    }

    /**
     * This method should be called once the menu has been created.
     */
    void notifyMenuCreated() {

        if (editor != null) {
            editor.refreshMenuState();
        } else {
            Logger.warn(LOG_TAG, "notifyMenuCreated(): null mEditor");
        }
    }

    /**
     * Saves the message as draft if it was changed or saving is forced.
     *
     * @param showToast
     */
    public void saveDraft(boolean showToast) {
        // Without an account nothing is saved, and the editor is still reset. A dirty editor or
        // forceSend clears forceSend and starts SendMessageTask; otherwise only the reset happens.
        if (currentAccount == null) {
            Logger.error(LOG_TAG, "account has not been set up yet");
            if (editor != null) {
                editor.resetAfterSend();
            }
            return;
        }
        if (editor != null && (editor.isDirty() || forceSend)) {
            setForceSend(false);
            sendTask = new SendMessageTask(this, showToast);
            sendTask.execute();
            return;
        }
        if (editor != null) {
            editor.resetAfterSend();
        }
    }

    private long getDefaultAccountId() {
        // Stored as a string under pk_def_acc. A missing or unparsable value gives -1, which
        // getDefaultAccount treats as no default.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            return Long.parseLong(sharedPreferences.getString("pk_def_acc", "-1"));
        } catch (NumberFormatException e) {
            Logger.warn(LOG_TAG, "Invalid default account pref: %s", e.getMessage());
        }
        return -1;
    }

    /**
     * Saves the default account to shared preferences.
     */
    public boolean saveDefaultAccount(long id) {
        // commit writes synchronously and returns whether it succeeded. Inside this method, the
        // local name editor hides the editor field.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pk_def_acc", String.valueOf(id));
        return editor.commit();
    }

    /**
     * Releases the delegate (its stop and destroy hooks and its service connection).
     */
    void release() {
        if (delegate != null) {
            delegate.release();
        }
    }

    void closeServiceConnection() {
        // Copied to a local before release. The field is set to null, so tasks and loaders created
        // afterwards see no connection.
        AttachmentService connection = serviceConnection;
        if (connection != null) {
            connection.release();
            serviceConnection = null;
            Logger.debug(LOG_TAG, "Closing active connection to Message service");
        }
    }

    /**
     * Closes the service connection and the keyboard and finishes the activity. If the activity
     * is the root of its task, the hub is launched.
     */
    public void finish() {
        // The connection is closed before the activity ends. When this activity is the task root,
        // the task is removed and the component named in hubIntent is started; if it is missing,
        // that is only logged.
        closeServiceConnection();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
        }
        if (activity.isTaskRoot()) {
            activity.finishAndRemoveTask();
            Intent hubIntent = new Intent();
            hubIntent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.IntroActivity"));
            hubIntent.setAction("com.garrobex.intent.action.HUB_PRE_LAUNCH");
            try {
                activity.startActivity(hubIntent);
            } catch (ActivityNotFoundException e) {
                Logger.warn(LOG_TAG, "unable to start HubActivity");
            }
        } else {
            activity.finish();
        }
    }

    /**
     * @return whether the message is a {@link SecureMessageValue}.
     */
    protected synchronized boolean isSecureMessage() {
        // Stage 10 uses this to send secure messages to the decode-error loader.
        return message instanceof SecureMessageValue;
    }


    void connectDocumentObserver() {
        if (editor != null) {
            // Flushes whenever an editor exists, unlike flushEditor, which first checks
            // isBodyReady.
            editor.flushBodyIfNeeded();
        } else {
            Logger.warn(LOG_TAG, "connectDocumentObserver(): null mEditor");
        }
    }

    public void setForceSend(boolean forceSend) {
        this.forceSend = forceSend;
    }

    /**
     * Flush the editor's document state to file
     */
    public void flushEditor() {
        if (editor != null && editor.isBodyReady()) {
            editor.flushBodyIfNeeded();
        }
    }

    public void onEditorResume() {
        if (hasEditor()) {
            editor.onResumeBody();
        }
    }

    public void showOriginal() {
        if (isResponseScreen()) {
            ((ResponseScreen) editor).showOriginal();
        }
    }

    void onStopEditing() {
        // Mirror of onStartEditing, and it also releases the editor's image handler.
        active = false;

        if (delegate != null) {
            delegate.onPause();
        }

        if (editor != null) {
            editor.releaseImageHandler();
        }
    }

    /**
     * Updates the attachments of the editor from the attachments stored for the message.
     *
     * @param id id of the message.
     */
    private void updateAttachments(String id) {
        // Called after a draft save with the saved message's id. Editor attachments are matched to
        // stored ones by name, but only when that name is unique in both lists. A match takes over
        // the stored state, uri, row id and size. Example: two editor attachments both named a.jpg
        // are never updated.
        final List<MessageAttachmentValue> sourceAttachments = editor.getAttachmentList();
        if (sourceAttachments == null || sourceAttachments.size() <= 0) {
            return;
        }
        final List<MessageAttachmentValue> updateAttachments = MessageAttachmentValue.listByMessageId(activity, Long.valueOf(id));
        if (updateAttachments.size() > 0) {
            for (MessageAttachmentValue source : sourceAttachments) {
                for (MessageAttachmentValue update : updateAttachments) {
                    if (TextUtils.equals(source.name, update.name)
                            && isUniqueAttachment(source, sourceAttachments)
                            && isUniqueAttachment(update, updateAttachments)) {
                        if (source.state != update.state) {
                            source.state = update.state;
                        }
                        if (!TextUtils.equals(source.uri, update.uri)) {
                            source.uri = update.uri;
                        }
                        if (source.rowId != update.rowId) {
                            source.rowId = update.rowId;
                            editor.removeAttachment(update);
                        }
                        if (source.size != update.size) {
                            source.size = update.size;
                        }
                    }
                }
            }
        }
    }

    public boolean isAccountSecure() {
        // Checks only the current account's read-receipt flag. SendMessageTask uses it to decide
        // whether to read the account's receipt attributes.
        return ReadReceiptHelper.hasReadReceiptFlag(currentAccount);
    }

    /**
     * Notify the content consumer that the attachment size have been updated.
     */
    public void updateAttachmentSizes() {
        Logger.debug(LOG_TAG, "updateAttachmentSizes");
        // Returns without a message, without an editor, or when the service is missing or not
        // connected. The editor is refreshed only when the service holds attachments for the
        // message id.
        if (message == null) {
            //no message
            return;
        }
        if (editor == null) {
            return;
        }
        if (serviceConnection == null || (!serviceConnection.isConnected())) {
            Logger.error(LOG_TAG, "Problem creating email service connection for attachment download");
            return;
        }
        if (serviceConnection.hasAttachments(message.id)) {
            updateAttachments(String.valueOf(message.id));
            if (editor != null) {
                editor.refreshAttachments();
            }
        }
    }

    /**
     * Builds list of {@link MenuItemDetails}.
     *
     * @param messageValue context for the list.
     * @return list (possibly empty)
     */
    public List<MenuItemDetails> buildMenuItems(MessageValue messageValue) {
        // One RequestedItem, made of the entity URI, the mime type as menu tag, the state, the
        // account and that account's profile, is handed to MenuService, which returns the items.
        // entityUri must be non-null.
        final String menuTag = messageValue.mimeType;
        final String entityUri = messageValue.entityUri.toString();
        final long state = messageValue.getState();
        final long accountId = messageValue.accountId;
        final ProfileValue profile = findProfile(accountId);

        final MenuService service = new MenuService();
        final RequestedItem item = new RequestedItem(Uri.parse(entityUri), menuTag, state, accountId, profile);
        service.addRequestedItem(item);
        return service.getMenuItems(activity);
    }

    /**
     * Find a menu item from list of items.
     *
     * @param messageValue
     * @param itemId
     * @return the item, or {@code null} if not found.
     */
    public MenuItemDetails findMenuItem(MessageValue messageValue, int itemId) {
        // Rebuilds the whole list on every call. The first item whose action equals itemId is
        // returned and moved to the overflow menu (SHOW_AS_ACTION_NEVER); null when none matches.
        MenuItemDetails found = null;
        final List<MenuItemDetails> items = buildMenuItems(messageValue);
        for (MenuItemDetails m : items) {
            if (m.getAction() == itemId) {
                found = m;
                found.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                break;
            }
        }

        return found;
    }

    public MessageValue getCurrentMessage() {
        // previewMessage, set by restoreResponseScreen, takes precedence over message.
        return previewMessage != null ? previewMessage : message;
    }

    ProfileValue findProfile(long messageAccountId) {
        // Linear search of the loaded accounts; returns null when the id is absent.
        for (AccountValue value : accounts) {
            if (value.id == messageAccountId) {
                return value.profile;
            }
        }
        return null;
    }

    public void createScreen(long accountId) {
        // Makes the same screen choice as initFromIntent, without reading an intent.
        // chooseDefaultAccount matches the given id once the accounts load, unless a saved
        // selection overrides it. Any exception is logged and thrown again.
        try {
            this.accountId = accountId;
            if (savedState == null) {
                editor = new ComposeScreen(this, activity, savedState, -1);
            } else {
                editor = new ResponseScreen(this, activity, savedState, 3);
            }
            createDelegate();
        } catch (Exception ex) {
            Logger.warn(LOG_TAG, "createScreen(): Bundle missing account name");
            Logger.warn(LOG_TAG, "createScreen(): Following exception is handled: " + ex.toString());
            throw ex;
        }

        // If there are queued image on main thread, handle them
        applyPendingImage();
    }

    void createResponseScreen(long accountIdIn, Uri refMessageUri, int composeMode) {
        // The URI is stored before initCursorLoader, because onCreateLoader reads refMessageUri
        // during that call. An accountIdIn of -1 keeps the current accountId. A null URI closes
        // the screen, and applyPendingImage still runs afterwards.
        if (refMessageUri != null) {
            this.refMessageUri = refMessageUri;
            if (accountIdIn != -1) {
                accountId = accountIdIn;
            }
            initCursorLoader(REFMESSAGE_LOADER);
            editor = new ResponseScreen(this, activity, savedState, composeMode);
            createDelegate();
        } else {
            Logger.error(LOG_TAG, "Close Compose Screen, Could not create a response screen for null URI");
            finish();
        }

        // If there are queued image on main thread, handle them
        applyPendingImage();
    }

    void createEditorForMessage(MessageValue messageValue, int screenType) {
        // The message is supplied directly, so this method starts no reference loader.
        message = messageValue;
        editor = new ResponseScreen(this, activity, savedState, screenType);
        createDelegate();

        // If there are queued image on main thread, handle them
        applyPendingImage();
    }

    public boolean isSmartSendable() {
        // Secure messages never qualify. Otherwise all four conditions must hold: screen type 0 to
        // 2, bit 0x800 in the account's capabilities, no refresh pending on the response screen,
        // and the quoted original not edited. Each call reloads the account through
        // getAccountValue.
        if (message != null && MessageCryptoHelper.isSecure(message.getState())) {
            return false;
        }

        final int screenType = editor.screenType;
        final boolean screenTypeValid = screenType == 0 || screenType == 1 || screenType == 2;

        boolean account_isSmartSendCapabilityOn = false;
        final AccountValue accountValue = getAccountValue();
        if (accountValue != null && (accountValue.capabilities & 0x800L) != 0L) {
            account_isSmartSendCapabilityOn = true;
        }

        boolean ongoingLoad = isResponseScreen() && ((ResponseScreen) editor).isRefreshPending();

        boolean string_originalExists = isResponseScreen() && ((ResponseScreen) editor).isOriginalDirty();

        return screenTypeValid
                && account_isSmartSendCapabilityOn
                && !ongoingLoad
                && !string_originalExists;
    }

    /**
     * Retrieve the account associated with the message
     *
     * @return AccountValue
     */
    public AccountValue getAccountValue() {
        // Loads the account fresh from the provider on every call, including its signatures;
        // returns null when not found.
        ComposeAccountValue accountResolver = ComposeAccountValue.loadById(activity, getMessageId());
        if (accountResolver != null)
            accountResolver.loadSignatures(activity);
        return accountResolver;
    }

    /**
     * Retrieve the account id of the message, or the selected account id if there is no message
     */
    private long getMessageId() {
        // Returns an account id, not a message id: the loaded message's account, otherwise the
        // selected accountId.
        return message != null ? message.accountId : accountId;
    }

    void updateDelegateText(String body, boolean isPlainText) {
        delegate.updateText(body, isPlainText);
    }

    public MessageValue getMessage() {
        return message;
    }

    public AsyncTask getSendTask() {
        return sendTask;
    }

    public ComposeAccountValue getCurrentAccount() {
        return currentAccount;
    }

    public void onQuickResponseChosen(String quickResponse) {
        // The text is inserted at the cursor and does not replace the body.
        editor.insertAtCursor(quickResponse);
    }

    public boolean onAccountSelected(ComposeAccountValue account) {
        // currentAccount must already be set. Choosing a different account returns the result of
        // setCurrentAccount. A null or unchanged choice is logged and returns false.
        if (account != null && currentAccount.id != account.id) {
            return setCurrentAccount(account);
        }
        Logger.error(LOG_TAG, "Out of sync with UI");
        return false;
    }

    public void onRecipientsChanged() {
        if (delegate != null) {
            delegate.onRecipientsChanged();
        } else {
            Logger.warn(LOG_TAG, "onRecipientsChanged(): null mDelegate");
        }
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * Restores the reference message and the quick response sheet from the saved state and
     * starts loading the reference message.
     */
    void onStart() {
        // refMessageUri is read back from the saved state before REFMESSAGE_LOADER is initialized,
        // because onCreateLoader reads it. The quick response sheet opens again if it was showing
        // when the state was saved.
        if (editor != null) {
            editor.onStart();
        }
        if (savedState != null) {
            refMessageUri = (Uri) savedState.getParcelable("refMessageUri");
            if (savedState.getBoolean("showQuickResponseBottomSheet")) {
                showQuickResponses();
            }
        }
        if (refMessageUri != null) {
            initCursorLoader(REFMESSAGE_LOADER);
        }
    }

    /**
     * These keys must match the ones read from savedState in applyAccounts, restoreResponseScreen,
     * onStart and restoreSavedState. The sheet flag is written before the sheet is dismissed,
     * and reset with it (its dismiss listener would reset it only later). onStart shows the
     * sheet again.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("selectedAccount", accountId);
        outState.putInt("imageScale", imageScale);
        outState.putBoolean("showQuickResponseBottomSheet", quickResponseShowing);
        outState.putParcelable("refMessageUri", refMessageUri);
        saveCameraState(outState);
        if (quickResponseShowing) {
            quickResponseSheet.dismiss();
            quickResponseSheet = null;
            quickResponseShowing = false;
        }
        // The delegate and the editor add their own keys to the same bundle after the controller's
        // keys.
        if (delegate != null) {
            delegate.saveState(outState);
        }
        if (editor != null) {
            editor.saveState(outState);
        }
    }

    int getEditorState() {
        return editor == null ? -1 : editor.getPendingActionValue();
    }

    int getPendingAction() {
        return editor == null ? -1 : editor.getPendingAction();
    }

    public void deleteDraft() {
        // Deletes only a saved draft with a known URI. DeleteDraftTask runs the delete through a
        // connection that the delegate opens for it.
        if (refMessageUri != null && message != null && message.isStateBit0()) {
            new DeleteDraftTask(this).execute();
        }
    }

    public boolean handleMenuItem(int itemId) {
        // Returns true for every item it handles, even when the action waits for a dialog, and
        // false for an unknown item or when there is no editor.
        if (editor == null) {
            Logger.warn(LOG_TAG, "Null mEditor in handleMenuItemSelection");
            return false;
        }
        if (itemId == ResId.menu_attach) {
            // The keyboard is hidden before the attachment picker opens.
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
            }
            openAttachmentPicker();
        } else if (itemId == ResId.menu_expand_recipients) {
            editor.toggleBcc();
        } else if (itemId == ResId.menu_save_draft) {
            // Save draft forces the save even when the editor is not dirty, then goes through
            // requestAction, which is performAction with autoSave true.
            forceSend = true;
            requestAction(itemId);
        } else if (itemId == ResId.menu_send) {
            // A delegate that cannot send disables the send button, and the item counts as
            // handled.
            if (delegate != null && !delegate.canSend()) {
                editor.setSendEnabled(false);
                return true;
            }
            // With resizable images and no scale chosen yet, the resize dialog is shown (only
            // while active), and setImageScale later calls performAction. Send is re-enabled when
            // an account is set. Once imageScale is non-zero, sending goes straight to
            // performAction.
            if (shouldPromptForResize() && imageScale == 0) {
                if (active) {
                    editor.showImageResizeDialog(itemId);
                }
                if (currentAccount != null) {
                    editor.setSendEnabled(true);
                }
            } else {
                performAction(itemId, false);
            }
        } else if (itemId == ResId.menu_edit_quoted_text && isResponseScreen()) {
            ((ResponseScreen) editor).editQuotedText();
        } else if (itemId == ResId.menu_options) {
            editor.showImportanceSheet();
        } else if (itemId == ResId.menu_quick_response) {
            showQuickResponses();
        } else if (itemId == ResId.menu_formatting) {
            editor.showFormatDrawer(true);
        } else if (itemId == ResId.menu_insert_picture) {
            editor.insertPicture();
        } else if (itemId == ResId.menu_resize_images) {
            editor.showImageResizeDialog(itemId);
        } else {
            return false;
        }
        return true;
    }

    public void requestAction(int itemId) {
        performAction(itemId, true);
    }

    public void performAction(int itemId, boolean autoSave) {
        // Stores itemId as the editor's pending action and calls prepareSend. It returns early,
        // clearing forceSend, when there is no editor, when a save is asked of a clean editor
        // without forceSend, or when an action is already pending. On the main path forceSend
        // stays set for saveDraft to clear. autoSave false marks the result as set, and
        // SendMessageTask then shows no toast.
        if (editor == null) {
            setForceSend(false);
            return;
        }
        if (!editor.isDirty() && !forceSend && (itemId == ResId.menu_save_draft || itemId == ResId.menu_save)) {
            setForceSend(false);
            return;
        }
        if (editor.getPendingAction() != -1) {
            setForceSend(false);
            return;
        }
        editor.setPendingAction(itemId);
        activity.setResultSet(!autoSave);
        editor.prepareSend();
    }

    /**
     * Request code 1 is the attachment picker. When it is cancelled, the
     * temporary camera file is deleted and its uri dropped. Code 2 is the insert request from
     * launchInsertPicture. Code 3 closes the screen only on RESULT_CANCELED.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                handleAttachmentIntent(editor, data);
            } else if (cameraImageUri != null) {
                // Any result other than RESULT_OK reaches this branch, not only RESULT_CANCELED.
                File file = new File(cameraImageUri.getPath());
                if (file.exists() && !file.delete()) {
                    Logger.debug(LOG_TAG, "couldn't delete temporary image file");
                }
                cameraImageUri = null;
            }
        } else if (requestCode == 2) {
            // Any result of the insert request calls activity.finish() directly, without the
            // connection and keyboard handling that finish() does.
            activity.finish();
        } else if (requestCode == 3 && resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }

    ArrayList<Uri> parseUris(Object o) {
        // EXTRA_STREAM may hold a single Uri or a list, and each URI passes through
        // isAttachmentAllowed. Any other object yields an empty list; null yields null, which
        // initFromIntent checks.
        if (o != null) {
            ArrayList<Uri> attachments = new ArrayList<>();
            if (o instanceof ArrayList<?>) {
                for (Uri uri : (ArrayList<Uri>) o) {
                    if (isAttachmentAllowed(uri)) {
                        attachments.add(uri);
                    }
                }
            } else if (o instanceof Uri) {
                Uri uri = (Uri) o;
                if (isAttachmentAllowed(uri)) {
                    attachments.add(uri);
                }
            }
            return attachments;
        }
        return null;
    }

    boolean isAttachmentAllowed(Uri uri) {
        // Checks in order: relative URIs are refused. File URIs are refused when their canonical
        // path starts with the data directory; canonicalizing resolves "..", so
        // "/sdcard/../data/x" is caught. Content URIs are refused when the authority starts with
        // either provider prefix. Any other scheme is accepted. An IOException while resolving the
        // path refuses the URI.
        if (!skipUriChecks) {
            try {
                if (uri.isRelative()) {
                    Logger.warn(LOG_TAG, "Attachment illegal, relative URI not permitted");
                } else {
                    String scheme = uri.getScheme();
                    if ("file".equals(scheme)) {
                        String path = new File(uri.getPath()).getCanonicalPath();
                        if (path.startsWith(dataDirectory)) {
                            Logger.warn(LOG_TAG, "Attachment File-URI illegal");
                        } else {
                            return true;
                        }
                    } else if ("content".equals(scheme)) {
                        // Content of the message and attachment providers may not be attached
                        if (uri.getAuthority() != null
                                && (uri.getAuthority().startsWith("com.garrobex.message.provider")
                                || uri.getAuthority().startsWith("com.garrobex.attachment.provider"))) {
                            Logger.info(LOG_TAG, "Attachment Content-URI illegal");
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            } catch (IOException e) {
                Logger.error(LOG_TAG, e, "Error getting path for URI");
            }
        } else {
            return true;
        }
        return false;
    }

    void setSecurityFlags(boolean isSigned, boolean isEncrypted) {
        // The cleared mask is exactly the sum of the two values set below. So each call first
        // removes both flags and then sets only the requested ones. The editor is marked dirty so
        // that saveDraft will save the change.
        message.clearStateBits(54043195528445952L);
        if (isSigned) {
            message.setStateBits(36028797018963968L);
        }
        if (isEncrypted) {
            message.setStateBits(18014398509481984L);
        }

        editor.onDirtyChanged(true);
    }

    public void setImageScale(int scale, int action) {
        // The editor is told only when the scale changes. A menu_send action goes on through
        // performAction, which completes the send that handleMenuItem held back for the resize
        // dialog.
        if (scale != imageScale) {
            imageScale = scale;
            editor.setImageScale(scale);
        }
        if (action == ResId.menu_send) {
            performAction(action, false);
        }
    }

    private void restoreResponseScreen() {
        // Called from refreshHeader once the account list exists. The account comes from the saved
        // selection, or else from the message's account. Every account with that id is applied,
        // and setCurrentAccount ignores a repeat. The editor then shows the message as
        // previewMessage with the current service connection.
        if (!(editor instanceof ResponseScreen)) {
            return;
        }
        long selectedAccountId = savedState == null ? message.accountId : savedState.getLong("selectedAccount");
        imageScale = savedState == null ? 0 : savedState.getInt("imageScale");
        if (accounts != null) {
            for (ComposeAccountValue account : accounts) {
                if (account.id == selectedAccountId) {
                    setCurrentAccount(account);
                }
            }
        } else {
            Logger.warn(LOG_TAG, "mAccounts is null - can't set selected account.");
        }
        if (editor instanceof ResponseScreen) {
            previewMessage = message;
            ((ResponseScreen) editor).updateMessage(previewMessage, false);
            ((ResponseScreen) editor).setAttachmentService(serviceConnection);
        }
    }

    void saveCameraState(Bundle outBundle) {
        // if configuration change happens while waiting for the camera
        // image, cancel the pending thread, and restore it when
        // configuration change completes
        threadLock.lock();
        if (imageThread != null) {
            Logger.debug(LOG_TAG, "configuration changed, cancel the image waiting thread");

            try {
                if (imageThread.isAlive()) {
                    if (waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                        Logger.debug(LOG_TAG, "waiting dialog dismissed");
                    }

                    imageThread.interrupt();
                    outBundle.putBoolean("restoreImageWaitingThread", true);
                }
            } catch (Exception e) {
                Logger.warn(LOG_TAG, "failed to cancel image waiting thread. " + e);
            } finally {
                // release the resource so it will be re-created
                imageThread = null;
            }
        }

        if (cameraImageUri != null) {
            Logger.verbose(LOG_TAG, "configuration changed, save the camera captured image uri");
            outBundle.putParcelable("cameraCapturedImageUri", cameraImageUri);
        }
        threadLock.unlock();
    }

    void waitForCameraImage(final Uri cameraImage) {
        // The dialog is built once and reused. The thread object is assigned under threadLock and
        // started only after the lock is released.
        if (waitingDialog == null) {
            waitingDialog = new ProgressDialog(activity);
            waitingDialog.setTitle(activity.getResources().getString(StringIds.camera_wait_title));
            waitingDialog.setMessage(activity.getResources().getString(StringIds.camera_wait_message));
            waitingDialog.setCancelable(true);
            waitingDialog.setIndeterminate(true);
        }

        waitingDialog.show();

        threadLock.lock();
        try {
            // wait in the background, the image is ready when the length of the file is not 0
            imageThread = new Thread() {
                private void showErrorToast() {
                    // Toasts need the UI thread, so the waiting thread posts this one through
                    // runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(StringIds.camera_image_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                private void abandonImage() {
                    // Clears the shared fields under threadLock, so a later saveCameraState
                    // neither saves nor restarts a capture that failed.
                    waitingDialog.dismiss();
                    threadLock.lock();
                    try {
                        imageThread = null;
                        cameraImageUri = null;
                        restoreImageWaiting = false;
                    } finally {
                        threadLock.unlock();
                    }
                }

                @Override
                public void run() {
                    final File localImage = new File(cameraImage.getPath());
                    final File pictureFile;

                    try {
                        Logger.verbose(LOG_TAG, "wait for camera image file ready thread starts");
                        // wait till image is ready; the interrupt flag is kept for the check below
                        while (localImage.length() == 0 && !isInterrupted()) {
                            try {
                                // Polls every 100 ms until the file has data. An interrupt during
                                // sleep ends the wait with a toast and leaves cameraImageUri as
                                // saveCameraState left it.
                                sleep(100);
                            } catch (InterruptedException e) {
                                showErrorToast();

                                Logger.debug(LOG_TAG, "interruption detected, photo loading thread bail out");
                                return;
                            }
                        }

                        // Thread.interrupted() reads the flag and also clears it.
                        if (Thread.interrupted()) {
                            showErrorToast();
                            Logger.debug(LOG_TAG, "thread is cancelled");
                            return;
                        }

                        // The picture is moved into the public Pictures directory, which is
                        // created when missing. Each failure shows a toast and abandons the image.
                        File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        if (picturesDirectory == null) {
                            Logger.debug(LOG_TAG, "got null Pictures folder");
                            showErrorToast();
                            abandonImage();
                            return;
                        }

                        // the Pictures folder does not exist, we create it
                        if (!picturesDirectory.exists() && !picturesDirectory.mkdirs()) {
                            Logger.debug(LOG_TAG, "couldn't create Pictures folder");
                            showErrorToast();
                            abandonImage();
                            return;
                        }

                        // move the image file into the Pictures folder
                        try {
                            pictureFile = new File(picturesDirectory, localImage.getName());
                            // The captured file keeps its name in the Pictures directory; a failed
                            // move abandons the image.
                            Files.move(localImage, pictureFile);
                        } catch (IOException e) {
                            Logger.debug(LOG_TAG, "couldn't move captured image to Pictures folder");
                            showErrorToast();
                            abandonImage();
                            return;
                        }
                    } finally {
                        // cleanup the temporary local image file
                        if (localImage.exists() && !localImage.delete()) {
                            Logger.debug(LOG_TAG, "couldn't remove temporary local image");
                        }
                    }

                    // remove the waiting dialog
                    waitingDialog.dismiss();

                    // On success, the shared fields are cleared under the lock, and the editor
                    // receives a file URI for the moved picture on the UI thread.
                    threadLock.lock();
                    try {
                        imageThread = null;
                        cameraImageUri = null;
                        restoreImageWaiting = false;

                        // add the attachment into editor
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                editor.addAttachment(Uri.fromFile(pictureFile));
                            }
                        });
                    } finally {
                        threadLock.unlock();
                    }
                }
            };
        } finally {
            threadLock.unlock();
        }
        imageThread.start();
    }

    private static class DeleteDraftTask extends AccountTask {
        public DeleteDraftTask(ComposeScreenController controller) {
            super(controller);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A controller that has been garbage-collected makes the task return false, as in
            // every AccountTask.
            ComposeScreenController controller = controllerRef.get();
            if (controller == null) {
                return Boolean.FALSE;
            }
            // finish(), which follows deleteDraft, closes the screen's connection: the delete goes
            // through the one the delegate opens for it.
            AttachmentService service = controller.delegate.openServiceConnection(controller.accountId);
            if (service == null) {
                return Boolean.FALSE;
            }
            // Calls waitForConnection(5000L) on the new connection. Delete errors are only logged,
            // and the return value is not read, because this task has no onPostExecute.
            service.waitForConnection(5000L);
            if (!service.isConnected()) {
                return Boolean.FALSE;
            }
            try {
                service.deleteMessage(controller.accountId, controller.refMessageUri.toString(), false);
            } catch (IllegalArgumentException e) {
                Logger.info(LOG_TAG, "attempt to delete draft that does not exist", e);
            } catch (UnsupportedOperationException e) {
                Logger.error(LOG_TAG, "unsupported operation deleting draft", e);
            } catch (AttachmentService.ServiceException e) {
                Logger.error(LOG_TAG, "messaging service exception deleting draft", e);
            }
            return null;
        }
    }

    private static class PopulateBodyTask extends AccountTask {
        public PopulateBodyTask(ComposeScreenController controller) {
            super(controller);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The background pass gives a loaded message with no bodies an empty MessageBodyValue
            // before the UI step runs.
            ComposeScreenController controller = controllerRef.get();
            if (controller == null) {
                return Boolean.FALSE;
            }
            if (controller.bodyLoaded && controller.message.getBodies().isEmpty()) {
                MessageBodyValue body = new MessageBodyValue();
                controller.message.setBody(body);
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On the UI thread, the body is applied only after onMessageReady set bodyLoaded, and
            // only when an account is set. A draft then starts LOAD_MESSAGE so that
            // handleDeletedMessage can notice a deletion.
            ComposeScreenController controller = controllerRef.get();
            if (controller != null && result) {
                if (!controller.bodyLoaded) {
                    return;
                }
                if (controller.getCurrentAccount() != null) {
                    ((ResponseScreen) controller.editor).applyMessageBody(controller.message);
                } else {
                    Logger.error(LOG_TAG, "Unable to populate body, account loader did not complete");
                }
                if (controller.message.isStateBit0()) {
                    controller.initCursorLoader(LOAD_MESSAGE);
                }
            }
        }
    }

    /**
     * Saves the current message as draft.
     */
    private static class SendMessageTask extends AccountTask {
        /**
         * readReceiptUri and showReadReceipt carry the receipt decision from the background pass
         * to onPostExecute. toastMessage stays -1 when no toast is due.
         */
        private String readReceiptUri;
        private int toastMessage = -1;
        private boolean showReadReceipt = false;

        public SendMessageTask(ComposeScreenController controller, boolean showErrors) {
            // saveDraft's showToast becomes showErrors, which controls both the success toast and
            // the failure alert.
            super(controller, showErrors);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread, yet it reads and replaces controller fields (message,
            // refMessageUri) that the loader callbacks also use.
            ComposeScreenController controller = controllerRef.get();
            if (controller == null) {
                return Boolean.FALSE;
            }
            AttachmentService service = controller.serviceConnection;
            if (service == null) {
                return Boolean.FALSE;
            }
            // Calls waitForConnection(5000L). A connection that is still down, or a cancelled
            // task, returns false.
            service.waitForConnection(5000L);
            if (service.isConnected() && !isCancelled()) {
                // isNewDraft is taken before saving, because a successful save of a new draft
                // replaces message below.
                boolean isNewDraft = !(controller.message != null && controller.message.isStateBit0());
                // A save always builds with menu_save_draft, so the draft-flag rules in
                // buildMessageValue apply.
                MessageValue messageValue = controller.buildMessageValue(ResId.menu_save_draft);
                String savedUri = controller.delegate.saveDraft(messageValue);
                // When the result-set flag from performAction is not set, a success or failure
                // toast is chosen. When it is set, the flag is reset and no toast is chosen.
                if (!controller.activity.getResultSet()) {
                    toastMessage = savedUri == null ? StringIds.draft_save_failed : StringIds.draft_saved;
                } else {
                    controller.activity.setResultSet(false);
                }
                if (savedUri == null) {
                    return Boolean.FALSE;
                }
                // The last segment of the saved URI is the id used to update the editor's
                // attachment records.
                controller.updateAttachments(Uri.parse(savedUri).getLastPathSegment());
                if (isNewDraft) {
                    // On the first save of a reply, either the read-receipt prompt is queued for
                    // onPostExecute or the delegate processes the receipt now. The draft then
                    // becomes the reference: refMessageUri and a freshly read message, which later
                    // saves and sends use.
                    if (controller.isResponseScreen() && controller.message != null) {
                        if (ReadReceiptHelper.shouldSendReadReceipt(controller.activity, controller.currentAccount, controller.message)) {
                            readReceiptUri = controller.message.entityUri.toString();
                            showReadReceipt = true;
                        } else {
                            controller.delegate.processReadReceipt(controller.message);
                        }
                    }
                    controller.refMessageUri = Uri.parse(savedUri);
                    controller.message = MessageValue.getMessage(controller.activity, controller.refMessageUri, false);
                    controller.message.reloadContacts(controller.activity);
                    controller.message.reloadAttachments(controller.activity);
                    controller.message.reloadBody(controller.activity);
                    // For an account with the read-receipt flag, its attributes decide whether the
                    // two receipt flags are set on the new draft's state.
                    if (controller.isAccountSecure()) {
                        HashMap<String, AccountAttributeValue> attributes = ReadReceiptHelper.getAccountAttributes(controller.activity, controller.accountId);
                        if (ReadReceiptHelper.requestsReadReceipts(attributes)) {
                            controller.message.setStateBits(36028797018963968L);
                        }
                        if (ReadReceiptHelper.requestsDeliveryReceipts(attributes)) {
                            controller.message.setStateBits(18014398509481984L);
                        }
                    }
                } else if (controller.refMessageUri == null) {
                    // An existing draft keeps its message; only a missing reference URI is filled
                    // in.
                    controller.refMessageUri = Uri.parse(savedUri);
                }
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ComposeScreenController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            // Cleared first, so getSendTask reports no running save.
            controller.sendTask = null;
            if (result != null && result) {
                if (showErrors && toastMessage != -1) {
                    Toast.makeText(controller.activity, toastMessage, Toast.LENGTH_LONG).show();
                }
                // After a successful save, a ResponseScreen checks the draft again through
                // LOAD_MESSAGE. A plain ComposeScreen, or a save with no message, reloads the
                // reference through REFMESSAGE_LOADER, which restarts the loading stages.
                if (controller.message != null) {
                    ComposeScreen screen = controller.editor;
                    if (screen instanceof ResponseScreen || !(screen instanceof ComposeScreen)) {
                        if (screen instanceof ResponseScreen) {
                            controller.initCursorLoader(LOAD_MESSAGE);
                        }
                    } else {
                        controller.initCursorLoader(REFMESSAGE_LOADER);
                    }
                } else {
                    controller.initCursorLoader(REFMESSAGE_LOADER);
                }
                controller.markDraftSaved();
                if (showReadReceipt) {
                    controller.showReadReceiptConfirmation(readReceiptUri);
                }
                controller.activity.invalidateOptionsMenu();
                return;
            }
            // The failure alert appears only when errors are wanted and the activity is not
            // finishing. The editor is reset on every failure.
            if (showErrors && !controller.activity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(controller.activity);
                builder.setMessage(StringIds.draft_save_error);
                builder.create().show();
            }
            controller.editor.resetAfterSend();
        }

        @Override
        public void onCancelled() {
            ComposeScreenController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            // A cancelled save deletes the draft when one exists and closes the screen.
            controller.sendTask = null;
            controller.deleteDraft();
            controller.finish();
        }
    }

    /**
     * Sends the current message.
     */
    private static class SendConfirmTask extends AccountTask {
        /**
         * The sending toast shown in onPreExecute, cancelled once a result arrives.
         */
        private Toast toast;

        public SendConfirmTask(ComposeScreenController controller) {
            super(controller);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns true when delegate.send returns non-null. A missing or unconnected service
            // returns false, which onSendFailed reports.
            ComposeScreenController controller = controllerRef.get();
            if (controller == null) {
                return Boolean.FALSE;
            }
            AttachmentService service = controller.serviceConnection;
            if (service == null) {
                return Boolean.FALSE;
            }
            service.waitForConnection(5000L);
            if (!service.isConnected()) {
                return Boolean.FALSE;
            }
            MessageValue messageValue = controller.buildMessageValue(ResId.menu_send);
            return controller.delegate.send(messageValue, controller.refMessageUri) != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ComposeScreenController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            // The progress dialog and the orientation lock set up in onPreExecute are undone
            // before the result is checked. Success then finishes the screen through
            // onSendSuccess, and failure enables sending again through onSendFailed.
            controller.dismissProgressDialog();
            if (controller.imageScale != 0) {
                controller.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            if (result == null) {
                return;
            }
            if (result) {
                controller.onSendSuccess();
            } else {
                controller.onSendFailed();
            }
            if (toast != null) {
                toast.cancel();
            }
        }

        @Override
        protected void onPreExecute() {
            ComposeScreenController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            // The orientation is locked while resized images are sent; onPostExecute
            // unlocks it. The dialog is created under dialogLock and only when none
            // is showing.
            if (controller.imageScale != 0) {
                // resizing images may take a while, lock the orientation and show progress
                controller.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                synchronized (controller.dialogLock) {
                    if (controller.progressDialog == null || !controller.progressDialog.isShowing()) {
                        controller.progressDialog = new ProgressDialog(controller.activity);
                        controller.progressDialog.setTitle(controller.activity.getResources().getString(StringIds.sending_title));
                        controller.progressDialog.setMessage(controller.activity.getResources().getString(StringIds.sending_message));
                        controller.progressDialog.setCancelable(false);
                        controller.progressDialog.setIndeterminate(true);
                        controller.progressDialog.show();
                    }
                }
            }
            // The toast is shown for every send, whether or not the progress dialog appears.
            toast = Toast.makeText(controller.activity, StringIds.sending_toast, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Base class of the background tasks. The controller is held through a WeakReference, so a
     * pending task does not keep the controller alive, and every step first checks that it still
     * exists. showErrors defaults to true.
     */
    private abstract static class AccountTask extends AsyncTask<Void, Void, Boolean> {
        protected final WeakReference<ComposeScreenController> controllerRef;
        protected final boolean showErrors;

        public AccountTask(final ComposeScreenController controller) {
            this(controller, true);
        }

        public AccountTask(final ComposeScreenController controller, final boolean showErrors) {
            controllerRef = new WeakReference<>(controller);
            this.showErrors = showErrors;
        }
    }

    /**
     * These subclasses add no code. Their distinct types only mark stages 14, 13 and 10 in
     * RefreshCallbacks.onCreateLoader.
     */
    private static class DeleteLoader extends IntegerLoader {

        DeleteLoader(Context context) {
            super(context);
        }
    }

    private static class ErrorLoader extends IntegerLoader {

        ErrorLoader(Context context) {
            super(context);
        }
    }

    private static class ContactsLoader extends IntegerLoader {
        ContactsLoader(Context context) {
            super(context);
        }
    }

    /**
     * A loader whose result is not used; it only orders the loading stages.
     */
    private static class IntegerLoader extends AsyncTaskLoader<Integer> {
        boolean started = false;

        IntegerLoader(Context context) {
            super(context);
        }

        @Override
        public Integer loadInBackground() {
            // RefreshCallbacks ignores the value. It only needs onLoadFinished to follow on the UI
            // thread after the background pass.
            return 0;
        }

        @Override
        protected void onStartLoading() {
            // Every start forces a load, because there is no cached result to deliver.
            onForceLoad();
        }
    }

    private static class BodyDownloadLoader extends AsyncTaskLoader<Integer> {
        AttachmentService service;
        MessageValue message;

        BodyDownloadLoader(Context context, AttachmentService service, MessageValue message) {
            super(context);
            this.service = service;
            this.message = message;
        }

        @Override
        public Integer loadInBackground() {
            // Stage 12 calls waitForConnection(5000L), then asks the service to download the
            // message's entity with the argument 0. A failure is only logged. 0 is returned in
            // every case, so the chain continues.
            if (service != null) {
                service.waitForConnection(5000L);
            }
            if (service != null && service.isConnected()) {
                service.download(message.accountId, message.entityUri.toString(), 0);
            } else {
                Logger.error(LOG_TAG, "Problem creating email service connection for body download");
            }

            return 0;
        }

        @Override
        protected void onStartLoading() {
            onForceLoad();
        }
    }

    private static class AttachmentDownloadLoader extends AsyncTaskLoader<Integer> {
        AttachmentService service;
        MessageValue message;

        AttachmentDownloadLoader(Context context, AttachmentService service, MessageValue message) {
            super(context);
            this.service = service;
            this.message = message;
        }

        @Override
        public Integer loadInBackground() {
            // Stage 11 counterpart, using the argument 2. The service and message are captured
            // when RefreshCallbacks creates the loader, so a later change to serviceConnection
            // does not reach a running loader.
            if (service != null) {
                service.waitForConnection(5000L);
            }
            if (service != null && service.isConnected()) {
                service.download(message.accountId, message.entityUri.toString(), 2);
            } else {
                Logger.error(LOG_TAG, "Problem creating email service connection for attachment download");
            }
            return 0;
        }

        @Override
        protected void onStartLoading() {
            onForceLoad();
        }
    }

    /**
     * Runs the loading stages 10 to 14 one after another.
     */
    private class RefreshCallbacks implements LoaderManager.LoaderCallbacks<Integer> {
        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer result) {
            // Stage 10 continues with LOAD_MESSAGE_ERROR for secure messages, LOAD_DRAFT_ENCODING
            // for drafts, and stage 13 otherwise. Stage 11 goes through refreshBody to 12 or 13,
            // 12 goes to 13, 13 to 14, and 14 ends with finishLoading. Each case destroys its own
            // loader first, so the next startRefreshLoader with that id builds a new one.
            Logger.debug(LOG_TAG, "refreshCallbacks.onLoadFinished %d", loader.getId());
            switch (loader.getId()) {
                case 10:
                    destroyCursorLoader(10);
                    refreshHeader();
                    if (isSecureMessage()) {
                        initCursorLoader(LOAD_MESSAGE_ERROR);
                        break;
                    }
                    // message is non-null here, because stage 10 starts only after onMessageLoaded
                    // has set it.
                    if (message.isStateBit0()) {
                        initCursorLoader(LOAD_DRAFT_ENCODING);
                        break;
                    }
                    startRefreshLoader(13);
                    break;
                case 11:
                    destroyCursorLoader(11);
                    refreshBody();
                    break;
                case 12:
                    destroyCursorLoader(12);
                    performMenuActionLoading();
                    startRefreshLoader(13);
                    break;
                case 13:
                    destroyCursorLoader(13);
                    onMessageReady();
                    startRefreshLoader(14);
                    break;
                case 14:
                    destroyCursorLoader(14);
                    finishLoading();
                    break;
                default:
                    break;
            }
        }

        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            switch (id) {
                case 10:
                    return new ContactsLoader(activity);
                case 11:
                    // Stages 11 and 12 receive serviceConnection and message as they are when the
                    // loader is created.
                    return new AttachmentDownloadLoader(activity, serviceConnection, message);
                case 12:
                    return new BodyDownloadLoader(activity, serviceConnection, message);
                case 13:
                    return new ErrorLoader(activity);
                case 14:
                    return new DeleteLoader(activity);
                default:
                    return null;
            }
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {
        }
    }

}
