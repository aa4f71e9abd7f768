package app.avatar;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.intent2.SimSubscriptionTracker;
import app.list.item.BaseListItemHandler;
import app.log.Logger;
import app.settings.ui.OptionFlags;
import app.textstyle.DecorSet;
import app.theme.ThemeManager;

import com.garrobex.hub.R;
import com.garrobex.widget.listview.BBListView;

import java.util.Formatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List item handler that binds call log cursor rows to their views.
 */
public class CallDetailsHandler extends BaseListItemHandler {

    /**
     * dateFormatter writes into this builder. It must be emptied after each use, or the next
     * timestamp is appended to the old text.
     */
    private final StringBuilder dateBuilder = new StringBuilder();
    private final Formatter dateFormatter = new Formatter(dateBuilder);
    /**
     * These colors are static, so every construction overwrites them for all instances according
     * to the theme active at that time.
     */
    private static int primaryTextColor = -1;
    private static int secondaryTextColor = -1;
    private Context context;

    // The most recently created view holder.
    private CallDetailsViewHolder currentHolder;

    /**
     * Constructor
     *
     * @param context the context.
     * @param options the option flags.
     */
    public CallDetailsHandler(Context context, OptionFlags options) {
        this.context = context;
        this.options = options;

        Resources resources = context.getResources();

        if (ThemeManager.getInstance(this.context).isLightFlavourActive(this.context)) {
            primaryTextColor = resources.getColor(R.color.primary_text_dark);
            secondaryTextColor = resources.getColor(R.color.secondary_text_dark);
        } else {
            primaryTextColor = resources.getColor(R.color.primary_text_light);
            secondaryTextColor = resources.getColor(R.color.secondary_text_light);
        }

        currentHolder = null;
        // Gates the SIM lookup in bindCursor. It is true only when SimSubscriptionTracker reports
        // a dual-SIM device.
        selectionEnabled = SimSubscriptionTracker.isDualSim(context);
    }

    /**
     * Bind the item data once the avatar width have been calculated.
     *
     * @param holder           the holder view.
     * @param decorSet         the decoration set.
     * @param primaryText      the primary text or to address.
     * @param secondaryText    the secondary text or from address.
     * @param subjectText      the subject text.
     * @param timestamp        the timestamp.
     * @param mimeType         the MIME type of the message.
     * @param simPhoneNumber   SIM phone number associated with call log item represented by this view.
     * @param simSlot          SIM slot number associated with call log item represented by this view.
     */
    private void deferBindUntilLaidOut(final BBListView.ItemViewHolder holder,
                                       final DecorSet decorSet,
                                       final String primaryText,
                                       final String secondaryText,
                                       final String subjectText,
                                       final long timestamp,
                                       final String mimeType,
                                       final String simPhoneNumber,
                                       final int simSlot) {

        // Binds once after the next layout pass, because the listener removes itself on first use.
        // If the observer is not alive, this row is not bound here.
        final TextView textView = getTextView(holder, options.isOptionD());
        ViewTreeObserver observer = textView.getViewTreeObserver();

        if (observer.isAlive()) {
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    float newWidth = textView.getMeasuredWidth();
                    // Keeps the smallest width measured so far. Starting from 0, a measured 320
                    // gives 320, and a later 280 gives 280.
                    sAvatarWidth = sAvatarWidth != 0 ?
                            Math.min(sAvatarWidth, newWidth) : newWidth;

                    bindItemDetails(holder, decorSet, primaryText, secondaryText, subjectText, timestamp, mimeType, simPhoneNumber, simSlot);
                }
            };
            observer.addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Get the timestamp from the cursor.  Uses the "timestamp_override" column if
     * the cursor has one, else the "timestamp" column.
     *
     * @param data the cursor.
     * @return the timestamp.
     */
    private long getTimestamp(Cursor data) {
        // A missing override column gives -1 and falls back to "timestamp". A missing "timestamp"
        // column throws IllegalArgumentException, which bindCursor catches.
        int index = data.getColumnIndex("timestamp_override");
        if (index == -1) {
            index = data.getColumnIndexOrThrow("timestamp");
        }

        return data.getLong(index);
    }

