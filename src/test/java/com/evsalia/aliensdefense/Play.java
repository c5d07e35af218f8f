package com.evsalia.aliensdefense;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start: runs MainActivity on the script of -Dwild.main for -Dplay.seconds seconds (5 when
 * not given), with the log on standard output. Each activity that the app starts for a result is
 * answered with RESULT_OK, as a player who accepts; each other one is printed. A plain test run
 * leaves this out: mvn -q test -Dtest=Play -Dwild.main=/absolute/path/to/script.lua
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    @Test
    public void play() throws InterruptedException {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity activity = shadowOf(controller.get());
        long end = System.currentTimeMillis() + 1000 * Long.getLong("play.seconds", 5);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            ShadowActivity.IntentForResult started;
            while ((started = activity.getNextStartedActivityForResult()) != null) {
                if (started.requestCode < 0) {
                    System.out.println("Play: started " + describe(started.intent));
                } else {
                    System.out.println("Play: answering " + describe(started.intent) + " (request " + started.requestCode + ") with RESULT_OK");
                    activity.receiveResult(started.intent, Activity.RESULT_OK, null);
                }
            }
            activity.clearNextStartedActivities();
        }
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(intent.getAction());
        if (intent.getData() != null) {
            s.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            s.append(' ').append(intent.getType());
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                s.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return s.toString();
    }
}
