/*
 * Shows modal prompts asking the user to enable, install, update or start a target package, and
 * offers package checks and a store-listing launcher. Each public-facing show method returns early
 * once ConciergeManager reports ready, builds text from string resources formatted with the app
 * name, and passes it to showDialog. showDialog keeps at most one dialog in the shared
 * currentDialog field, dismissing any earlier one first. Install and update dialogs also register
 * a broadcast receiver that closes the dialog when a package is added or replaced, and unregister
 * it when the dialog is dismissed.
 */
package com.garrobex.concierge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import app.permission.PermissionCodes;

public final class ConciergeDialogs {

    /**
     * Button callbacks run from the dialog's click listeners; onPositive receives the package name
     * that was passed to the show method.
     */
    public interface DialogCallbacks {
        void onPositive(String targetPkg);
        void onNegative();
        // Called from the developer-only "Dev Ignore" button.
        void onNeutral();
    }

    /**
     * Leaves only onPositive abstract, so a caller that cares about the positive button alone
     * implements one method.
     */
    public static abstract class NoOpCallbacks implements ConciergeDialogs.DialogCallbacks {
        @Override
        public void onNegative() {}

        @Override
        public void onNeutral() {}
    }

    /**
     * Selects per-type handling in showDialog: INSTALL and UPDATE get a package receiver, STARTUP
     * gets clickable-link setup, ENABLE gets neither.
     */
    private enum DialogType {
        STARTUP,
        INSTALL,
        UPDATE,
        ENABLE,
    }

    /**
     * The one dialog tracked at a time; the install and update dismiss listener clears it, while
     * enable and startup dialogs stay referenced until the next showDialog replaces them.
     */
    private static AlertDialog currentDialog;

    /**
     *
     * @param package_name - The package name of the targeted application.
     * @param message      - The text of the message.
     * @param positive     - The text of the positive response (dispatch to Play Store)
     * @param negative     - The text of the negative response - null if there's no negative button.
     *
     * @return A built dialog
     */
    private static AlertDialog buildDialog(final Context context, final String package_name, final DialogCallbacks callbacks, String title, CharSequence message,
                                   String positive, String negative, DialogInterface.OnDismissListener onDismissListener) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        if (title != null)
            alertDialog.setTitle (title);

        alertDialog.setMessage (message);

