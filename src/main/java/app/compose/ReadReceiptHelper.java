package app.compose;

import android.content.Context;

import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.MessageValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.attributes.AccountAttributeStore;
import com.garrobex.emailviews.ui.compose.ComposeAccountValue;

/**
 * Read receipt helper.
 */
public class ReadReceiptHelper {

  /**
   * Gets the tracking attributes of an account, which include the read receipt settings.
   *
   * @param context Application context.
   * @param accountId ID of this account.
   * @return Account attributes for read receipts.
   */
  public static HashMap<String, AccountAttributeValue> getAccountAttributes(final Context context,
      final long accountId) {
    return AccountAttributeStore.getInstance(context).getAttributes("tracking", accountId);
  }

  /**
   * Checks whether or not read receipts are enabled through an account's attributes.
   *
   * @param context Used by {@link ReadReceiptHelper#getAccountAttributes(Context, long)} method to retrieve the attribute values.
   * @param account Account information that will be checked.
   * @return {@code true} if enabled; {@code false} otherwise.
   */
  private static boolean sendsReadReceipts(Context context, AccountValue account) {
    final HashMap<String, AccountAttributeValue> attributes = getAccountAttributes(context, account.id);

    final AccountAttributeValue accountAttributeValue = attributes.get("SendReadReceipts");
    // Missing attributes or null bytes count as disabled. Non-null bytes must hold at least one
    // byte, and only the first is compared, against 50.
    return accountAttributeValue != null && accountAttributeValue.valueBytes != null && accountAttributeValue.valueBytes[0] == 50;
  }

  /**
   * Filters the given items to those whose display name is one of the display names of the
   * accounts.
   *
   * @param accounts The list of accounts to match.
   * @param allMessages Array of all items to filter.
   * @param returnAllOnFailure If {@code true}, all items are returned unfiltered.
   * @return A list of items associated with the specified accounts or everything when specified.
   */
  public static List<ComposeAccountValue> filterAccounts(final List<ComposeAccountValue> accounts,
      final ComposeAccountValue[] allMessages, boolean returnAllOnFailure) {
    final List<ComposeAccountValue> filteredMessages = new ArrayList<>();
    final List<String> accountNames = new ArrayList<>();

    if (accounts != null) {
      // A null accounts list is treated as empty, so nothing matches unless returnAllOnFailure is
      // set.
      for (AccountValue accountValue : accounts) {
        accountNames.add(accountValue.displayName);
      }
    }
    for (int i = 0; i < allMessages.length; i++) {
      final String accountName = allMessages[i].displayName;
      // Matching uses the display name only, so items of different accounts that share a name are
      // all kept.
      final boolean containsAccount = accountNames.contains(accountName);
      // returnAllOnFailure bypasses matching entirely. The order of allMessages is kept either
      // way.
      if (returnAllOnFailure || containsAccount) {
        filteredMessages.add(allMessages[i]);
      }
    }
    return filteredMessages;
  }

  /**
   * Checks whether or not the specified message should trigger a read receipt.
   *
   * @param context Application context.
   * @param account Account information for the message.
   * @param message Details about the message itself.
   * @return {@code true} if a read receipt should be sent; {@code false} otherwise.
   */
  public static boolean shouldSendReadReceipt(Context context,
      AccountValue account,
      MessageValue message) {
    // Checks short-circuit in order, so the attribute store is queried only after the account and
    // message checks pass.
    return hasReadReceiptFlag(account) // Account has read receipt capability
        && !message.isStateBit7Clear()
        && message.isStateBit54()
        && sendsReadReceipts(context, account); // Option for sending read receipts is enabled
  }

  /**
   * Checks whether or not delivery receipts should be requested.
   *
   * @param attributes The attributes associated with the account loader.
   * @return {@code true} if a delivery receipt is requested; {@code false} otherwise
   */
  public static boolean requestsDeliveryReceipts(final HashMap<String, AccountAttributeValue> attributes) {
    final AccountAttributeValue accountAttributeValue = attributes.get("RequestDeliveryReceipts");
    // A missing attribute or null bytes mean not requested. Only the first byte is compared,
    // against 49 rather than the 50 used for sending.
    return accountAttributeValue != null &&
        accountAttributeValue.valueBytes != null &&
        accountAttributeValue.valueBytes[0] == 49;
  }

  /**
   * Checks whether or not read receipts should be requested.
   *
   * @param attributes The attributes associated with the account loader.
   * @return {@code true} if a read receipt is requested; {@code false} otherwise
   */
  public static boolean requestsReadReceipts(final HashMap<String, AccountAttributeValue> attributes) {
    final AccountAttributeValue accountAttributeValue = attributes.get("RequestReadReceipts");
    return accountAttributeValue != null &&
        accountAttributeValue.valueBytes != null &&
        accountAttributeValue.valueBytes[0] == 49;
  }

  /**
   * Checks whether or not the specific account is capable of processing requests for read receipts.
   *
   * @param account An account capable sending or receiving read receipts.
   * @return {@code true} if the account can handle requests; {@code false} otherwise.
   */
  public static boolean hasReadReceiptFlag(final AccountValue account) {
    // Read receipt capability bit
    return account != null && (account.capabilities & 0x800000000000L) > 0;
  }
}
