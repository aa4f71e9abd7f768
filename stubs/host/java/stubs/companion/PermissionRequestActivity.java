/*
 * Stand-in for the companion's permission screen
 * (com.garrobex.concierge.service.BbciPermissionRequestActivity), which the concierge check starts
 * before it asks the concierge service: it asks for the companion's runtime permissions that are not
 * granted yet and hands the user's answer to the concierge service, whose waiting check then
 * answers the app (ConciergeProvider). Back leaves the screen with the answer "not granted", as a
 * denial in its dialog does.
 */
package stubs.companion;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

public class PermissionRequestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(Companion.PACKAGE + " needs its permissions");
        setContentView(text);
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : Companion.PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            answer();
        } else {
            requestPermissions(missing.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        answer();
    }

    @Override
    public void onBackPressed() {
        answer();
    }

    private void answer() {
        ConciergeProvider.answered();
        finish();
    }
}
