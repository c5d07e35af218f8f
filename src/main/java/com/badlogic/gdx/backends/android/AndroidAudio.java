package com.badlogic.gdx.backends.android;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's own audio, in place of libgdx's class of the same name: a SoundPool for sounds
 * and a MediaPlayer for each music. Internal handles play from the asset, others from the file.
 */
public final class AndroidAudio {

	private final SoundPool soundPool;
	private final AudioManager manager;
	/** AndroidMusic removes itself from here when it is disposed. */
	protected final List<AndroidMusic> musics = new ArrayList<AndroidMusic>();

	@SuppressWarnings("deprecation")
	public AndroidAudio(Context context, int maxSimultaneousSounds) {
		soundPool = new SoundPool(maxSimultaneousSounds, AudioManager.STREAM_MUSIC, 0);
		manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Pauses the playing musics, remembering them for resume, and the sounds.
	 */
	public void pause() {
		synchronized (musics) {
			for (AndroidMusic music : musics) {
				boolean playing = music.isPlaying();
				// AndroidMusic.pause clears wasPlaying, so it is set after.
				if (playing) {
					music.pause();
				}
				music.wasPlaying = playing;
			}
		}
		soundPool.autoPause();
	}

	public void resume() {
		synchronized (musics) {
			for (AndroidMusic music : musics) {
				if (music.wasPlaying) {
					music.play();
				}
			}
		}
		soundPool.autoResume();
	}

	public Music newMusic(FileHandle file) {
		MediaPlayer player = new MediaPlayer();
		try {
			if (file.type() == FileType.Internal) {
				AssetFileDescriptor descriptor = ((AndroidFileHandle) file).getAssetFileDescriptor();
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				player.setDataSource(file.file().getPath());
			}
			player.prepare();
		} catch (Exception e) {
			player.release();
			throw new GdxRuntimeException("Error loading audio file: " + file, e);
		}
		AndroidMusic music = new AndroidMusic(this, player);
		synchronized (musics) {
			musics.add(music);
		}
		return music;
	}

	public Sound newSound(FileHandle file) {
		int soundId;
		if (file.type() == FileType.Internal) {
			try {
				AssetFileDescriptor descriptor = ((AndroidFileHandle) file).getAssetFileDescriptor();
				soundId = soundPool.load(descriptor, 1);
				descriptor.close();
			} catch (Exception e) {
				throw new GdxRuntimeException("Error loading audio file: " + file, e);
			}
		} else {
			soundId = soundPool.load(file.file().getPath(), 1);
		}
		return new AndroidSound(soundPool, manager, soundId);
	}

	public void dispose() {
		synchronized (musics) {
			for (AndroidMusic music : new ArrayList<AndroidMusic>(musics)) {
				music.dispose();
			}
		}
		soundPool.release();
	}
}
