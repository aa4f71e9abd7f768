/*
 * Runs as a background IntentService that asks for runtime permissions for each incoming intent
 * and then routes it to a handler chosen by the intent's action. onHandleIntent puts the service
 * in the foreground, checks its inputs and passes the intent to PermissionUtils with this service
 * as the callback. Only onPermissionGranted goes on to dispatchIntent, which looks the action up
 * in the map filled by the constructor and falls back to the default-action handler. The two
 * denial callbacks only log, and failures in either path are logged rather than thrown.
 */
package com.garrobex.hub.service;

import android.app.IntentService;
import android.content.Intent;

import app.bootstrap.NotificationUtils;
import app.bootstrap.PermissionUtils;
import app.intent.AccountViewIntentHandler;
import app.intent.DefaultIntentHandler;
import app.intent.PinIntentHandler;
import app.intent.PrintEmailIntentHandler;
import app.intent.SplatMessageQueue;
import app.intents.IntentHandler;
import app.log.Logger;
import permissions.PermissionCallback;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.google.common.base.Preconditions;

import java.util.concurrent.ConcurrentHashMap;

public class HubIntentService extends IntentService implements PermissionCallback {
    // A map between the action in the incoming intent and a handler.
    private ConcurrentHashMap<String, IntentHandler> handlers;

    public HubIntentService() {
        // IntentService uses this name for its worker thread.
        super(HubIntentService.class.getName());

        // Each instance fills its own map with handler objects bound to that instance.
        if (handlers == null) {
            // Every handler except the message queue is given this service as its context.
            handlers = new ConcurrentHashMap<String, IntentHandler>();
            // This key is also the fallback that dispatchIntent uses for any unknown or missing
            // action.
            handlers.put("HubDefaultIntentAction", new DefaultIntentHandler(HubIntentService.this));
            handlers.put("com.garrobex.action.Pin", new PinIntentHandler(HubIntentService.this));
            handlers.put("com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW", new AccountViewIntentHandler(HubIntentService.this));
            handlers.put("com.garrobex.intent.action.PIM_ACTION_PRINT", new PrintEmailIntentHandler(HubIntentService.this));
            handlers.put("HubCustomSplatAction", new SplatMessageQueue());
            handlers.put("com.garrobex.intent.action.CREATE_PINNED_SHORTCUT", new PinShortcutHandler(this));
        }
    }

    private void dispatchIntent(Intent intent) {
        try {
            // ConcurrentHashMap rejects null keys, so an intent with no action skips the lookup.
            IntentHandler gestureHandler = intent.getAction() == null ? null : handlers.get(intent.getAction());

            // An unmapped action falls back to the default handler. For example,
            // "com.garrobex.action.Pin" finds PinIntentHandler, while an action of "other" or no
            // action at all ends at DefaultIntentHandler.
            if (gestureHandler == null) {
                gestureHandler = handlers.get("HubDefaultIntentAction");
            }

            if (gestureHandler != null) {
                gestureHandler.handleIntent(intent);
            } else {
                // This is reached only if the default entry has been removed from the map.
                Logger.error(TAG, "Cannot find any handler for: %s", intent.getAction());
            }
        } catch (Exception e) {
            // An exception thrown by a handler is logged here and does not propagate out of the
            // permission callback.
            Logger.warn(TAG, e, "Failed to process command %s", intent.getAction());
        }
    }

    @Override
    public void onPermissionGranted(PermissionRequest permissionRequest) {
        Logger.info(TAG, "Permission Granted!");
        // Dispatch happens here rather than in onHandleIntent, using the intent stored in the
        // permission request.
        dispatchIntent(permissionRequest.getIntent());
    }

    @Override
    public void onEssentialPermissionDenied(PermissionRequest permissionRequest,
            com.garrobex.runtimepermissions.RuntimePermission[] runtimePermissions) {
        Logger.info(TAG, "Essential Permission Denied!");
    }

    @Override
    public void onCreate() {
        // The service is made foreground before the base setup runs, and again for each intent in
        // onHandleIntent.
        NotificationUtils.startForegroundNotification(HubIntentService.this);

        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationUtils.startForegroundNotification(HubIntentService.this);

        try {
            Preconditions.checkNotNull(intent);
            Preconditions.checkNotNull(handlers);

            // Handling continues asynchronously through this class's PermissionCallback methods.
            PermissionUtils.requestPermissionsForService(getBaseContext(), this, intent, PERMISSIONS_NEEDED);
        } catch (Exception e) {
            // If the intent was null, the checkNotNull failure ends up here and the log shows
            // null.
            Logger.warn(TAG, e, "Failed to process command %s", intent);
        }
    }

    @Override
    public void onOptionalPermissionDenied(PermissionRequest permissionRequest,
            com.garrobex.runtimepermissions.RuntimePermission[] runtimePermissions) {
        Logger.info(TAG, "Optional Permission Denied!");
    }

    private static final String TAG = "HubIntentService";

    private static final boolean PERMISSIONS_NEEDED = true;
}
