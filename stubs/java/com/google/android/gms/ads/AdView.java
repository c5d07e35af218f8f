/*
 * Unlike the real banner, loadAd checks neither the unit ID nor the size, and the ID is only
 * logged.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the ads library's banner: a grey box of the ad's size that loads no ad. Each call
 * is logged.
 */
public class AdView extends View {
	private static final String TAG = "AdView";

	private AdSize adSize = AdSize.BANNER;

	public AdView(Context context) {
		super(context);
		Log.i(TAG, "AdView");
		setBackgroundColor(Color.GRAY);
	}

	public void setAdSize(AdSize adSize) {
		Log.i(TAG, "setAdSize " + adSize);
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		Log.i(TAG, "setAdUnitId " + adUnitId);
	}

	public void loadAd(AdRequest request) {
		Log.i(TAG, "loadAd");
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void destroy() {
		Log.i(TAG, "destroy");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
	}
}
