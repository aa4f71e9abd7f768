/*
 * Binds the rows of a list cursor (mail, meeting, SMS, call and remote-search rows) into the views
 * of an ItemViewHolder. bindListItem reads the row's columns, swaps the primary and secondary
 * columns for incoming items, builds a DecorSet with createItemData, and then binds text, icons,
 * priority, categories, inline graphics and any cursor visitor. Text binding runs right away once
 * the shared width sAvatarWidth is known; while it is still zero, measureThenBind waits for one
 * layout pass, records the measured width and only then calls bindItemData. The colors, spans,
 * placeholder, text fitter and string buffer are static, so every handler instance shares them,
 * and each constructor call overwrites the colors. Each bind starts with resetViews so that a
 * recycled holder loses the colors and visibility left by its previous row.
 */
package app.list.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.LruCache;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.attachment3.ProfileValueObserver;
import app.data.CategoryQueries;
import app.intent2.DateFormatUtils;
import app.intent2.DisplayUtils;
import app.intent2.InlineImageUtil;
import app.intent2.SimSubscriptionTracker;
import app.log.DeviceUtils;
import app.log.Logger;
import app.res2.BackgroundResources;
import app.res2.DimenResources;
import app.res2.DrawableResources;
import app.res2.IdResources;
import app.res2.LayoutResources;
import app.res2.StringIds;
import app.settings.ui.OptionFlags;
import app.textstyle.DecorSet;
import app.textstyle.ElementSlot;
import app.textstyle.TextStyleBuilder;
import app.theme.ThemeManager;
import state.visitors.CursorVisitor;
import state.visitors.TextViewVisitor;
import state.visitors.VisitorRegistry;

import com.garrobex.common.ui.bblist.MultiSelectHighlightableLayout;
import com.garrobex.common.ui.bblist.SwipeLayout;
import com.garrobex.common.ui.list.templates.extensions.inlinecategories.InlineCategoriesView;
import com.garrobex.common.ui.list.templates.extensions.inlinegraphics.InlineGraphicsView;
import com.garrobex.message.service.CategoryValue;
import com.garrobex.widget.listview.BBListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the default shared preferences, registered in the constructor, so that priorityColor
 * follows later changes of "pk_priority_indicator_color".
 */
