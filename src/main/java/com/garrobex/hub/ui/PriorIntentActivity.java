/*
 * Shows a confirmation dialog for a "prior" delete or mark-read request and forwards that request
 * to the services that handle it. Each resume reads the parameters from the launching intent's
 * extras and validates them. The dialog text is chosen by the intent action and mime types. On
 * continue, one explicit service intent per mime type is started for every profile. The activity
 * finishes when the extras are incomplete or when the dialog is dismissed.
 */
package com.garrobex.hub.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.R;
import com.garrobex.profile.ProfileValue;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

import app.bootstrap.DeleteDialogs;
import app.bootstrap.DeleteDialogs.PriorDialog;
import app.log.Logger;

/**
 * This activity is used to display the Prior dialog and signal back to the providers when prior delete or mark as read
 * action has succeeded.
 *
 */
public class PriorIntentActivity extends Activity implements DeleteDialogs.PriorDialogHost {
    private PriorDialog priorDialog;

    public static final String TAG = PriorIntentActivity.class.getSimpleName();

    private int itemsCount;

    private ArrayList<String> mimeTypes;

    private ContentQuery contentQuery;

    private ArrayList<Long> accountIds;

    private ContentQuery mcpContentQuery;

    private Long headerDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Extras are read again on every resume, so each return to this activity repeats the
        // validation and the dialog selection.
        Intent intent = getIntent();

        // Defaults to 1 when the caller supplies no count.
        itemsCount = intent.getIntExtra("prior_items_count", 1);
        mimeTypes = intent.getStringArrayListExtra("prior_mimetype_list");
        contentQuery = intent.getParcelableExtra("prior_content_query");
        // -1 marks a missing date, so a real header date of -1 is rejected as well.
        headerDate = intent.getLongExtra("header_date", -1L);
        mcpContentQuery = intent.getParcelableExtra("prior_mcp_content_query");
        accountIds = (ArrayList<Long>) intent.getSerializableExtra("prior_account_ids");

        // Only mime types, content query and header date are required; mcpContentQuery and
        // accountIds may be null and are forwarded as they are.
        if (mimeTypes == null || mimeTypes.isEmpty() || contentQuery == null || headerDate == -1) {
            // information is not correct, exit processing.
            finish();
            // finish() does not end this method, so without the return the dialog code below would
            // still run on bad input.
            return;
        }

