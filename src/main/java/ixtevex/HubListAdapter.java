/*
 * Turns the hub's cursor-backed list into one with a native ad header at adapter position 0 and a
 * separate view type for rows near the loaded limit, both only outside selection mode. Ads come
 * from an AdPool, which runs while the ad feature is enabled, and are cached per perspective id in
 * adItems. shownTimes records when the header was dismissed in each perspective, is persisted
 * through AdConfig, and keeps the header hidden until the hold interval passes. A shared Handler
 * carries per-holder refresh tasks and per-perspective expiry tasks. AdConfig enable and disable
 * callbacks restart or stop all of this.
 */
package ixtevex;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garrobex.common.ui.list.SectionedListAdapter;
import com.garrobex.hub.R;
import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.promotions.AdLayout;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.hub.ui.HubActivity;
import com.garrobex.widget.listview.BBListView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import ads.pool.AdConfig;
import ads.pool.AdPool;
import ads.pool.AdType;
import ads.pool.PoolEntry;

import app.adapter.BaseCursorAdapter;
import app.adapter.HubBaseAdapter;
import app.log.Logger;

/**
 * Registers itself with AdConfig in the constructor, so onEnabled and onDisabled follow the ad
 * feature switch for the adapter's whole lifetime.
 */
public class HubListAdapter extends HubBaseAdapter implements AdConfig.ConfigListener {
    private final static String TAG = "HubListAdapter";

    private final Context context;
    private final AdConfig adManager;
    private final Handler handler;
    private final PerspectiveView perspectiveManager;
    /**
     * Current pool entry per perspective id, shared by every AdHeaderHolder, so a header rebound
     * in the same perspective reuses the entry instead of pulling a new one from the pool.
     */
    private final LongSparseArray<PoolEntry> adItems;
    private AdPool adLoader;
    /**
     * The q() value and perspective id from the last header bind at position 0; bindViewHolder
     * compares against them to decide whether the cached ad can simply be kept.
     */
    private long boundHeaderId;
    private long boundPerspectiveId;

    /**
     * Maps perspective id to the millisecond time the header was dismissed there; while an entry
     * exists and getHoldInterval() has not elapsed since it, shouldShowHeader returns false for
     * that perspective.
     */
    private LongSparseArray<Long> shownTimes;

    public HubListAdapter(final Context context, final BaseCursorAdapter shoulder, final SettingsPreferences prefs, final PerspectiveView perspectiveManager) {
        super(context, shoulder);

        long startedTime = System.currentTimeMillis();
        this.context = context;
        this.perspectiveManager = perspectiveManager;
        adManager = prefs.getOrCreateAdConfig();
        // The listener is added before loadAds, so any later config change reaches onEnabled or
        // onDisabled.
        adManager.addListener(this);
        adItems = new LongSparseArray<>();
        handler = new Handler();
        // Starts the pool and re-arms expiry tasks for holds persisted earlier.
        loadAds();

        Logger.info(TAG, "FASLAdapter create pTime %d", System.currentTimeMillis() - startedTime);
    }

    /**
     * Null becomes an empty string so setText never receives null; any other input is parsed as
     * HTML markup.
     */
    private CharSequence toHtmlText(String source) {
        CharSequence result;
        if (source == null) {
            result = "";
        } else {
            result = Html.fromHtml(source);
        }

        return result;
    }

    /**
     * -1 is the no-active-perspective sentinel that markShown and createPerspectiveHolder test
     * for.
     */
    private long getCurrentPerspectiveId() {
        long result;
        Perspective activePerspective = perspectiveManager.getPerspective();

        if (activePerspective != null) {
            result = activePerspective.getId();
        } else {
            result = -1;
        }

        return result;
    }

