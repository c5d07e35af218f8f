/*
 * Application listener backed by a native object that runs Lua. One constructor creates that
 * object from two file handles. The other wraps an existing native pointer, and both then fetch
 * the pointer to its Lua environment.
 */
package com.evsalia.wild.lua;

import com.badlogic.gdx.files.FileHandle;
import com.evsalia.wild.NativeApplicationListener;

import java.nio.ByteBuffer;

public class LuaApplicationListener extends NativeApplicationListener {

	private final LuaEnvironment luaEnvironment;

	public LuaApplicationListener(ByteBuffer nativePointer) {
		super(nativePointer);
		// This uses this.nativePointer, which the superclass constructor sets, so it has to come
		// after super.
		luaEnvironment = new LuaEnvironment(nativeGetLuaEnvironment(this.nativePointer));
	}

	public LuaApplicationListener(FileHandle wild, FileHandle main) {
		this(nativeNew(wild, main));
	}

	public LuaEnvironment getLuaEnvironment() {
		return luaEnvironment;
	}

	private static native ByteBuffer nativeNew(FileHandle wild, FileHandle main);
	private static native ByteBuffer nativeGetLuaEnvironment(ByteBuffer nativePointer);
}
