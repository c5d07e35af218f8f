package com.google.android.gms.ads;

import android.util.Log;

/**
 * Stand-in for the ads library's request: it asks for nothing.
 */
public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			Log.i("AdRequest", "build");
			return new AdRequest();
		}
	}
}
