package com.garrobex.hub.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.garrobex.alert.AlertMessage;
import com.garrobex.hub.R;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.pim.appbar.PIMToolbarCompat;
import com.garrobex.widget.alertview.Alert;
import com.garrobex.widget.alertview.AlertView;
import com.garrobex.widget.alertview.SnackBarView;

import app.alert.AlertBannerManager;
import app.log.Logger;
import app.snackbar.SnackBarActivity;

/**
 * The main hub screen: the unified item list of the selected perspective, the perspective
 * (accounts and views) drawer, the filter bar and the in-line alerts.
 */
public class HubActivity extends SnackBarActivity {

    private static final String LOG_TAG = "HubActivity";

    /** The created instance, until it is destroyed. */
    private static HubActivity instance;
    /** The instance while it is in the foreground (resumed). */
    private static HubActivity runningInstance;

    private DrawerLayout drawerLayout;
    private View drawerContainer;
    private PIMToolbarCompat toolbar;
    private AlertView alertView;
    private SnackBarView snackBarView;
    private AlertMessage.AlertSource alertSource;

    /**
     * @return the hub activity that is created and not yet destroyed, or null
     */
    public static HubActivity getInstance() {
        return instance;
    }

    /**
     * @return the hub activity while it is in the foreground, or null
     */
    public static HubActivity getRunningInstance() {
        return runningInstance;
    }

    /**
     * The subscribe flow (SettingsLauncher.createSubscribeIntent) is not part of this app, so the
     * subscribe entry stays hidden.
     */
    public static boolean isSubscriptionSupported() {
        return false;
    }

    public boolean isInForeground() {
        return runningInstance == this;
    }

    public boolean isAccountsOpen() {
        return drawerLayout.isDrawerOpen(drawerContainer);
    }

    public void openAccounts() {
        drawerLayout.openDrawer(drawerContainer);
    }

    public void closeAccounts() {
        drawerLayout.closeDrawer(drawerContainer);
    }

    public void openSearch() {
        onSearchRequested();
    }

    /**
     * Gives the activity the first chance at a menu item of the item list.
     *
     * @return true if the activity handled the item
     */
    public boolean handleMenuItem(MenuItemDetails item) {
        return false;
    }

    /**
     * Shows the alert of a com.garrobex.hub.ui.IN_LINE_ALERT broadcast, or removes the alert of
     * its source when the alert is a cancel.
     */
    public void handleInlineAlert(Intent intent) {
        AlertMessage alert = AlertBannerManager.getAlertFromIntent(intent);
        if (alert.getMode() == AlertMessage.AlertMode.CANCEL) {
            hideAlert(alert.getSource());
        } else {
            showAlert(alert);
        }
    }

    public void showAlert(AlertMessage message) {
        Alert alert = AlertBannerManager.buildPredefinedAlert(this, message);
        if (alertView != null && alert != null) {
            alertSource = message.getSource();
            alertView.setCurrentAlert(alert);
            alertView.setVisibility(View.VISIBLE);
        }
    }

    public void hideAlert(AlertMessage.AlertSource source) {
        // EMAIL_ACCOUNT_ALL takes down the account alerts, as AlertBannerManager does for stored ones.
        boolean accountAlert = alertSource == AlertMessage.AlertSource.EMAIL_ACCOUNT_SECURITY
                || alertSource == AlertMessage.AlertSource.EMAIL_ACCOUNT_ERROR
                || alertSource == AlertMessage.AlertSource.EMAIL_ACCOUNT_SYNCING;
        if (alertView != null && (source == alertSource
                || (source == AlertMessage.AlertSource.EMAIL_ACCOUNT_ALL && accountAlert))) {
            alertView.clearAlert();
            alertView.setVisibility(View.GONE);
            alertSource = null;
        }
    }

    /**
     * Shows the alerts that AlertBannerManager stored while the hub was not running.
     */
    private void showPendingAlerts() {
        SharedPreferences prefs = getSharedPreferences("banner_controller_prefs", Context.MODE_PRIVATE);
        for (String marshalled : prefs.getStringSet("pendingAlerts", new java.util.HashSet<String>())) {
            AlertMessage alert = AlertBannerManager.unmarshallAlert(marshalled);
            if (alert != null) {
                showAlert(alert);
            }
        }
    }

    @Override
    protected SnackBarView getAlertView() {
        return snackBarView;
    }

    @Override
    public void onBackPressed() {
        if (isAccountsOpen()) {
            closeAccounts();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.hub_activity);

        toolbar = findViewById(R.id.toolbar_holder);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_hub_white);
        toolbar.setNavigationContentDescription(R.string.hub_navigation_accounts);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAccountsOpen()) {
                    closeAccounts();
                } else {
                    openAccounts();
                }
            }
        });
        alertView = findViewById(R.id.alert);
        snackBarView = findViewById(R.id.snackbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerContainer = findViewById(R.id.drawer_container);
        Logger.info(LOG_TAG, "HubActivity created, action %s", getIntent().getAction());
    }

    @Override
    protected void onResume() {
        super.onResume();
        runningInstance = this;
        showPendingAlerts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (runningInstance == this) {
            runningInstance = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
