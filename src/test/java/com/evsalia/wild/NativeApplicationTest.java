/*
 * Drives NativeApplication's public calls inside a Robolectric activity. The exit action either
 * runs a Runnable that was set, leaving the activity alive, or, when none is set, finishes the
 * activity. OwnListener installs a Lua listener during onCreateNativeApplication. The script's
 * gpgs ~= nil check printing false shows that this listener, not the creator's, runs the script.
 */
package com.evsalia.wild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.files.FileHandle;
import com.evsalia.aliensdefense.Game;
import com.evsalia.aliensdefense.MainActivity;
import com.evsalia.wild.lua.LuaApplicationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 20: engine control through NativeApplication's public calls.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeApplicationTest {

    /**
     * Passes only if the call throws a RuntimeException with exactly this message. fail throws an
     * AssertionError, which is an Error, so the catch does not swallow it.
     */
    private static void assertRefused(String message, Runnable call) {
        try {
            call.run();
            fail("not refused: " + message);
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void exitActionFinishesOrRunsTheActionSet() throws Exception {
        Game<MainActivity> game = Game.start("");
        NativeApplication app = game.activity.getNativeApplication();
        // A one-element array lets the lambda record that it ran, since captured locals must be
        // effectively final.
        final boolean[] ran = { false };
        app.setExitAction(() -> ran[0] = true);
        app.runExitAction();
        assertTrue(ran[0]);
        assertFalse(game.activity.isFinishing());
        game.finish();

        game = Game.start("");
        game.activity.getNativeApplication().runExitAction();
        // Without an action, finishing takes effect only after Game.idle runs pending main-thread
        // work.
        Game.idle();
        assertTrue(game.activity.isFinishing());
        game.finish();
    }

    /**
     * Sets its own listener, on the main script, before the creator's is asked for.
     */
    public static class OwnListener extends MainActivity {
        @Override
        protected void onCreateNativeApplication() {
            super.onCreateNativeApplication();
            // The main script's path comes from the wild.main system property, and the same handle
            // is passed as both arguments.
            FileHandle main = getAndroidFiles().absolute(System.getProperty("wild.main"));
            final NativeApplication app = getNativeApplication();
            app.initializeApplicationListener(new LuaApplicationListener(main, main));
            // A second set is refused even with a new listener, and so is null, each with its own
            // message.
            assertRefused("Application Listener can be set only once.", () -> app.initializeApplicationListener(new LuaApplicationListener(main, main)));
            assertRefused("Application Listener cannot be null.", () -> app.initializeApplicationListener(null));
        }
    }

    @Test
    public void aListenerSetIsUsedInsteadOfTheCreatorsAndBadOnesAreRefused() throws Exception {
        Game<OwnListener> game = Game.start(OwnListener.class, "print('creator used', gpgs ~= nil)");
        game.waitFor("creator used\tfalse");
        // Built with a null creator and no listener set, so initializeNewApplication has nothing
        // to use and must refuse.
        final NativeApplication neither = new NativeApplication(game.activity, game.activity.getAndroidFiles(), "wild", null);
        assertRefused("Both NativeApplicationListener and NativeApplicationListenerCreator weren't set. Provide NativeApplicationListenerCreator"
                + " in constructor or manually initialize NativeApplicationListener with NativeApplication#initializeApplicationListener(NativeApplicationListener).",
                neither::initializeNewApplication);
        game.finish();
    }
}
