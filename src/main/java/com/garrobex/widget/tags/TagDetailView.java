/*
 * Inflates a fixed layout into itself, keeps its child text and image views in fields, and exposes
 * setters, getters and colour-theme methods over them. Because the constructor fills those fields,
 * most methods assume it has run and that the layout holds every looked-up id. Colours come either
 * from overridable getters combined in applyColors or from resources in applyDarkTheme and
 * applyLightTheme. A soft-focus flag adds one extra drawable state so that state-aware backgrounds
 * and colour lists can react.
 */
package com.garrobex.widget.tags;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A detail view for a tag with title, status, description, message, information and images.
 * Implements methods to change colour themes.
 */
public class TagDetailView extends SwipeRevealLayout implements SoftFocusItemView {
    /**
     * Drawable states to override when soft focus is applied.
     */
    private static final int[] SOFT_FOCUS_STATE = new int[] {TagStateIds.STATE_SOFT_FOCUS};

    /**
     * Read by onCreateDrawableState; change it only through setSoftFocus so the drawable state is
     * rebuilt.
     */
    private boolean softFocus;
    /**
     * Inner layout that applyDarkTheme colours, whereas applyLightTheme sets the background of the
     * whole view.
     */
    private LinearLayout container;

    private TextView title;
    private TextView status;
    private TextView description;
    private TextView message;
    private TextView information;

    private ImageView deleteImage;
    private ImageView leftImage;
    private ImageView rightImage;

    private TextView viewDetails;

    /**
     * Colour hooks read by applyColors; a subclass retints the view by overriding them, and all
     * except the background default to white.
     */
    protected int getBackgroundColor() {
        return getResources().getColor(Colors.detail_background);
    }

    protected int getDeleteButtonColor() {
        return getResources().getColor(android.R.color.white);
    }

    public ImageView getDeleteImageView() {
        return deleteImage;
    }

    /**
     * Returns a String copy, unlike getInformation, which returns the CharSequence as the view
     * holds it.
     */
    public String getDescription() {
        return description.getText().toString();
    }

    protected int getDescriptionTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    public CharSequence getInformation() {
        return information.getText();
    }

    protected int getInformationTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    protected int getLeftImageColor() {
        return getResources().getColor(android.R.color.white);
    }

    public ImageView getLeftImageView() {
        return leftImage;
    }

    public String getMessage() {
        return message.getText().toString();
    }

    public ImageView getRightImageView() {
        return rightImage;
    }

    public String getStatus() {
        return status.getText().toString();
    }

    public String getTitle() {
        return title.getText().toString();
    }

    protected int getTitleTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    protected int getViewDetailsTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    /**
     * Sets this view's background, four text colours and two image tints from the hooks; status
     * and message text keep their colours.
     */
    public void applyColors() {
        setBackgroundColor(getBackgroundColor());
        title.setTextColor(getTitleTextColor());
        description.setTextColor(getDescriptionTextColor());
        information.setTextColor(getInformationTextColor());
        viewDetails.setTextColor(getViewDetailsTextColor());
        // setColorFilter tints the whole image with one solid colour, which applyLightTheme clears
        // again.
        deleteImage.setColorFilter(getDeleteButtonColor());
        getLeftImageView().setColorFilter(getLeftImageColor());
    }

    /**
     * Uses colour state lists so text colour can follow the drawable state; image colour filters
     * set by applyColors stay in place.
     */
    public void applyDarkTheme() {
        int titleId = Colors.detail_title_dark;
        int descriptionId = Colors.detail_description_dark;
        ColorStateList titleAsset = getResources().getColorStateList(titleId);
        ColorStateList descriptionAsset = getResources().getColorStateList(descriptionId);
        // Sets only the container, so a background that applyLightTheme put on the outer view
        // remains underneath it.
        container.setBackgroundColor(Color.rgb(35, 35, 35));
        title.setTextColor(titleAsset);
        description.setTextColor(descriptionAsset);
        information.setTextColor(descriptionAsset);
        viewDetails.setTextColor(titleAsset);
    }

