/*
 * Shows a dialog that cannot be cancelled, offering to sync a folder now, to always sync it, or to
 * cancel. showDialog packs the account, folder URI, title, retention value, profile id and any
 * caller extras into the fragment arguments. The buttons then start a folder sync service intent
 * under the profile. When the arguments mark the request as filing, they also send a separate
 * filing intent to an email service. The host activity must be a FolderOnDemandSyncActivity, and
 * it is finished after either sync choice.
 */
package app.folders.query;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import app.bootstrap.IntentExtrasUtils;
import app.log.Logger;
import app.retention.RetentionDays;
import com.garrobex.hub.R;
import com.garrobex.hub.folders.FolderOnDemandSyncActivity;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;

public class FolderSyncDialog {
    public void showDialog(FragmentManager manager, long accountId, String name, String uri, int retentionPeriod, long profileId, Bundle extras) {
        Bundle args = new Bundle();
        args.putLong("account_id", accountId);
        args.putString("folder_entity_uri", uri);
        args.putString("dialog_title", name);
        args.putInt("email_sync_timeframe", retentionPeriod);
        args.putLong("com.garrobex.extras.profile.id",profileId);
        // Caller extras are copied last, so any key they share with the fixed ones above replaces
        // it.
        if (extras != null)
            args.putAll(extras);

        final SyncOptionsFragment dialogFragment = new SyncOptionsFragment();

        dialogFragment.setArguments(args);
        // Because the dialog is not cancelable, back or an outside touch cannot dismiss it, and
        // every exit goes through a button.
        dialogFragment.setCancelable(false);
        dialogFragment.show(manager, "FolderOnDemandSyncMgr");
    }

    public static class SyncOptionsFragment extends DialogFragment {

        /**
         * -1 marks no profile; onCreateDialog overwrites it from the arguments, and sendSyncIntent
         * starts the sync only when it is not -1.
         */
        private long profileId = -1L;

        private void dispatchFilingIntent(String action) {
            // Does nothing unless is_for_filing is true in the arguments.
            boolean isForFiling = getArguments().getBoolean("is_for_filing", false);
            if (isForFiling) {
                long accountId = getArguments().getLong("account_id");
                // Read from profile_value, a key showDialog does not set itself, so it must come
                // from the caller's extras; Bundle.getLong gives 0 when it is absent.
                long profileId = getArguments().getLong("profile_value");
                ArrayList pimIdentities = getArguments().getParcelableArrayList("com.garrobex.menu.service.multiselect");
                String dataString = getArguments().getString("intent_data_string");
                String type = getArguments().getString("intent_type");
                Bundle extras = getArguments();

                Intent filingIntent = new Intent();
                // Data and type are set only as a pair, when both were supplied.
                if (dataString != null && type != null)
                    filingIntent.setDataAndType(Uri.parse(dataString), type);

                // With no multiselect list this is the single-message filing action; a present
                // list selects the batch multiselect action.
                if (pimIdentities == null)
                    filingIntent.setAction("com.garrobex.intent.action.PIM_MESSAGE_ACTION_FILE");
                else
                    filingIntent.setAction("com.garrobex.intent.action.PIM_BATCH_MULTISELECT_ACTION");

                Bundle startExtras = new Bundle();
                filingIntent.putExtra("account_id", accountId);
                IntentExtrasUtils.copyFolderExtras(extras, startExtras);
                filingIntent.putExtras(startExtras);
                // Only the two sync actions mark the filing destination as syncing; cancel passes
                // null, so the extra is left out.
                if ("com.garrobex.intent.action.PIM_FOLDER_DEMAND_SYNC".equalsIgnoreCase(action)
                        || "com.garrobex.intent.action.PIM_FOLDER_ACTION_ENABLE_SYNC".equalsIgnoreCase(action)) {
                    filingIntent.putExtra("filing_dest_syncing", true);
                }
                filingIntent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailIntentService"));
                ProfileValue profileValue = ProfileValue.of(profileId);
                ProfileManager.startForegroundService(getActivity(), profileValue, filingIntent);
            }
        }

        private void sendSyncIntent(String action) {

            long accountId = getArguments().getLong("account_id");
            Intent demandSyncIntent = new Intent();
            demandSyncIntent.setAction(action);
            demandSyncIntent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.pim.service.PIMFolderIntentService"));
            demandSyncIntent.putExtra("account_id",
                    accountId);
            demandSyncIntent.setDataAndType(Uri.parse(getArguments().getString("folder_entity_uri")), "vnd.android.cursor.item/vnd.bb.email-folder");

            // The filing intent, if any, goes out before the sync intent, and it is sent even when
            // the profile id is -1 and the sync is skipped.
            dispatchFilingIntent(action);
            if (profileId != -1L) {
                ProfileManager.startForegroundService(getActivity(), ProfileValue.of(profileId), demandSyncIntent);
            } else {
                Logger.error("FolderOnDemandSyncMgr", "Error: invalid profileId");
            }
            // The activity is finished whether or not the sync intent was started.
            getActivity().finish();
        }

        private AlertDialog buildDialog(final String title, String message) {
            final Context context = getActivity();

            final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ThemeOverlay_Hub_Dialog);
            builder.setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Casting context requires the host activity to be a
                            // FolderOnDemandSyncActivity.
                            dispatchFilingIntent(null);
                            ((FolderOnDemandSyncActivity) context).cancelSync();
                        }
                    })
                    .setNeutralButton(R.string.always_sync_folder, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            sendSyncIntent("com.garrobex.intent.action.PIM_FOLDER_ACTION_ENABLE_SYNC");
                        }
                    })
                    .setPositiveButton(R.string.sync_folder_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            sendSyncIntent("com.garrobex.intent.action.PIM_FOLDER_DEMAND_SYNC");
                        }
                    });
            return builder.create();
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            String title = getArguments().getString("dialog_title");
            int value = getArguments().getInt("email_sync_timeframe");
            profileId = getArguments().getLong("com.garrobex.extras.profile.id");
            String timeframe;
            // Retention values 1 to 7 get a plural message with the day count from
            // RetentionDays.toDays; any other value, 0 included, gets the generic not-syncing
            // text.
            if (value >= 1 && value <= 7)
                timeframe = String.format(getResources().getQuantityString(R.plurals.folder_not_syncing_timeframe, value), RetentionDays.toDays(value));
            else
                timeframe = getString(R.string.folder_not_syncing);

            return buildDialog(title, timeframe);
        }
    }
}
