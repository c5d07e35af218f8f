/*
 * Drives each Lua extension function that MainActivity registers and checks what the activity then
 * starts, shows or logs, including how Play Games sign-in gates the leaderboard, achievement and
 * score calls. Each test gets a fresh game from start and ends it in finish. The tests reach the
 * script only through call. signIn answers the next pending sign-in screen, so a test that needs a
 * particular sign-in request first drops the one the activity starts at launch.
 */
package com.evsalia.aliensdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 6 to 15: the Lua functions of MainActivity, called by a script, and the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionFunctionsTest {
    /** Each key calls a function: A to K. */
    private static final String SCRIPT = String.join("\n",
            "local calls = {",
            "  function() gpgs.showLeaderboards() end,",
            "  function() gpgs.showAchievements() end,",
            "  function() gpgs.submitScore(12.9) end,",
            "  function() gpgs.unlockAchievement(15) end,",
            "  function() gpgs.incrementAchievement(0, 5) end,",
            "  function() com.evsalia.showBanner(true) end,",
            "  function() com.evsalia.showBanner(false) end,",
            "  function() com.evsalia.showAd() end,",
            "  function() com.evsalia.facebook() end,",
            "  function() com.evsalia.twitter() end,",
            "  function() com.evsalia.share() end,",
            "}",
            "function keyDown(k) calls[k - 28]() print('called', k) end");

    private Game<MainActivity> game;
    private ShadowActivity activity;

    @Before
    public void start() throws Exception {
        game = Game.start(SCRIPT);
        activity = shadowOf(game.activity);
    }

    @After
    public void finish() {
        game.finish();
    }

    /**
     * keyDown subtracts 28 from the key code, so KEYCODE_A (29) runs the first function and
     * KEYCODE_K (39) the eleventh, then prints "called\t29" and so on. Counting those prints
     * before the press and waiting for one more lets a test press the same key twice without the
     * earlier print satisfying the wait.
     */
    private void call(int keyCode) throws InterruptedException {
        int calls = Game.count("wild", "called\t" + keyCode);
        game.press(keyCode);
        game.waitFor("wild", "called\t" + keyCode, calls + 1);
    }

    /** Answers the sign-in screen that the app started with RESULT_OK. */
    private void signIn() {
        ShadowActivity.IntentForResult signIn = activity.getNextStartedActivityForResult();
        assertEquals(GameHelper.ACTION_SIGN_IN, signIn.intent.getAction());
        // receiveResult matches the intent to the request it was started for and delivers
        // RESULT_OK to the activity, as a player who accepts would.
        activity.receiveResult(signIn.intent, Activity.RESULT_OK, null);
    }

    private Intent assertScreen(String action) {
        ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
        assertEquals(action, screen.intent.getAction());
        // Both the leaderboard and the achievements screens are started for a result under request
        // code 101.
        assertEquals(101, screen.requestCode);
        return screen.intent;
    }

    @Test
    public void showLeaderboardsSignsInFirst() throws Exception {
        // Drops the sign-in that the activity starts by itself at launch, so the signIn below
        // checks the one that showLeaderboards starts while signed out.
        activity.getNextStartedActivityForResult();
        call(KeyEvent.KEYCODE_A);
        signIn();
        // Once signed in, the same call opens the leaderboard screen instead of asking for
        // sign-in.
        call(KeyEvent.KEYCODE_A);
        assertEquals("YOUR_LEADERBOARD_DIAMONDS_IN_MATCH_ID",
                assertScreen(Games.ACTION_LEADERBOARD).getStringExtra(Games.EXTRA_LEADERBOARD_ID));
    }

    @Test
    public void showAchievementsSignsInFirst() throws Exception {
        activity.getNextStartedActivityForResult();
        call(KeyEvent.KEYCODE_B);
        signIn();
        call(KeyEvent.KEYCODE_B);
        assertScreen(Games.ACTION_ACHIEVEMENTS);
    }

    @Test
    public void scoresAndAchievementsGoOutOnlyWhenSignedIn() throws Exception {
        // While signed out, none of the three calls sends anything, so nothing is logged under the
        // Games tag.
        call(KeyEvent.KEYCODE_C);
        call(KeyEvent.KEYCODE_D);
        call(KeyEvent.KEYCODE_E);
        assertTrue(Game.logs("Games").isEmpty());

        signIn();
        call(KeyEvent.KEYCODE_C);
        call(KeyEvent.KEYCODE_D);
        call(KeyEvent.KEYCODE_E);
        // submitScore(12.9) reaches the games service as 12, with the fraction dropped.
        assertEquals(List.of("submitScore YOUR_LEADERBOARD_DIAMONDS_IN_MATCH_ID 12", "unlock YOUR_ACHIEVEMENT_BIG_BANG_ID",
                "increment YOUR_ACHIEVEMENT_HELLO_ALIENS_ID 5"), Game.logs("Games"));
    }

    @Test
    public void signsInOnceByItselfAndTellsTheHelperFirst() throws Exception {
        final List<String> seen = new ArrayList<String>();
        // The listener records GameHelper's last message when the sign-in result arrives under
        // request code 102; seeing "signed in" there shows the helper handled the result before
        // this listener ran.
        game.activity.getOnActivityResultListenersRegistry().registerOnActivityResultListener(102, (requestCode, resultCode, data) -> {
            seen.add(Game.logs("GameHelper").get(Game.logs("GameHelper").size() - 1));
        });
        // Stopping and restarting must not start a second sign-in: after the one from launch is
        // answered, nothing more is pending.
        game.controller.pause().stop().start().resume();
        signIn();
        assertNull(activity.getNextStartedActivityForResult());
        assertEquals(List.of("signed in"), seen);
    }

    @Test
    public void showBannerShowsOrHidesOnce() throws Exception {
        // The banner is the second child of the activity's root layout, after the surface view.
        View banner = ((ViewGroup) ((ViewGroup) game.activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        call(KeyEvent.KEYCODE_F);
        call(KeyEvent.KEYCODE_F);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Two shows resume the banner only once.
        assertEquals(1, Game.count("AdView", "resume"));
        call(KeyEvent.KEYCODE_G);
        call(KeyEvent.KEYCODE_G);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // The two hides add one pause to the one already logged while the game started, giving
        // two.
        assertEquals(2, Game.count("AdView", "pause"));
    }

    @Test
    public void showAdShowsAnInterstitialLaterAndNotTooOften() throws Exception {
        java.lang.reflect.Field lastTime = MainActivity.class.getDeclaredField("lastTime");
        lastTime.setAccessible(true);
        // Puts the static lastTime 183001 ms in the past, so the next showAd goes ahead.
        lastTime.setLong(null, System.currentTimeMillis() - 183001);
        call(KeyEvent.KEYCODE_H);
        // The interstitial appears 739 ms after the call: at 738 ms nothing is shown, and one more
        // millisecond shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(738));
        assertEquals(0, Game.count("InterstitialAd", "show"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, Game.count("InterstitialAd", "show"));
        assertEquals(1, Game.count("InterstitialAd", "closed"));
        assertEquals(3, Game.count("InterstitialAd", "loadAd"));

        // Asked again right after a show, showAd shows nothing within the same delay.
        call(KeyEvent.KEYCODE_H);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(739));
        assertEquals(1, Game.count("InterstitialAd", "show"));
    }

    @Test
    public void linksOpenTheirPages() throws Exception {
        for (String page : List.of("https://studio-social.example/facebook", "https://studio-social.example/twitter")) {
            call(page.endsWith("facebook") ? KeyEvent.KEYCODE_I : KeyEvent.KEYCODE_J);
            Intent intent = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(page, intent.getDataString());
        }
    }

    @Test
    public void shareOffersTheTextInAChooser() throws Exception {
        call(KeyEvent.KEYCODE_K);
        Intent chooser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Aliens vs Bugs", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the actual send intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Aliens need you! "));
    }
}
