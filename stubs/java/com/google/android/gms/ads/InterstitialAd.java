package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the ads library's interstitial: it loads a blank ad at once, with no network, and
 * show() shows it once, then closes it on the main thread, telling its listener.
 */
public class InterstitialAd {
	private static final String TAG = "InterstitialAd";

	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
		Log.i(TAG, "InterstitialAd");
	}

	public void setAdUnitId(String adUnitId) {
		Log.i(TAG, "setAdUnitId " + adUnitId);
	}

	public void setAdListener(AdListener adListener) {
		Log.i(TAG, "setAdListener " + adListener);
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		Log.i(TAG, "loadAd");
		loaded = true;
	}

	public boolean isLoaded() {
		Log.i(TAG, "isLoaded " + loaded);
		return loaded;
	}

	/**
	 * Loading ends within loadAd, so it is never in flight.
	 */
	public boolean isLoading() {
		Log.i(TAG, "isLoading false");
		return false;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		Log.i(TAG, "show");
		loaded = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "closed");
				if (adListener != null) {
					adListener.onAdClosed();
				}
			}
		});
	}
}
