// Stand-in for Google Play services' GoogleApiClient: only the handle the games and plus
// stand-ins take; it connects nowhere (GameHelper's stand-in decides about sign-in).
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
