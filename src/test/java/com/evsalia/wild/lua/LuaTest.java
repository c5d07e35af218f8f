/*
 * Checks that Java functions registered into a Lua environment run on the real Lua stack.
 * WithFunctions adds test.* functions to the listener its parent builds. Each function reads its
 * arguments from stack index 1 upward, pushes its results and returns how many results sit on top.
 * The scripts print their results, and each waitFor matches one printed line, with print's tab
 * separators.
 */
package com.evsalia.wild.lua;

import com.evsalia.aliensdefense.Game;
import com.evsalia.aliensdefense.MainActivity;
import com.evsalia.wild.NativeApplicationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 19: Java functions in Lua, and LuaState on the real Lua stack.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaTest {
    /**
     * One shared object, so test.unbox can compare by identity with what test.box pushed.
     */
    private static final Object BOX = new Object();

    /**
     * MainActivity with more functions in its Lua environment.
     */
    public static class WithFunctions extends MainActivity {
        @Override
        public NativeApplicationListener createNativeApplicationListener() {
            LuaApplicationListener listener = (LuaApplicationListener) super.createNativeApplicationListener();
            LuaEnvironment env = listener.getLuaEnvironment();
            // Pushes a copy of each argument, then the count, and returns n + 1 results. So
            // echo(1, 'two', true) returns 1, two, true, 3.
            env.setExtensionFunction("test.echo", L -> {
                int n = L.getTop();
                for (int i = 1; i <= n; i++) {
                    L.pushValue(i);
                }
                L.pushInteger(n);
                return n + 1;
            });
            env.setExtensionFunction("test.table", L -> {
                // After the key and value are pushed, the new table sits at -3, so setTable stores
                // t.name. Once those two are popped it is at -2 for rawSetI. So test.table('x',
                // 21) gives name x! and t[1] = 42.
                L.createTable(1, 1);
                L.pushString("name");
                L.pushString(L.toString(1) + "!");
                L.setTable(-3);
                L.pushNumber(L.toNumber(2) * 2);
                L.rawSetI(-2, 1);
                return 1;
            });
            env.setExtensionFunction("test.ref", L -> {
                // ref pops the argument into the registry, and rawGetI pushes the same table back,
                // which the script compares with ==. unref then frees the slot.
                int ref = L.ref(LuaState.LUA_REGISTRYINDEX);
                L.rawGetI(LuaState.LUA_REGISTRYINDEX, ref);
                L.unref(LuaState.LUA_REGISTRYINDEX, ref);
                return 1;
            });
            env.setExtensionFunction("test.box", L -> {
                // getmetatable on this userdata prints true in the script, so its real metatable
                // stays hidden.
                L.pushProtectedJavaObject(BOX);
                return 1;
            });
            env.setExtensionFunction("test.unbox", L -> {
                L.pushBoolean(L.toJavaObject(1) == BOX);
                return 1;
            });
            env.setExtensionFunction("test.drop", L -> {
                // After the delete, the same userdata no longer yields BOX, so unbox prints false.
                L.deleteJavaObject(1);
                return 0;
            });
            env.setExtensionFunction("test.fail", L -> {
                // The pushed string becomes the error value, which pcall returns as failed.
                L.pushString("failed");
                return L.error();
            });
            env.setExtensionFunction("test.throw", L -> {
                // The Java exception turns into a Lua error carrying its message, so pcall returns
                // thrown.
                throw new IllegalStateException("thrown");
            });
            env.setExtensionFunction("test.call", L -> {
                // The function sits at index 1, below its getTop() - 1 arguments, and one result
                // replaces them all. call(f, 2, 3) gives 5. An error inside, as with error and
                // 'inner', reaches the script's pcall.
                L.call(L.getTop() - 1, 1);
                return 1;
            });
            return listener;
        }
    }

    @Test
    public void javaFunctionsAreCalledWithTheirArgumentsAndReturnTheirResults() throws Exception {
        Game<WithFunctions> game = Game.start(WithFunctions.class, String.join("\n",
                "print('echo', test.echo(1, 'two', true))",
                "local t = test.table('x', 21)",
                "print('table', t.name, t[1], #t, test.ref(t) == t)",
                "local box = test.box()",
                "print('box', type(box), getmetatable(box), test.unbox(box), test.unbox({}))",
                "test.drop(box)",
                "print('dropped', test.unbox(box))",
                "print('call', test.call(function(a, b) return a + b end, 2, 3))"));
        game.waitFor("echo\t1\ttwo\ttrue\t3");
        game.waitFor("table\tx!\t42\t1\ttrue");
        game.waitFor("box\tuserdata\ttrue\ttrue\tfalse");
        game.waitFor("dropped\tfalse");
        game.waitFor("call\t5");
        game.finish();
    }

    @Test
    public void errorsInJavaBecomeLuaErrors() throws Exception {
        Game<WithFunctions> game = Game.start(WithFunctions.class, String.join("\n",
                "print('fail', pcall(test.fail))",
                "print('throw', pcall(test.throw))",
                "print('call', pcall(test.call, error, 'inner'))",
                "test.fail()",
                "print('not reached')"));
        game.waitFor("fail\tfalse\tfailed");
        game.waitFor("throw\tfalse\tthrown");
        game.waitFor("call\tfalse\tinner");
        game.waitFor("failed");
        game.finish();
    }
}