        // Distinguish between the prior actions.
        if ("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR".equals(getIntent().getAction())) {
            // The text-message hint is used only when the single mime type is one of these two;
            // for example, a list holding mms-sms plus one other type gets the generic delete
            // message.
            if (mimeTypes.size() == 1 && (mimeTypes.contains("vnd.android-dir/mms-sms")
                || mimeTypes.contains("vnd.android-dir/mms-sms-conversation"))) {
                priorDialog = DeleteDialogs.showPriorDialog(this, R.string.delete_prior_text_message_hint,
                    DeleteDialogs.PriorAction.DELETE_PRIOR, itemsCount, null);
            } else {
                priorDialog = DeleteDialogs.showPriorDialog(this, R.string.delete_prior_message, DeleteDialogs.PriorAction.DELETE_PRIOR, itemsCount, null);
            }
        } else if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ".equals(getIntent().getAction())) {
            // For any other action neither branch runs, no dialog is shown and priorDialog keeps
            // its previous value.
            priorDialog = DeleteDialogs.showPriorDialog(this, R.string.mark_read_prior_message, DeleteDialogs.PriorAction.MARK_READ_PRIOR, itemsCount, null);
        }
    }

    /**
     * Same reading and validation as onResume, but it does not return after finish(), so a caller
     * must check isFinishing() before continuing.
     */
    private void init() {
        Intent intent = getIntent();

        itemsCount = intent.getIntExtra("prior_items_count", 1);
        mimeTypes = intent.getStringArrayListExtra("prior_mimetype_list");
        contentQuery = intent.getParcelableExtra("prior_content_query");
        headerDate = intent.getLongExtra("header_date", -1L);
        mcpContentQuery = intent.getParcelableExtra("prior_mcp_content_query");
        accountIds = (ArrayList<Long>) intent.getSerializableExtra("prior_account_ids");

        if (mimeTypes == null || mimeTypes.isEmpty() || contentQuery == null || headerDate == -1) {
            // information is not correct, exit processing.
            finish();
        }
    }

    /**
     * Same dialog choice as onResume; it needs the mimeTypes that init reads.
     */
    private void showPriorDialog() {
        // Distinguish between the prior actions.
        if ("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR".equals(getIntent().getAction())) {
            if (mimeTypes.size() == 1 && (mimeTypes.contains("vnd.android-dir/mms-sms")
                || mimeTypes.contains("vnd.android-dir/mms-sms-conversation"))) {
                priorDialog = DeleteDialogs.showPriorDialog(this, R.string.delete_prior_text_message_hint,
                    DeleteDialogs.PriorAction.DELETE_PRIOR, itemsCount, null);
            } else {
                priorDialog = DeleteDialogs.showPriorDialog(this, R.string.delete_prior_message, DeleteDialogs.PriorAction.DELETE_PRIOR, itemsCount, null);
            }
        } else if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ".equals(getIntent().getAction())) {
            priorDialog = DeleteDialogs.showPriorDialog(this, R.string.mark_read_prior_message, DeleteDialogs.PriorAction.MARK_READ_PRIOR, itemsCount, null);
        }
    }

    /**
     * The prior dialog's continue button.
     */
    @Override
    public void onContinue(Bundle arguments) {
        // Only sends the intents; closing the activity is left to onPromptDismissed.
        deliverPriorIntents();
    }

    /**
     * The prior dialog was closed (continued or cancelled): nothing is left to show.
     */
    @Override
    public void onPromptDismissed() {
        finish();
    }

    /**
     * Turns each mime type into an explicit service intent and starts it once per profile. Types
     * with no single matching service are logged and skipped, yet RESULT_OK is still set.
     */
    public void deliverPriorIntents() {
        Intent mimeTypeintent, intent;
        for (String mimeType : mimeTypes) {
            mimeTypeintent = createTypedIntent(mimeType);
            intent = resolveServiceIntent(mimeTypeintent);
            if (intent != null) {
                for (ProfileValue item : ProfileManager.getProfiles(this)) {
                    ProfileManager.startService(this, item, intent);
                }
            }
        }
        setResult(Activity.RESULT_OK);
        // With no dialog shown, onPromptDismissed is never called, so the activity finishes here
        // instead.
        if (priorDialog == null) {
            // if without confirmation action to prior delete then finish using this intent and return back
            finish();
        }
    }

    private Intent createTypedIntent(String mimeType) {
        Intent intent = getIntent();
        // The new intent gets only the action, the type and the four query extras; the item count
        // and any other extras of the launching intent are not copied.
        final Intent mimeTypeintent = new Intent(intent.getAction());
        mimeTypeintent.setType(mimeType);
        mimeTypeintent.putExtra("prior_content_query", contentQuery);
        mimeTypeintent.putExtra("header_date", headerDate);
        mimeTypeintent.putExtra("prior_mcp_content_query", mcpContentQuery);
        mimeTypeintent.putExtra("prior_account_ids", accountIds);
        return mimeTypeintent;
    }

    private Intent resolveServiceIntent(Intent mimeTypeIntent) {
        Intent componentIntent = null;
        List<ResolveInfo> appList = getPackageManager().queryIntentServices(mimeTypeIntent, 0);
        // Exactly one match is required, so both zero and several matching services produce a null
        // return.
        if (appList != null && appList.size() == 1) {
            final ResolveInfo match = appList.get(0);
            final String packageName = match.serviceInfo.packageName;
            final String className = match.serviceInfo.name;
            final ComponentName name = new ComponentName(packageName, className);

            // Copies the typed intent so its type and extras carry over, and adds the resolved
            // component to make it explicit.
            componentIntent = new Intent(mimeTypeIntent);
            componentIntent.setComponent(name);
        } else {
            Logger.debug(TAG, "Can't find service for intent, action: " + mimeTypeIntent.getAction() + ", type: "
                + mimeTypeIntent.getType());
        }

        return componentIntent;
    }

    /**
     * Sets the result of this activity to canceled.
     */
    public void cancelPriorAction() {
        // Only records the result; the activity stays open until finish is called elsewhere.
        setResult(RESULT_CANCELED);
    }

}
