package app.compose;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.message.service.MessageBodyValue;

import java.util.List;

import app.conversation.ConversationMessage;
import app.html.HtmlOptimizer;
import app.log.LogTag;
import app.log.Logger;
import app.messageutil.MessageCryptoHelper;
import app.resources.StringIds;
import app.resources.ZoomValues;
import menu.MenuService;

/**
 * Static methods for managing message body text.
 */
public final class MessageBodyHelper {

  private static final String logTag = LogTag.getTag();

  /**
   * Gets a flagged message body, if available, based on the attached file, state information,
   * and the provided {@code messageBodyValue}.
   *
   * @param context            Application context.
   * @param messageId          ID of this message.
   * @param messageBodyValue   Message body information.
   * @param maximumCharacters How many characters to include with flag if the message body should be populated
   *                           from a file; {@link Integer#MAX_VALUE} means all characters.
   * @return A labeled flag that contains the message body and whether the character limit was
   * reached.
   * @see MessageBodyReader#readBodyTextLimited(String, Context, int)
   */
  public static LabeledFlag getMessageBody(final Context context,
      final long messageId,
      final MessageBodyValue messageBodyValue,
      final int maximumCharacters) {
    // The state is read first because both the secure-send check and the placeholder text depend
    // on it. A message that is not found gives state 0.
    final long state = MessageBodyReader.getMessageState(context, messageId);

    // This stays null unless placeholder text applies. When there is neither a placeholder nor a
    // body value, null is returned.
    LabeledFlag labeledFlag = null;
    // A message that requires secure send gets placeholder text instead of its body, even when a
    // body exists.
    if (MessageCryptoHelper.requiresSecureSend(context, messageId, state)) {
      labeledFlag = new LabeledFlag(getNoBodyText(context, state), false);
    }

    // Load the message body if there is one and the message may be shown.
    return labeledFlag == null && messageBodyValue != null
        ? loadMessageBody(context, messageId, messageBodyValue, maximumCharacters) : labeledFlag;
  }

  /**
   * Loads the message body using either a plain text or HTML content depending on the message's type.
   *
   * @param context          Application context.
   * @param messageId        ID of the message.
   * @param messageBodyValue Message body information.
   * @param maximumCharacters How many characters to include with flag if the message body should be populated
   *                           from a file; {@link Integer#MAX_VALUE} means all characters.
   * @return A labeled flag that contains the message body and whether the character limit was
   * reached.
   * @see MessageBodyReader#readBodyTextLimited(String, Context, int)
   */
  private static LabeledFlag loadMessageBody(final Context context,
      final long messageId,
      final MessageBodyValue messageBodyValue,
      final int maximumCharacters) {

    LabeledFlag labeledFlag = MessageBodyReader.readBodyTextLimited(messageBodyValue.bodyUri, context, maximumCharacters);

    // Empty text is returned as read, with no conversion.
    if (!TextUtils.isEmpty(labeledFlag.text)) {
      // Plain text is converted to HTML, and HTML whose state bit 2 is clear gets optimized. HTML
      // that is already optimized passes through unchanged. The labeled flag is changed in place.
      if (messageBodyValue.isPlainType()) {
        labeledFlag.text = toHtml(labeledFlag.text);
      } else if ((messageBodyValue.state & 2) == 0) {
        Logger.debug(logTag, "Message body (id:%d) not optimized yet", messageBodyValue.rowId);
        labeledFlag.text = HtmlOptimizer.optimize(labeledFlag.text, messageId);
      }
    }
    return labeledFlag;
  }

  /**
   * Creates an Intent that should be triggered when the user opens the given item. This method
   * returns the intent of the first matching menu item, or else a view or compose intent for the
   * item's URI and MIME type.
   *
   * @param context     Application context.
   * @param attachment Item to open.
   * @return An intent to open the item.
   */
  public static Intent createOpenIntent(final Context context,
      final ConversationMessage attachment) {
    final String mimeType = attachment.mimeType;
    final Uri contentUri = attachment.entityUri;
    final long attachmentState = attachment.getState();

    final RequestedItem requestedItem = new RequestedItem(contentUri, mimeType, attachmentState, attachment.accountId);
    final MenuService menuService = new MenuService();
    menuService.addRequestedItem(requestedItem);

    // The first matching menu item wins. The fallback intent is built only when none match.
    final List<MenuItemDetails> menuItems = menuService.getMenuItemsWithFlags(context, 8);
    if (menuItems != null && menuItems.size() > 0) {

      // Use the intent of the first matching menu item.
      return menuItems.get(0).getIntent();
    } else {

      long accountId = attachment.accountId;
      boolean compose = attachment.isStateBit0();

      final Intent intent = new Intent();
      intent.setDataAndType(contentUri, mimeType);
      // The item decides between the compose action and a plain view of its URI and type.
      intent.setAction(compose ? "com.garrobex.email.COMPOSE" : Intent.ACTION_VIEW);
      intent.putExtra("account_id", accountId);
      return intent;
    }
  }

  /**
   * Gets the text to use in place of a message body that is not loaded.
   *
   * @return HTML text that will be rendered on the screen as the message body.
   */
  private static String getNoBodyText(Context context, long messageState) {
    int stringResource = StringIds.no_body_text;
    // The lowest state bit selects the expunged variant of the text.
    boolean isExpunged = MessageBodyReader.isStateFlagSet(messageState);
    if (isExpunged) {
      stringResource = StringIds.no_body_text_expunged;
    }
    return toHtml(context.getResources().getString(stringResource));
  }

  /**
   * Applies the text zoom according to the acquired values from {@code resources} to the given {@code webSettings}.
   *
   * @param resources   Resources for the active context.
   * @param webSettings Configuration settings for a web view.
   */
  public static void applyTextZoom(final Resources resources, final WebSettings webSettings) {
    Configuration configuration = resources.getConfiguration();

    // Scale the text zoom by the configured ratio and the font scale.
    float fontScale = configuration.fontScale;

    int fontNumerator = resources.getInteger(ZoomValues.numerator);
    int fontDenominator = resources.getInteger(ZoomValues.denominator);

    int currentFontSize = webSettings.getTextZoom();
    // Multiplying before dividing keeps integer precision. Zoom 100 with 3/2 gives 150, whereas
    // dividing first would multiply by 1.
    currentFontSize = currentFontSize * fontNumerator / fontDenominator;
    // The compound assignment truncates to int: 150 × 1.15 = 172.5 becomes 172. Each call scales
    // the current zoom, so repeated calls compound.
    currentFontSize *= fontScale;

    webSettings.setTextZoom(currentFontSize);
  }

  /**
   * Performs a one-way conversion from plain text to HTML.
   *
   * @param plainText Plain text.
   * @return HTML translated from plain text.
   */
  private static String toHtml(final String plainText) {
    // A null text becomes an empty string before conversion.
    SpannableString spannableString = new SpannableString(plainText == null ? "" : plainText);
    return Html.toHtml(spannableString);
  }
}
