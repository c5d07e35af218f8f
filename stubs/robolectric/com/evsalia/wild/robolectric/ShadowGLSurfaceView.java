package com.evsalia.wild.robolectric;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the GL thread, which Robolectric doesn't run: setRenderer starts a daemon thread
 * that, once the view is resumed and laid out, calls onSurfaceCreated and onSurfaceChanged once,
 * then onDrawFrame about 60 times a second while the view is resumed. No GL context is made.
 * Registered in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	@RealObject
	private GLSurfaceView view;
	private final Object lock = new Object();
	private boolean resumed;

	@Implementation
	protected void setRenderer(final GLSurfaceView.Renderer renderer) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				render(renderer);
			}
		}, "GLThread");
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	protected void onPause() {
		synchronized (lock) {
			resumed = false;
		}
	}

	@Implementation
	protected void onResume() {
		synchronized (lock) {
			resumed = true;
			lock.notifyAll();
		}
	}

	private void render(GLSurfaceView.Renderer renderer) {
		boolean created = false;
		try {
			while (true) {
				synchronized (lock) {
					while (!resumed || view.getWidth() == 0 || view.getHeight() == 0) {
						lock.wait(16);
					}
				}
				if (!created) {
					renderer.onSurfaceCreated(null, null);
					renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
					created = true;
				}
				renderer.onDrawFrame(null);
				Thread.sleep(16);
			}
		} catch (InterruptedException e) {
		}
	}
}
