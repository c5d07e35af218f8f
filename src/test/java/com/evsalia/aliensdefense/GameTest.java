/*
 * Starts MainActivity on small Lua scripts and checks, from what the scripts print, that the game
 * is laid out and started and that lifecycle steps reach the script. It also checks that touches
 * and keys arrive in order, with the back key passing first through the activity's own handler.
 * RECORDER defines the game callbacks so that each prints its name and arguments, which Lua's
 * print joins with tabs. Tests then wait for or count those lines under the wild tag.
 */
package com.evsalia.aliensdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.badlogic.gdx.backends.android.AndroidInput.OnBackKeyListener.Action;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Jobs 1, 2, 4 and 5: the start, the lifecycle, and input.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * update prints ready only on its first call, which marks that frames are running.
     */
    private static final String RECORDER = String.join("\n",
            "function resize(w, h) print('resize', w, h) end",
            "function update() if not ready then ready = true print('ready') end end",
            "for _, name in ipairs({ 'pause', 'resume', 'dispose', 'touchDown', 'touchUp', 'touchDragged', 'keyDown', 'keyUp', 'keyTyped' }) do",
            "  _G[name] = function(...) print(name, ...) end",
            "end");

    @Test
    public void startsTheGame() throws Exception {
        // Counts how many of the ten extension names are functions before RECORDER is added, so
        // "functions\t10" shows that all of them are registered.
        Game<MainActivity> game = Game.start(String.join("\n",
                "local n = 0",
                "for _, f in ipairs({ gpgs.showLeaderboards, gpgs.showAchievements, gpgs.submitScore, gpgs.unlockAchievement,",
                "    gpgs.incrementAchievement, com.evsalia.showBanner, com.evsalia.showAd, com.evsalia.facebook,",
                "    com.evsalia.twitter, com.evsalia.share }) do",
                "  if type(f) == 'function' then n = n + 1 end",
                "end",
                "print('functions', n)",
                RECORDER));
        assertTrue((game.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The content view holds one FrameLayout: first the full-size surface, then the banner.
        FrameLayout root = (FrameLayout) ((ViewGroup) game.activity.findViewById(android.R.id.content)).getChildAt(0);
        View surface = root.getChildAt(0);
        assertTrue(surface instanceof GLSurfaceView);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.getLayoutParams().height);
        AdView banner = (AdView) root.getChildAt(1);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // GameHelper logs "setup null" once during start.
        assertEquals(1, Game.count("GameHelper", "setup null"));

        game.waitFor("functions\t10");
        // resize receives the surface's own width and height.
        game.waitFor("resize\t" + surface.getWidth() + "\t" + surface.getHeight());
        game.waitFor("ready");
        game.finish();
    }

    @Test
    public void lifecycleReachesTheGame() throws Exception {
        // Pause and dispose are wrapped to spin for 0.2 s before running. The counts checked right
        // after controller.pause and finish therefore show that those calls block until the script
        // has handled them.
        Game<MainActivity> game = Game.start(String.join("\n", RECORDER,
                "for _, name in ipairs({ 'pause', 'dispose' }) do",
                "  local f = _G[name]",
                "  _G[name] = function() local t = os.clock() while os.clock() - t < 0.2 do end f() end",
                "end"));
        game.waitFor("ready");
        game.controller.pause();
        assertEquals(1, Game.count("wild", "pause"));
        // One AdView pause comes from the start and one from this activity pause.
        assertEquals(2, Game.count("AdView", "pause"));

        game.controller.resume();
        // Resume is checked by waiting for its print rather than by counting at once.
        game.waitFor("resume");
        assertEquals(2, Game.count("InterstitialAd", "loadAd"));

        game.controller.pause().stop();
        // Stopping the activity stops the GameHelper once.
        assertEquals(1, Game.count("GameHelper", "onStop"));
        game.controller.start().resume();
        game.finish();
        assertEquals(1, Game.count("wild", "dispose"));
        assertEquals(1, Game.count("AdView", "destroy"));
    }

    @Test
    public void touchesAndKeysReachTheScriptInOrder() throws Exception {
        Game<MainActivity> game = Game.start(RECORDER);
        View surface = game.surfaceView();
        long now = SystemClock.uptimeMillis();
        // MotionEvent.obtain gives a single pointer with id 0, so each touch prints its
        // coordinates followed by 0.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30, 40, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 60, 0));
        game.press(KeyEvent.KEYCODE_A);
        game.waitFor("keyUp\t29");
        // KEYCODE_A is 29, and its down event also yields the character a, queued right after
        // keyDown. The sublist skips whatever the script printed before the first touch.
        assertEquals(Arrays.asList("touchDown\t10\t20\t0", "touchDragged\t30\t40\t0", "touchUp\t50\t60\t0",
                "keyDown\t29", "keyTyped\ta", "keyUp\t29"), Game.logs("wild").subList(Game.logs("wild").indexOf("touchDown\t10\t20\t0"), Game.logs("wild").size()));
        game.finish();
    }

    public static class EatsBack extends MainActivity {
        @Override
        protected boolean onNativeApplicationBackKey(Action action) {
            return true;
        }
    }

    @Test
    public void backKeyGoesToTheGameUnlessEaten() throws Exception {
        Game<MainActivity> game = Game.start(RECORDER);
        // The back key goes through the activity rather than the surface view. Since the activity
        // does not eat it, it reaches the script as key code 4 and does not finish the activity.
        game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        game.waitFor("keyUp\t4");
        assertFalse(game.activity.isFinishing());
        game.finish();

        Game<EatsBack> eating = Game.start(EatsBack.class, RECORDER);
        eating.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        eating.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A is pressed after back as a marker: once its keyUp arrives, any back event queued
        // before it would have arrived too.
        eating.press(KeyEvent.KEYCODE_A);
        eating.waitFor("keyUp\t29");
        // The log is shared by both games, so the single keyUp 4 belongs to the first game and the
        // eating game added none.
        assertEquals(1, Game.count("wild", "keyUp\t4"));
        assertFalse(eating.activity.isFinishing());
        eating.finish();
    }
}
