/*
 * Wraps a libgdx AndroidAudio instance so native code can use it. The constructor creates the
 * instance and then registers this object with the native side. resume and pause pass lifecycle
 * events on to it, and destroy disposes it at most once. Music and sounds are made from file
 * handles through the same instance.
 */
package com.evsalia.wild.audio;

import android.content.Context;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.android.AndroidAudio;
import com.badlogic.gdx.files.FileHandle;

public final class AndroidAudioGlue {

	private final AndroidAudio androidAudio;
	/**
	 * This flag makes destroy idempotent, so a second call does not dispose the audio again.
	 */
	private boolean destroyed = false;

	public AndroidAudioGlue (Context context) {
		androidAudio = new AndroidAudio(context, 16);
		// Registration runs after androidAudio is assigned, so the field is already set by the
		// time the native side knows this object.
		nativeRegisterAndroidAudio();
	}

	public void resume () {
		androidAudio.resume();
	}
	public void pause () {
		androidAudio.pause();
	}
	public void destroy () {
		if (!destroyed) {
			androidAudio.dispose();
			destroyed = true;
		}
	}

	public Music newMusic(FileHandle data) {
		return androidAudio == null ? null : androidAudio.newMusic(data);
	}

	public Sound newSound(FileHandle data) {
		return androidAudio == null ? null : androidAudio.newSound(data);
	}

	native void nativeRegisterAndroidAudio ();
}
