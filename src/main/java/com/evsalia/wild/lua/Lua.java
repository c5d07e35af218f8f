package com.evsalia.wild.lua;

import java.nio.ByteBuffer;

/**
 * The Lua 5.1 C API functions of the same names, on the lua_State that L points to. They are
 * implemented by the native engine.
 */
public final class Lua {

	private Lua() {
	}

	public static native int gettop(ByteBuffer L);
	public static native void settop(ByteBuffer L, int idx);
	public static native void pushvalue(ByteBuffer L, int idx);
	public static native void remove(ByteBuffer L, int idx);
	public static native void insert(ByteBuffer L, int idx);
	public static native void replace(ByteBuffer L, int idx);
	public static native int checkstack(ByteBuffer L, int sz);
	public static native int type(ByteBuffer L, int idx);
	public static native double tonumber(ByteBuffer L, int idx);
	public static native int tointeger(ByteBuffer L, int idx);
	public static native int toboolean(ByteBuffer L, int idx);
	/** The string's bytes, or null when the value is neither a string nor a number. */
	public static native byte[] tostring(ByteBuffer L, int idx);
	public static native int objlen(ByteBuffer L, int idx);
	public static native void pushnil(ByteBuffer L);
	public static native void pushnumber(ByteBuffer L, double n);
	public static native void pushinteger(ByteBuffer L, int n);
	public static native void pushstring(ByteBuffer L, byte[] s);
	public static native void pushboolean(ByteBuffer L, int b);
	public static native void gettable(ByteBuffer L, int idx);
	public static native void rawgeti(ByteBuffer L, int idx, int n);
	public static native void createtable(ByteBuffer L, int narr, int nrec);
	public static native int getmetatable(ByteBuffer L, int objindex);
	public static native void getfenv(ByteBuffer L, int idx);
	public static native void settable(ByteBuffer L, int idx);
	public static native void rawseti(ByteBuffer L, int idx, int n);
	public static native int setmetatable(ByteBuffer L, int objindex);
	public static native int setfenv(ByteBuffer L, int idx);
	/** A Lua error is thrown as a RuntimeException with its message. */
	public static native void call(ByteBuffer L, int nargs, int nresults);
	public static native int pcall(ByteBuffer L, int nargs, int nresults, int errfunc);
	/** Raises the value on top as a Lua error once the calling LuaFunction has returned. */
	public static native int error(ByteBuffer L);
	public static native int next(ByteBuffer L, int idx);
}
