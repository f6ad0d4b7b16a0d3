// Stand-in for Google Play games' BaseGameUtils GameHelper: never signed in; every sign-in
// (user-initiated, or on start while connect-on-start is set) fails and reports onSignInFailed.
// Test code alone may set signInSucceeds; then sign-in succeeds and reports onSignInSucceeded.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	// test switch, false by default; nothing in main code sets it
	public static boolean signInSucceeds = false;

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private static GameHelper sInstance = null;
	private GameHelperListener mListener = null;
	private GoogleApiClient mApiClient = new GoogleApiClient();
	private boolean mConnected = false;
	private boolean mConnectOnStart = true;

	public static void initSession(Activity act, GameHelperListener listener) {
		sInstance = new GameHelper();
		sInstance.mListener = listener;
	}

	public static GameHelper getInstance() {
		return sInstance;
	}

	public void enableDebugLog(boolean enabled) {
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnecting() {
		return false;
	}

	public boolean isSignedIn() {
		return mConnected;
	}

	public GoogleApiClient getApiClient() {
		return mApiClient;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		mConnectOnStart = connectOnStart;
	}

	public void beginUserInitiatedSignIn() {
		connect();
	}

	public void signOut() {
		mConnected = false;
	}

	public void onStart(Activity act) {
		if (mConnectOnStart) {
			connect();
		}
	}

	public void onStop() {
		mConnected = false;
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	}

	private void connect() {
		mConnected = signInSucceeds;
		Log.d("GameHelper", mConnected ? "signed in" : "sign-in failed");
		if (mConnected) {
			mListener.onSignInSucceeded();
		} else {
			mListener.onSignInFailed();
		}
	}
}
