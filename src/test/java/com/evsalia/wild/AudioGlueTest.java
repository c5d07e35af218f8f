/*
 * Reaches the engine's audio glue inside a running game and checks that music and sound play from
 * a file. It also checks that music follows the activity: paused on pause, resumed on resume only
 * if it was playing, and stopped when the game finishes.
 */
package com.evsalia.wild;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.evsalia.aliensdefense.Game;
import com.evsalia.aliensdefense.MainActivity;
import com.evsalia.wild.audio.AndroidAudioGlue;
import com.evsalia.wild.files.AndroidFilesGlue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * Job 18: audio for the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioGlueTest {

    @Test
    public void musicAndSoundPlayAndFollowTheActivity() throws Exception {
        Game<MainActivity> game = Game.start("");
        // The glue sits in a private field of the native application and is read by reflection.
        Field field = NativeApplication.class.getDeclaredField("audio");
        field.setAccessible(true);
        AndroidAudioGlue audio = (AndroidAudioGlue) field.get(game.activity.getNativeApplication());
        File file = File.createTempFile("song", ".ogg");
        // The shadow media player needs media info for the path, here 60 s long, before prepare
        // can succeed on the empty temp file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        FileHandle handle = AndroidFilesGlue.newAndroidFileHandleForNative(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8), 1);

        Music playing = audio.newMusic(handle);
        // A second music that is never played checks that resume restarts only what was playing.
        Music stopped = audio.newMusic(handle);
        playing.play();
        assertTrue(playing.isPlaying());
        Sound sound = audio.newSound(handle);
        // A positive stream id means the sound pool accepted the play.
        assertTrue(sound.play() > 0);

        game.controller.pause();
        assertFalse(playing.isPlaying());
        game.controller.resume();
        assertTrue(playing.isPlaying());
        assertFalse(stopped.isPlaying());

        game.finish();
        assertFalse(playing.isPlaying());
    }
}
