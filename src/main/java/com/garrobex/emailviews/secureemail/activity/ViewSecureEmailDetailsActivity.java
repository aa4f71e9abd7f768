/*
 * Runs the secure email details screen. On creation it checks the required permissions and reads a
 * parcelled MessageValue from the launching intent. It passes that message to the
 * SecureMessageDetailsView and starts a loader, with this activity as its listener. The decode
 * result comes back through onMessageLoaded and is forwarded to the same view. The view then calls
 * setCertificateMenuEnabled, which invalidates the options menu; onPrepareOptionsMenu rebuilds it
 * with a certificate item whose click goes back to the view.
 */
package com.garrobex.emailviews.secureemail.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import messageview.MessageLoadListener;
import messageview.MessageLoaderController;

import com.garrobex.emailviews.secureemail.view.SecureMessageDetailsView;
import com.garrobex.message.service.MessageValue;
import com.garrobex.ui.appbar.AppBarToolbar;

import app.compose.PermissionConfig;
import app.log.Logger;
import app.permission.PermissionRequester;
import resources.ColorIds;
import app.resources.IdsMain;
import app.resources.LayoutIds;
import app.resources.StatusIcons;
import app.resources.StringIds;
import app.viewmodel.SecureEmailDecodeInfo;

/**
 * Activity used to show the secure email message.
 */
public class ViewSecureEmailDetailsActivity extends AppCompatActivity implements MessageLoadListener {
    /**
     * Parcelled message from the intent extras. It stays null when the intent or its extras are
     * missing, and in that case no loader is started.
     */
    private MessageValue message;
    private SecureMessageDetailsView detailsView;
    AppBarToolbar toolbar;
    private int pendingTag = 0;
    /**
     * Whether the menu shows the view-certificate item. It is changed only through
     * setCertificateMenuEnabled, so every change also invalidates the menu.
     */
    private boolean certificateMenuEnabled = false;

    /**
     * Binds the layout toolbar as the support action bar and tints its background by multiplying
     * it with the toolbar tint colour. It also enables the up arrow that onOptionsItemSelected
     * handles.
     */
    private void setupToolbar() {
        toolbar = findViewById(IdsMain.TOOLBAR);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundTintMode(PorterDuff.Mode.MULTIPLY);
        toolbar.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, ColorIds.TOOLBAR_TINT)));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Start loading the message details.
     */
    private void startMessageLoader() {
        // The activity itself is the MessageLoadListener, so the decoded result arrives in
        // onMessageLoaded.
        MessageLoaderController messageLoaderController = new MessageLoaderController(message, getLoaderManager(), this);
        messageLoaderController.restartLoader(10);
    }

    /**
     * Invalidate the menu when the certificate option is enabled or disabled.
     * @param enabled flag to enable/disable the option
     */
    public void setCertificateMenuEnabled(boolean enabled) {
        // The menu is invalidated only on a real change, so repeating the same value does not
        // rebuild it.
        if (certificateMenuEnabled != enabled) {
            certificateMenuEnabled = enabled;
            invalidateOptionsMenu();
        }
    }

    /**
     * Pass the loaded details to the detail view.
     * @param decodeInfo result of the decoding
     */
    @Override
    public void onMessageLoaded(SecureEmailDecodeInfo decodeInfo) {
        detailsView.showSecureDetails(decodeInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the permissions the screen closes before any layout is set or any message is
        // read.
        if (!PermissionRequester.isAllowed(this, PermissionConfig.buildPermissions())) {
            finish();
            return;
        }

        setContentView(LayoutIds.SECURE_EMAIL_DETAILS);
        setupToolbar();

        Intent intent = getIntent();
        // Bound before the extras are read, because both setMessage and the later loader callback
        // use it.
        detailsView = findViewById(IdsMain.SECURE_DETAILS_VIEW);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                message = extras.getParcelable("message");
                // A missing parcel closes the screen instead of leaving the details view waiting.
                if (message == null) {
                    Logger.error("SecureEmailDetails", "MessageValue data not available into extras");
                    finish();
                    return;
                }
                detailsView.setMessage(message);
                startMessageLoader();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in setupToolbar acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every invalidation, so clearing it first keeps the certificate
        // item from being added twice.
        menu.clear();
        if (certificateMenuEnabled) {
            MenuItem item = menu.add(StringIds.VIEW_CERTIFICATE);
            item.setIcon(StatusIcons.ICON_CERTIFICATE);
            item.getIcon().setTint(getColor(ColorIds.MENU_ICON_TINT));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    detailsView.showCertificateDetails();
                    return true;
                }
            });
        }
        // Returning true keeps the menu shown, even when it is empty.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
