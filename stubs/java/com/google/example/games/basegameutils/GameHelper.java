/*
 * Unlike the real helper, nothing connects: setup makes an empty client, onStop does nothing and
 * setShowErrorDialogs is ignored.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play Games' GameHelper and its sign-in: no service is reached. Sign-in starts a
 * sign-in screen for a result; RESULT_OK signs the player in, any other result leaves them out.
 */
public class GameHelper {
	public static final int CLIENT_GAMES = 1;

	private static final String TAG = "GameHelper";
	public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

	private final Activity activity;
	private final int signInRequestCode;
	private boolean connectOnStart = true;
	private int maxAutoSignInAttempts = 3;
	private int autoSignInAttempts;
	private boolean signedIn;
	private GoogleApiClient apiClient;

	public GameHelper(Activity activity, int clientsToUse, int signInRequestCode, int otherRequestCode) {
		Log.i(TAG, "GameHelper clients=" + clientsToUse + " signInRequestCode=" + signInRequestCode + " otherRequestCode=" + otherRequestCode);
		this.activity = activity;
		this.signInRequestCode = signInRequestCode;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		Log.i(TAG, "setConnectOnStart " + connectOnStart);
		this.connectOnStart = connectOnStart;
	}

	public void setMaxAutoSignInAttempts(int max) {
		Log.i(TAG, "setMaxAutoSignInAttempts " + max);
		maxAutoSignInAttempts = max;
	}

	public void setShowErrorDialogs(boolean show) {
		Log.i(TAG, "setShowErrorDialogs " + show);
	}

	public void setup(Object listener) {
		Log.i(TAG, "setup " + listener);
		apiClient = new GoogleApiClient();
	}

	/**
	 * With connect-on-start, tries sign-in by itself while attempts are left.
	 */
	public void onStart(Activity act) {
		Log.i(TAG, "onStart signedIn=" + signedIn);
		// Here every automatic try counts, and the count lives only in this object. The real
		// helper counts cancelled sign-ins and keeps that count across runs.
		if (connectOnStart && !signedIn && autoSignInAttempts < maxAutoSignInAttempts) {
			autoSignInAttempts++;
			startSignIn();
		}
	}

	public void onStop() {
		Log.i(TAG, "onStop");
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		Log.i(TAG, "onActivityResult requestCode=" + requestCode + " responseCode=" + responseCode);
		if (requestCode == signInRequestCode) {
			signedIn = responseCode == Activity.RESULT_OK;
			Log.i(TAG, signedIn ? "signed in" : "signed out");
		}
	}

	public void beginUserInitiatedSignIn() {
		Log.i(TAG, "beginUserInitiatedSignIn");
		startSignIn();
	}

	private void startSignIn() {
		activity.startActivityForResult(new Intent(ACTION_SIGN_IN), signInRequestCode);
	}

	public boolean isSignedIn() {
		Log.i(TAG, "isSignedIn " + signedIn);
		return signedIn;
	}

	public GoogleApiClient getApiClient() {
		Log.i(TAG, "getApiClient");
		return apiClient;
	}
}
