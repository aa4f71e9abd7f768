package com.garrobex.hub.accounts;

import android.app.IntentService;
import android.content.Intent;

import app.attachment3.AccountUtilities;
import app.bootstrap.NotificationUtils;
import app.bootstrap.PermissionUtils;
import app.log.LogTag;
import app.log.Logger;
import permissions.PermissionCallback;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;

/**
 * Intents are handled on the IntentService worker thread. Only PACKAGE_DATA_CLEARED leads to work,
 * and the account sync itself runs only from the permission-granted callback.
 */
public class AccountSyncService
            extends IntentService implements PermissionCallback
{
    /**
     * Constructor.
     */
    public AccountSyncService()
    {
        super(AccountSyncService.class.getName());
    }

    /**
     * Called when request for all required permissions are granted.
     *
     * @param request The permission request to which the permissions were
     *            granted.
     */
    @Override
    public void onPermissionGranted(PermissionRequest request)
    {
        Logger.info(LogTag.getTag(),
                    "AccountSyncService - Permission granted and start to sync all accounts...");

        AccountUtilities.syncAllAccounts(getBaseContext());
    }

    @Override
    public void onCreate() {
        // Called before super.onCreate() so the foreground notification is posted as soon as the
        // service exists, ahead of any queued intent.
        NotificationUtils.startForegroundNotification(this);
        super.onCreate();
    }

    /**
     * Called when request for all required permissions are denied.
     *
     * @param request The permission request to which the permissions were
     *            denied.
     * @param permissions An array of permission denied.
     */
    @Override
    public void onEssentialPermissionDenied(PermissionRequest request,
                                   RuntimePermission[] permissions)
    {
        // Do nothing.
    }

    /**
     * Called when the user indicates they do not wish to have the permission
     * requested through the permission framework again.
     *
     * @param request The permission request for which the user indicated they
     *            wish not to see the permission request UI again.
     * @param permissions An array of permissions for which the user indicated
     *            this.
     */
    @Override
    public void onOptionalPermissionDenied(PermissionRequest request,
                                 RuntimePermission[] permissions)
    {
        // Do nothing.
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        NotificationUtils.startForegroundNotification(this);

        Logger.info(LogTag.getTag(), "AccountSyncService - received intent:%s", intent
                .getAction());

        // The literal comes first, so an intent without an action compares false instead of
        // throwing. Any other action is only logged.
        if ("android.intent.action.PACKAGE_DATA_CLEARED".equalsIgnoreCase(intent.getAction())) {
            // This service is the callback. The sync in onPermissionGranted runs only if every
            // required permission is granted; denial does nothing.
            PermissionUtils.requestPermissionsForService(getBaseContext(), this, intent,true);
        }

    }

}