    /**
     * Resolves the text string to be displayed by looking up the string with ID passed in.
     * @param infrastructureTextID          The string ID of the text string to display
     * @return Text string retrieved from <code>infrastructureTextID</code> if a package containing or other valid resource ID
     * was passed in, if not, just passes back the text string received in <code>infrastructureTextID</code>
     */
    private CharSequence resolveInfrastructureText(String infrastructureTextID) {
        // Returns the input unchanged when no matching string exists or the lookup throws. Returns
        // null if the package resources are null.
        CharSequence text = infrastructureTextID;

        try {
            PackageManager pm = context.getPackageManager();
            Resources packageRes = pm.getResourcesForApplication("com.garrobex.infrastructure");
            if (packageRes != null) {
                int resId = packageRes.getIdentifier(infrastructureTextID, "string", "com.garrobex.infrastructure");

                // getIdentifier returns 0 when no such string resource exists.
                if (resId != 0) {
                    text = context.getPackageManager().getText("com.garrobex.infrastructure", resId, null);
                }
            } else {
                text = null;
                infrastructureTextID = null;
            }
        } catch (Exception e) {
            Logger.error("CallDetailsHandler", e.getMessage() + " Using input String value");
        }
        return text;
    }

    /**
     * Determine the call image type by the cursor.
     *
     * @param data       the cursor.
     * @param holder    the call display view.
     */
    private void bindCallTypeIcon(Cursor data, CallDetailsViewHolder holder) {
        // The low four bits of the state column hold the call type.
        int state = (int) (data.getLong(data.getColumnIndex("state")) & 0xfL);

        // Masking limits state to 0..15, so 0x22 selects case 2. Any value without a case falls
        // back to the incoming icon and logs a warning.
        int icon;
        switch (state) {
            case 2:
                icon = R.drawable.calllog_ic_phone_outgoing;
                break;

            case 4:
                icon = R.drawable.calllog_ic_phone_missed;
                break;

            case 1:
                icon = R.drawable.calllog_ic_phone_incoming;
                break;

            case 9:
                icon = R.drawable.calllog_ic_phone_video_incoming;
                break;

            case 10:
                icon = R.drawable.calllog_ic_phone_video_outgoing;
                break;

            case 12:
                icon = R.drawable.calllog_ic_phone_video_missed;
                break;

            default:
                icon = R.drawable.calllog_ic_phone_incoming;
                Logger.warn("CallDetailsHandler", "Unknown call log type: " + Long.toHexString(state));
                break;
        }

        // Set all the call details.
        holder.getIconImage().setImageResource(icon);
    }

    /**
     * Set the Primary, Seconday, SIM and Timestamp colors based on the theme.
     *
     * @param holder    the call display view.
     */
    private void applyTextColors(CallDetailsViewHolder holder) {
        holder.getPrimaryText().setTextColor(primaryTextColor);
        holder.getSecondaryText().setTextColor(primaryTextColor);

        holder.getSimName().setTextColor(secondaryTextColor);

        // Apply the secondary theme color to the timestamp.
        holder.getTimestamp().setTextColor(secondaryTextColor);
    }

    /**
     * Bind the primary, seconday and timestamp details.
     *
     * @param viewHolder        the call display view.
     * @param primaryText       the primary text.
     * @param secondaryText     the secondary text.
     * @param timestamp         the timestamp.
     * @param mimeType          the MIME type.
     */
    private void bindBasicDetails(CallDetailsViewHolder viewHolder, String primaryText, String secondaryText, long timestamp, String mimeType) {
        // Passing an empty SIM text and -1 selects the default SIM text color.
        bindFullDetails(viewHolder, primaryText, secondaryText, timestamp, mimeType, "", -1);
    }