public class StandardListItemHandler extends BaseListItemHandler
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	// Placeholder shown in place of an empty sender or recipient field.
	//
	private static String emptyPlaceholder;

	// Pre-cached colors, obtained in constructor.
	//
	private static int primaryColor = -1;
	private static int secondaryColor = -1;
	private static int tertiaryColor = -1;
	/**
	 * Per-instance, unlike the text colors; read from preferences in the constructor and refreshed
	 * by onSharedPreferenceChanged. A value of 0 hides the priority indicator in setPriorityColor.
	 */
	private int priorityColor;

	// Pre-built color span objects.
	//
	private static ForegroundColorSpan primarySpan;
	/**
	 * Both spans are created only by the first constructor call, from the colors current at that
	 * moment.
	 */
	private static ForegroundColorSpan secondarySpan;

	/**
	 * Created lazily by getTextFitter and then shared by every instance.
	 */
	private static InlineImageUtil textFitter;

	// Last holder created by createViewHolder
	private ItemViewHolder currentHolder;

	// Reused for building the second text line
	private final static StringBuffer sharedBuilder = new StringBuffer();

	protected Context context;

	/**
	 * Fills the static placeholder and colors from the current theme, reads the priority color and
	 * registers for preference changes, so a new instance changes the colors seen by all existing
	 * instances.
	 */
	public StandardListItemHandler(Context context, OptionFlags options) {
		super();
		this.context = context;
		this.options = options;

		emptyPlaceholder = context.getResources().getString(
				StringIds.ELLIPSES);

		Resources res = this.context.getResources();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

		// Falls back to the accent color when the preference has not been stored.
		priorityColor = preferences.getInt("pk_priority_indicator_color", DisplayUtils.getAccentColor(this.context));
		preferences.registerOnSharedPreferenceChangeListener(this);

		// Light themes take the *_text_light colors and all others the *_text_dark colors;
		// resetViews applies these colors to every bound row.
		if (ThemeManager.getInstance(context).isLightFlavourActive(context)) {
			primaryColor = res.getColor(BackgroundResources.primary_text_light);
			secondaryColor = res
					.getColor(BackgroundResources.secondary_text_light);
			tertiaryColor = res.getColor(BackgroundResources.tertiary_text_light);
		} else {
			primaryColor = res.getColor(BackgroundResources.primary_text_dark);
			secondaryColor = res
					.getColor(BackgroundResources.secondary_text_dark);
			tertiaryColor = res
					.getColor(BackgroundResources.tertiary_text_dark);
		}

		// The spans are only built once, so they keep the colors from the first construction even
		// if a later instance picks other colors.
		if (primarySpan == null) {

			primarySpan = new ForegroundColorSpan(primaryColor);

			secondarySpan = new ForegroundColorSpan(secondaryColor);
		}

		currentHolder = null;

		// The SIM detail line and the parsing of subscription extras in bindListItem only run when
		// the device has two SIMs.
		selectionEnabled = SimSubscriptionTracker.isDualSim(context);
	}

	/**
	 * Defers bindItemData until the text view has been laid out, so that ellipsizeList has a real
	 * width. If the view tree observer is no longer alive, no listener is added and the row's text
	 * is not bound by this call.
	 */
	private void measureThenBind(final BBListView.ItemViewHolder itemHolder, final DecorSet itemData, final String primaryText, final String secondaryText,
								 final String tertiaryText, final long timestamp, final String mimeType, final String phoneNumber, final int simSlot) {

		final TextView measureView = getTextView(itemHolder, this.options.isOutgoing());
		final ViewTreeObserver vto = measureView.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener is removed first so it runs once; otherwise every later layout
					// pass would bind this row's data again.
					measureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					final float width = measureView.getMeasuredWidth();
					// Keeps the smallest width seen: from 0 a measured 480 gives 480, and a later
					// measured 400 lowers it to 400. After the first non-zero value, bindListItem
					// binds directly.
					sAvatarWidth = (sAvatarWidth != 0) ? Math.min(sAvatarWidth, width) : width;

					bindItemData(itemHolder, itemData, primaryText, secondaryText, tertiaryText, timestamp, mimeType, phoneNumber, simSlot);
				}
			});
		}
	}

	/**
	 * Incoming items put the secondary value into the secondary view when that view is visible and
	 * into the primary view otherwise; outgoing items put the primary value into the primary view.
	 * The value is shortened by ellipsizeList to the shared width and overwrites what bindItemData
	 * set there.
	 */
	private void bindSecondaryLine(final ItemViewHolder itemHolder, final String primary, final String secondary, final boolean outgoingMail) {
		String secondaryLine = !outgoingMail ? secondary : primary;

		TextView field = !outgoingMail && itemHolder.secondaryText.getVisibility() == View.VISIBLE ?
				itemHolder.secondaryText : itemHolder.primaryText;

		secondaryLine = ellipsizeList(secondaryLine, field.getPaint(), sAvatarWidth);
		field.setText(secondaryLine);
	}

	/**
	 * Returns an empty list when categories are disabled for the context, the "categories" column
	 * is missing, or its value is null or empty; otherwise returns what CategoryQueries.parse
	 * yields.
	 */
	private ArrayList<CategoryValue> readCategories(Cursor cursor)
	{
		ArrayList<CategoryValue> categories = new ArrayList<CategoryValue>();

		if (DeviceUtils.areCategoriesEnabled(context)) {
			int index = cursor.getColumnIndex("categories");
			if (index >= 0) {
				String cats = cursor.getString(index);
				if (!TextUtils.isEmpty(cats)) {
					categories.addAll(CategoryQueries.parse(cats));
				}
			}
		}
		return categories;

	}

	// The list starts with the total count; names that do not fit are replaced by "+N".
	private String ellipsizeList(String secondaryLine, TextPaint textPaint, float avatarWidth) {

		// Returns the input unchanged when it is null, empty, the placeholder, or when no width
		// has been measured yet (0).
		if (secondaryLine != null && !secondaryLine.isEmpty() && avatarWidth != 0.0F && !secondaryLine.equals(emptyPlaceholder)) {
			List<String> parts = Arrays.asList(secondaryLine.split(","));
			int total;
			try {
				// For "3,Ann,Bob,Cid" the total is 3. A first entry that is not a number returns
				// the whole input unchanged.
				total = Integer.parseInt(parts.get(0));
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				return secondaryLine;
			}
			// A lone count such as "3" has no names and is returned as it came.
			if (parts.size() > 1) {
				// Drops the count: "3,Ann,Bob,Cid" becomes "Ann,Bob,Cid", which is returned as is
				// when it fits the width.
				secondaryLine = TextUtils.join(",", parts.subList(1, parts.size()));
				if (textPaint.measureText(secondaryLine) > avatarWidth) {
					// A single name that is too wide is cut with an ellipsis at the end instead of
					// getting a counter.
					if (!secondaryLine.contains(",")) {
						return TextUtils.ellipsize(secondaryLine, textPaint, avatarWidth, TextUtils.TruncateAt.END).toString();
					}
					// commaEllipsize drops trailing names that do not fit and appends a counter in
					// the "+%d" format; an empty result leaves the full name list in place.
					CharSequence shortened = TextUtils.commaEllipsize(secondaryLine, textPaint, avatarWidth, "+1", "+%d");
					if (shortened.length() > 0) {
						secondaryLine = shortened.toString();
					}
					// Arrays.asList gives a fixed-size list, so set works here but adding or
					// removing entries would throw.
					List<String> shown = Arrays.asList(secondaryLine.split(","));
					if (!shown.isEmpty()) {
						// The last entry is the counter, so the other entries are shown names:
						// total 3 with shown ["Ann", " +2"] gives 3 - 2 + 1 = 2 and the result
						// "Ann,+2". Shown entries keep any space that followed a comma.
						int hidden = total - shown.size() + 1;
						if (hidden == 0) {
							// A hidden count of 0 means every name is shown plus a counter, so the
							// counter is dropped.
							return TextUtils.join(",", shown.subList(0, shown.size() - 1));
						}
						shown.set(shown.size() - 1, "+" + String.valueOf(hidden));
						secondaryLine = TextUtils.join(",", shown);
					}
				}
			}
		}
		return secondaryLine;
	}

	/**
	 * Adds up to three category color dots to the given layout.
	 * @param item The cursor.
	 * @param icon Where the dots will go.
	 */

	private void addCategoryIcons(Cursor item, LinearLayout icon)
	{
		// Adds at most three dots, only when the category icons option is on. Existing children
		// are not removed here; bindTrailingLayout clears the layout before calling this.
		List<CategoryValue> categories =  readCategories(item);
		if (categories.size() > 0 && options.showCategoryIcons()) {
			icon.setVisibility(View.VISIBLE);
			Resources res = context.getResources();
			int height = res.getDimensionPixelSize(DimenResources.category_dot_height);
			int width = res.getDimensionPixelSize(DimenResources.category_dot_width);
			int margin = res.getDimensionPixelSize(DimenResources.category_dot_margin);
			for(int i=0; i<Math.min(3, categories.size()); i++) {
				ImageView categoryDot = new ImageView(context);
				categoryDot.setVisibility(View.VISIBLE);
				categoryDot.setImageDrawable(new ColorDrawable(
						categories.get(i).getColorValue()));
				LinearLayout.LayoutParams lprm = new LinearLayout.LayoutParams(width, height);
				lprm.setMarginStart(margin);
				lprm.setMarginEnd(margin);
				icon.addView(categoryDot, lprm);
			}
		}

	}

	/**
	 * The inline view and the dot icons are used in turn: the inline view is hidden whenever dots
	 * are enabled or the row has no categories.
	 */
	private void bindInlineCategories(ItemViewHolder itemHolder, Cursor item) {

		ArrayList<CategoryValue> categories = readCategories(item);

		if (options.showCategoryIcons() || categories.isEmpty()) {
			itemHolder.categoriesView.setVisibility(View.GONE);
		} else {
			itemHolder.categoriesView.setup(categories);
		}
	}

	/**
	 * The graphics view is only set up when the option is on and at least one graphic is given;
	 * otherwise it is hidden.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void bindInlineGraphics(ArrayList<Pair<String, Long>> graphics, LruCache<String, Bitmap> inlineImages, ItemViewHolder itemHolder) {

		if (options.showInlineGraphics() && graphics != null && graphics.size() > 0) {
			itemHolder.graphicsView.setup(graphics, inlineImages);
		} else {
			itemHolder.graphicsView.setVisibility(View.GONE);
		}
	}

	/**
	 * A count of zero or less hides the whole badge rather than showing "0".
	 */
	private void bindCount(ItemViewHolder itemHolder, long count)
	{
		if (count > 0) {
			itemHolder.badgeContainer.setVisibility(View.VISIBLE);
			itemHolder.countView.setText(String.valueOf(count));
		} else {
			itemHolder.badgeContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds without a phone number and with SIM slot -1, so the SIM detail line stays hidden.
	 */
	@Override
	protected void bindItem(BBListView.ItemViewHolder itemHolder, DecorSet itemData, String primaryText, String secondaryText, String tertiaryText,
							long timestamp, String mimeType) {
		bindItemData(itemHolder, itemData, primaryText, secondaryText, tertiaryText, timestamp, mimeType, "" , -1);
	}

	protected InlineImageUtil getTextFitter(final Context context) {
		if (textFitter == null) {
			textFitter = InlineImageUtil.getInstance(context);
		}

		return textFitter;
	}

	/**
	 * Uses "timestamp_override" when the cursor has that column; otherwise "timestamp" must exist,
	 * or getColumnIndexOrThrow throws IllegalArgumentException, which bindListItem catches.
	 */
	protected long getTimestamp(final Cursor item) {
		final int overrideIndex = item
				.getColumnIndex("timestamp_override");
		final int columnIndex = overrideIndex == -1 ?
				item.getColumnIndexOrThrow("timestamp") : overrideIndex;
		return item.getLong(columnIndex);
	}

	/**
	 * Binds the avatar first, then the single Status1 icon, then the trailing layout with category
	 * dots and Status2 icons.
	 */
	protected void bindIcons(final Cursor item, final DecorSet itemData, final ItemViewHolder itemHolder, final String mimeType, final String phoneNumber) {
		bindPrimaryIcon(item, itemData, itemHolder, mimeType);
		bindStatusIcon(itemData, ElementSlot.Status1.getIndex(), itemHolder.statusIcon);
		bindTrailingLayout(item, itemData, phoneNumber, itemHolder.statusIconsContainer);
	}

	/**
	 * Shows the default avatar when the DecorSet has no icon for the primary slot.
	 */
	protected void bindPrimaryIcon(final Cursor item, DecorSet itemData, ItemViewHolder itemHolder, final String mimeType) {

		final ElementSlot slot = ElementSlot.PrimaryIcon;
		final Drawable contactIcon = getIcon(itemData, slot.getIndex(), 0);

		itemHolder.avatarView.setVisibility(View.VISIBLE);
		if (contactIcon == null) {
			itemHolder.avatarView.setImageResource(DrawableResources.default_avatar);
		} else {
			itemHolder.avatarView.setImageDrawable(contactIcon);
		}
		// The two remote-search row types keep their avatar out of accessibility; every other type
		// uses automatic handling.
		if ("vnd.android.cursor.item/vnd.bb.remote-search-fetch-more".equals(mimeType)
				|| "vnd.android.cursor.item/vnd.bb.remote-search-launch-item".equals(mimeType)) {
			itemHolder.avatarView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		} else {
			itemHolder.avatarView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
		}
		// When no description exists, the view keeps whatever description it had before.
		final String contextString = getItemDescription(itemData, slot.getIndex(), 0);
		if (contextString != null) {
			itemHolder.avatarView.setContentDescription(contextString);
		}
	}

	/**
	 * Shows only the slot's first icon; a slot with no entries hides the widget.
	 */
	protected void bindStatusIcon(DecorSet itemData, final int slot, ImageView widget) {
		final int count = getActionCount(itemData, slot);
		if (count > 0) {
			widget.setVisibility(View.VISIBLE);
			widget.setImageDrawable(getIcon(itemData, slot, 0));
			final String contextString = getItemDescription(itemData, slot, 0);
			if (contextString != null) {
				widget.setContentDescription(contextString);
			}
		} else {
			widget.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds one ImageView per entry of the Status2 slot. With no entries the layout's visibility is
	 * left as earlier steps set it.
	 */
	protected void bindStatusIcons(DecorSet itemData, LinearLayout statusIcons) {
		final int slot = ElementSlot.Status2.getIndex();
		final int count = getActionCount(itemData, slot);
		if (count > 0) {
			statusIcons.setVisibility(View.VISIBLE);
			int iconSize = context.getResources().getDimensionPixelSize(DimenResources.status_icon_size);
			for (int i = 0; i < count; i++) {
				final Drawable icon = getIcon(itemData, slot, i);
				final ImageView imageView = new ImageView(context);
				imageView.setImageDrawable(icon);
				final String str = getItemDescription(itemData, slot, i);
				if (str != null) {
					imageView.setContentDescription(str);
				}
				statusIcons.addView(imageView, new LinearLayout.LayoutParams(iconSize, iconSize));
			}
		}
	}

	/**
	 * Clearing and hiding must come first: each following step only adds children or makes the
	 * layout visible, so a later clear would drop the dots and icons just added.
	 */
	protected void bindTrailingLayout(Cursor item, DecorSet itemData, String phoneNumber, LinearLayout trailLayout) {
		trailLayout.removeAllViews();
		trailLayout.setVisibility(View.GONE);

		addCategoryIcons(item, trailLayout);
		bindStatusIcons(itemData, trailLayout);
		showIfNotEmpty(phoneNumber, trailLayout);
	}

	/**
	 * A non-empty phone number shows the layout even when no dot or icon was added.
	 */
	protected void showIfNotEmpty(String phoneNumber, LinearLayout trailLayout) {
		if (!TextUtils.isEmpty(phoneNumber)) {
			trailLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Restores the colors and visibility that earlier binds may have changed on a recycled holder.
	 */
	protected void resetViews(ItemViewHolder holder) {

		holder.primaryText.setTextColor(primaryColor);
		holder.secondaryText.setTextColor(secondaryColor);
		holder.detailText.setTextColor(secondaryColor);
		holder.detailText.setVisibility(View.GONE);
		holder.actionView.setVisibility(View.VISIBLE);
		holder.accentText.setTextColor(tertiaryColor);
		holder.accentText.setVisibility(View.GONE);
		holder.rootView.setVisibility(View.VISIBLE);
		holder.graphicsView.setVisibility(View.GONE);
	}

	/**
	 * Reads bits from "priority_state": 1 and 2 each enable the color, but bit 4 suppresses it.
	 * For example flags 3 give priorityColor, while 5 or 4 give 0.
	 */
	protected void bindPriorityIndicator(Cursor item, ItemViewHolder holder) {
		int colorValue = 0;

		if (options.showPriorityIndicator()) {
			int index = item.getColumnIndex("priority_state");
			if (index >= 0) {
				final long flags = item.getLong(index);
				final boolean hasDueDate = (flags & 2L) != 0L;
				final boolean followUpFlagged = (flags & 1L) != 0L;
				final boolean hasPriority = (flags & 4L) != 0L;
				if (hasDueDate || followUpFlagged) {
					if (!hasPriority) {
						colorValue = priorityColor;
					}
				}
			}
		}

		// A color of 0 hides the indicator.
		holder.setPriorityColor(colorValue);
	}

	/**
	 * Holders of other types are skipped. The text rows are filled in four steps: the placeholder
	 * for empty mail fields, the SIM detail line, the primary and secondary views, and then
	 * bindSecondaryLine or a plain primary text, followed by style and accessibility.
	 */
	protected void bindItemData(BBListView.ItemViewHolder itemHolder, DecorSet itemData, String primaryText, String secondaryText, String tertiaryText,
								final long timestamp, final String mimeType, final String phoneNumber, final int simSlot) {

		if (!(itemHolder instanceof ItemViewHolder)) {
			return;
		}

		final boolean outgoingMail = this.options.isOutgoing();

		final ItemViewHolder holder = (ItemViewHolder) itemHolder;
		primaryText = nullToEmpty(primaryText);
		secondaryText = nullToEmpty(secondaryText);
		tertiaryText = nullToEmpty(tertiaryText);
		final String phone = nullToEmpty(phoneNumber);

		// For mail rows, incoming items with an empty primary field and outgoing items with an
		// empty secondary field show the placeholder.
		if (mimeType.equals("vnd.android.cursor.item/vnd.bb.email-message")
				|| mimeType.equals("vnd.android.cursor.item/vnd.bb.email-conversation")) {
			if (primaryText.isEmpty() && !outgoingMail) {
				primaryText = emptyPlaceholder;
			} else if (secondaryText.isEmpty() && outgoingMail) {
				secondaryText = emptyPlaceholder;
			}
		}

		// The second text row holds the secondary text and, if present, the tertiary text.
		//
		final StringBuffer temp = sharedBuilder;
		// The buffer is static and shared, so it is cleared before use and read into a String
		// before anything else can reuse it.
		temp.setLength(0);

		temp.append(secondaryText);
		// "Bob" with "Hi" becomes "Bob - Hi"; an empty secondary drops the tertiary text, and
		// blank tertiary text adds nothing.
		if (temp.length() > 0 && !tertiaryText.trim().isEmpty()) {
			temp.append(" - ");
			temp.append(tertiaryText);
		}
		final String secondaryRenderText = temp.toString();

		final boolean isSmsItem = mimeType.equals("vnd.android-dir/mms-sms") || mimeType.equals("vnd.android-dir/mms-sms-conversation");

		final boolean isIncomingSMS = isSmsItem && !outgoingMail;

		final boolean isOutgoingSMS = isSmsItem && outgoingMail;

		final boolean isCall = mimeType.equals("vnd.android.cursor.item/calls")
				|| mimeType.equals("vnd.android.cursor.dir/vnd.blackberry.callGroup");

		// The phone number line only appears on dual-SIM devices, for SMS or call rows, when a
		// number is known.
		if (selectionEnabled && (isSmsItem || isCall) && !phone.isEmpty()) {

			holder.detailText.setText(getTextFitter(context).fromHtml(phone, holder.detailText.getTextSize()));
			holder.detailText.setVisibility(View.VISIBLE);
			final Resources res = context.getResources();
			// simSlot holds the SIM's icon tint (getSimSlot); without one (-1), the dark secondary
			// text color is used.
			final int slotColor = (simSlot == -1) ? res.getColor(BackgroundResources.secondary_text_dark) : simSlot;
			holder.detailText.setTextColor(slotColor);

		} else {
			holder.detailText.setVisibility(View.GONE);
		}

		// The four branches cover both fields set, only primary, only secondary (shown in the
		// primary view) and neither. A hidden secondary view is INVISIBLE rather than GONE, so it
		// keeps its space.
		if (!primaryText.isEmpty() && !secondaryText.isEmpty()) {
			holder.primaryText.setText(isIncomingSMS ? getTextFitter(context).fromHtml(primaryText, holder.primaryText.getTextSize())
					: primaryText);
			holder.secondaryText
					.setText(isOutgoingSMS ? getTextFitter(context).createSpannable(secondaryRenderText, holder.secondaryText.getTextSize())
							: secondaryRenderText);
			holder.secondaryText.setVisibility(View.VISIBLE);
		} else if (!primaryText.isEmpty() && secondaryText.isEmpty()) {
			holder.primaryText.setText(isIncomingSMS ? getTextFitter(context).fromHtml(primaryText, holder.primaryText.getTextSize())
					: primaryText);
			holder.secondaryText.setVisibility(View.INVISIBLE);
		} else if (primaryText.isEmpty() && !secondaryText.isEmpty()) {
			holder.primaryText.setText(isOutgoingSMS ? getTextFitter(context).createSpannable(secondaryRenderText, holder.primaryText.getTextSize())
					: secondaryRenderText);
			holder.secondaryText.setVisibility(View.INVISIBLE);
		} else {
			holder.primaryText.setText("");
			holder.secondaryText.setVisibility(View.INVISIBLE);
		}

		// Conversations and all incoming items get the ellipsized line from bindSecondaryLine;
		// outgoing single items get the plain primary text, replacing any spannable set above.
		if (mimeType.endsWith("conversation")) {
			bindSecondaryLine(holder, primaryText, secondaryText, outgoingMail);
		} else if (!outgoingMail) {
			bindSecondaryLine(holder, primaryText, secondaryText, outgoingMail);
		} else {
			holder.primaryText.setText(primaryText);
		}

		// Remote-search rows hide the action view; all other rows get their date fields bound.
		if (mimeType.equals("vnd.android.cursor.item/vnd.bb.remote-search-fetch-more")
				|| mimeType.equals("vnd.android.cursor.item/vnd.bb.remote-search-launch-item")) {
			holder.actionView.setVisibility(View.INVISIBLE);
		} else {
			bindAccountBadge(timestamp, holder);

		}

		final ElementSlot slot = ElementSlot.PrimaryText;
		TextStyleBuilder coloring = getTextStyle(itemData, slot.getIndex());
		// Flag 4 of the primary text style selects bold; without a style or without that flag the
		// default typeface is set again for recycled views.
		if (coloring != null && coloring.hasFlag(4)) {
			holder.primaryText.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			holder.primaryText.setTypeface(Typeface.DEFAULT);
		}
		// A non-zero level is used as a text color, overriding the color set in resetViews.
		if (coloring != null && coloring.getLevel() != 0) {
			holder.primaryText.setTextColor(coloring.getLevel());
		}
		final String primaryContext = getItemDescription(itemData, slot.getIndex(), 0);
		if (primaryContext != null) {
			// The description is followed by the text currently shown in the view.
			holder.primaryText.setContentDescription(primaryContext + " " + holder.primaryText.getText());
		}

		coloring = getTextStyle(itemData, ElementSlot.SecondaryText.getIndex());
		if (coloring != null && coloring.getLevel() != 0) {
			holder.secondaryText.setTextColor(coloring.getLevel());
		}


	}
	/**
	 * Fills the time, day and date views from the timestamp.
	 */
	protected void bindAccountBadge(long timestamp, ItemViewHolder holder) {
		DateFormatUtils.bindDate(context, timestamp, holder.timeText, holder.dayText, holder.dateText);
	}

	@Override
	public Object createViewHolder(View viewRoot) {
		// Keeps the most recently created holder in currentHolder.
		return currentHolder = new ItemViewHolder(viewRoot, context);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Only the priority color key is handled; other preference changes are ignored.
		if ("pk_priority_indicator_color".equals(key)) {
			priorityColor = sp.getInt(key, DisplayUtils.getAccentColor(context));
		}
	}

	@Override
	public int getLayoutResId(Cursor cursor, boolean read, boolean starred) {
		// Picks one of eight layouts: alternate or standard, each split by read and starred state.
		if (options.useAlternateLayout())
		{
			if (read && starred) {
				return LayoutResources.alternate_read_starred;
			} else if (read) {
				return LayoutResources.alternate_read;
			} else if (starred) {
				return LayoutResources.alternate_starred;
			} else {
				return LayoutResources.alternate_default;
			}
		}
		else
		{
			if (read && starred) {
				return LayoutResources.standard_read_starred;
			} else if (read) {
				return LayoutResources.standard_read;
			} else if (starred) {
				return LayoutResources.standard_starred;
			} else {
				return LayoutResources.standard_default;
			}
		}
	}

	@Override
	protected TextView getTextView(BBListView.ItemViewHolder itemHolder, boolean primary) {
		// Returns the primary view when the flag is true and the secondary view otherwise, or null
		// for holders of other types.
		return (!(itemHolder instanceof ItemViewHolder))? null : (primary)? ((ItemViewHolder)itemHolder).primaryText : ((ItemViewHolder)itemHolder).secondaryText;
	}

	@Override
	public void bindCursor(Cursor cursor, Object viewHolder) {
		// Binds as unread and unstarred, without inline images or an image cache.
		bindListItem(cursor, viewHolder, false, false, null, null);
	}

	/**
	 * Reads the row, binds the text (right away or after a layout pass), then the icons, priority,
	 * account subscription, categories, graphics and visitor. Any IllegalArgumentException,
	 * including a missing column or a NumberFormatException, ends this bind at the point it is
	 * thrown.
	 */
	@Override
	public void bindListItem(Cursor item, Object viewHolder, boolean isRead, boolean isStarred, ArrayList<Pair<String, Long>> images, LruCache<String, Bitmap> cache) {

		try {

			if (!(viewHolder instanceof ItemViewHolder)) {
				return;
			}

			boolean outgoingMail = options.isOutgoing();
			String primaryText = null;
			String secondaryText = null;
			String accent = null;
			ItemViewHolder itemHolder = (ItemViewHolder) viewHolder;
			itemHolder.isRead = isRead;
			itemHolder.isStarred = isStarred;

			if (selectionEnabled) {
				itemHolder.detailText.setVisibility(View.GONE);
			}
			// Must run before any binding so that the binds below start from default colors and
			// visibility.
			resetViews(itemHolder);

			// Incoming items show the "secondary_text" column first; outgoing items keep the
			// column order.
			String primaryColumn = outgoingMail ? "primary_text" : "secondary_text";
			String secondaryColumn = outgoingMail ? "secondary_text" : "primary_text";

			primaryText = nullToEmpty(item.getString(item
					.getColumnIndexOrThrow(primaryColumn)));
			secondaryText = nullToEmpty(item.getString(item
					.getColumnIndexOrThrow(secondaryColumn)));
			accent = nullToEmpty(item.getString(item
					.getColumnIndexOrThrow("tertiary_text")));
			// A non-numeric account id throws NumberFormatException, which is an
			// IllegalArgumentException and is caught below.
			final long account = Long.parseLong(item.getString(item
					.getColumnIndexOrThrow("account_id")));
			String mimeType = item.getString(item
					.getColumnIndexOrThrow("mime_type"));
			final long state = item.getLong(item
					.getColumnIndexOrThrow("state"));
			final long timestamp = getTimestamp(item);

			String phoneNumber = "";
			int simSlot = -1;
			if (selectionEnabled) {
				JSONObject json = parseSystemExtras(item);

				if (json != null) {
					try {
						// A missing key throws JSONException and is logged; a non-numeric id
						// throws NumberFormatException, which ends the whole bind through the
						// outer catch.
						String subscriptionId = json.getString("subscription_id");
						if (subscriptionId != null) {
							int id = Integer.parseInt(subscriptionId);
							phoneNumber = getPhoneNumber(context, id);
							simSlot = getSimSlot(context, id);
						}
					} catch (JSONException e) {
						Logger.error("StandardListItemHandler", "Error parsing subscription id from extras JSON (%s)", e.getMessage());
					}
				}
			}

			phoneNumber = nullToEmpty(phoneNumber);

			long primaryCount = 0;
			DecorSet itemData = null;

			// Only conversation rows carry "primary_count".
			if (mimeType.endsWith("conversation")) {
				primaryCount = item.getLong(item
						.getColumnIndexOrThrow("primary_count"));

				if (primaryCount == 1) {
					if (outgoingMail) {
						// Remove count from To: field
						primaryText = primaryText.substring(primaryText
								.indexOf(",") + 1);
					}
				}
			}

			// Read once before binding, so the choice below does not change if the width is set
			// during this call.
			final boolean reformat = sAvatarWidth == 0;

			if (mimeType
					.equals("vnd.android.cursor.item/vnd.bb.email-conversation")) {
				// A conversation with one message is bound as a plain message, or as a meeting
				// when any bit of the state mask is set, and shows no count badge.
				if (primaryCount == 1) {
					// Conversation holds a single message
					mimeType = "vnd.android.cursor.item/vnd.bb.email-message";
					if ((state & 0x3c001000L) != 0) {
						mimeType = "vnd.android.cursor.item/vnd.bb.meeting-message";
					}
					itemData = createItemData(context, account, mimeType, 0, (int) state);
					itemHolder.badgeContainer.setVisibility(View.GONE);
				} else {
					// Multiple messages in conversation
					long secondaryCount = item
							.getLong(item
									.getColumnIndexOrThrow("secondary_count"));
					bindCount(itemHolder, secondaryCount);
				}
			} else {
				itemHolder.badgeContainer.setVisibility(View.GONE);
			}

			// Covers multi-message conversations and every other mime type.
			if (itemData == null) {
				itemData = createItemData(context, account, mimeType, 0, state);
			}

			// When binding is deferred, the icons and other parts below are still bound at once;
			// only the text waits for the layout pass.
			if (reformat) {

				measureThenBind(itemHolder, itemData, primaryText, secondaryText,
						accent, timestamp, mimeType, phoneNumber, simSlot);
			} else {
				bindItemData(itemHolder, itemData, primaryText, secondaryText,
						accent, timestamp, mimeType, phoneNumber, simSlot);
			}

			bindIcons(item, itemData, itemHolder, mimeType, phoneNumber);
			bindPriorityIndicator(item, itemHolder);
			// Subscribes the holder to values for the account; onValueChanged then draws the
			// thread indicator.
			ProfileValueObserver.getInstance(context).subscribe(account, itemHolder);
			bindInlineCategories(itemHolder, item);
			bindInlineGraphics(images, cache, itemHolder);
			// The visitor runs last, so its styles override those set by the binds above.
			final CursorVisitor visitor = VisitorRegistry.getVisitor(context, item);
			if (visitor != null) {
				itemHolder.applyVisitor(visitor);
			}

		} catch (IllegalArgumentException e) {
			Logger.error("StandardListItemHandler", "IllegalArgumentException", e);
		}
	}

	protected String nullToEmpty(String value) {
		return value == null ? "" : value;
	}


	/**
	 * Holds the row's views, looked up once, and reacts to account colors, swipe settings and
	 * selection edges. isRead and isStarred are set by bindListItem and read by setEdges.
	 */
	public static class ItemViewHolder extends BBListView.ItemViewHolder
			implements SwipeActionListener, ProfileValueObserver.ValueListener, BBListView.RowEdgeListener {
		private int indentPx;
		public View rootView;
		public TextView primaryText;
		public TextView secondaryText;
		public TextView detailText;
		public TextView accentText;
		public View actionView;
		public TextView timeText;
		public TextView dateText;
		public TextView dayText;
		public ImageView avatarView;
		public RelativeLayout badgeContainer;
		public TextView countView;
		public LinearLayout statusIconsContainer;
		public LinearLayout extraIconsContainer;
		public ImageView statusIcon;
		public View threadIndicator;
		public ImageView priorityIcon;
		public SwipeLayout swipeLayout;
		public InlineCategoriesView categoriesView;
		public InlineGraphicsView graphicsView;
		private MultiSelectHighlightableLayout selectionLayout;
		public boolean isRead = false;
		public boolean isStarred = false;

		public ItemViewHolder(View view, Context context) {
			super(view);

			// The indent is rounded to whole pixels and used as the start margin when the thread
			// indicator is shown.
			indentPx = Math.round(context.getResources().getDimension(
					DimenResources.thread_indicator_margin));
			rootView = itemView.findViewById(IdResources.root_view);

			primaryText = itemView.findViewById(IdResources.primary_text);
			secondaryText = itemView.findViewById(IdResources.secondary_text);
			detailText = itemView.findViewById(IdResources.detail_text);
			accentText = itemView.findViewById(IdResources.accent_text);
			actionView = itemView.findViewById(IdResources.action_view);
			timeText = itemView.findViewById(IdResources.time_text);
			dateText = itemView.findViewById(IdResources.date_text);
			dayText = itemView.findViewById(IdResources.day_text);
			avatarView = itemView.findViewById(IdResources.avatar_view);
			badgeContainer = itemView.findViewById(IdResources.badge_container);
			countView = itemView.findViewById(IdResources.count_view);
			statusIconsContainer = itemView.findViewById(IdResources.status_icons_container);
			extraIconsContainer = itemView.findViewById(IdResources.extra_icons_container);
			statusIcon = itemView.findViewById(IdResources.status_icon);
			threadIndicator = itemView.findViewById(IdResources.thread_indicator);
			priorityIcon = itemView.findViewById(IdResources.priority_icon);
			swipeLayout = itemView.findViewById(IdResources.swipe_layout);
			// The holder listens to the swipe layout's activated state.
			swipeLayout.setActivatedStateListener(this);
			categoriesView = itemView.findViewById(IdResources.categories_view);
			graphicsView = itemView.findViewById(IdResources.graphics_view);
			selectionLayout = itemView.findViewById(IdResources.selection_layout);
		}

		@Override
		public void onValueChanged(long account, int color) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView
					.getLayoutParams();

			if (sCompact) {
				threadIndicator.setVisibility(View.GONE);
				params.setMarginStart(0);
			} else {
				threadIndicator.setVisibility(View.VISIBLE);
				threadIndicator.setBackgroundColor(color);
				params.setMarginStart(indentPx);
			}

			rootView.setLayoutParams(params);
		}

		/**
		 * Only TextViewVisitor is supported; it styles six of the text views. Other visitor types
		 * are logged and ignored.
		 */
		public void applyVisitor(CursorVisitor cv) {
			if (cv instanceof TextViewVisitor) {
				TextViewVisitor visitor = (TextViewVisitor) cv;
				visitor.styleAsHighlighted(primaryText);
				visitor.styleAsMuted(secondaryText);
				visitor.styleAsUnread(detailText);
				visitor.styleAsDimmed(accentText);
				visitor.styleAsStarred(timeText);
				visitor.styleAsDraft(dayText);
			} else {
				Logger.error("StandardListItemHandler", "cannot accept non StandardListItemVisitor");
			}
		}

		public void setPriorityColor(int color) {
			// Zero means no indicator; any other value tints the icon with SRC_IN.
			if (color == 0) {
				priorityIcon.setVisibility(View.GONE);
			} else {
				priorityIcon.setVisibility(View.VISIBLE);
				priorityIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}

		@Override
		public void setSwipeCancelAction(boolean canceled) {
			swipeLayout.setPerformActionOnCancel(canceled);
		}

		@Override
		public void setEdges(final boolean showSelection, final boolean showUnreadEdge, final boolean showTrailingEdge) {
			// The unread edge is only drawn for unread rows and the trailing edge only for
			// unstarred rows, using the flags stored by bindListItem.
			if (showSelection) {
				selectionLayout.setSelectionState(showUnreadEdge && !isRead, showTrailingEdge && !isStarred);
			} else {
				selectionLayout.clearSelectionState();
			}
		}

		@Override
		public void setSwipeListener(SwipeLayout.SwipeListener listener, Object viewHolder) {
			swipeLayout.bind(listener, viewHolder);
		}

		@Override
		public void setSwipeEnabled(boolean state) { swipeLayout.setSwipeEnabled(state); }

		/**
		 * Locking maps to enabling or disabling the right swipe; setSwipeDismissEnabled maps to
		 * the left swipe.
		 */
		@Override
		public void setSwipeLocked(boolean state) { swipeLayout.setRightSwipeEnabled(state); }

		@Override
		public void setSwipeDismissEnabled(boolean state) { swipeLayout.setLeftSwipeEnabled(state); }

	}
}
