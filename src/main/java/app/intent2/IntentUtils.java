package app.intent2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IntentUtils {
    public static Intent addNewTaskFlag(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(268435456);
        }

        return intent;
    }

    public static Intent putSanitizedExtra(Intent intent, String name, String value) {
        intent.putExtra(name, value.replaceAll("[/]", "_"));
        return intent;
    }
}
