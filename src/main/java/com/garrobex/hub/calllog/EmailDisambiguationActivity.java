/*
 * Lets the user pick one of a contact's email addresses, then starts the action named in the
 * launching intent with the chosen address. onCreate hands the intent's three arrays to an
 * EmailChoiceFragment, which calls onEmailSelected with the tapped position. Whatever result the
 * started activity returns, this activity then finishes. Themes are registered for the dark, light
 * and system flavours when the base context is attached.
 */
package com.garrobex.hub.calllog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.fragment.app.FragmentActivity;

import app.bootstrap.PermissionUtils;
import app.theme.ThemeFlavour;
import app.theme.ThemeManager;

import com.garrobex.hub.R;

/**
 * Activity that lets the user pick one of a contact's email addresses and then
 * launches the requested action with the chosen address.
 */

public class EmailDisambiguationActivity extends FragmentActivity implements EmailChoiceFragment.EmailSelectionListener {

    /**
     * Kept from the intent so a position from the fragment can be mapped back to its address; null
     * if the intent had no such extra.
     */
    private String[] emailAddresses;

    @Override
    public void onEmailSelected(int position) {
        // Ignored when no addresses were given or the position is past the end of the array.
        if (emailAddresses != null && position < emailAddresses.length) {
            Intent intent = getIntent();
            String action = intent.getStringExtra("action");
            String data = intent.getStringExtra("data");
            // The action and the data URI both come from extras of the launching intent.
            // EXTRA_EMAIL carries the single chosen address as a string.
            Intent sendIntent = new Intent(action);
            sendIntent.setData(Uri.parse(data));
            sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddresses[position]);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 lets onActivityResult close this picker once the started activity
            // reports back.
            startActivityForResult(sendIntent, 0);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        ThemeManager themeManager = ThemeManager.getInstance(this);

        themeManager.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(themeManager.getDarkFlavour(), R.style.CallDetailsTheme)
                .build());

        themeManager.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(themeManager.getLightFlavour(), R.style.CallDetailsTheme_Dark)
                .build());

        // Runtime theming
        Resources resources = getResources();
        // For the system flavour, the night style applies when the system is in night mode.
        themeManager.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(resources.getString(R.string.theme_flavour_system), R.style.CallDetailsTheme)
                .setNightStyleRes(R.style.CallDetailsTheme_Dark)
                .build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the result of the above activity is, exit this one
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PermissionUtils.ensurePermissions(this)) {
            finish();
            return;
        }

        TypedValue typedValue = new TypedValue();
        // resolveRefs=true follows style references, so data holds the final colour value used for
        // the status bar.
        getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        getWindow().setStatusBarColor(typedValue.data);

        setTitle(getString(R.string.calllog_menu_invite_to_meeting));

        setContentView(R.layout.calllog_activity_email_disambiguation);
        Intent intent = getIntent();
        emailAddresses = intent.getStringArrayExtra("emailAddresses");
        int[] emailTypes = intent.getIntArrayExtra("emailTypes");
        String[] customLabels = intent.getStringArrayExtra("customLabels");
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it with its saved arguments.
        if (savedInstanceState == null) {
            EmailChoiceFragment emailChoiceFragment = EmailChoiceFragment.newInstance(emailAddresses, emailTypes, customLabels);
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.root, emailChoiceFragment)
                    .commit();
        }
    }
}
