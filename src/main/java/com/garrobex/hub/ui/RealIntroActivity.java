/*
 * Runs a first-start intro carousel. Slides inflated from a layout are moved into an in-memory
 * adapter, and their buttons either start account setup or end the intro. When the activity is
 * created, it picks the first Google account on the device that has no matching unified email
 * account and shows it on the Google button. Without such an account, that button is hidden and
 * the account button shows the add-account text. The onProfileSelected callback from
 * AccountSetupHelper.ProfileSelectionListener launches an insert intent under the chosen profile
 * and moves the carousel to page 1 a second later. Skip and dismiss both store the not-first-time
 * flag and hand over to HubActivity.
 */
package com.garrobex.hub.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import provider.AccountContract;
import com.garrobex.common.ui.profile.AccountSetupHelper;
import com.garrobex.common.utils.Logger;
import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.viewCarousel.ViewCarousel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RealIntroActivity extends Activity implements View.OnClickListener, AccountSetupHelper.ProfileSelectionListener {

    private static final String LOG_TAG = "RealIntroActivity";

    /**
     * Assigned in onCreate before the page listener and the delayed runnable in onProfileSelected
     * read it.
     */
    ViewCarousel carousel;

    protected static final String INTRO_PREFS_NAME = "intro_activity_pref";
    protected static final String KEY_IS_FIRST_TIME = "is_first_time";
    /**
     * Name of the Google account shown on googleButton, or null when none qualified; onResume and
     * onProfileSelected read it again.
     */
    private String selectedAccountName = null;
    /**
     * Records which button started the latest setup, so onProfileSelected knows whether to pass
     * the address along.
     */
    private boolean googleSelected = false;
    private TextView googleButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        carousel = (ViewCarousel) findViewById(R.id.carousel_intro);

        RealIntroActivity.CarouselAdapter adapter = new CarouselAdapter();

        // Inflated with no parent, so the slides stay detached until absorbChildViews takes them.
        ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.hub_intro_slides, null);

        getWindow().setStatusBarColor(getResources().getColor(R.color.primary_color_dark));

        // The dismiss and skip buttons are null-checked, but the account and Google buttons are
        // used directly, so the slides layout must contain those two.
        TextView offButton = (TextView) container.findViewById(R.id.hub_intro_dismiss_button);
        if (offButton != null) {
            offButton.setOnClickListener(this);
        }

        TextView skipButton = (TextView) container.findViewById(R.id.hub_intro_skip_button);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }

        TextView accountButton = (TextView) container.findViewById(R.id.hub_intro_account_button);
        accountButton.setOnClickListener(this);


        googleButton = (TextView) container.findViewById(R.id.hub_intro_google_button);
        // Populate the accounts button with an account on the device.
        // Right now, only one is supported.
        Account[] accounts = AccountManager.get(this).getAccounts();
        // The loop sets this only on a match, so null afterwards means no qualifying account.
        selectedAccountName = null;
        for (Account account : accounts) {
            // Only the first Google account without a unified email account is used; the break
            // ignores any later ones.
            if (account.type.equals("com.google") && !hasUnifiedEmailAccount(account.name)) {
                googleButton.setVisibility(View.VISIBLE);
                        selectedAccountName = account.name;
                googleButton.setText(selectedAccountName);
                googleButton.setOnClickListener(this);
                break;
            }
        }

        if(selectedAccountName ==null){
            //Prompt with add account
            googleButton.setVisibility(View.GONE);
            accountButton.setText(R.string.add_account);
        }

        // Move the views from the layout manager in the parent view to the adapter.
        adapter.absorbChildViews(container);
        carousel.setAdapter(adapter);

        // Starts with the same option the middle-page branch below sets.
        carousel.setOverlayOptions(7);

        carousel.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Adjust the overlay depending on whether the first or the last pages are shown
                int secondToLastPosition = carousel.getPageCount() - 2;
                int lastPosition = carousel.getPageCount() - 1;
                // In a right-to-left locale the position is mirrored, so with 4 pages a raw
                // position of 3 becomes 0 and gets option 0.
                int layoutDirection = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    position = ((carousel.getPageCount() - 1) - position);
                }
                // Example with 5 pages: secondToLast is 3 and last is 4. Position 3 at offset 0.6,
                // or position 4 at offset 0.3, gives option 3, while position 3 at offset 0.4
                // gives option 7.
                if(position == 0) {
                    carousel.setOverlayOptions(0);
                } else if( (position == secondToLastPosition && positionOffset > 0.5f) ||
                        (position == lastPosition && positionOffset <= 0.5f)) {
                    carousel.setOverlayOptions(3);
                } else {
                    carousel.setOverlayOptions(7);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * onResume check if Unified account is setup and does basic UX cleanup
     */
    @Override
    protected void onResume() {
        super.onResume();

        // If unified account is setup, hide the Google account button
        if (selectedAccountName != null && hasUnifiedEmailAccount(selectedAccountName)) {
            googleButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The Google and account buttons differ only in the googleSelected flag they set. Skip and
        // dismiss take the same path.
        switch (v.getId()) {
            case R.id.hub_intro_google_button:
                googleSelected = true;
                launchAccountSetup();
                break;
            case R.id.hub_intro_account_button:
                googleSelected = false;
                launchAccountSetup();
                break;
            case R.id.hub_intro_skip_button:
                // Open Hub
                finishIntro();
                break;
            case R.id.hub_intro_dismiss_button:
                // Never Show again
                finishIntro();
                break;
            default:
                break;
        }
    }

    /**
     * Tell if the Unified Account is setup.
     * @param accountName Account name to check for unified email.
     * @return Whether the Unified Account is setup.
     */
    private boolean hasUnifiedEmailAccount(final String accountName) {
        // Matches only accounts of the unified email type whose name equals accountName exactly.
        android.accounts.Account[] accounts = AccountManager.get(this).getAccounts();
        for (android.accounts.Account account : accounts) {
            if (account.type.equals("com.garrobex.email.unified") && account.name.equals(accountName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Update the intro preferences so we don't show the intro again
     * and open the main Hub activity
     */
    private void finishIntro() {
        // commit writes synchronously, so the flag is stored before HubActivity is started.
        getSharedPreferences(INTRO_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_IS_FIRST_TIME, false)
                .commit();
        openHub();
    }

    private void launchAccountSetup() {
        // The request code is 0.
        AccountSetupHelper.startAccountSetup(RealIntroActivity.this, 0);
    }

    @Override
    public void onProfileSelected(ProfileValue profile) {
        Logger.debug(LOG_TAG, "Profile selected: %d", profile.id);
        Intent launchIntent = new Intent();
        launchIntent.setAction(Intent.ACTION_INSERT);
        launchIntent.setType(AccountContract.AccountColumns.MIME_TYPE);
        // The address is added only when the Google button started the flow and the name is
        // non-empty.
        if(googleSelected && selectedAccountName!=null && selectedAccountName.length()>0){
            launchIntent.putExtra("EMAIL", selectedAccountName);
        }
        // If no activity handles the intent, the exception is only logged and the carousel still
        // advances below.
        try {
            ProfileManager.startActivity(RealIntroActivity.this, profile, launchIntent);
        } catch (ActivityNotFoundException e) {
            Logger.warn(LOG_TAG, e.toString());
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                carousel.setPage(1);
            }
        };
        // The Handler uses the calling thread's looper, and after 1000 ms the carousel is moved to
        // page 1, the second slide.
        new Handler().postDelayed(runnable, 1000);

    }

    private void openHub() {
        Intent hubActivityLaunchIntent = new Intent(this, HubActivity.class);
        startActivity(hubActivityLaunchIntent);
        // Finishing removes the intro, so Back from HubActivity does not return to it.
        finish();
    }


    /**
     * Carousel adapter used to store views before they are shown
     */
    private class CarouselAdapter implements Adapter {

        ArrayList<View> mViews = new ArrayList<View>();

        @Override
        public void registerDataSetObserver(DataSetObserver paramDataSetObserver) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver paramDataSetObserver) {
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public Object getItem(int pos) {
            return mViews.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every item has id 0, which matches hasStableIds returning false.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            return mViews.get(pos);
        }

        @Override
        public int getItemViewType(int paramInt) {
            // -1 is Adapter.IGNORE_ITEM_VIEW_TYPE.
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            return mViews.size();
        }

        @Override
        public boolean isEmpty() {
            return mViews.isEmpty();
        }

        /**
         * Removes views from the passed ViewGroup and stores them in mViews
         */
        public void absorbChildViews(ViewGroup parent) {
            // Always takes child 0, because each removal shifts the rest down; this keeps the
            // layout order. A null parent leaves the list unchanged.
            if (parent != null) {
                while (parent.getChildCount() > 0) {
                    View v = parent.getChildAt(0);
                    parent.removeView(v);
                    mViews.add(v);
                }
            }
        }

        /**
         * Appends after any existing views; a null list throws.
         */
        public void addViews(List<View> views) {
            for(View view : views) {
                mViews.add(view);
            }
        }

        public ArrayList<View> copyViews() {
            // Makes a new list holding the same View objects.
            ArrayList<View> copy = new ArrayList<>(mViews.size());
            copy.addAll(mViews);
            return copy;
        }
    }


}
