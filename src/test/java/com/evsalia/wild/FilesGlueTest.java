/*
 * Exercises the static file glue that the native side calls. Handles are built from UTF-8 path
 * bytes plus a type number, and their operations answer with plain values. The first test takes a
 * local file through create, write, append, copy, list, move and remove, then reads an asset. The
 * second checks that failures come back as null, false or 0 rather than as exceptions. Each test
 * starts a game first, because local paths resolve against its activity's files directory.
 */
package com.evsalia.wild;

import static com.evsalia.wild.files.AndroidFilesGlue.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.files.FileHandle;
import com.evsalia.aliensdefense.Game;
import com.evsalia.aliensdefense.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Job 17: files for the engine, on real files and assets.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesGlueTest {

    /**
     * Paths and data cross the glue as UTF-8 byte arrays, so these two helpers convert in both
     * directions.
     */
    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String string(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    @Test
    public void handlesWorkOnFilesAndAssets() throws Exception {
        Game<MainActivity> game = Game.start("");
        // Type 2 yields a Local handle, which resolves under the activity's files directory.
        FileHandle local = newAndroidFileHandleForNative(utf8("saves/slot.txt"), 2);
        assertEquals(FileType.Local, local.type());
        assertEquals(new File(game.activity.getFilesDir(), "saves/slot.txt"), local.file().getAbsoluteFile());
        FileHandle saves = parent(local);
        assertFalse(exists(saves));
        assertTrue(mkdirs(saves));
        assertTrue(isDirectory(saves));
        // write returns the number of bytes written: 5 for "hello", then 6 for the appended "
        // world". That makes 11 bytes in all, as length confirms.
        assertEquals(5, write(local, utf8("hello"), false));
        assertEquals(6, write(local, utf8(" world"), true));
        assertEquals("hello world", string(readBytes(local)));
        assertEquals(11, length(local));
        // path gives back the relative path that was passed in, not the absolute file.
        assertEquals("saves/slot.txt", string(path(local)));

        FileHandle copy = child(saves, utf8("copy.txt"));
        assertTrue(copyTo(local, copy));
        assertEquals(2, list(saves).length);
        // The filter keeps names ending in the given suffix. Of slot.txt and copy.txt, only
        // copy.txt ends in "y.txt".
        assertEquals("copy.txt", list(saves, utf8("y.txt"))[0].name());
        File moved = File.createTempFile("moved", ".txt");
        // Type 1 makes an Absolute handle on a temp file outside the files directory, so the move
        // crosses directories.
        FileHandle absolute = newAndroidFileHandleForNative(utf8(moved.getAbsolutePath()), 1);
        assertEquals(1, getTypeAsInt(absolute));
        assertTrue(moveTo(copy, absolute));
        assertFalse(exists(copy));
        assertEquals("hello world", string(readBytes(absolute)));
        // remove deletes the directory together with its contents, so the local file inside it is
        // gone too.
        assertTrue(remove(saves));
        assertFalse(exists(local));

        // Type 0 reads from the app's assets, where main.lua must be present.
        FileHandle asset = newAndroidFileHandleForNative(utf8("main.lua"), 0);
        assertEquals(0, getTypeAsInt(asset));
        assertTrue(exists(asset));
        assertTrue(string(readBytes(asset)).startsWith("-- Placeholder main script"));
        game.finish();
    }

    @Test
    public void failuresAnswerNullFalseOrZero() throws Exception {
        Game<MainActivity> game = Game.start("");
        FileHandle missing = newAndroidFileHandleForNative(utf8("missing.txt"), 2);
        assertNull(readBytes(missing));
        assertNull(readBytes(null));
        assertFalse(copyTo(missing, newAndroidFileHandleForNative(utf8("copy.txt"), 2)));
        assertFalse(moveTo(missing, newAndroidFileHandleForNative(utf8("moved.txt"), 2)));
        // Writing to an asset handle fails, which the glue reports as 0 bytes written.
        assertEquals(0, write(newAndroidFileHandleForNative(utf8("main.lua"), 0), utf8("x"), false));
        // A type number outside the known ones is taken as Absolute.
        assertEquals(FileType.Absolute, fileTypeFromInt(7));
        game.finish();
    }
}
