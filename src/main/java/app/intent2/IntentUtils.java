/*
 * Intent helpers: the new-task flag is added only for contexts that are not an Activity, which
 * need it to start activities, and string extras can be stored with every "/" replaced by "_".
 */
package app.intent2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IntentUtils {
    public static Intent addNewTaskFlag(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    public static Intent putSanitizedExtra(Intent intent, String name, String value) {
        intent.putExtra(name, value.replaceAll("[/]", "_"));
        return intent;
    }
}
