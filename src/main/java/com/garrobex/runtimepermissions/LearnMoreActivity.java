package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import res.DrawableIds;
import res.LayoutIds;
import res.PluralsIds;
import app.permission.PermissionCodes;
import res.ViewIds;

/**
 * An activity for the display of rationales.
 *
 * @see    LearnMoreActivity.RationaleIcon
 */

public class LearnMoreActivity extends Activity {

    private static String TAG = "LearnMoreActivity";

    /**
     * Enumeration of available icons for use in building the list of rationales.
     */
    public enum RationaleIcon {
        /**
         * An id of 0 means "no own drawable". onCreate then falls back to the application icon.
         */
        APPLICATION( 0),
        ACCOUNT(    DrawableIds.ic_account),
        CALENDAR(   DrawableIds.ic_calendar),
        CONTACTS(   DrawableIds.ic_contacts),
        LOCATION(   DrawableIds.ic_location),
        PHONE(      DrawableIds.ic_phone),
        STORAGE(    DrawableIds.ic_storage),
        SMS(        DrawableIds.ic_sms),
        NOTIFICATIONS(  DrawableIds.ic_notifications);

        /**
         * Boxed so that null can also mean "use the application icon". onCreate treats null and 0
         * the same.
         */
        final Integer iconResId;

        RationaleIcon(Integer iconResId) {
            this.iconResId = iconResId;
        }

        Integer getIconResId() {
            return this.iconResId;
        }
    }