    /**
     * Bind the primary, secondary, timestamp and SIM details.  A text color of -1
     * selects the default secondary text color for the SIM text.
     *
     * @param viewHolder            the call display view.
     * @param primaryText           the primary text.
     * @param secondaryText         the secondary text.
     * @param timestamp             the timestamp.
     * @param mimeType              the MIME type.
     * @param simPhoneNumber        Phone number of the SIM card for the call selected if call log has been
     *                              originated from a call to the device.
     * @param textColor             the SIM text color.
     */
    private void bindFullDetails(CallDetailsViewHolder viewHolder, String primaryText, String secondaryText, long timestamp, String mimeType,
                                 String simPhoneNumber, int textColor) {
        primaryText = nullToEmpty(primaryText);
        secondaryText = nullToEmpty(secondaryText);
        simPhoneNumber = nullToEmpty(simPhoneNumber);

        // Set all the call details.
        viewHolder.getPrimaryText().setText(primaryText);
        viewHolder.getSecondaryText().setText(secondaryText);
        viewHolder.getSimName().setText(simPhoneNumber);

        Resources resources = context.getResources();
        // -1 is the sentinel for "use the default secondary color".
        if (textColor == -1) {
            textColor = resources.getColor(R.color.secondary_text_light);
        }

        viewHolder.getSimName().setTextColor(textColor);

        // Using the same start and end time formats a single moment, showing the time.
        DateUtils.formatDateRange(context, dateFormatter, timestamp, timestamp, DateUtils.FORMAT_SHOW_TIME);
        viewHolder.timestamp.setText(dateBuilder);
        // Empty the resource text to prevent memory growth.
        dateBuilder.setLength(0);
    }

    @Override
    protected void bindItem(BBListView.ItemViewHolder holder, DecorSet decorSet, String primaryText, String secondaryText, String subjectText,
                            long timestamp, String mimeType) {
        if (holder instanceof CallDetailsViewHolder) {
            bindBasicDetails((CallDetailsViewHolder) holder, primaryText, secondaryText, timestamp, mimeType);
        }
    }

    protected void bindItemDetails(BBListView.ItemViewHolder holder, DecorSet decorSet, String primaryText, String secondaryText, String subjectText,
                                   long timestamp, String mimeType, String simPhoneNumber, int simSlot) {
        if (holder instanceof CallDetailsViewHolder) {
            bindFullDetails((CallDetailsViewHolder) holder, primaryText, secondaryText, timestamp, mimeType, simPhoneNumber, simSlot);
        }
    }

    @Override
    public Object createViewHolder(View v) {
        currentHolder = new CallDetailsViewHolder(v);
        return currentHolder;
    }

    @Override
    protected TextView getTextView(BBListView.ItemViewHolder holder, boolean left) {
        if (holder instanceof CallDetailsViewHolder) {
            return left ? ((CallDetailsViewHolder) holder).getPrimaryText() : ((CallDetailsViewHolder) holder).getSecondaryText();
        } else {
            return null;
        }
    }

