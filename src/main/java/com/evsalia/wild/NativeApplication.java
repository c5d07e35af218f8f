/*
 * Hosts a native application inside an Android activity. The constructor loads the native library
 * once per process, sets up the file, input and audio glue, and builds a GL surface view driven by
 * NativeSurfaceRenderer. The renderer calls back into this class on the GL thread: it creates the
 * native application at the first surface change, then forwards resize, per-frame update, pause,
 * resume and dispose to the native methods. The activity forwards its onPause and onResume here,
 * and a finishing pause blocks until the native side has been disposed before the references are
 * dropped.
 */
package com.evsalia.wild;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import com.badlogic.gdx.backends.android.AndroidFiles;
import com.evsalia.wild.audio.AndroidAudioGlue;
import com.evsalia.wild.files.AndroidFilesGlue;
import com.evsalia.wild.input.AndroidInputGlue;
import com.evsalia.wild.lua.LuaState;

import java.nio.ByteBuffer;

/**
 * Methods are broadly analogical to {@link Activity} methods.
 *
 */
public class NativeApplication {
    /**
     * Static and guarded by the class lock, so the library is loaded and the native environment
     * initialized at most once per process, however many instances are built.
     */
    private static boolean sharedLibLoaded = false;

    private volatile boolean firstResume = true;
    private final NativeSurfaceRenderer renderer;

    private Runnable exitAction;

    private final GLSurfaceView surfaceView;
	private final Context context;

    /**
     * Package-private so the renderer can drain queued input events on the GL thread before each
     * native update, and the activity can install its back-key listener.
     */
    final AndroidInputGlue input;
    private final AndroidAudioGlue audio;

    private final NativeApplicationListener.NativeApplicationListenerCreator nativeApplicationListenerCreator;
    private NativeApplicationListener applicationListener;
    /**
     * Handle returned by nativeCreateNewApplication; null until the first surface change and again
     * after destroy.
     */
    private ByteBuffer nativePointer;

    /**
     * Creates a new native application. This constructor loads up the native library if it is not 
     * loaded already. The main {@link NativeApplicationListener} will be not initialized. It's initialized 
     * right after GLSurfaceView is created (e. g. in {@link GLSurfaceView.Renderer#onSurfaceChanged} method),
     * either by the given creator or by the client calling {@link #initializeApplicationListener(NativeApplicationListener)}.
     * 
     * @param library {@link System#loadLibrary(String)}
     */
    public NativeApplication(Activity activity, AndroidFiles files, String library, NativeApplicationListener.NativeApplicationListenerCreator nativeListenerCreator) {
        this.context = activity;
        exitAction = new Runnable() {
            @Override
            public void run() {
                // Finishing is posted to the UI thread, so runExitAction may be called from any
                // thread, such as the GL thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        };
        this.nativeApplicationListenerCreator = nativeListenerCreator;
        synchronized (NativeApplication.class) {
			if (!sharedLibLoaded) { 
				System.loadLibrary(library);
				nativeInitializeEnvironment();
				sharedLibLoaded = true;
			}
            // Runs on every construction, unlike the library load, but under the same lock.
            LuaState.ensureInitialized();
		}

        AndroidFilesGlue.initialize(files);
        
        renderer = new NativeSurfaceRenderer(this);
        surfaceView = createSurfaceView(activity, renderer);
        
        input = new AndroidInputGlue(surfaceView);
        audio = new AndroidAudioGlue(activity);
    }

    /**
     * @param appListener the listener, must not be null; it can be set only once
     */
    public void initializeApplicationListener(NativeApplicationListener appListener) {
        if (appListener == null) throw new RuntimeException("Application Listener cannot be null.");
        if (applicationListener != null) throw new RuntimeException("Application Listener can be set only once.");

        applicationListener = appListener;
    }

    public void setExitAction(Runnable onExitAction) {
        exitAction = onExitAction;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * Returns the Android context, i.e. the activity this application was created with.
     * @return the Android context
     */
    public final Context getContext() {
        return context;
    }

    public void onPause(Activity activity) {
        audio.pause();
        renderer.pause();

        // the activity is finishing, so release the native application
        if (activity.isFinishing()) {
            destroy();
        }

        // Comes after destroy because the wait inside renderer.destroy only ends when the GL
        // thread draws a frame and runs nativeDispose; pausing the surface view first would stop
        // those frames.
        surfaceView.onPause();
    }

    public void onResume(Activity activity) {
        audio.resume();
        surfaceView.onResume();
        // The renderer starts not running and is switched on by its first onSurfaceChanged, so the
        // first resume only clears the flag and later resumes call renderer.resume.
        if (!firstResume) {
            renderer.resume();
        } else {
            firstResume = false;
        }
    }

    private void destroy() {
        audio.destroy();
        // Blocks until the GL thread has run nativeDispose, if the native application was ever
        // created, so the fields below are cleared only after disposal.
        renderer.destroy();
        nativePointer = null;
        applicationListener = null;
    }

    public void runExitAction() {
        if (exitAction != null) {
            exitAction.run();
        }
    }

    /**
     * Called by the renderer on the GL thread at the first surface change. A listener set earlier
     * wins; otherwise the creator supplies one, and a null result makes
     * initializeApplicationListener throw.
     */
    void initializeNewApplication() {
        NativeApplicationListener l = applicationListener;
        if (l == null) {
            if (nativeApplicationListenerCreator != null) {
                l = nativeApplicationListenerCreator.createNativeApplicationListener();
                initializeApplicationListener(l);
            } else {
                String msg = ("Both " + NativeApplicationListener.class.getSimpleName() + 
                        " and " + NativeApplicationListener.NativeApplicationListenerCreator.class.getSimpleName() + " weren't set.");
                msg += " Provide " + NativeApplicationListener.NativeApplicationListenerCreator.class.getSimpleName() 
                        + " in constructor"; 
                msg += " or manually initialize " + NativeApplicationListener.class.getSimpleName() + " with"; 
                msg += " " + NativeApplication.class.getSimpleName() + "#initializeApplicationListener(" 
                        + NativeApplicationListener.class.getSimpleName() + ").";
                throw new RuntimeException(msg);
            }
        }

        nativePointer = nativeCreateNewApplication(l);
        nativeCreate();
    }

    private static GLSurfaceView createSurfaceView(Context context, NativeSurfaceRenderer renderer) {
        GLSurfaceView surfaceView = new GLSurfaceView(context);
        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        // Requests an OpenGL ES 2.0 context; GLSurfaceView requires this before setRenderer, which
        // starts the rendering thread.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(renderer);

        surfaceView.setKeepScreenOn(true);

        return surfaceView;
    }

    
    /**
     * All but nativeInitializeEnvironment are called on the GL thread; nativeCreateNewApplication
     * and nativeCreate run once per instance, before any resize or update.
     */
    native void nativeInitializeEnvironment();
    native ByteBuffer nativeCreateNewApplication(NativeApplicationListener listener);
    native void nativeCreate();
    native void nativeOnGLSurfaceCreated();
    native void nativeResize(int width, int height);
    native void nativeUpdate();
    native void nativePause();
    native void nativeResume();
    native void nativeDispose();
}
