/*
 * Static bridge that lets native code work with libgdx file handles. initialize must store the
 * AndroidFiles instance before any handle is made, because newAndroidFileHandleForNative reads it.
 * Paths cross the boundary as UTF-8 byte arrays, and file types cross as ints: 0 Internal, 1
 * Absolute, 2 Local. Many failures come back as plain values instead of exceptions: null from
 * readBytes, 0 from write, and false from copyTo or moveTo.
 */
package com.evsalia.wild.files;

import android.util.Log;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.evsalia.wild.utils.Utf8Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AndroidFilesGlue {

	/**
	 * Set only by initialize, and null until then, so creating handles before initialize fails.
	 */
	private static AndroidFiles files;
	
	public static final FileType fileTypeFromInt(int filetypeEnum) {
		switch(filetypeEnum) {
		case 0:
			return FileType.Internal;
		case 1:
			return FileType.Absolute;
		case 2:
			return FileType.Local;
		// Unknown codes fall back to Absolute, so for example 7 becomes Absolute, the same as 1.
		default:
			return FileType.Absolute;
		}
	}
	
	public static final int getTypeAsInt(FileHandle file) {
		switch(file.type()) {
		case Internal:
			return 0;
		case Absolute:
			return 1;
		case Local:
			return 2;
		// Any other libgdx type, such as Classpath or External, is reported as 1 (Absolute), which
		// matches the fallback in fileTypeFromInt.
		default:
			return 1;
		}
	}

	/**
	 *
	 * @param path UTF8
	 * @param filetypeEnum values: 0 - Internal, 1 - Absolute, 2 - Local
	 */
	public static final FileHandle newAndroidFileHandleForNative(byte[] path, int filetypeEnum) {
		String p = Utf8Utils.toString(path);
		// Code 1 and every unknown code reach the default branch and give an absolute handle.
		switch(fileTypeFromInt(filetypeEnum)) {
		case Internal:
			return files.internal(p);
		case Local:
			return files.local(p);
		default:
			return files.absolute(p);
		}
	}
	
	/**
	 * Gdx.files is overwritten as well, so code that reads the global sees the same instance.
	 */
	public static void initialize(AndroidFiles files) {
		AndroidFilesGlue.files = files;
		// gdx's Local handles read the local storage path from Gdx.files.
		Gdx.files = files;
		nativeInitialize();
	}
	
	/**
	 * Reads the whole stream in 8192-byte chunks until read returns -1. An empty file gives an
	 * empty array, while a null file or any read failure gives null.
	 */
	public static byte[] readBytes(FileHandle file) {
		byte[] bytes = null;
		if(file != null) {
			try {
				InputStream is = file.read();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					byte[] tmp = new byte[8192];
					int readed;
					while((readed = is.read(tmp)) >= 0) {
						bos.write(tmp, 0, readed);
					}
				} catch(Exception e) {
					// bytes is still null at this point, so a failed read returns null, and the
					// finally block still closes the stream.
					return bytes;
				} finally {
					try {
						is.close();
					} catch(IOException e) {
					}
				}
				// This is reached only after the loop ends normally. If file.read itself throws,
				// the outer catch leaves bytes null.
				bytes = bos.toByteArray();
			} catch(Exception e) {
			}
		}
		return bytes;
	}
	
	/**
	 * Returns the number of bytes written, which is data.length on success or 0 on any failure.
	 * append chooses between adding to the file and replacing it.
	 */
	public static int write(FileHandle file, byte[] data, boolean append) {
		int writed = 0;
		try {
			OutputStream os = file.write(append);
			try {
				if(os != null) {
					os.write(data);
					os.flush();
					// The count is set only after both write and flush succeed, so a partial
					// failure still reports 0.
					writed = data.length;
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				try {
					os.close();
				} catch(IOException e) {
					
				}
			}
		} catch(Exception e) {
		}
		return writed;
	}

	/**
	 * Path of the file handle in UTF8 bytes
	 */
	public static byte[] path(FileHandle file) {
		return Utf8Utils.toBytes(file.path());
	}

	public static boolean exists(FileHandle file) {
		return file.exists();
	}
	
	public static boolean isDirectory(FileHandle file) {
		return file.isDirectory();
	}

	public static boolean mkdirs(FileHandle file) {
		// gdx's mkdirs returns nothing: the directory is there or not.
		file.mkdirs();
		// Reports whether the directory exists afterwards, so this is also true if it existed
		// before.
		return file.isDirectory();
	}

	public static boolean remove(FileHandle file) {
		return file.deleteDirectory();
	}
	
	public static boolean copyTo(FileHandle src, FileHandle dst) {
		try {
			src.copyTo(dst);
			return true;
		} catch(GdxRuntimeException e) {
			// Only GdxRuntimeException is caught and turned into false. Other exceptions still
			// propagate to the caller.
			Log.e("AndroidFileHandleGlue", "cannot copy file", e);
			return false;
		}
	}

	public static boolean moveTo(FileHandle src, FileHandle dst) {
		try {
			src.moveTo(dst);
			return true;
		} catch(GdxRuntimeException e) {
			Log.e("AndroidFileHandleGlue", "cannot move file", e);
			return false;
		}
	}
	
	public static long length(FileHandle file) {
		return file.length();
	}
	
	public static FileHandle parent(FileHandle file) {
		return file.parent();
	}

	public static FileHandle child(FileHandle file, byte[] filename) {
		// The native name is decoded from UTF-8 before the child handle is resolved.
		return file.child(Utf8Utils.toString(filename));
	}

	public static FileHandle[] list(FileHandle file) {
		return file.list();
	}

	public static FileHandle[] list(FileHandle file, byte[] suffix) {
		return file.list(Utf8Utils.toString(suffix));
	}
	
	public static native void nativeInitialize();
}