    /**
     * Preferred way to generate the intent associated with building and starting
     * the LearnMoreActivity.
     *
     * @param ctx non-null context
     * @param rationales non-null, non-empty list of rationales.
     * @param icons list of icons, one for each rationale at the same position. A null entry
     *               means the application icon is used for that rationale.
     * @return  non-null Intent to use for activity creation.
     */
    public static Intent createIntent(Context ctx, ArrayList<String> rationales, ArrayList<RationaleIcon> icons) {
        /* Drop duplicate rationales while keeping their order; the first icon given for a
           rationale is the one used.
         */
        // build a map of rationale / RationaleIcon?
        HashMap<String, RationaleIcon> rationalesAndIcons = new LinkedHashMap<>();
        // icons must be at least as long as rationales, or get(i) throws
        // IndexOutOfBoundsException. For example, rationales [A, B, A] with icons [CALENDAR, null,
        // PHONE] give rationales [A, B] and icons ["CALENDAR", null]. PHONE is dropped with the
        // second A.
        for (int i = 0; i < rationales.size(); i++) {
            String rationale = rationales.get(i);
            RationaleIcon icon = icons.get(i);

            if (!rationalesAndIcons.containsKey(rationale)) {
                rationalesAndIcons.put(rationale, icon);
            }
        }
        // rationales can be duplicated in the list
        LinkedHashSet<String> distinctRationales = new LinkedHashSet<>(rationales);
        // LinkedHashSet keeps first-occurrence order, the same order as the map keys, so both
        // extras line up index by index.
        ArrayList<String> uniqueRationales = new ArrayList<>(distinctRationales);

        // convert the map of <rationale> : <RationaleIcon?> to a list of icon names
        ArrayList<String> arrayIcons = new ArrayList<>(uniqueRationales.size());
        for (String rationale : uniqueRationales) {
            RationaleIcon icon = rationalesAndIcons.get(rationale);
            // A null icon is stored as a null entry. onCreate shows the application icon for it.
            String iconName = null;
            if (icon != null) {
                // The enum name is passed. onCreate turns it back with RationaleIcon.valueOf, so
                // the two must stay in step.
                iconName = icon.toString();
            }
            arrayIcons.add(iconName);
            Log.v(TAG, String.format("buildIntent: rationale (%s), icon (%s)", rationale, iconName));
        }

        Intent intent = new Intent(ctx, LearnMoreActivity.class);
        // These extra keys must match the ones read in onCreate.
        intent.putStringArrayListExtra(
                "com.garrobex.intent.extra.EXTRA_RATIONALE_STRINGS",
                uniqueRationales);
        intent.putStringArrayListExtra(
                "com.garrobex.intent.extra.EXTRA_RATIONALE_ICONS",
                arrayIcons);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate() is called");

        ApplicationInfo ai = getApplicationInfo();
        Intent intent = getIntent();
        ArrayList<String> rationales = intent.getStringArrayListExtra("com.garrobex.intent.extra.EXTRA_RATIONALE_STRINGS");

        // the intent MUST define a list of rationales
        if (rationales == null || rationales.size() == 0) {
            Log.e(TAG, "Missing list of rationales");
            finish();
            return;
        }

        ArrayList<String> icons = intent.getStringArrayListExtra("com.garrobex.intent.extra.EXTRA_RATIONALE_ICONS");

        // if the intent did not include icons to match the rationales, default
        // to the same icon for every rationale.
        if (icons == null || icons.size() == 0) {
            Log.i(TAG, String.format("%s icon list supplied, defaulting to the application icon", (icons == null ? "No"  : "Empty")));
            if (icons == null) {
                icons = new ArrayList<>(rationales.size());
            }
            String iconName = RationaleIcon.APPLICATION.toString();
            for (int i = 0; i < rationales.size(); i++) {
                icons.add(iconName);
            }
        }
        else if (rationales.size() != icons.size()) {
            Log.e(TAG, String.format("Mismatch between length of supplied rationales (%d) and icons (%d)", rationales.size(), icons.size()));
            finish();
            return;
        }

        setContentView(LayoutIds.activity_learn_more);
        TextView introView = findViewById(ViewIds.learn_more_intro);
        // The plural form is chosen by the number of rationales. The app label fills the format
        // argument, and the result is parsed as HTML.
        introView.setText(Html.fromHtml(String.format(
                getResources().getQuantityString(PluralsIds.learn_more_intro, rationales.size()),
                getString(ai.labelRes))));

        LinearLayout ll = findViewById(ViewIds.rationale_list);
        LayoutInflater inflater = LayoutInflater.from(this);

        // get the default icon for the rationales views. This can be overridden...
        Integer iconResId = ai.icon;

        // ... in order to use the String representation of the rationale icon from the rationale
        // icon list that is either supplied from the launching intent, or defaulted in the lines
        // above. This must be an enum value of RationaleIcon.
        LearnMoreActivity.RationaleIcon rationaleIcon;

        // Every icon gets the same content description, built from this app's label.
        String contentDescription = String.format(getString(PermissionCodes.rationale_icon_description),
                getString(getApplicationInfo().labelRes));
        for (int i = 0; i < rationales.size(); i++) {
            String rationale = rationales.get(i);
            String icon = icons.get(i);

            Log.v(TAG, String.format("onCreate: rationale (%s), icon (%s)", rationale, icon));

            // Each row starts from the application icon, and only a valid enum with a non-zero id
            // replaces it.
            Integer rationaleIconResId = iconResId;
            if (icon != null) {
                try {
                    // valueOf throws IllegalArgumentException for an unknown name. The catch below
                    // turns that into the application icon.
                    rationaleIcon = RationaleIcon.valueOf(icon);
                    // if the RationaleIcon has a null or 0 for the icon resource id, retain the default
                    rationaleIconResId = rationaleIcon.getIconResId();
                    if (rationaleIconResId == null || rationaleIconResId == 0) {
                        rationaleIconResId = iconResId;
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, String.format("Supplied with invalid icon name (%s) for rationale (%s)", icon, rationale));
                    rationaleIconResId = iconResId;
                }
            }

            // With a null parent, the layout_* attributes of the item's root are ignored, and
            // addView applies the LinearLayout defaults.
            View v = inflater.inflate(LayoutIds.rationale_item, null);
            ImageView iconView = v.findViewById(ViewIds.rationale_icon);
            iconView.setImageResource(rationaleIconResId);
            iconView.setContentDescription(contentDescription);
            TextView text = v.findViewById(ViewIds.rationale_text);
            text.setText(rationale);
            ll.addView(v);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home (up) button simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
