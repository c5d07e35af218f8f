/*
 * Java view of a native Lua state held as a ByteBuffer pointer. Most methods forward to a static
 * Lua method with that pointer, converting Java strings to UTF-8 bytes and booleans to 1 or 0.
 * Index arguments follow the Lua stack convention: positive values count from the bottom, negative
 * values from the top, and the constants below select special tables. Java objects can be pushed
 * as userdata, either bare or with a protective metatable. ensureInitialized must run before any
 * Lua code does.
 */
package com.evsalia.wild.lua;

import com.evsalia.wild.utils.Utf8Utils;

import java.nio.ByteBuffer;

public class LuaState {

    /**
     * Pseudo-indices that can be passed wherever an index is taken, to reach the registry,
     * environment or globals table instead of a stack slot.
     */
    public static final int LUA_REGISTRYINDEX = -10000;
    public static final int LUA_ENVIRONINDEX	= -10001;
    public static final int LUA_GLOBALSINDEX  = -10002;

    /**
     * The one native state pointer that every instance method passes on. It is never reassigned.
     */
    private final ByteBuffer L;

    protected LuaState(ByteBuffer luaCPointer) {
        this.L = luaCPointer;
    }

    public int getTop() {
        return Lua.gettop(L);
    }

    public void setTop(int idx) {
        Lua.settop(L, idx);
    }

    public void pushValue(int idx) {
        Lua.pushvalue(L, idx);
    }

    public void remove(int idx) {
        Lua.remove(L, idx);
    }

    public void insert(int idx) {
        Lua.insert(L, idx);
    }

    public void replace(int idx) {
        Lua.replace(L, idx);
    }

    public int checkStack(int sz) {
        return Lua.checkstack(L, sz);
    }

    public int type(int idx) {
        return Lua.type(L, idx);
    }

    public double toNumber(int idx) {
        return Lua.tonumber(L, idx);
    }

    public int toInteger(int idx) {
        return Lua.tointeger(L, idx);
    }

    public boolean toBoolean(int idx) {
        // Any nonzero result counts as true.
        return Lua.toboolean(L, idx) != 0;
    }

    public String toString(int idx) {
        // Decodes the same bytes that toBytes returns, as UTF-8.
        return Utf8Utils.toString(Lua.tostring(L, idx));
    }

    public byte[] toBytes(int idx) {
        return Lua.tostring(L, idx);
    }

    public int length(int idx) {
        return Lua.objlen(L, idx);
    }

    public void pushNil() {
        Lua.pushnil(L);
    }

    public void pushNumber(double n) {
        Lua.pushnumber(L, n);
    }

    public void pushInteger(int n) {
        Lua.pushinteger(L, n);
    }

    public void pushString(String s) {
        Lua.pushstring(L, Utf8Utils.toBytes(s));
    }

    public void pushBytes(byte[] b) {
        Lua.pushstring(L, b);
    }

    public void pushBoolean(boolean b) {
        // Lua receives the boolean as an int: 1 for true and 0 for false.
        Lua.pushboolean(L, b ? 1 : 0);
    }

    public void getTable(int idx) {
        Lua.gettable(L, idx);
    }

    public void rawGetI(int idx, int n) {
        Lua.rawgeti(L, idx, n);
    }

    public void createTable(int narr, int nrec) {
        Lua.createtable(L, narr, nrec);
    }

    public int getMetaTable(int objindex) {
        return Lua.getmetatable(L, objindex);
    }

    public void getFEnv(int idx) {
        Lua.getfenv(L, idx);
    }

    public void setTable(int idx) {
        Lua.settable(L, idx);
    }

    public void rawSetI(int idx, int n) {
        Lua.rawseti(L, idx, n);
    }

    public int setMetaTable(int objindex) {
        return Lua.setmetatable(L, objindex);
    }

    public int setFEnv(int idx) {
        return Lua.setfenv(L, idx);
    }

    public void call(int nargs, int nresults) {
        Lua.call(L, nargs, nresults);
    }

    public int pcall(int nargs, int nresults, int errfunc) {
        return Lua.pcall(L, nargs, nresults, errfunc);
    }

    public int error() {
        return Lua.error(L);
    }

    public int next(int idx) {
        return Lua.next(L, idx);
    }

    public int ref(int t) {
        return luaLref(L, t);
    }

    public void unref(int t, int ref) {
        luaLunref(L, t, ref);
    }

    /**
     * Pushes Java Object to lua stack as a protected userdata - i.e. developer
     * does not have access to "__metatable" field.
     * @param obj Java object
     */
    public void pushProtectedJavaObject(Object obj) {
        // Stack after this call: [ud]. createTable preallocates room for the two fields set below.
        nativePushJavaObject(L, obj);
        createTable(0, 2);
        pushString("__gc");
        pushGcJavaObjectFunction();
        // Stack before this call: [ud, mt, "__gc", f]. Index -3 is mt, so mt.__gc = f, and the key
        // and value are popped, leaving [ud, mt].
        setTable(-3);
        pushString("__metatable");
        pushBoolean(true);
        // With __metatable set, Lua's getmetatable returns true instead of the table, and
        // setmetatable on the object raises an error.
        setTable(-3);
        // Index -2 is the userdata. mt is popped and becomes its metatable, so the net effect is
        // one pushed value.
        setMetaTable(-2);
    }

    /**
     * Pushes a userdata with Java Object to lua stack. No metatable is set.
     */
    public void pushUnsafeJavaObject(Object obj) {
        // Without a metatable, no __gc hook is attached to this userdata.
        nativePushJavaObject(L, obj);
    }

    public Object toJavaObject(int idx) {
        return nativeToJavaObject(L, idx);
    }

    public void pushJavaLuaFunction(LuaFunction lf) {
        nativePushJavaLuaFunction(L, lf);
    }

    public void pushGcJavaObjectFunction() {
        nativePushGcJavaObjectFunction(L);
    }

    /**
     * Deletes unreferenced java object from lua and makes userdata unusable.
     * @param idx Userdata value index
     */
    public void deleteJavaObject(int idx) {
        nativeDeleteJavaObject(L, idx);
    }

    /**
     * Has to be called before any lua code is run.
     */
    public static void ensureInitialized() {
        // Hands native code a no-op LuaFunction whose call returns 0 and does nothing else.
        nativeEnsureInitialized(new LuaFunction() {
            @Override
            public int call(LuaState L) {
                return 0;
            }
        });
    }

    private static native Object nativeToJavaObject(ByteBuffer L,
            int idx);

    // private methods
    private static native void nativePushJavaObject(ByteBuffer L, Object obj);
    private static native void nativePushJavaLuaFunction(ByteBuffer L, LuaFunction lf);
    private static native void nativeEnsureInitialized(LuaFunction testFunction);
    private static native void nativePushGcJavaObjectFunction(ByteBuffer L);
    private static native void nativeDeleteJavaObject(ByteBuffer L, int idx);
    private static native int luaLref(ByteBuffer L, int t);
    private static native void luaLunref(ByteBuffer L, int t, int ref);
}
