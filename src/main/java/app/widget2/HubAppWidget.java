/*
 * Builds the home-screen widget's RemoteViews. HubWidgetBuilder collects the title, dark flag,
 * compact flag, account id and intents, and build() hands the builder to the private constructor.
 * The constructor applies these settings to the hub_app_widget_layout in a fixed order. When an
 * account id is set, the widget subscribes to ProfileValueObserver, and later nonzero colour
 * values recolour the title bar in place of the theme colour.
 */
package app.widget2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.garrobex.hub.R;
import com.google.common.base.Preconditions;

import app.attachment3.ProfileValueObserver;

public final class HubAppWidget extends RemoteViews implements ProfileValueObserver.ValueListener {

    /**
     * A colour of 0 is ignored, so the title bar keeps its previous colour. profileId is not
     * compared here.
     */
    @Override
    public void onValueChanged(final long profileId, final int newColor) {
        if (newColor != 0) {
            setInt(R.id.widget_title_bar, "setBackgroundColor", newColor);
        }
    }

    /**
     * Called only when compact is true, so setSingleLine receives false and the title may wrap.
     * The search button, create button and title icons are hidden, but applyButtons runs
     * afterwards and can show the create button again.
     */
    private void applyCompactStyle(HubWidgetBuilder builder) {
        setBoolean(R.id.widget_title, "setSingleLine", !builder.compact);
        setFloat(R.id.widget_title, "setTextSize", 15f);
        setViewVisibility(R.id.widget_search_button, View.GONE);
        setViewVisibility(R.id.widget_create_button, View.GONE);
        setViewVisibility(R.id.widget_title_icons, View.GONE);
    }

    /**
     * With showCreateButton true and a create intent, the button is shown even in compact mode.
     * With showCreateButton true but no intent, visibility is left as the layout or compact style
     * set it. The search button only gets its click intent here and is never made visible.
     */
    private void applyButtons(HubWidgetBuilder builder) {
        if (builder.showCreateButton && builder.createIntent != null) {
            setViewVisibility(R.id.widget_create_button, View.VISIBLE);
            setOnClickPendingIntent(R.id.widget_create_button, builder.createIntent);
        } else if (!builder.showCreateButton) {
            setViewVisibility(R.id.widget_create_button, View.GONE);
        }
        if (builder.searchIntent != null) {
            setOnClickPendingIntent(R.id.widget_search_button, builder.searchIntent);
        }
    }

    /**
     * Defaults are showCreateButton true and every other flag off. The account id is 0, meaning no
     * colour subscription, and the title and all intents are null. Each intent setter rejects null
     * through checkNotNull, so an intent cannot be cleared once it is set.
     */
    public static class HubWidgetBuilder {
        private final Context context;
        private long accountId;
        private boolean compact;
        private boolean showCreateButton;
        private boolean dark;
        private String title;
        private Intent adapterIntent;
        private PendingIntent createIntent;
        private PendingIntent searchIntent;
        private PendingIntent titleIntent;
        private PendingIntent templateIntent;

        /**
         * checkNotNull throws NullPointerException for a null context before any field depends on
         * it.
         */
        public HubWidgetBuilder(Context context) {
            accountId = 0l;
            compact = false;
            showCreateButton = true;
            dark = false;
            title = null;
            adapterIntent = null;
            createIntent = null;
            searchIntent = null;
            titleIntent = null;
            templateIntent = null;

            Preconditions.checkNotNull(context);
            this.context = context;
        }

        public HubWidgetBuilder setAccountId(long accountId) {
            this.accountId = accountId;
            return this;
        }

        /**
         * Compact mode cannot be switched back off on the same builder.
         */
        public HubWidgetBuilder setCompact() {
            compact = true;
            return this;
        }

        /**
         * Each call creates a new widget. With a nonzero account id, each call also subscribes
         * that new widget to the observer.
         */
        public RemoteViews build() {
            return new HubAppWidget(context, this);
        }

        public HubWidgetBuilder setShowCreateButton(boolean showCreateButton) {
            this.showCreateButton = showCreateButton;
            return this;
        }

        public HubWidgetBuilder setDark(boolean dark) {
            this.dark = dark;
            return this;
        }

        public HubWidgetBuilder setCreateIntent(PendingIntent createIntent) {
            Preconditions.checkNotNull(createIntent);
            this.createIntent = createIntent;

            return this;
        }

        public HubWidgetBuilder setSearchIntent(PendingIntent searchIntent) {
            Preconditions.checkNotNull(searchIntent);
            this.searchIntent = searchIntent;

            return this;
        }

        public HubWidgetBuilder setTitleIntent(PendingIntent titleIntent) {
            Preconditions.checkNotNull(titleIntent);
            this.titleIntent = titleIntent;

            return this;
        }

        public HubWidgetBuilder setTemplateIntent(PendingIntent templateIntent) {
            Preconditions.checkNotNull(templateIntent);
            this.templateIntent = templateIntent;

            return this;
        }

        public HubWidgetBuilder setAdapterIntent(Intent adapterIntent) {
            Preconditions.checkNotNull(adapterIntent);
            this.adapterIntent = adapterIntent;

            return this;
        }

        /**
         * The string is resolved immediately through the context. Whichever of setTitleRes or
         * setTitle runs last decides the title.
         */
        public HubWidgetBuilder setTitleRes(int titleRes) {
            title = context.getString(titleRes);

            return this;
        }

        public HubWidgetBuilder setTitle(String title) {
            this.title = title;

            return this;
        }
    }

    /**
     * Order matters: the theme colour is set on the title bar before the subscription, so a colour
     * reported by the observer replaces it. Compact style runs before applyButtons, so
     * applyButtons has the final say on the create button.
     */
    private HubAppWidget(Context context, HubWidgetBuilder builder) {
        super(context.getPackageName(), R.layout.hub_app_widget_layout);

        if (builder.dark) {
            // Only the list container is recoloured for dark mode. The title bar uses the 700
            // shade when dark and the 500 shade otherwise.
            setInt(R.id.widget_list_view_container, "setBackgroundColor", context.getResources().getColor(R.color.bbtheme_dark_cardBackground));
        }

        // background
        setInt(R.id.widget_title_bar,
                "setBackgroundColor",
                context.getResources().getColor(builder.dark ? R.color.CeruleanBlue_700 : R.color.CeruleanBlue_500));

        // An account id of 0 means no subscription, so the title bar keeps its theme colour.
        if (builder.accountId != 0l) {
            ProfileValueObserver.getInstance(context).subscribe(builder.accountId, this);
        }

        // If neither title setter was called, null is passed as the text.
        setTextViewText(R.id.widget_title, builder.title);

        if (builder.titleIntent != null) {
            setOnClickPendingIntent(R.id.widget_title, builder.titleIntent);
        }

        if (builder.compact) {
            applyCompactStyle(builder);
        }

        // The template is the PendingIntent that the platform combines with each row's fill-in
        // intent when a list item is clicked.
        if (builder.templateIntent != null) {
            setPendingIntentTemplate(R.id.widget_list_view, builder.templateIntent);
        }

        if (builder.adapterIntent != null) {
            setRemoteAdapter(R.id.widget_list_view, builder.adapterIntent);
        }

        applyButtons(builder);
    }
}
