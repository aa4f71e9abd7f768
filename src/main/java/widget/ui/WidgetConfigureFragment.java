/*
 * Lets the user pick what a home screen widget shows. onCreate reads the widget id, inflates the
 * preference XML and locates the accounts and views categories. onStart loads the widget's saved
 * WidgetConfig and fills both categories with one entry per account and per folder or custom
 * perspective, each carrying its own config in its extras. A click on an entry stamps the dark
 * theme checkbox value onto that config, saves it to the widget's preferences, broadcasts an
 * update, returns RESULT_OK with the widget id and closes the activity; onStop empties both
 * categories.
 */
package widget.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.CustomPerspective;
import com.garrobex.hub.perspective.FolderPerspective;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.widget.WidgetUtils;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;

import app.account.Account2;

import app.bootstrap.ResourceUtils;

import app.log.Logger;

import app.util.AbstractPredicate;

import app.widget.WidgetType;

import model.widget.WidgetConfig;

/**
 * The fragment responsible for configuring a widget.
 */
public class WidgetConfigureFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private static final String LOGTAG = "WidgetConfigureFragment";
    private PreferenceCategory viewsCategory = null;
    private PreferenceCategory accountsCategory = null;
    /**
     * Stays 0 until onCreate reads it from the arguments; onStart compares it against
     * INVALID_APPWIDGET_ID before populating.
     */
    private int widgetId = 0;

    private void populateAccounts(final Context context, PreferenceCategory accountsCategory, WidgetConfig defaultConfig) {
        // Cleared first because onStart calls this on every start, so entries are rebuilt rather
        // than added a second time.
        accountsCategory.removeAll();

        List<Account2> accounts = WidgetUtils.getAccounts(context);
        for (Account2 account : accounts) {
            Preference preference = new Preference(context);

            String displayName = account.getDisplayName();

            Drawable icon = accountIcon(context, account);
            preference.setIcon(icon);
            preference.setTitle(displayName);
            preference.setSummary(account.getName());
            preference.setOnPreferenceClickListener(this);

            // Each entry gets its own WidgetConfig constructed from the saved defaults, then set
            // to ACCOUNT with this account's record id.
            WidgetConfig config = new WidgetConfig(defaultConfig);
            config.setType(WidgetType.ACCOUNT);
            config.setAccountId(account.getRecordId());
            // onPreferenceClick looks for this key to recognise a selectable entry.
            preference.getExtras().putParcelable("WIDGET_PREFERENCES_KEY", config);

            accountsCategory.addPreference(preference);
        }
    }

    private void populateViews(final Context context, PreferenceCategory viewsCategory, WidgetConfig defaultConfig) {
        PerspectiveManager manager = new PerspectiveManager(context, getActivity().getLoaderManager());

        viewsCategory.removeAll();
        // Keeps folder and custom perspectives from the hub perspective package but rejects
        // app.hubitem.FolderPerspective, a different class that shares the simple name.
        AbstractPredicate<AbstractPerspective> predicate = new
                AbstractPredicate<AbstractPerspective>() {
                    @Override
                    public boolean test(AbstractPerspective data) {
                        return ((data instanceof FolderPerspective || data instanceof CustomPerspective) &&
                                !(data instanceof app.hubitem.FolderPerspective));
                    }
                };

        Collection<Perspective> perspectives = manager.getPerspectives(predicate);

        for (Perspective perspective : perspectives) {
            Preference preference = new Preference(context);

            Drawable icon = viewIcon(context, perspective);
            preference.setIcon(icon);
            preference.setTitle(perspective.getKey());
            preference.setSummary(perspective.getName());
            preference.setOnPreferenceClickListener(this);
            // Custom perspectives switch to CUSTOM and record their key as the custom name; the
            // folder perspective (the hub's view of all accounts) switches to DEFAULT.
            WidgetConfig config = new WidgetConfig(defaultConfig);
            if (perspective instanceof CustomPerspective) {
                config.setType(WidgetType.CUSTOM);
                config.setCustomName(perspective.getKey());
            } else {
                config.setType(WidgetType.DEFAULT);
            }
            preference.getExtras().putParcelable("WIDGET_PREFERENCES_KEY", config);

            viewsCategory.addPreference(preference);
        }
    }

    private Drawable accountIcon(Context context, Account2 account) {
        String packageName = account.getPackageName();
        String resName = account.getApplicationIconResName();
        int resId = ResourceUtils.getResourceId(context, packageName, resName);
        Drawable drawable = ResourceUtils.getPackageDrawable(context, packageName, resId);
        if (drawable != null) {
            // newDrawable plus mutate gives this icon its own state, so the grey filter does not
            // tint other drawables loaded from the same resource.
            drawable = drawable.getConstantState().newDrawable();
            // Set the icon to be drawn in 50% grey.
            drawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        } else {
            // A missing icon is logged and null is returned, leaving the entry without an icon.
            Logger.error(LOGTAG, "Failed to load icon for account: " + account.getRecordId());
        }
        return drawable;
    }

    private Drawable viewIcon(Context context, Perspective perspective) {
        // An icon resource id of -1 means no icon.
        int resId = perspective.getIconResId();
        Drawable drawable;
        if (resId != -1) {
            drawable = context.getDrawable(resId);
            if (drawable != null) {
                drawable = drawable.getConstantState().newDrawable();
                // Set the icon to be drawn in 50% grey.
                drawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            } else {
                Logger.error(LOGTAG, "Failed to load icon for view: " + perspective.getId());
            }
        } else {
            drawable = null;
        }
        return drawable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a valid widget id the activity is finished and the category fields stay null;
        // onStart checks the id again before touching them.
        widgetId = WidgetUtils.getWidgetIdFromBundle(getArguments());
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Logger.error(LOGTAG, "Invalid widget id");
            getActivity().finish();
            return;
        }

        PreferenceScreen root = getPreferenceScreen();
        // Inflates the XML only when no preference screen exists yet, so the preferences are not
        // added twice.
        if (root == null) {
            addPreferencesFromResource(R.xml.widget_configuration);
            root = getPreferenceScreen();
        }
        accountsCategory = (PreferenceCategory) root.findPreference(getString(R.string.pref_key_accounts_category));
        // Throws NullPointerException right away if the XML lacks the accounts category key.
        Preconditions.checkNotNull(accountsCategory);

        viewsCategory = (PreferenceCategory) root.findPreference(getString(R.string.pref_key_views_category));
        Preconditions.checkNotNull(viewsCategory);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only entries built in populateAccounts and populateViews register this listener, and
        // getExtras created a bundle for each, so the key check picks them out.
        Bundle extras = preference.peekExtras();
        if (extras.containsKey("WIDGET_PREFERENCES_KEY")) {
            // The dark theme checkbox is read at click time, so its current state goes into
            // whichever entry is chosen.
            String preferenceKey = getString(R.string.pref_key_widget_dark_theme);
            CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen().findPreference(preferenceKey);
            WidgetConfig config = extras.getParcelable("WIDGET_PREFERENCES_KEY");
            config.setWidgetDarkTheme(pref.isChecked());
            // The config is saved before the update broadcast is sent.
            config.writeToPreferences(WidgetUtils.getWidgetPreferences(getActivity(), widgetId));

            WidgetUtils.sendUpdateBroadcast(getActivity(), widgetId);

            // The app widget framework expects a configuration activity to return RESULT_OK with
            // EXTRA_APPWIDGET_ID before it keeps the widget.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            getActivity().setResult(getActivity().RESULT_OK, resultValue);
            getActivity().finish();
        }
        // Returns true for every click, marking it handled whether or not the entry carried a
        // config.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            SharedPreferences preferences = WidgetUtils.getWidgetPreferences(getActivity(), widgetId);
            // The saved settings become the defaults each entry starts from, so options an entry
            // does not set keep their stored values.
            WidgetConfig config = WidgetConfig.CREATOR.fromPreferences(preferences);

            populateAccounts(getActivity(), accountsCategory, config);
            populateViews(getActivity(), viewsCategory, config);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Because onStart repopulates, clearing here means each return to the screen shows the
        // current accounts and perspectives.
        accountsCategory.removeAll();
        viewsCategory.removeAll();
    }
}
