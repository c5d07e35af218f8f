/*
 * Bridges GLSurfaceView's rendering thread and the activity's lifecycle calls for
 * NativeApplication. The UI thread records resume, pause and destroy requests as flags under one
 * lock. onDrawFrame runs the matching native calls on the GL thread. pause() and destroy() wait on
 * the lock until the frame that handled their request clears the flag.
 */
package com.evsalia.wild;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class NativeSurfaceRenderer implements GLSurfaceView.Renderer {
    /**
     * created is set once at the first surface change and never reset, so the native application
     * is built only once even when the surface is recreated; running gates per-frame input and
     * updates.
     */
    private volatile boolean created = false, running = false;
    private volatile boolean pause = false, resume = false, destroy = false;
    private final Object synch = new Object();
    private final NativeApplication app;

    public NativeSurfaceRenderer(NativeApplication app) {
        this.app = app;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        boolean lrunning = false;
        boolean lpause = false;
        boolean ldestroy = false;
        boolean lresume = false;

        // Flags are copied under the lock and the native calls run after it is released. Waiters
        // in pause() and destroy() are woken at the end, after nativePause or nativeDispose ran.
        synchronized (synch) {
            lrunning = running;
            lpause = pause;
            ldestroy = destroy;
            lresume = resume;

            // Resume is cleared at once since nobody waits on it; pause and destroy stay set until
            // after their native calls, so waiters cannot wake early.
            if (resume) {
            	resume = false;
            }
        }

        if (lresume) {
        	app.nativeResume();
        }
        if (lrunning) {
            app.input.processEvents();
            app.nativeUpdate();
        }
        
        if (lpause) {
        	app.nativePause();
        }

        if (ldestroy) {
        	app.nativeDispose();
        }

        synchronized (synch) {
            if (lpause) {
                pause = false;
                synch.notifyAll();
            }

            if (ldestroy) {
                destroy = false;
                synch.notifyAll();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Creation and resize run under the lock, so a pause() or destroy() on the UI thread waits
        // for them to finish.
        synchronized(synch) {
            if(!created) {
            	app.initializeNewApplication();

                created = true;
                running = true;
            }
            
            app.nativeResize(width, height);
        }
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {        
    	// Runs each time the GL context is created, including recreations after the first, unlike
    	// the one-time application setup in onSurfaceChanged.
    	app.nativeOnGLSurfaceCreated();
    }    

    void resume() {
        synchronized(synch) {
            running = true;
            resume = true;
        }
    }

    void pause() {
        synchronized(synch) {
            // Only a running renderer has a pause to wait for; before the first surface change
            // this returns without nativePause being called. An interrupt is logged and the wait
            // continues.
            if(running) {
                running = false;
                pause = true;
                while(pause) {
                    try {
                        synch.wait();
                    } catch (InterruptedException ignored) {
                        Log.d("NativeSurfaceRenderer", "waiting for pause synchronization failed!");
                    }
                }
            }
        }
    }

    void destroy() {
        synchronized(synch) {
            running = false;
            destroy = true;

            // Waits only after the native application has been created; before that the call
            // returns at once.
            if(created) {
                while(destroy) {
                    try {
                        synch.wait();
                    } catch (InterruptedException ignored) {
                        Log.d("NativeSurfaceRenderer", "waiting for destroy synchronization failed!");
                    }
                }
            }
        }
    }
}
