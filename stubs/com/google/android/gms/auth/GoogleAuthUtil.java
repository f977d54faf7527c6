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
		if (accountName == null || accountName.length() == 0)
			throw new GoogleAuthException("BadUsername");
		try {
			// the authenticator answers with a token, or with an Intent for the user to act on
			Bundle result = AccountManager.get(context).getAuthToken(
					new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope, null, false, null, null)
					.getResult();
			String token = result.getString(AccountManager.KEY_AUTHTOKEN);
			if (token != null && token.length() > 0)
				return token;
			Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
			if (intent != null)
				throw new UserRecoverableAuthException("NeedPermission", intent);
			throw new GoogleAuthException("No auth token for " + accountName);
		} catch (OperationCanceledException ex) {
			throw new GoogleAuthException("Canceled");
		} catch (AuthenticatorException ex) {
			throw new GoogleAuthException(String.valueOf(ex.getMessage()));
		}
	}

	public static void invalidateToken(Context context, String token) {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