    /**
     * Applies the light theme colors and background.
     */
    public void applyLightTheme() {
        int titleId = Colors.detail_title_light;
        int descriptionId = Colors.detail_description_light;
        ColorStateList titleAsset = getResources().getColorStateList(titleId);
        ColorStateList descriptionAsset = getResources().getColorStateList(descriptionId);
        setBackgroundResource(DrawableIds.detail_view_light_background);
        title.setTextColor(titleAsset);
        description.setTextColor(descriptionAsset);
        information.setTextColor(descriptionAsset);
        viewDetails.setTextColor(titleAsset);
        // Clears the tints that applyColors may have set, so the images show their own colours
        // again.
        deleteImage.clearColorFilter();
        getLeftImageView().clearColorFilter();
    }

    public void setDescriptionMargins(int left, int top, int right, int bottom) {
        // The cast needs the parent layout to supply MarginLayoutParams; setting the params back
        // makes the new margins take effect.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) description.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        description.setLayoutParams(params);
    }

    public void setTitleMargins(int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        title.setLayoutParams(params);
    }


    /**
     * Shows the "View details" button.
     */
    public void showViewDetails() {
        viewDetails.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the "View details" button.
     */
    public void hideViewDetails() {
        // GONE also frees the button's space in the layout, unlike INVISIBLE.
        viewDetails.setVisibility(View.GONE);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (softFocus) {
            // Reserves one extra slot so mergeDrawableStates has room to append SOFT_FOCUS_STATE;
            // without it the extra state would not fit in the array.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, SOFT_FOCUS_STATE);
            return drawableState;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    public TagDetailView(Context context) {
        this(context, null);
    }

    public TagDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true makes the inflated children part of this view, so the findViewById
        // lookups below can find them.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.tag_detail_view, this, true);
        container = (LinearLayout) findViewById(ItemIds.detail_container);
        leftImage = (ImageView) findViewById(ItemIds.left_image);
        title = (TextView) findViewById(ItemIds.title);
        status = (TextView) findViewById(ItemIds.status);
        description = (TextView) findViewById(ItemIds.description);
        information = (TextView) findViewById(ItemIds.information);
        message = (TextView) findViewById(ItemIds.message);
        rightImage = (ImageView) findViewById(ItemIds.right_image);
        deleteImage = (ImageView) findViewById(ItemIds.delete_image);
        viewDetails = (TextView) findViewById(ItemIds.view_details);
    }

    public void setDescription(String descriptionText) {
        description.setText(descriptionText);
    }

    public void setDescriptionMaxLines(int maxLine) {
        // Any count of 1 or less means a single line. For example, 0 gives a single line with a
        // maximum of 1, and 3 allows wrapping up to 3 lines.
        if (maxLine > 1) {
            description.setSingleLine(false);
        } else {
            description.setSingleLine(true);
        }

        description.setMaxLines(Math.max(1, maxLine));
    }

    public void setDescriptionVisibility(int visibility) {
        description.setVisibility(visibility);
    }

    public void setInformation(CharSequence informationText) {
        information.setText(informationText);
    }

    public void setInformationVisibility(int visibility) {
        information.setVisibility(visibility);
    }

    public void setMessage(String messageText) {
        message.setText(messageText);
    }

    public void setMessageVisibility(int visibility) {
        message.setVisibility(visibility);
    }

    @Override
    public void setSoftFocus(boolean softFocus) {
        this.softFocus = softFocus;
        // Re-runs onCreateDrawableState so the drawables see the new flag at once.
        refreshDrawableState();
    }

    public void setStatus(String statusText) {
        status.setText(statusText);
    }

    public void setStatusVisibility(int visibility) {
        status.setVisibility(visibility);
    }

    public void setTitle(String titleText) {
        title.setText(titleText);
    }

    public void setTitleVisibility(int visibility) {
        title.setVisibility(visibility);
    }

    /**
     * Sets the click listener of the View Details button.
     *
     * @param listener The listener that is attached to the View Details button.
     */
    public void setViewDetailsOnClickListener(OnClickListener listener) {
         viewDetails.setOnClickListener(listener);
    }
}
