// Stand-in for Google Play services' sign-in, handing on to the platform's AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/**
 * Tokens come from android.accounts.AccountManager for the account of type "com.google" with the
 * given name; the scope string (e.g. "oauth2:https://www.googleapis.com/auth/drive") is passed on
 * as the auth token type. Must not be called on the main thread.
 */
public final class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil() {
	}

	@SuppressWarnings("deprecation")
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (context == null)
			throw new IllegalArgumentException("context is null");
		if (scope == null || scope.length() == 0)
			throw new IllegalArgumentException("scope is empty");
		AccountManager accountManager = AccountManager.get(context);
		Account account = findAccount(accountManager, accountName);
		if (account == null)
			throw new GoogleAuthException("BadUsername: no " + GOOGLE_ACCOUNT_TYPE
					+ " account named " + accountName);

		try {
			String token = accountManager.blockingGetAuthToken(account, scope, true);
			if (token != null && token.length() > 0)
				return token;

			// No token: blockingGetAuthToken drops the authenticator's result, so ask for it once
			// more (without a second notification) to see whether it wants the user to act.
			Bundle result = accountManager.getAuthToken(account, scope, null, false, null, null)
					.getResult();
			if (result != null) {
				token = result.getString(AccountManager.KEY_AUTHTOKEN);
				if (token != null && token.length() > 0)
					return token;
				Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
				if (intent != null)
					throw new UserRecoverableAuthException("NeedPermission", intent);
				String message = result.getString(AccountManager.KEY_ERROR_MESSAGE);
				if (message != null)
					throw new GoogleAuthException(message);
			}
			throw new GoogleAuthException("No auth token for " + accountName);
		} catch (OperationCanceledException ex) {
			throw new GoogleAuthException("Canceled", ex);
		} catch (AuthenticatorException ex) {
			throw new GoogleAuthException(String.valueOf(ex.getMessage()), ex);
		}
	}

	public static void invalidateToken(Context context, String token) {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}

	private static Account findAccount(AccountManager accountManager, String accountName) {
		if (accountName == null)
			return null;
		for (Account account : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (accountName.equals(account.name))
				return account;
		}
		return null;
	}
}
