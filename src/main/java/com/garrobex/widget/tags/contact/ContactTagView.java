package com.garrobex.widget.tags.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.widget.tags.Colors;
import com.garrobex.widget.tags.ItemEventListener;
import com.garrobex.widget.tags.ItemIds;
import com.garrobex.widget.tags.LayoutIds;
import com.garrobex.widget.tags.SwipeRevealLayout;

import java.util.List;

/**
 * A row showing one contact (in the tag detail layout): its name as the title, its first address
 * or number as the description, its note as the message. Bound to a tags host, a tap or swipe on
 * the row reaches the host with the row's position.
 */
public class ContactTagView extends SwipeRevealLayout {

    private Contact contact;
    private boolean darkTheme;
    private final View container;
    private final TextView title;
    private final TextView description;
    private final TextView information;
    private final TextView message;
    private final TextView viewDetails;
    private final ImageView leftImage;
    private final ImageView rightImage;
    private final ImageView deleteImage;

    public ContactTagView(Context context) {
        this(context, null);
    }

    public ContactTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(LayoutIds.tag_detail_view, this, true);
        container = findViewById(ItemIds.detail_container);
        title = (TextView) findViewById(ItemIds.title);
        description = (TextView) findViewById(ItemIds.description);
        information = (TextView) findViewById(ItemIds.information);
        message = (TextView) findViewById(ItemIds.message);
        viewDetails = (TextView) findViewById(ItemIds.view_details);
        leftImage = (ImageView) findViewById(ItemIds.left_image);
        rightImage = (ImageView) findViewById(ItemIds.right_image);
        deleteImage = (ImageView) findViewById(ItemIds.delete_image);
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
        title.setText(getTitle());
        description.setText(getDescription());
        String info = getInformation();
        information.setText(info);
        information.setVisibility(TextUtils.isEmpty(info) ? GONE : VISIBLE);
        updateMessage();
        applyColors();
    }

    /** The title: the contact's name. */
    protected String getTitle() {
        return contact.getDisplayName();
    }

    /** The description: the contact's first address, else its first number. */
    protected CharSequence getDescription() {
        List<Contact.EmailAddress> emails = contact.getDetails().getEmailAddresses();
        List<Contact.PhoneNumber> numbers = contact.getDetails().getPhoneNumbers();
        if (!emails.isEmpty()) {
            return emails.get(0).getData();
        }
        return numbers.isEmpty() ? "" : numbers.get(0).getData();
    }

    /** The information line; empty by default. */
    protected String getInformation() {
        return "";
    }

    /** Shows the contact's note as the message, if it has one. */
    protected void updateMessage() {
        if (contact.hasNote()) {
            setMessage(contact.getNoteText());
            setMessageVisibility(VISIBLE);
        } else {
            setMessageVisibility(GONE);
        }
    }

    protected int getBackgroundColor() {
        return darkTheme ? Color.rgb(35, 35, 35) : Color.TRANSPARENT;
    }

    protected int getTitleTextColor() {
        return getResources().getColor(darkTheme ? Colors.detail_title_dark : Colors.detail_title_light);
    }

    protected int getDescriptionTextColor() {
        return getResources().getColor(darkTheme ? Colors.detail_description_dark : Colors.detail_description_light);
    }

    protected int getInformationTextColor() {
        return getDescriptionTextColor();
    }

    protected int getViewDetailsTextColor() {
        return getTitleTextColor();
    }

    protected int getDeleteButtonColor() {
        return getTitleTextColor();
    }

    protected int getLeftImageColor() {
        return getTitleTextColor();
    }

    protected void applyColors() {
        container.setBackgroundColor(getBackgroundColor());
        title.setTextColor(getTitleTextColor());
        description.setTextColor(getDescriptionTextColor());
        information.setTextColor(getInformationTextColor());
        message.setTextColor(getDescriptionTextColor());
        viewDetails.setTextColor(getViewDetailsTextColor());
        deleteImage.setColorFilter(getDeleteButtonColor());
        leftImage.setColorFilter(getLeftImageColor());
    }

    public boolean getDarkTheme() {
        return darkTheme;
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
        if (contact != null) {
            applyColors();
        }
    }

    public void setTitleVisibility(int visibility) {
        title.setVisibility(visibility);
    }

    public void setDescription(String text) {
        description.setText(text);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setMessageVisibility(int visibility) {
        message.setVisibility(visibility);
    }

    public ImageView getLeftImageView() {
        return leftImage;
    }

    public ImageView getDeleteImageView() {
        return deleteImage;
    }

    public void setTagsHost(ItemEventListener host, int position) {
        bind(host, position);
    }

    public void setActionIcons(Bitmap left, Bitmap right, int innerColour, int outerColour) {
        setup(left, right, innerColour, outerColour);
    }

    public void setActionDrawables(Drawable left, Drawable right) {
        setEdgeBitmaps(toBitmap(left), toBitmap(right));
    }

    private static Bitmap toBitmap(Drawable drawable) {
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        container.setPadding(left, top, right, bottom);
    }

    public void setActionPadding(int left, int top, int right, int bottom) {
        leftImage.setPadding(left, top, right, bottom);
        rightImage.setPadding(left, top, right, bottom);
    }

    public void reset() {
        resetSwipe(false);
        setTitleVisibility(VISIBLE);
    }
}
