package com.evsalia.wild;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.badlogic.gdx.backends.android.AndroidFiles;
import com.badlogic.gdx.backends.android.AndroidInput.OnBackKeyListener;
import com.badlogic.gdx.backends.android.AndroidInput.OnBackKeyListener.Action;

/**
 * Full-screen activity that hosts a NativeApplication in its GL surface view. It passes itself as
 * the listener creator, so subclasses supply the native listener through
 * createNativeApplicationListener.
 */
public abstract class FullscreenWildActivity extends Activity implements NativeApplicationListener.NativeApplicationListenerCreator {

	private final static String TAG = FullscreenWildActivity.class.getSimpleName();

	private static final String noApkMessage = "Apk has been incorrectly installed or updated by Android system. Reinstalling the game may fix this problem.";
	
	private final OnActivityResultListenersRegistry onActivityResultListenersRegistry = new OnActivityResultListenersRegistry();

	private AndroidFiles files;
	private NativeApplication nativeApplication;
	private boolean resumed;
	private Handler handler;

    /**
     * Returns handler
     *
     * @return the {@link Handler} associated with underlying UI thread
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Returns whether this activity is in foreground state (e.g. {@link #onResume()}
     * method was called while {@link #onPause()} method was not).
     *
     * @return true if this activity is in foreground state otherwise false
     */
    public boolean isInForeground() {
        return resumed;
    }

	/**
	 * Here clients can register {@link OnActivityResultListenersRegistry.OnActivityResultListener}s.
	 * @return registry instance
	 */
	public OnActivityResultListenersRegistry getOnActivityResultListenersRegistry() {
		return onActivityResultListenersRegistry;
	}

    public AndroidFiles getAndroidFiles() {
        return files;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created in onCreate on the UI thread, so getHandler returns null before onCreate has
		// run.
		handler = new Handler();
        files = new AndroidFiles(getAssets(), getFilesDir().getAbsolutePath());

        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);


		// If the native library fails to load, nativeApplication stays null and no content view is
		// set. onPause and onResume check for that null.
		try {
			onCreateNativeApplication();
		} catch (UnsatisfiedLinkError ule) {
			onNativeApplicationUnsatisfiedLinkError(ule);
			return;
		}
		// Runs only after onCreateNativeApplication returned normally, so the native application
		// and its surface view exist here.
		View surfaceViewToShow = onHandleSurfaceView(getNativeApplication().getSurfaceView());
		setContentView(surfaceViewToShow);
	}

	/**
	 * Subclasses (implementors) are able to modify SurfaceView right before it's set as content view
	 * (for example to overlay custom UI controls). The parameter view is the one returned by
	 * {@link NativeApplication#getSurfaceView()}. Default implementation simply returns parameter itself.
	 * The return value of this method is given to {@link #setContentView(View)}.
	 *
	 * @param view The view to be modified.
	 * @return the view to be set as content view
	 */
	protected View onHandleSurfaceView(SurfaceView view) {
		return view;
	}

    /**
     * Subclasses are able to override some default native application behaviors. The method is called
     * before invoking {@link NativeApplication#initializeApplicationListener(NativeApplicationListener)}} method on
     * constructed {@link NativeApplication}.
     */
	protected void onCreateNativeApplication() {
		// Passing this as the creator means the native listener is created on the first
		// onSurfaceChanged, unless a subclass calls initializeApplicationListener first.
		nativeApplication = new NativeApplication(this, files, "wild", this);
        nativeApplication.input.getInput().setOnBackKeyListener(new OnBackKeyListener() {
            @Override
            public boolean onBackKey(Action action) {
                return onNativeApplicationBackKey(action);
            }
        });
	}

    /**
     * Subclasses are able to intercept back key handler from native application. Client
     * is able to filter or eat these events by returning some boolean value by the method.
     * If the method returns false, the action is handled as default.
     * @param action action of the event. See {@link Action}
     * @return boolean indicating whether the event has been handled (then method should return true)
     * or not (then it should return false)
     */
    protected boolean onNativeApplicationBackKey(Action action) {
        return false;
    }

	/**
	 * With no native application there is nothing to show, so both the OK button and cancelling
	 * (back key or touch outside) finish the activity.
	 */
	protected void onNativeApplicationUnsatisfiedLinkError(UnsatisfiedLinkError ule) {
		Log.e(TAG, "Cannot load native app", ule);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getNativeApplicationUnsatisfiedLinkErrorMessage());
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	protected String getNativeApplicationUnsatisfiedLinkErrorMessage() {
		return noApkMessage;
	}

    protected NativeApplication getNativeApplication() {
        return nativeApplication;
    }

	@Override
	protected void onPause() {
		// the native application is missing when the native library failed to load
		if (nativeApplication != null) {
			// Pauses the native side while the activity is still in the foreground. resumed
			// becomes false only after super.onPause returns.
			nativeApplication.onPause(this);
		}
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onResume() {
		if (nativeApplication != null) {
			// Resumes the native side before super.onResume. isInForeground turns true only after
			// both have run.
			nativeApplication.onResume(this);
		}
		super.onResume();
		resumed = true;
	}

	/**
	 * {@inheritDoc} After invoking super method {@link OnActivityResultListenersRegistry#
	 * handleActivityResult(int, int, Intent)} of internal registry.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaches the registry, including request codes it did not hand out.
		// Listeners registered for that code are still invoked.
		onActivityResultListenersRegistry.handleActivityResult(requestCode, resultCode, data);
	}

}
