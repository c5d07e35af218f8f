package com.evsalia.wild.lua;

/**
 * A Java function callable from Lua. It is registered with
 * {@link LuaEnvironment#setExtensionFunction(String, LuaFunction)} or pushed with
 * {@link LuaState#pushJavaLuaFunction(LuaFunction)}.
 */
public interface LuaFunction {

	/**
	 * Called with the arguments on the stack of L, from index 1.
	 * @return how many results the function pushed
	 */
	int call(LuaState L);
}
