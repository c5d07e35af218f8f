package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's listener.
 */
public abstract class AdListener {
	public void onAdClosed() {
	}
}
