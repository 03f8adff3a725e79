package com.weldarix.android.account;

import com.weldarix.android.entity.Account;

/**
 * Both methods get copies of the accounts.
 */
public interface AccountListener {

	void onAccountUpdated(Account oldAccount, Account newAccount);

	/**
	 * Called when a downloaded account turns activated.
	 */
	void onAccountActivated(Account account);
}
