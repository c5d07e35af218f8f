/*
 * Wraps a Play Games GameHelper for one activity: setup builds it once, the activity then forwards
 * onStart, onStop and onActivityResult to it, and the other methods open leaderboard or
 * achievement screens or report scores and achievements. Each public method is synchronized on
 * this object and runs its work in a try block, so exceptions there are swallowed or only printed.
 * Reports are skipped while signed out, whereas the two show methods start sign-in instead.
 */
package com.evsalia.aliensdefense;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;
import com.evsalia.rts.strategy.aliens.vs.bugs.colony.tower.defense.R;

public class GpgsHelper {

  /**
   * Request code for launching the leaderboard and achievement screens; it is also handed to
   * GameHelper in setup.
   */
  private static final int RC_UNUSED = 101;
  private static final int RC_RESOLVE = 102;

  private GameHelper gameHelper;

  public synchronized void setup(Activity activity) {
    if (gameHelper == null) {
      // The helper is built in a local and stored in the field only at the end, so if the
      // constructor throws the field stays null and a later setup call tries again.
      GameHelper gameHelper = null;
      try {
        // Only the games client is requested.
        gameHelper = new GameHelper(activity, GameHelper.CLIENT_GAMES, RC_RESOLVE, RC_UNUSED);

        // Connection starts when onStart is forwarded, with at most one automatic sign-in attempt
        // before the user must sign in explicitly.
        gameHelper.setConnectOnStart(true);

        gameHelper.setMaxAutoSignInAttempts(1);

        // Errors are not shown as dialogs by the helper.
        gameHelper.setShowErrorDialogs(false);

        gameHelper.setup(null);
      } catch (Exception e) {
      }

      this.gameHelper = gameHelper;
    }
  }

  public synchronized void onStart(Activity act) {
    try {
      gameHelper.onStart(act);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public synchronized void onStop() {
    try {
      gameHelper.onStop();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public synchronized void onActivityResult(int requestCode, int responseCode, Intent intent) {
    try {
      gameHelper.onActivityResult(requestCode, responseCode, intent);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public synchronized void showLeaderboards(Activity activity) {
    try {
      // While signed out this starts the user sign-in flow instead of opening the screen, so the
      // caller has to ask again after signing in.
      if (!gameHelper.isSignedIn()) {
        gameHelper.beginUserInitiatedSignIn();
      } else {
        activity.startActivityForResult(
            Games.Leaderboards.getLeaderboardIntent(client(), activity.getString(R.string.leaderboard_diamonds_in_match)), RC_UNUSED);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public synchronized void showAchievements(Activity activity) {
    try {
      if (!gameHelper.isSignedIn()) {
        gameHelper.beginUserInitiatedSignIn();
      } else {
        activity.startActivityForResult(
            Games.Achievements.getAchievementsIntent(client()), RC_UNUSED);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * The long cast truncates toward zero, so a score of 12.9 is submitted as 12.
   */
  public synchronized void submitScore(Activity activity, double score) {
    try {
      if (gameHelper.isSignedIn()) {
        Games.Leaderboards.submitScore(client(), activity.getString(R.string.leaderboard_diamonds_in_match), (long) score);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public synchronized void unlockAchievement(Activity activity, int achievementResId) {
    try {
      if (gameHelper.isSignedIn()) {
        Games.Achievements.unlock(client(), activity.getString(achievementResId));
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public synchronized void incrementAchievement(Activity activity, int achievementResId, int value) {
    try {
      if (gameHelper.isSignedIn()) {
        Games.Achievements.increment(client(), activity.getString(achievementResId), value);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Throws rather than returning null, so each caller's catch block treats a missing client as a
   * failure instead of passing null to the Games API.
   */
  private synchronized GoogleApiClient client() throws Throwable {
    GoogleApiClient gac = gameHelper.getApiClient();
    if (gac == null) throw new NullPointerException();
    return gac;
  }
}
