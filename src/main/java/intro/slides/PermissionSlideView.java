package intro.slides;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.slideshow.ResourceIds;
import app.slideshow.SlideshowDimens;
import app.slideshow.SlideshowDrawables;
import app.slideshow.SlideshowLayouts;
import app.slideshow.SlideshowStrings;
import app.slideshow.SlideshowStyles;

/**
 * Displays the permission slide, which prompts the user for access
 * to their information.
 */
public class PermissionSlideView extends ButtonRowLayout
{
    protected ContactInfo listener;
    protected final TextView primaryButton;
    protected final TextView secondaryButton;
    protected final TextView grantedLabel;


    public PermissionSlideView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PermissionSlideView(Context context)
    {
        this(context, null);
    }

    /**
     * Asks the listener to request the permissions.
     */
    protected void notifyPrimaryAction()
    {
        if (listener != null)
        {
            listener.requestPermissions();
        }

    }

    /**
     * Asks the listener to show the learn-more content.
     */
    protected void notifySecondaryAction()
    {
        if (listener != null)
        {
            listener.showLearnMore();

        }

    }

    /**
     * Defines the current permission state.
     */
    public void updateState(ContactInfo permissionListener, String[] permissions, Intent learningIntent)
    {
        listener = permissionListener;
        // primaryButton is the learn-more button and is shown only when a learn intent exists.
        primaryButton.setVisibility(learningIntent == null ? GONE : VISIBLE);
        // Null permissions count as not granted, so the grant button shows and the granted label
        // hides.
        final boolean granted = permissions != null &&
                ContactInfo.hasPermissions(getContext(), permissions);
        secondaryButton.setVisibility(granted ? GONE : VISIBLE);
        grantedLabel.setVisibility(granted ? VISIBLE : GONE);
    }

    /**
     * Route clicks on buttons to our click listener.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        if (view == primaryButton)
        {
            // The learn-more button (primary) triggers the secondary action, and the grant button
            // (secondary) triggers the primary permission request.
            notifySecondaryAction();
        }
        else if (view == secondaryButton)
        {
            notifyPrimaryAction();
        }
    }

    /**
     * Create a new PermissionSlideView instance.
     *
     * @param context Context used to inflate this layout.
     * @param attrs   Attributes to apply to this view.
     */
    public PermissionSlideView(Context context, AttributeSet attrs, int defStyle)
    {
        this(context, attrs,
                defStyle, 0);
    }

    /**
     * Create a new PermissionSlideView instance.
     *
     * @param context  Context used to inflate this layout.
     * @param attrs    Attributes to apply to this view.
     * @param defStyle The style defined in our theme on which to base styling.
     * @param fallback The fallback style definition if defStyleAttr is set to 0.
     */
    public PermissionSlideView(Context context, AttributeSet attrs, int defStyle, int fallback)
    {
        super(context, attrs, defStyle, fallback);
        // The caption layout must be inflated before the icon, header, paragraph and container
        // lookups below.
        inflate(context, SlideshowLayouts.layoutSlideCaption, this);

        // The resources that we use for dimensions
        final Resources resources = context.getResources();

        // Obtain the image view and specify it's padding.
        final ImageView imageView = (ImageView) findViewById(ResourceIds.icon);
        final int padding = (int) resources.getDimension(SlideshowDimens.iconPadding);
        imageView.setImageResource(SlideshowDrawables.permissionIcon);
        imageView.setPaddingRelative(padding, padding, padding, padding);

        // Set the header.
        final TextView header = (TextView) findViewById(ResourceIds.header);
        header.setText(context.getString(SlideshowStrings.permissionHeader));

        // Set the paragraph, which includes the application label.
        final TextView paragraph = (TextView) findViewById(ResourceIds.paragraph);
        // labelRes must name a string resource. An application label given only as plain text
        // leaves it 0.
        paragraph.setText(context.getString(SlideshowStrings.permissionParagraph, context.getString(context.getApplicationInfo().labelRes)));

        // Obtain the layout below the text, we will add our buttons to this later.
        final ViewGroup linearLayout = (LinearLayout) findViewById(ResourceIds.buttonContainer);
        // Animates the grant button and granted label swapping when updateState runs.
        linearLayout.setLayoutTransition(new LayoutTransition());
        LinearLayout.LayoutParams labelLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The label wraps its content and is centred, unlike the full-width buttons.
        labelLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        // Create the first button and add it to our linear layout.
        primaryButton = createButton();
        primaryButton.setText(SlideshowStrings.learnMore);
        linearLayout.addView(primaryButton, createButtonLayoutParams());

        // Create the second button and add it to our linear layout.
        secondaryButton = createButton();
        secondaryButton.setText(SlideshowStrings.grantPermission);
        linearLayout.addView(secondaryButton, createButtonLayoutParams());

        // Create the "Granted" label.
        final int start = (int) resources.getDimension(SlideshowDimens.grantedLabelStartPadding);
        final int spacing = (int) resources.getDimension(SlideshowDimens.drawablePadding);
        // Built directly rather than through createButton, so the label gets the button style but
        // no click listener.
        final TextView granted = new AppCompatTextView(new ContextThemeWrapper(context, SlideshowStyles.styleButton));
        grantedLabel = granted;
        // Hidden until updateState finds the permissions granted.
        grantedLabel.setVisibility(GONE);
        // The check mark is drawn at the end edge, separated from the text by the drawable
        // padding.
        grantedLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, SlideshowDrawables.grantedCheck, 0);
        grantedLabel.setCompoundDrawablePadding(spacing);
        grantedLabel.setText(SlideshowStrings.permissionGranted);
        // Start padding adds two spacings to the base, e.g. start 16 and spacing 8 give 32. End
        // padding is zero.
        grantedLabel.setPaddingRelative(start + spacing * 2, granted.getPaddingTop(), 0, granted.getPaddingBottom());
        linearLayout.addView(granted, labelLayoutParams);
    }
}
