/*
 * Static helpers that hide or show the soft keyboard for a view through the input method service:
 * hiding runs at once and reports its outcome, while showing is posted to run shortly after.
 */
package app.intent2;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static boolean hideKeyboard(View view) {
        if (view == null) {
            return false;
        }

        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Reports false instead of hiding when no input method is currently accepting text.
        if (imm == null || !imm.isAcceptingText()) {
            return false;
        }

        return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(final View view) {
        if (view == null) {
            return;
        }
        // Runs about 10 ms later and shows the keyboard for whichever view holds focus inside this
        // view's hierarchy at that moment.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)
                        view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view.findFocus(), 0);
                }
            }
        }, 10);

    }
}
