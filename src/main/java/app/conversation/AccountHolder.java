/*
 * Interface for objects that report validity and expose an AccountValue.
 */
package app.conversation;

import com.garrobex.message.service.AccountValue;

public interface AccountHolder {
	boolean isValid();

	AccountValue getAccount();
}