    /**
     * This is where the data for the views get associated with a cursor row.
     *
     * @param data      The cursor that is used to get the data for the item list view.
     * @param holder    The ViewHolder object for this item.
     */
    @Override
    public void bindCursor(Cursor data, Object holder) {
        // Holders of any other type are ignored.
        if (!(holder instanceof CallDetailsViewHolder)) {
            // Invalid type of item holder
            return;
        }

        // Any IllegalArgumentException ends the bind and is logged. This includes missing columns
        // and NumberFormatException from parsing. Text colors are already applied by that point.
        try {
            final boolean flipped = options.isOptionD();
            CallDetailsViewHolder viewHolder = (CallDetailsViewHolder) holder;
            applyTextColors(viewHolder);

            // Option D decides which cursor column feeds which text view.
            final String primaryTextColumn = flipped ? "primary_text" : "secondary_text";
            final String secondaryTextColumn = flipped ? "secondary_text" : "primary_text";

            String primaryText = nullToEmpty(data.getString(data.getColumnIndexOrThrow(primaryTextColumn)));
            String secondaryText = nullToEmpty(data.getString(data.getColumnIndexOrThrow(secondaryTextColumn)));
            // A missing or non-numeric account id ends the bind through IllegalArgumentException.
            Long.parseLong(data.getString(data.getColumnIndexOrThrow("account_id")));
            String mimeType = data.getString(data.getColumnIndexOrThrow("mime_type"));

            // The value is discarded; the call only fails the bind when the "state" column is
            // missing.
            data.getLong(data.getColumnIndexOrThrow("state"));
            String simPhoneNumber = "";
            int simSlot = -1;

            if (selectionEnabled) {
                JSONObject extras = parseSystemExtras(data);

                if (extras != null) {
                    try {
                        // A missing key throws JSONException, which is logged, and the SIM fields
                        // keep their defaults. A non-numeric id throws NumberFormatException,
                        // which ends the whole bind.
                        String subscriptionId = extras.getString("subscription_id");

                        if (subscriptionId != null) {
                            int subId = Integer.parseInt(subscriptionId);
                            simPhoneNumber = getPhoneNumber(context, subId);
                            simSlot = getSimSlot(context, subId);
                        }
                    } catch (JSONException e) {
                        Logger.error("CallDetailsHandler", e, "Error parsing system extras JSON");
                    }
                }
            }
            simPhoneNumber = nullToEmpty(simPhoneNumber);
            long timestamp = getTimestamp(data);
            CharSequence decodedString;

            // In both branches the text from the "primary_text" column is resolved, and it stays on
            // the line that column feeds.
            if (flipped) {
                // Resolve id to strings here if needed
                decodedString = resolveInfrastructureText(primaryText);
            } else {
                // Resolve id to strings here if needed
                decodedString = resolveInfrastructureText(secondaryText);
            }

            // A null resolution is shown as an empty string.
            if (flipped) {
                primaryText = decodedString != null ? decodedString.toString() : "";
            } else {
                secondaryText = decodedString != null ? decodedString.toString() : "";
            }

            // While no width has been recorded in sAvatarWidth, text binding waits for layout.
            // After that, rows bind immediately.
            if (sAvatarWidth == 0) {
                deferBindUntilLaidOut(viewHolder, null, primaryText, secondaryText, null, timestamp, mimeType, simPhoneNumber, simSlot);
            }
            else {
                bindFullDetails(viewHolder, primaryText, secondaryText, timestamp, mimeType, simPhoneNumber, simSlot);
            }

            // The icon is set right away even when the text binding is deferred.
            bindCallTypeIcon(data, viewHolder);

            // Depending on the theme we use a different RL background.
            if (ThemeManager.getInstance(this.context).isLightFlavourActive(this.context)) {
                viewHolder.listItemBackground.setBackgroundResource(R.drawable.commonui_bb_list_item_selector_dark);
            } else {
                viewHolder.listItemBackground.setBackgroundResource(R.drawable.commonui_bb_list_item_selector);
            }
        } catch (IllegalArgumentException e) {
            Logger.error("CallDetailsHandler", "IllegalArgumentException", e);
        }
    }

    /**
     * Lets the setters receive "" instead of null.
     */
    protected String nullToEmpty(String source) {
        String result = "";
        if (source != null) {
            result = source;
        }
        return result;
    }

    @Override
    public int getLayoutResId(Cursor cursor, boolean isPreceedingItemDifferentType, boolean isFollowingItemDifferentType) {
        if (isPreceedingItemDifferentType && isFollowingItemDifferentType) {
            return R.layout.calllog_call_details_list_item_single;
        } else if (isPreceedingItemDifferentType) {
            return R.layout.calllog_call_details_list_item_start;
        } else if (isFollowingItemDifferentType) {
            return R.layout.calllog_call_details_list_item_end;
        } else {
            return R.layout.calllog_call_details_list_item_inner;
        }
    }

    /**
     * Looks up the row's child views once so that rebinding avoids repeated findViewById calls.
     */
    public static class CallDetailsViewHolder extends BBListView.ItemViewHolder {
        private RelativeLayout listItemBackground;

        private TextView primaryText;
        private TextView secondaryText;
        private TextView simName;
        private TextView timestamp;

        private ImageView iconImage;

        public CallDetailsViewHolder(View c) {
            super(c);

            listItemBackground = c.findViewById(R.id.list_item_background);

            primaryText = c.findViewById(R.id.primary_text);
            secondaryText = c.findViewById(R.id.secondary_text);
            simName = c.findViewById(R.id.sim_name);
            timestamp  = c.findViewById(R.id.timestamp);

            iconImage = c.findViewById(R.id.iconImage);
        }

        public ImageView getIconImage() { return  iconImage; }
        public TextView getPrimaryText() { return primaryText; }
        public TextView getSecondaryText() { return secondaryText; }
        public TextView getSimName() { return  simName; }
        public TextView getTimestamp() { return timestamp; }
    }
}