    /**
     * Restarts the ad pool and reschedules the hold expiry of every perspective.
     */
    private void loadAds() {
        Logger.debug(TAG, "handleOnACC");
        // Reset first so that, with the feature off, the map never carries entries from a previous
        // load.
        shownTimes = new LongSparseArray<>();
        // Any running pool is stopped here, so adLoader is always null on the next check and a
        // fresh pool is started.
        releaseLoader();
        if (adManager.isFeatureEnabled()) {
            if (adLoader == null) {
                adLoader = new AdPool(context, adManager, handler);
                adLoader.startLoading();
            }

            long currentTime = System.currentTimeMillis();
            shownTimes = adManager.loadTimes(currentTime);

            // For each stored hold the expiry delay is the interval minus the time already
            // elapsed, e.g. a 60000 ms interval and a dismissal 45000 ms ago gives 15000 ms. A
            // hold already past gives a negative delay, which Handler runs as soon as possible. No
            // holder is passed, so these expiries only clear state.
            for (int i = 0; i < shownTimes.size(); i++) {
                long perspectiveId = shownTimes.keyAt(i);
                Long shownTime = shownTimes.get(perspectiveId);
                long lastShown = currentTime - shownTime;
                scheduleExpiry(perspectiveId, adManager.getHoldInterval() - lastShown, null);
            }
        }
    }

