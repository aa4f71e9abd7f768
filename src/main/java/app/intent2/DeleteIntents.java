/*
 * Builds the intent that forwards a delete request to a named service. It copies the incoming
 * intent's filter and extras and adds a local-delete flag taken from the user's preference.
 */
package app.intent2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.common.base.Preconditions;

public class DeleteIntents  {
    private static String deletePrefKey = "delete_on";

    public static Intent buildDeleteIntent(Intent intent, Context context) {
        Bundle extras = intent.getExtras();
        // Missing extras, a missing target package or a missing target service each throw
        // NullPointerException instead of producing a partial intent.
        Preconditions.checkNotNull(extras);
        String targetPackage = intent.getStringExtra("target_delete_package");
        Preconditions.checkNotNull(targetPackage);
        String targetService = intent.getStringExtra("target_delete_service");
        Preconditions.checkNotNull(targetService);
        // cloneFilter does not copy extras, so they are copied back from the original below; the
        // component is then overwritten with the target.
        Intent deleteIntent = intent.cloneFilter();
        deleteIntent.setComponent(new ComponentName(targetPackage, targetService));
        deleteIntent.putExtras(extras);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deleteOn = prefs.getString(deletePrefKey, "prompt");
        // With the default "prompt" or any unrecognised value, no is_local_delete extra is added
        // at all.
        if ("hub_only".equals(deleteOn)) {
            deleteIntent.putExtra("is_local_delete", true);
        } else if ("hub_and_server".equals(deleteOn)) {
            deleteIntent.putExtra("is_local_delete", false);
        }

        return deleteIntent;
    }
}
