package com.evsalia.aliensdefense;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity, or a subclass, on a Lua main script, and waits for what the game logs.
 */
public final class Game<T extends MainActivity> {
    public final ActivityController<T> controller;
    public final T activity;

    private Game(Class<T> type) {
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
    }

    public static <T extends MainActivity> Game<T> start(Class<T> type, String script) throws IOException {
        File main = File.createTempFile("main", ".lua");
        main.deleteOnExit();
        Files.writeString(main.toPath(), script);
        System.setProperty("wild.main", main.getAbsolutePath());
        return new Game<T>(type);
    }

    public static Game<MainActivity> start(String script) throws IOException {
        return start(MainActivity.class, script);
    }

    /**
     * Idles the main looper until the message is logged under the tag that many times; fails
     * after 5 s.
     */
    public void waitFor(String tag, String message, int times) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (count(tag, message) >= times) {
                idle();
                return;
            }
            Thread.sleep(10);
        }
        fail("not logged: " + tag + " " + message);
    }

    /**
     * Waits for the script to print the message.
     */
    public void waitFor(String printed) throws InterruptedException {
        waitFor("wild", printed, 1);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int count(String tag, String message) {
        return logs(tag).stream().filter(message::equals).toArray().length;
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public View surfaceView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Presses and releases the key on the surface view.
     */
    public void press(int keyCode) {
        surfaceView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        surfaceView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Finishes the activity through pause, stop and destroy, which ends the game.
     */
    public void finish() {
        activity.finish();
        controller.pause().stop().destroy();
    }
}