    /**
     * True only outside selection mode, with the feature on, an active sortable perspective and no
     * unexpired hold. An elapsed hold is removed and persisted as a side effect, so this check
     * both reads and prunes shownTimes.
     */
    private boolean shouldShowHeader() {
        boolean result = !perspectiveManager.isSelectionMode() && adManager.isFeatureEnabled();

        if (result) {
            Perspective activePerspective = perspectiveManager.getPerspective();
            if (activePerspective != null) {
                boolean isSortable = activePerspective.isSortable();
                long perspectiveId = activePerspective.getId();

                Long lastShownTime = shownTimes.get(perspectiveId);

                if (lastShownTime != null) {
                    long cTime = System.currentTimeMillis();
                    long since = cTime - lastShownTime;

                    // still in the holding interval
                    if (since < adManager.getHoldInterval()) {
                        return false;
                    }
                    // Hold elapsed, e.g. a 60000 ms interval and since = 70000: the entry is
                    // dropped and persisted so later binds do not recheck it.
                    shownTimes.remove(perspectiveId);
                    adManager.saveTimes(shownTimes);
                }
                result = isSortable;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * After delay ms, drops the perspective's cached ad and hold, persists the holds, and with a
     * holder asks it for a fresh ad. removeCallbacksAndMessages(null) in onDetachedFromList and
     * onDisabled cancels these tasks along with the refresh tasks.
     */
    private void scheduleExpiry(final long perspectiveId, final long delay, final AdHeaderHolder holder) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Removing the cached entry makes the next loadAd obtain a new one from the pool.
                adItems.remove(perspectiveId);
                shownTimes.remove(perspectiveId);
                adManager.saveTimes(shownTimes);
                // refresh the header if it is still at the first position
                if (holder != null && holder.s() == 0) {
                    Logger.info(TAG, "showing header in persp %d, h_int expired", perspectiveId);
                    holder.showAdForId(null, true);
                }
            }
        }, delay);
    }


    /**
     * With adLoader null, loadAd returns null, so headers get no new entries until loadAds runs
     * again.
     */
    private void releaseLoader() {
        if (adLoader != null) {
            adLoader.stopLoading();
            adLoader = null;
        }
    }

    @Override
    public boolean isHeaderType(final int viewType) {
        // 100000 is the type getItemViewType gives position 0 outside selection mode, so that row
        // is treated as a header.
        return viewType == 100000 || super.isHeaderType(viewType);
    }

    @Override
    public boolean hasStickyHeader(final int adapterPosition) {
        boolean result;

        // Outside selection mode position 0 is the ad header row, and its stickiness follows the
        // inherited headersEnabled flag.
        if (adapterPosition == 0 && !perspectiveManager.isSelectionMode()) {
            result = headersEnabled;
        } else {
            result = super.hasStickyHeader(adapterPosition);
        }

        return result;
    }


    @java.lang.Override
    public boolean isSpacerType(final int viewType) {
        // Outside selection mode the ad header type is never a spacer; in selection mode the base
        // class decides.
        return viewType == 100000 && !perspectiveManager.isSelectionMode() ? false : super.isSpacerType(viewType);
    }

    /**
     * Called from bindHolder for TitleHolder rows, in place of normal binding, and only acts when
     * the context is a HubActivity.
     */
    protected void notifyHubActivity() {
        if (context instanceof HubActivity) {
            ((HubActivity) context).onPlaceholderBound();
        }
    }

    @java.lang.Override
    public void onAttachedToList(final BBListView bbListView) {
        Logger.info(TAG, "attached from list");
        super.onAttachedToList(bbListView);
    }

    @java.lang.Override
    public void onDetachedFromList(final BBListView bbListView) {
        Logger.info(TAG, "detached from list");
        // Drops all pending refresh and expiry tasks on the shared handler while the list is
        // detached.
        handler.removeCallbacksAndMessages(null);
    }

    @java.lang.Override
    public boolean isSelectableType(final int viewType) {
        // The ad header type, type 2 and the near-limit type 200000 are never selectable; all
        // other types defer to the base class.
        return !(viewType == 100000 || viewType == 2 || viewType == 200000) ? super.isSelectableType(viewType) : false;
    }

    @Override
    public void onDisabled() {
        // Stops the pool and cancels pending refresh and expiry tasks; cached entries in adItems
        // and the holds in shownTimes are left in place.
        releaseLoader();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onEnabled() {
        Logger.info(TAG, "onACC");
        // The base adapter's reset() runs first, then loadAds restarts the pool and re-arms the
        // persisted holds.
        reset();
        loadAds();
    }

    @java.lang.Override
    public int getItemViewType(final int position) {
        int textType;

        // count is the wrapped list adapter's item count, used for the near-limit check below.
        int count = getListAdapter().getCount();
        int lastPosition = count - 1;

        AbstractPerspective perspective = (AbstractPerspective) perspectiveManager.getPerspective();

        // Position 0 is tested first, so the header type wins over the near-limit type.
        if (position == 0 && !perspectiveManager.isSelectionMode()) {
            textType = 100000;
        } else if (!perspectiveManager.isSelectionMode() && perspective != null && count >= perspective.getLimit() && position - getSectionCount() >= lastPosition - 50 && count > perspective.getPreviousLimit()) {
            textType = 200000;
        } else {
            textType = super.getItemViewType(position);
        }

        return textType;
    }

    @java.lang.Override
    protected void bindViewHolder(final Context context, final BBListView.ItemViewHolder itemViewHolder, final int itemPosition, final int viewType) {
        // Base binding runs first; the ad logic below only touches AdHeaderHolder instances.
        super.bindViewHolder(context, itemViewHolder, itemPosition, viewType);
        if (itemViewHolder instanceof AdHeaderHolder) {
            AdHeaderHolder adHolder = (AdHeaderHolder) itemViewHolder;
            if (itemPosition == 0 && shouldShowHeader()) {
                // show a header
                long currentPerspectiveId = getCurrentPerspectiveId();
                adHolder.setPerspectiveId(currentPerspectiveId);

                // The same q() value, the same perspective and a cached entry mean the ad is
                // already bound, so the header is only unhidden if needed. Any difference goes
                // through showAdForId, which still reuses the cached entry unless it is missing or
                // expired.
                if (itemViewHolder.q() == boundHeaderId
                        && currentPerspectiveId == boundPerspectiveId
                        && adHolder.getCurrentAd() != null) {
                    Logger.info(TAG, "binding header %d to %d, using same item",
                            itemViewHolder.hashCode(), itemViewHolder.q());
                    if (adHolder.isHidden()) {
                        adHolder.showCurrentAd();
                    }
                } else {
                    Logger.info(TAG, "binding header %d to %d", itemViewHolder.hashCode(), itemViewHolder.q());
                    boundHeaderId = itemViewHolder.q();
                    adHolder.showAdForId(null, true);
                }
                // Set on both branches so the next bind compares against the perspective just
                // shown.
                boundPerspectiveId = currentPerspectiveId;
            } else {
                // Reached when the row is not at position 0 or shouldShowHeader fails (hold
                // active, selection mode, feature off, no perspective or an unsortable one); the
                // header is hidden, not unbound.
                if (!adHolder.isHidden()) {
                    adHolder.hide();
                    Logger.info(TAG, "h_item for %d, %s", itemViewHolder.q(), itemPosition != 0 ? "position not 0" : "not showing items in current view");
                }
            }
        }
    }


    @java.lang.Override
    public void bindHolder(final BBListView.ItemViewHolder itemViewHolder, final int position) {
        // TitleHolder rows skip base binding and only trigger the activity callback.
        if (itemViewHolder instanceof TitleHolder) {
            notifyHubActivity();
        } else {
            super.bindHolder(itemViewHolder, position);
        }
    }

    @java.lang.Override
    protected BBListView.ItemViewHolder createPerspectiveHolder(final ViewGroup parent, final int idx, final int viewType) {
        long currentPerspectiveId = getCurrentPerspectiveId();

        // AdHeaderHolder needs a perspective id as its adItems key, so with no active perspective
        // (-1) the base holder is created instead.
        return currentPerspectiveId != -1 ?
                new AdHeaderHolder(parent, viewType, currentPerspectiveId) :
                super.createPerspectiveHolder(parent, idx, viewType);
    }

    @java.lang.Override
    protected BBListView.ItemViewHolder createPlaceholderHolder(final ViewGroup parent, final int viewType) {
        // Placeholder rows use TitleHolder, which inflates viewType as a layout resource and stays
        // invisible.
        return new TitleHolder(parent, viewType);
    }

    @Override
    public BBListView.ItemViewHolder createHolderForType(final ViewGroup parent, final int viewType) {
        final BBListView.ItemViewHolder holder;

        // The adapter's own types are inflated as base types: 100000 as 2 and 200000 as 3; every
        // other type passes through unchanged.
        switch (viewType) {
            case 100000:
                holder = super.createHolderForType(parent, 2);
                break;

            case 200000:
                holder = super.createHolderForType(parent, 3);
                break;
            default:
                holder = super.createHolderForType(parent, viewType);
                break;
        }
        return holder;
    }

    /**
     * Header holder that adds an inflated ad container to headerContainer and shows one pooled
     * native ad, keyed in adItems by its perspective id. showAdForId and showCurrentAd reach
     * showAd through loadAd or getCurrentAd. showAd binds the matching native view and posts a
     * refresh for when the entry's remaining time runs out. markShown dismisses the ad and starts
     * the perspective's hold.
     */
    public class AdHeaderHolder extends SectionedListAdapter.HeaderViewHolder {
        private final AdLayout adLayout;
        private final ViewGroup adContainer;
        private NativeAdView contentAdView;
        private NativeAdView installAdView;
        private long perspectiveId;
        /**
         * Created lazily once per holder so removeCallbacks cancels the exact instance that was
         * posted.
         */
        private Runnable refreshRunnable;
        /**
         * Millisecond time the ad was last shown while attached; showPooledAd and refreshAd reset
         * it to 0.
         */
        private long shownTime;

        public AdHeaderHolder(ViewGroup parent, int viewType, long currentPerspectiveId) {
            super(parent, viewType);
            Logger.debug(TAG, "AHVH create");
            long sTime = System.currentTimeMillis();
            perspectiveId = currentPerspectiveId;
            // Inflated without a parent and added to headerContainer by hand; adLayout receives
            // this holder and headerContainer.
            adContainer = (ViewGroup) LayoutInflater.from(HubListAdapter.this.context).inflate(R.layout.ad_header_item, null);
            adLayout = (AdLayout) adContainer.findViewById(R.id.ad_layout);

            adLayout.setViewHolder(this);
            adLayout.setSwipeContainer(headerContainer);
            headerContainer.addView(adContainer);
            Logger.debug(TAG, "created header %s pTime %d", hashCode(), System.currentTimeMillis() - sTime);
        }

        private void removeRefresh() {
            // Goes through getRefreshRunnable so the instance removed is the same one showAd
            // posted.
            HubListAdapter.this.handler.removeCallbacks(getRefreshRunnable());
        }

        /**
         * Inflates both native ad views into ad_placeholder on first use only, so a header that
         * never shows an ad never inflates them. Both views stay in the placeholder, and showAd
         * switches between them by visibility. Returns whether both exist.
         */
        private boolean ensureAdViews() {
            long sTime = System.currentTimeMillis();
            if (contentAdView == null || installAdView == null) {
                LayoutInflater from = LayoutInflater.from(HubListAdapter.this.context);

                FrameLayout placeholder = (FrameLayout) adContainer.findViewById(R.id.ad_placeholder);

                contentAdView = (NativeAdView) from.inflate(R.layout.ad_native_content, null);
                placeholder.addView(contentAdView);

                installAdView = (NativeAdView) from.inflate(R.layout.ad_native_app_install, null);
                placeholder.addView(installAdView);
            }
            Logger.debug(TAG, "EAV header %s pTime %d", hashCode(), System.currentTimeMillis() - sTime);
            return contentAdView != null && installAdView != null;
        }

        /**
         * Populates the app install {@link NativeAdView} with the install ad of the given pool entry.
         *
         * @param adView    the view to be populated
         * @param poolEntry the entry holding the ad
         */
        private void bindInstallAd(NativeAdView adView, PoolEntry poolEntry) {
            NativeAd nativeAd = poolEntry.getNativeAd();
            // Set the icon view.
            adView.setIconView(adView.findViewById(R.id.app_install_ad_icon));

            // Set the primary view to the app's headline text.
            adView.setHeadlineView(adView.findViewById(R.id.app_install_ad_headline_text));

            // Set views for the rest of the app install ad's assets.
            adView.setBodyView(adView.findViewById(R.id.app_install_ad_body_text));
            adView.setPriceView(adView.findViewById(R.id.app_install_ad_price_text));
            adView.setStarRatingView(adView.findViewById(R.id.app_install_ad_rating_bar));
            adView.setCallToActionView(adView.findViewById(R.id.app_install_ad_call_to_action));

            // Each asset is set only when its view exists in the layout; the icon and the rating
            // are also skipped when the ad has none.
            ImageView iconView = (ImageView) adView.getIconView();
            if (iconView != null) {
                NativeAd.Image icon = nativeAd.e();
                if (icon != null) {
                    iconView.setImageDrawable(icon.a());
                }
            }

            TextView headlineView = (TextView) adView.getHeadlineView();
            if (headlineView != null) {
                headlineView.setText(getHeadlineText(poolEntry, nativeAd.d()));
            }

            TextView bodyView = (TextView) adView.getBodyView();
            if (bodyView != null) {
                bodyView.setText(nativeAd.b());
            }

            TextView callToActionView = (TextView) adView.getCallToActionView();
            if (callToActionView != null) {
                callToActionView.setText(nativeAd.c());
            }

            TextView priceView = (TextView) adView.getPriceView();
            if (priceView != null) {
                // A null or empty price hides the view; otherwise it is made visible again, since
                // a reused view may have been hidden by an earlier ad.
                if (TextUtils.isEmpty(nativeAd.f())) {
                    priceView.setVisibility(View.GONE);
                } else {
                    priceView.setVisibility(View.VISIBLE);
                    priceView.setText(nativeAd.f());
                }
            }

            Double starRatingValue = nativeAd.h();
            if (starRatingValue != null) {
                RatingBar starRatingView = (RatingBar) adView.getStarRatingView();
                if (starRatingView != null) {
                    starRatingView.setRating(starRatingValue.floatValue());
                }
            }

            // Registers the populated view with the native ad.
            adView.setNativeAd(nativeAd);

            // The layout is made visible only after the ad has been registered with the view.
            adLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Populates the content {@link NativeAdView} with the content ad of the given pool entry.
         *
         * @param adView    the view to be populated
         * @param poolEntry the entry holding the ad
         */
        private void bindContentAd(NativeAdView adView, PoolEntry poolEntry) {
            // Content ads read their ad from getAd(), while install ads use getNativeAd(); showAd
            // checks that the matching one is non-null before calling.
            NativeAd nativeAd = poolEntry.getAd();

            // Set the primary view to the app's headline text.
            adView.setHeadlineView(adView.findViewById(R.id.content_ad_headline_text));

            // Set views for the rest of the content ad's assets.
            adView.setBodyView(adView.findViewById(R.id.content_ad_body_text));
            adView.setAdvertiserView(adView.findViewById(R.id.content_ad_advertiser_text));
            adView.setCallToActionView(adView.findViewById(R.id.content_ad_call_to_action));
            ImageView contentVideoIconBox = (ImageView) adView.findViewById(R.id.content_ad_icon);
            ImageView contentVideoStatus = (ImageView) adView.findViewById(R.id.content_ad_icon_headline);

            // With an icon, the image is registered as the ad's icon view and the second image is
            // shown; without one, the icon view is unregistered, a badge drawable fills its place
            // and the second image is hidden.
            if (contentVideoIconBox != null) {
                NativeAd.Image icon = nativeAd.e();
                if (icon != null) {
                    adView.setIconView(contentVideoIconBox);
                    contentVideoIconBox.setImageDrawable(icon.a());
                    contentVideoStatus.setVisibility(View.VISIBLE);
                } else {
                    adView.setIconView(null);
                    contentVideoIconBox.setImageResource(R.drawable.hub_ic_ad_badge);
                    contentVideoStatus.setVisibility(View.GONE);
                }
            }

            TextView headlineView = (TextView) adView.getHeadlineView();
            if (headlineView != null) {
                // Unlike install ads, the headline and body are parsed as HTML; toString converts
                // the CharSequence from getHeadlineText for toHtmlText.
                headlineView.setText(toHtmlText(getHeadlineText(poolEntry, nativeAd.d()).toString()));
            }

            TextView bodyView = (TextView) adView.getBodyView();
            if (bodyView != null) {
                bodyView.setText(toHtmlText(nativeAd.b()));
            }

            TextView callToActionView = (TextView) adView.getCallToActionView();
            if (callToActionView != null) {
                callToActionView.setText(nativeAd.c());
            }

            TextView advertiserView = (TextView) adView.getAdvertiserView();
            if (advertiserView != null) {
                advertiserView.setText(nativeAd.a());
            }

            // Registers the populated view with the native ad.
            adView.setNativeAd(nativeAd);

            adLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Returns the cached entry for this perspective while it is not expired; otherwise drops
         * it and asks the pool, passing exId, and caches any result. Returns null when the pool is
         * stopped or has nothing, leaving no entry cached for the perspective.
         */
        private PoolEntry loadAd(Integer exId) {
            PoolEntry current = getCurrentAd();

            if (current == null || current.isExpired()) {
                adItems.remove(perspectiveId);
                PoolEntry poolEntry = adLoader != null ? adLoader.obtainAd(this, exId) : null;
                if (poolEntry != null) {
                    adItems.put(perspectiveId, poolEntry);
                }
                current = poolEntry;
            }
            return current;
        }

        /**
         * In debug mode the headline is prefixed with the entry's creation time, e.g. createdTime
         * 12345 and headline Title give 12345 Title.
         */
        private CharSequence getHeadlineText(PoolEntry poolEntry, CharSequence headline) {
            CharSequence result = headline;

            if (adManager.isDebugMode()) {
                String hText = String.valueOf(poolEntry.createdTime) + " " + headline;
                result = hText;
            }
            return result;
        }

        private Runnable getRefreshRunnable() {
            if (refreshRunnable == null) {
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // When the timer fires, an attached holder for which s() returns 0
                        // requests again with the current entry's hash as exId, so loadAd keeps a
                        // still-valid entry or replaces an expired one; otherwise the header is
                        // hidden.
                        boolean attachedToWindow = itemView.isAttachedToWindow();
                        Logger.debug(TAG, "attachedToWindow [%b] ", attachedToWindow);
                        if (attachedToWindow && s() == 0) {
                            PoolEntry entry = getCurrentAd();
                            if (entry != null) {
                                Logger.debug(TAG, "getRefreshRunnable run id[%d] ltime[%d] for header[%d] and pers[%d]", entry.hash, entry.createdTime, hashCode(), perspectiveId);
                                showAdForId(entry.hash, false);
                            }
                        } else {
                            hide();
                        }
                    }
                };
            }
            return refreshRunnable;
        }

        private void showAd(PoolEntry adItem) {
            // shouldShowHeader is rechecked here, so a header reached during a hold still gets its
            // ad bound but stays hidden.
            if (ensureAdViews()) {
                if (shouldShowHeader()) {
                    headerContainer.setVisibility(View.VISIBLE);
                } else {
                    headerContainer.setVisibility(View.GONE);
                }

                AdType type = adItem.getType();

                // The entry's type picks which view is bound and shown. An unknown type or a
                // missing ad object hides the header, yet the entry is still marked displayed and
                // a refresh is still posted.
                if (type == AdType.CONTENT && adItem.getAd() != null) {
                    bindContentAd(contentAdView, adItem);
                    installAdView.setVisibility(View.GONE);
                    contentAdView.setVisibility(View.VISIBLE);
                } else if (type == AdType.APP_INSTALL && adItem.getNativeAd() != null) {
                    bindInstallAd(installAdView, adItem);
                    contentAdView.setVisibility(View.GONE);
                    installAdView.setVisibility(View.VISIBLE);
                } else {
                    String message = adItem.nativeAd != null ? "" : "null";
                    Logger.warn(TAG, "request to show unrecognized type %s, hiding view", message);
                    headerContainer.setVisibility(View.GONE);
                }
                adItem.markDisplayed();

                // post refresh
                long delay = adItem.getRemainingTime();
                Logger.info(TAG, "item in header %d will refresh in %d msec", hashCode(), delay);

                Runnable runnable = getRefreshRunnable();
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, delay);

                // shownTime is set only when the view is actually attached to a window.
                if (itemView.isAttachedToWindow()) {
                    setShownTime(System.currentTimeMillis());
                }
            }
        }

        public void dispatchTouch(final MotionEvent ev) {
            // Touches go to the content view when the cached entry has a content ad, otherwise to
            // the install view.
            if (isContentAd()) {
                contentAdView.dispatchTouchEvent(ev);
            } else {
                installAdView.dispatchTouchEvent(ev);
            }
        }

        public long getShownTime() {
            return shownTime;
        }

        PoolEntry getCurrentAd() {
            // Reads the shared adItems map, so every holder with the same perspective id sees the
            // same entry.
            return adItems.get(perspectiveId);
        }

        public void hide() {
            headerContainer.setVisibility(View.GONE);
        }

        /**
         * Starts a hold: stores and persists the current time, hides the header, marks the entry
         * hidden, cancels the pending refresh, and schedules expiry after the hold interval with
         * this holder, so the expiry task can request a new ad for it. The key is the adapter's
         * active perspective, not this holder's perspectiveId.
         */
        public void markShown() {
            long currentPerspectiveId = getCurrentPerspectiveId();

            if (currentPerspectiveId != -1) {
                shownTimes.put(currentPerspectiveId, System.currentTimeMillis());

                adManager.saveTimes(shownTimes);
                hide();

                PoolEntry current = getCurrentAd();
                if (current != null) {
                    current.markHidden();
                }
                removeRefresh();

                long delay = adManager.getHoldInterval();
                scheduleExpiry(currentPerspectiveId, delay, this);

                Logger.info(TAG, "HA for %s msec in persp %d", delay, currentPerspectiveId);
            } else {
                Logger.warn(TAG, "HA skipped, no active persp");
            }
        }

        public boolean isHidden() {
            return headerContainer.getVisibility() == View.GONE;
        }

        public boolean isInstallAd() {
            PoolEntry current = getCurrentAd();
            // isInstallAd tests getNativeAd() while isContentAd tests getAd(), matching the fields
            // each bind method reads.
            return current != null && current.getNativeAd() != null;
        }

        public boolean isContentAd() {
            PoolEntry current = getCurrentAd();
            return current != null && current.getAd() != null;
        }

        /**
         * Stores the given entry as this perspective's current ad, replacing any cached one,
         * resets shownTime and shows it.
         */
        public void showPooledAd(PoolEntry adItem) {
            Logger.info(TAG, "showing [%d] ltime [%d] in header [%d], loaded from pool", adItem.hash, adItem.createdTime, hashCode());

            setShownTime(0L);
            adItems.put(perspectiveId, adItem);
            showAd(adItem);
        }

        public void refreshNativeAd() {
            // The entry is captured now, so after the 200 ms delay it re-registers that entry's ad
            // with the view matching its type even if adItems has changed since. Exceptions are
            // logged, not rethrown.
            final PoolEntry ad = getCurrentAd();
            if (ad != null) {
                // rebind the native ad after a configuration change
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (ad.isContent() && contentAdView != null) {
                                contentAdView.setNativeAd(ad.nativeAd);
                            } else {
                                if (installAdView != null) {
                                    installAdView.setNativeAd(ad.nativeAd);
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e, "onConfigurationChanged exception");
                        }
                    }
                }, 200);
            }
        }

        public void setShownTime(long nstime) {
            Logger.debug(TAG, "NABT [%d] PABT [%d] holderId %d", nstime, shownTime, hashCode());
            shownTime = nstime;
        }

        public void updateHeaderVisibility(boolean visible) {
            // Forwards the flag unchanged to the adapter's setSelectionMode.
            HubListAdapter.this.setSelectionMode(visible);
        }

        public void setPerspectiveId(long perspectiveId) {
            this.perspectiveId = perspectiveId;
        }

        /**
         * Shows the cached or newly obtained entry. When there is none, isFallback true hides the
         * header, while false leaves whatever is already on screen.
         */
        public void showAdForId(Integer exId, boolean isFallback) {
            Logger.info(TAG, "show exId [%d]", exId);

            PoolEntry entry = loadAd(exId);
            if (entry != null) {
                Logger.info(TAG, "showing [%d] ltime [%d] in header %d, %s", entry.hash, entry.createdTime, hashCode(), "prefetched");
                showAd(entry);
            } else {
                Logger.info(TAG, "loading new item to show in header %d", hashCode());

                if (isFallback) {
                    headerContainer.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Re-shows the cached entry without asking the pool, which also re-posts its refresh; does
         * nothing when no entry is cached.
         */
        public void showCurrentAd() {
            PoolEntry current = getCurrentAd();
            if (current != null) {
                Logger.info(TAG, "showing %d in header %d, current", current.createdTime, hashCode());
                showAd(current);
            }
        }

        public void refreshAd() {
            // shownTime is reset whether or not a new ad is requested.
            setShownTime(0L);

            // Only when s() returns 0 and an entry exists is it marked used and re-requested with
            // its hash as exId.
            if (s() == 0) {
                PoolEntry current = getCurrentAd();
                if (current != null) {
                    current.markUsed();
                    showAdForId(current.hash, true);
                }
            }
        }
    }

    /**
     * Inflates the layout resource passed as viewType, hides its title and keeps the row
     * INVISIBLE, so it still takes up space.
     */
    public class TitleHolder extends BBListView.ItemViewHolder {
        public TitleHolder(final ViewGroup parent, final int viewType) {
            super(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));

            ((TextView) itemView.findViewById(R.id.title)).setVisibility(View.GONE);
            itemView.setVisibility(View.INVISIBLE);
        }
    }
}
