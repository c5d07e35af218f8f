/*
 * Holds a native Lua environment pointer and registers Java LuaFunction callbacks in it by name,
 * sending each name as UTF-8 bytes.
 */
package com.evsalia.wild.lua;

import com.evsalia.wild.utils.Utf8Utils;

import java.nio.ByteBuffer;

public class LuaEnvironment {

	private final ByteBuffer nativePointer;

	/**
	 * Package-private, so instances come from LuaApplicationListener rather than from outside
	 * code.
	 */
	LuaEnvironment(ByteBuffer nativePointer) {
		this.nativePointer = nativePointer;
	}

	public void setExtensionFunction(String name, LuaFunction lef) {
		nativeSetExtensionFunction(nativePointer, Utf8Utils.toBytes(name), lef);
	}


	private static native void nativeSetExtensionFunction(ByteBuffer L, byte[] name, LuaFunction lef);
}