        // Back presses and outside touches cannot close the dialog, so it ends only through a
        // button or, for install and update, a package change.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callbacks.onPositive(package_name);
            }
        });

        // A null label means no negative button; the enable dialog passes null, leaving only the
        // positive button and possibly the developer button.
        if (negative != null) {
            alertDialog.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    callbacks.onNegative();
                }
            });
        }

        // Setting ready here makes every later show method return at its first line, so no further
        // prompts appear.
        if (ConciergeManager.getInstance().isDefaultIgnoredAllowed(context)) {
            alertDialog.setNeutralButton("Dev Ignore", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // mark ready when ignored
                    ConciergeManager.getInstance().ready = true;
                    callbacks.onNeutral();
                }
            });
        }

        // Only install and update dialogs pass a listener, the one that unregisters their package
        // receiver.
        if (onDismissListener != null)
            alertDialog.setOnDismissListener(onDismissListener);

        return alertDialog.create();
    }

    public static boolean openMarketListing(Context context, String targetPkg) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + targetPkg)));
            return true;
        } catch (Exception e) {
            Log.e("ConciergeSupport", "Error installing package " + targetPkg, e);
            return false;
        }
    }

    /**
     * Only a user-disabled state counts; default, enabled and other disabled states give false. An
     * unknown package throws IllegalArgumentException, which is swallowed so the result stays
     * false.
     */
    public static boolean isAppDisabled(Context context, String packageName) {
        boolean disabled = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            disabled = packageManager.getApplicationEnabledSetting(packageName) ==
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
        } catch (IllegalArgumentException e) {}
        return disabled;
    }

    /**
     * getPackageInfo with no flags serves only as an existence check; NameNotFoundException means
     * not installed.
     */
    public static boolean isPackageInstalled(Context context, String targetPkg) {
        try {
            final PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(targetPkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            return false;
        }
    }

    static void showEnableDialog(Context context, String targetPkg, String name, DialogCallbacks callbacks) {
        // Once ready is set, for instance by the developer button, no prompt is shown.
        if (ConciergeManager.getInstance().ready) return;

        Resources res = context.getResources();

        // Title and message resources are format strings whose first argument is the app name.
        String title = String.format(res.getString(PermissionCodes.enableDialogTitle), name);
        String message = String.format(res.getString(PermissionCodes.enableDialogMessage), name);
        String positive = res.getString(PermissionCodes.enableDialogButton);

        showDialog(DialogType.ENABLE, context, targetPkg, callbacks, title, message, positive, null);
    }

    static void showInstallDialog(Context context, String target, String name, DialogCallbacks callbacks) {
        if (ConciergeManager.getInstance().ready) return;

        Resources res = context.getResources();

        String title = String.format(res.getString(PermissionCodes.installDialogTitle), name);
        String message = String.format(res.getString(PermissionCodes.installDialogMessage), name);
        String positive = res.getString(PermissionCodes.installDialogButton);
        String negative = res.getString(PermissionCodes.negativeButton);

        showDialog(DialogType.INSTALL, context, target, callbacks, title, message, positive, negative);
    }

    static void showStartupDialog(Context context, String target, String name, DialogCallbacks callbacks) {
        if (ConciergeManager.getInstance().ready) return;

        Resources res = context.getResources();

        String title = String.format(res.getString(PermissionCodes.startupDialogTitle), name);
        String moreLinkTitle = res.getString(PermissionCodes.startupLinkTitle);
        String moreLinkUrl = res.getString(PermissionCodes.startupLinkUrl);
        String message = String.format(res.getString(PermissionCodes.startupDialogMessage), name);
        String positive = res.getString(PermissionCodes.startupDialogButton);
        String negative = res.getString(PermissionCodes.negativeButton);

        // Appends a paragraph holding a link: a message "Get X" becomes "Get X<p><a
        // href="url">title</a>", parsed into spans.
        Spanned fullMessage = Html.fromHtml(String.format("%s<p><a href=\"%s\">%s</a>",message, moreLinkUrl, moreLinkTitle));
        showDialog(DialogType.STARTUP, context, target, callbacks, title, fullMessage, positive, negative);
    }

    static void showUpdateDialog(Context context, String target, String name, DialogCallbacks callbacks) {
        if (ConciergeManager.getInstance().ready) return;

        Resources res = context.getResources();

        String title = String.format(res.getString(PermissionCodes.updateDialogTitle), name);
        String message = String.format(res.getString(PermissionCodes.updateDialogMessage), name);
        String positive = res.getString(PermissionCodes.updateDialogButton);
        String negative = res.getString(PermissionCodes.negativeButton);

        showDialog(DialogType.UPDATE, context, target, callbacks, title, message, positive, negative);
    }

    private static void showDialog(DialogType type, Context context, String target, DialogCallbacks callbacks, String title, CharSequence message, String positive, String negative) {
        // Dismissing the earlier dialog keeps at most one prompt on screen; an
        // IllegalArgumentException from a dialog whose window is gone is ignored so the new one
        // still shows.
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            }
            catch (IllegalArgumentException ignore){}
        }

        final PackageChangeReceiver receiver;
        if (type == DialogType.INSTALL || type == DialogType.UPDATE) {
            receiver = new PackageChangeReceiver(target);
            currentDialog = buildDialog(context, target, callbacks, title, message, positive, negative,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            context.unregisterReceiver(receiver);
                        } catch (IllegalArgumentException ignore) {
                        } finally {
                            // The old dialog's dismiss callback can run after currentDialog
                            // already points to a newer dialog; the identity check keeps it from
                            // clearing that newer one.
                            if (currentDialog == dialog) {
                                currentDialog = null;
                            }
                        }
                    }
                });

            // A matching package broadcast dismisses the dialog, which fires the dismiss listener
            // above and unregisters this receiver.
            receiver.addListener(new PackageChangeReceiver.PackageChangeListener() {
                @Override
                public void onPackageChanged(String packageName) {
                    currentDialog.dismiss();
                }
            });

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            // Package broadcasts carry a "package:" data URI, so without this scheme the filter
            // would match none of them.
            filter.addDataScheme("package");
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }
        else {
            currentDialog = buildDialog(context, target, callbacks, title, message, positive, negative, null);
        }

        // The dialog must be shown before its message view can be found below.
        currentDialog.show();

        if (type == DialogType.STARTUP) {
            // make the link in the message clickable
            if (message instanceof Spanned) {
                // Making the TextView use LinkMovementMethod lets the link span react to taps
                // instead of rendering as plain text.
                TextView tv = currentDialog.findViewById(android.R.id.message);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
}
