/*
 * Wraps a libgdx AndroidInput attached to a SurfaceView, with the back and menu keys caught, and
 * exposes processEvents to drain queued input. The static native methods are the entry points that
 * hand touches and key events to native code. Touches carry integer coordinates plus a pointer
 * index, and keys carry a key code or a typed character.
 */
package com.evsalia.wild.input;

import android.view.SurfaceView;

import com.badlogic.gdx.backends.android.AndroidInput;

/**
 * Handles Android inputs (touches, keyboard) and feeds
 * them to the native application.
 */
public final class AndroidInputGlue {

	private final AndroidInput androidInput;
	
	public AndroidInputGlue (SurfaceView view)
	{
		androidInput = new AndroidInput(view);
		// Catching these keys keeps back and menu presses inside the application instead of
		// leaving them to the system's default handling.
		androidInput.setCatchBackKey(true);
		androidInput.setCatchMenuKey(true);
	}

	public void processEvents () {
		androidInput.processEvents();
	}

	public AndroidInput getInput () {
		return androidInput;
	}

	public static native void nativeTouchDown(int x, int y, int pointer);
	public static native void nativeTouchUp(int x, int y, int pointer);
	public static native void nativeTouchDragged(int x, int y, int pointer);
	public static native void nativeKeyDown(int keyCode);
	public static native void nativeKeyUp(int keyCode);
	public static native void nativeKeyTyped(char character);
}
