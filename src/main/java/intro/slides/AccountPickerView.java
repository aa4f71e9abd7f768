package intro.slides;

import android.animation.LayoutTransition;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.slideshow.ResourceIds;
import app.slideshow.SlideshowLayouts;
import app.slideshow.SlideshowStrings;

import java.util.List;

/**
 * Provides controls that provide the user with a way to select the current account.
 */
public class AccountPickerView extends ButtonRowLayout
{
    // Shows the number of accounts and lets the user choose one.
    protected final TextView accountsButton;
    // Provides callback functions for getting and changing the current set of accounts.
    protected ContactInfo.AccountCallbacks accountCallbacks;
    // The slideshow to notify when the accounts button is clicked.
    protected ContactInfo currentAccount;
    // The name of the current account we're talking with
    protected String currentAccountName;
    // Shows the currently selected account name and selects it when clicked.
    protected final TextView nameButton;
    // Lets the user sign out.
    protected final TextView signOutButton;

    /**
     * Forward an accounts button click to the slideshow.
     */
    public void notifyAccountsChanged()
    {
        // If the slideshow is not set, consider this a no-op.
        if (currentAccount == null)
        {
            // currentAccount is assigned only in bindAccountState, so a click before that does
            // nothing.
            return;
        }

        currentAccount.chooseAccount();

    }

    public void onSignOut()
    {
       // Forward to account callback.
       if (accountCallbacks != null)
       {
           // Without callbacks, the sign-out click is dropped.
           accountCallbacks.onSkipAccount();
       }
    }

    /**
     * Passes the name of the currently selected account to the account callbacks, if both are set.
     */
    public void onSelectAccount()
    {
        // currentAccountName is set by bindAccountState or setAccountCallbacks. A click before
        // either does nothing.
        if (accountCallbacks != null && currentAccountName != null)
        {
            accountCallbacks.onAccountSelected(currentAccountName);
        }
    }

    /**
     * Updates the buttons from the account callbacks and remembers the slideshow.
     *
     * @param currentAccount The slideshow to notify when the accounts button is clicked.
     */
    public void bindAccountState(ContactInfo currentAccount)
    {
        // Returning here also skips storing currentAccount. Set the callbacks first, or
        // setAccountCallbacks will later have nothing to re-bind.
        if (accountCallbacks == null)
        {
            return;
        }
        final String accountName = accountCallbacks.findUnlinkedGoogleAccount();
        final boolean hasUserInformation = !TextUtils.isEmpty(accountName);
        final boolean isSignedIn = accountCallbacks.isUnifiedAccountMissing();
        final Context context = getContext();

        // An empty or null name leaves the previous button text and currentAccountName in place.
        if (hasUserInformation)
        {
            nameButton.setText(accountName);
            currentAccountName = accountName;
        }
        List<String> accountNames = accountCallbacks.getUnifiedAccountNames();
        // Exactly one account shows its name. Zero or several show the count instead, e.g. 3
        // accounts gives the count string with 3.
        if (accountNames.size() == 1) {
            accountsButton.setText(context.getString(SlideshowStrings.singleAccount,
                    accountNames.get(0)));
        } else {
            accountsButton.setText(context.getString(SlideshowStrings.accountCount,
                    accountNames.size()));
        }

        // Only show the account name if we have one and are signed in.
        nameButton.setVisibility(hasUserInformation && isSignedIn ? VISIBLE : GONE);

        // Only show the sign out button if we are signed in.
        signOutButton.setVisibility(isSignedIn ? VISIBLE : GONE);

        // Only show the accounts button when we are not signed in.
        accountsButton.setVisibility(isSignedIn ? GONE : VISIBLE);

        // Stored last, so notifyAccountsChanged and setAccountCallbacks only see a slideshow after
        // the buttons are populated.
        this.currentAccount = currentAccount;
    }

    /**
     * Apply options button tap to all buttons.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        if (view == nameButton)
        {
            onSelectAccount();
        }
        else if (view == signOutButton)
        {
            onSignOut();
        }
        else if (view == accountsButton)
        {
            notifyAccountsChanged();
        }
    }

    /**
     * Assigns callbacks for dealing with user account interactions.
     *
     * @param accountCallbacks The callbacks to use.
     */
    public void setAccountCallbacks(ContactInfo.AccountCallbacks accountCallbacks)
    {
        this.accountCallbacks = accountCallbacks;

        // Apply the account icon and the selected name.
        final ImageView icon = (ImageView) findViewById(ResourceIds.icon);
        // accountCallbacks is dereferenced immediately, so it must not be null.
        icon.setImageDrawable(accountCallbacks.getIcon());
        final String selectedName = accountCallbacks.findUnlinkedGoogleAccount();



        // Unlike bindAccountState, this accepts an empty but non-null name.
        if (selectedName != null)
        {
            nameButton.setText(selectedName);
            currentAccountName = selectedName;
        }

        // Re-binds only if bindAccountState already stored a slideshow while callbacks were set.
        if (currentAccount != null)
        {
            bindAccountState(currentAccount);
        }
    }

    /**
     * Create a new AccountPickerView instance.
     *
     * @param context Context used to inflate this layout.
     * @param attrs   Attributes to apply to this view.
     */
    public AccountPickerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Create a new AccountPickerView instance.
     *
     * @param context Context used to inflate this layout.
     */
    public AccountPickerView(Context context)
    {
        this(context, null);
    }

    /**
     * Inflate intro layout whenever we are constructed.
     *
     * @param context  Context used to inflate this layout.
     * @param attrs    Attributes to apply to this view.
     * @param defStyle The style defined in our theme on which to base styling.
     */
    public AccountPickerView(Context context, AttributeSet attrs, int defStyle)
    {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Inflate intro layout whenever we are constructed.
     *
     * @param context  Context used to inflate this layout.
     * @param attrs    Attributes to apply to this view.
     * @param defStyle The style defined in our theme on which to base styling.
     * @param fallback The fallback style definition if defStyleAttr is set to 0.
     */
    public AccountPickerView(Context context, AttributeSet attrs, int defStyle, int fallback)
    {
        super(context, attrs, defStyle, fallback);
        // The layout must be inflated before the findViewById calls below, which look up views
        // inside it.
        inflate(context, SlideshowLayouts.layoutSlideFooter, this);

        // Obtain the linear layout which will hold child components
        final ViewGroup linearLayout = (LinearLayout) findViewById(ResourceIds.buttonContainer);
        // Animates the visibility changes that bindAccountState makes to the buttons.
        linearLayout.setLayoutTransition(new LayoutTransition());

        // Set the header.
        TextView header = (TextView) findViewById(ResourceIds.header);
        header.setText(context.getString(SlideshowStrings.accountHeader));

        // Set the paragraph.
        TextView paragraph = (TextView) findViewById(ResourceIds.paragraph);
        paragraph.setText(context.getString(SlideshowStrings.accountParagraph));

        // Create and add the name button.
        nameButton = createButton();
        // Buttons display in insertion order: name, sign-out, accounts. Only sign-out is visible
        // until bindAccountState runs.
        nameButton.setVisibility(View.GONE);
        linearLayout.addView(nameButton, createButtonLayoutParams());
        // Create and add the sign-out button.
        signOutButton = createButton();
        signOutButton.setText(SlideshowStrings.signOut);
        linearLayout.addView(signOutButton, createButtonLayoutParams());

        // Create and add the accounts button.
        accountsButton = createButton();
        accountsButton.setVisibility(View.GONE);
        linearLayout.addView(accountsButton, createButtonLayoutParams());
    }
}
