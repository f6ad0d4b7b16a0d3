// Stand-in for Google+'s Plus API: the account of a signed-in player; the only sign-in there is
// the one test code grants through GameHelper's stand-in, with this fixed account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
	public static final class AccountApi {
		public static String getAccountName(GoogleApiClient client) {
			return "player@example.com";
		}
	}
}
