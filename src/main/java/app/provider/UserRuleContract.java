/*
 * Content URIs, projections and selections for user-created rules. The column arrays are subsets
 * of the full column list for summary, sender and enabled queries. Each selection is an equality
 * match bound through "?" arguments.
 */
package app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class UserRuleContract implements BaseColumns {
	public static final Uri userRuleUri = Uri.parse("content://com.garrobex.analytics/" + "usercreatedrule");
	public static final Uri userRuleNotifierUri = Uri.parse("content://com.garrobex.analytics.notifier/" + "usercreatedrule");
	public static final String[] columns;
	public static final String[] summaryColumns;
	public static final String[] senderColumns;
	public static final String[] enabledColumns;
	public static final String[] enabledSummaryColumns;
	public static final String recipientSelection;
	public static final String name_selection;
	public static final String rule_selection;

	static {
		columns = new String[]{"_id", "name", "enabled", "account_id", "account_name", "visible", "is_level_1", "sender", "recipient", "subject", "importance", "sent_directly_to_me", "cc_to_me", "enterprise", "folder_id", "sent_only_to_me", "has_attachment", "treat_as_priority"};
		summaryColumns = new String[]{"_id", "name", "account_id", "account_name"};
		senderColumns = new String[]{"name", "account_id", "account_name", "sender"};
		enabledColumns = new String[]{"name", "account_id", "account_name", "enabled"};
		enabledSummaryColumns = new String[]{"_id", "name", "account_id", "account_name", "enabled"};
		recipientSelection = String.format("%s = ?", "recipient");
		name_selection = String.format("%s = ?", "name");
		// Takes four arguments in the order name, account_id, account_name, sender, which is the
		// same order as senderColumns. A row's values read with that projection can therefore be
		// passed straight through as selection arguments.
		rule_selection = String.format("%s = ? AND %s = ? AND %s = ? AND %s = ?", "name", "account_id", "account_name", "sender");
	}
}
