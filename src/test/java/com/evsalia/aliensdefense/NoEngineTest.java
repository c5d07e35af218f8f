/*
 * With no native engine to load, MainActivity shows an error dialog instead of the game. The test
 * checks that both ways of closing the dialog finish the activity.
 */
package com.evsalia.aliensdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 3: runs alone, with no libwild on the library path (see pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class NoEngineTest {

    @Test
    public void okOrCancelFinishes() {
        // Runs once pressing the positive button and once cancelling the dialog.
        for (boolean ok : new boolean[] { true, false }) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Apk has been incorrectly installed or updated by Android system. Reinstalling the game may fix this problem.",
                    shadowOf(dialog).getMessage().toString());
            if (ok) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                dialog.cancel();
            }
            // Idles the main looper so the dialog's callback runs before the activity is checked.
            Game.idle();
            assertTrue(activity.isFinishing());
        }
    }
}
