/*
 * Stand-in for libwild, the native engine (C++, Lua 5.1 and a renderer), which is not part of
 * this project. It implements every native method of the Java side on Debian's Lua 5.1, draws
 * nothing, and runs the main script's global functions resize, update, pause, resume, dispose,
 * touchDown, touchUp, touchDragged, keyDown, keyUp and keyTyped where the script defines them.
 * Its print and its errors go to android.util.Log with the tag "wild".
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <lua.h>
#include <lauxlib.h>
#include <lualib.h>

#define LOG_INFO 4
#define LOG_ERROR 6

static JavaVM *vm;
static jclass stateClass, filesGlue;
static jmethodID stateNew, functionCall;
static jobject audioGlue;
/* the registry key of the error that Lua.error leaves for the calling C function */
static char pendingKey;
/* the game that the natives of this GL thread act on */
static __thread struct game *current;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVM, void *reserved) {
	vm = javaVM;
	return JNI_VERSION_1_6;
}

static JNIEnv *jenv(void) {
	JNIEnv *env;
	(*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
	return env;
}

static jbyteArray bytes(JNIEnv *env, const char *s, size_t n) {
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
	return a;
}

static void logit(JNIEnv *env, int priority, const char *msg) {
	(*env)->PushLocalFrame(env, 8);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jclass utf8 = (*env)->FindClass(env, "com/evsalia/wild/utils/Utf8Utils");
	jobject text = (*env)->CallStaticObjectMethod(env, utf8,
			(*env)->GetStaticMethodID(env, utf8, "toString", "([B)Ljava/lang/String;"),
			bytes(env, msg ? msg : "(error object is not a string)", msg ? strlen(msg) : 30));
	(*env)->CallStaticIntMethod(env, log,
			(*env)->GetStaticMethodID(env, log, "println", "(ILjava/lang/String;Ljava/lang/String;)I"),
			priority, (*env)->NewStringUTF(env, "wild"), text);
	(*env)->PopLocalFrame(env, NULL);
}

/* Shared pointers: each ByteBuffer is one holder; the object is freed when the last lets go. */
typedef struct control { int count; void *obj; void (*del)(void *); } control;
typedef struct { control *c; } shared;

static jobject shared_new(JNIEnv *env, control *c) {
	shared *p = malloc(sizeof *p);
	p->c = c;
	if (c)
		__atomic_add_fetch(&c->count, 1, __ATOMIC_SEQ_CST);
	return (*env)->NewDirectByteBuffer(env, p, sizeof *p);
}

static void *shared_get(JNIEnv *env, jobject buffer) {
	shared *p = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
	return p && p->c ? p->c->obj : NULL;
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_utils_NativeSharedPointerWrapper_deleteNativeSharedPointer(JNIEnv *env, jclass c, jobject buffer) {
	shared *p = (*env)->GetDirectBufferAddress(env, buffer);
	if (p->c && __atomic_sub_fetch(&p->c->count, 1, __ATOMIC_SEQ_CST) == 0) {
		p->c->del(p->c->obj);
		free(p->c);
	}
	free(p);
}

JNIEXPORT jobject JNICALL Java_com_evsalia_wild_utils_NativeSharedPointerWrapper_nativeNewNull(JNIEnv *env, jclass c) {
	return shared_new(env, NULL);
}

/* Java objects in Lua: a full userdata holding a global reference. */
#define JAVA_MAGIC 0x4a617661
typedef struct { int magic; jobject ref; } javaobject;

static void push_object(JNIEnv *env, lua_State *L, jobject obj) {
	javaobject *u = lua_newuserdata(L, sizeof *u);
	u->magic = JAVA_MAGIC;
	u->ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

static javaobject *to_object(lua_State *L, int idx) {
	javaobject *u = lua_type(L, idx) == LUA_TUSERDATA ? lua_touserdata(L, idx) : NULL;
	return u && lua_objlen(L, idx) == sizeof *u && u->magic == JAVA_MAGIC ? u : NULL;
}

static void delete_object(javaobject *u) {
	if (u && u->ref) {
		JNIEnv *env = jenv();
		(*env)->DeleteGlobalRef(env, u->ref);
		u->ref = NULL;
	}
}

static int gc_object(lua_State *L) {
	delete_object(to_object(L, 1));
	return 0;
}

static int pending(lua_State *L, int set) {
	int was;
	lua_pushlightuserdata(L, &pendingKey);
	lua_rawget(L, LUA_REGISTRYINDEX);
	was = lua_toboolean(L, -1);
	lua_pop(L, 1);
	lua_pushlightuserdata(L, &pendingKey);
	lua_pushboolean(L, set);
	lua_rawset(L, LUA_REGISTRYINDEX);
	return was;
}

/* Calls the LuaFunction of its upvalue. Errors are raised only once Java has returned. */
static int call_java(lua_State *L) {
	JNIEnv *env = jenv();
	javaobject *f = lua_touserdata(L, lua_upvalueindex(1));
	jint n;
	jthrowable t;
	pending(L, 0);
	(*env)->PushLocalFrame(env, 8);
	n = (*env)->CallIntMethod(env, f->ref, functionCall,
			(*env)->NewObject(env, stateClass, stateNew, (*env)->NewDirectByteBuffer(env, L, 1)));
	if ((t = (*env)->ExceptionOccurred(env))) {
		jclass tc = (*env)->FindClass(env, "java/lang/Throwable");
		jstring m;
		(*env)->ExceptionClear(env);
		m = (*env)->CallObjectMethod(env, t, (*env)->GetMethodID(env, tc, "getMessage", "()Ljava/lang/String;"));
		if (!m)
			m = (*env)->CallObjectMethod(env, t, (*env)->GetMethodID(env, tc, "toString", "()Ljava/lang/String;"));
		const char *s = (*env)->GetStringUTFChars(env, m, NULL);
		lua_pushstring(L, s);
		(*env)->ReleaseStringUTFChars(env, m, s);
		(*env)->PopLocalFrame(env, NULL);
		return lua_error(L);
	}
	(*env)->PopLocalFrame(env, NULL);
	return pending(L, 0) ? lua_error(L) : n;
}

static void push_function(JNIEnv *env, lua_State *L, jobject function) {
	push_object(env, L, function);
	if (luaL_newmetatable(L, "wild.LuaFunction")) {
		lua_pushcfunction(L, gc_object);
		lua_setfield(L, -2, "__gc");
	}
	lua_setmetatable(L, -2);
	lua_pushcclosure(L, call_java, 1);
}

/* com.evsalia.wild.lua.Lua: the Lua C API */
#define S(b) ((lua_State *) (*env)->GetDirectBufferAddress(env, b))
#define LUA(type, name) JNIEXPORT type JNICALL Java_com_evsalia_wild_lua_Lua_##name(JNIEnv *env, jclass c, jobject b

LUA(jint, gettop)) { return lua_gettop(S(b)); }
LUA(void, settop), jint i) { lua_settop(S(b), i); }
LUA(void, pushvalue), jint i) { lua_pushvalue(S(b), i); }
LUA(void, remove), jint i) { lua_remove(S(b), i); }
LUA(void, insert), jint i) { lua_insert(S(b), i); }
LUA(void, replace), jint i) { lua_replace(S(b), i); }
LUA(jint, checkstack), jint n) { return lua_checkstack(S(b), n); }
LUA(jint, type), jint i) { return lua_type(S(b), i); }
LUA(jdouble, tonumber), jint i) { return lua_tonumber(S(b), i); }
LUA(jint, tointeger), jint i) { return (jint) lua_tointeger(S(b), i); }
LUA(jint, toboolean), jint i) { return lua_toboolean(S(b), i); }
LUA(jint, objlen), jint i) { return (jint) lua_objlen(S(b), i); }
LUA(void, pushnil)) { lua_pushnil(S(b)); }
LUA(void, pushnumber), jdouble n) { lua_pushnumber(S(b), n); }
LUA(void, pushinteger), jint n) { lua_pushinteger(S(b), n); }
LUA(void, pushboolean), jint v) { lua_pushboolean(S(b), v); }
LUA(void, gettable), jint i) { lua_gettable(S(b), i); }
LUA(void, rawgeti), jint i, jint n) { lua_rawgeti(S(b), i, n); }
LUA(void, createtable), jint a, jint r) { lua_createtable(S(b), a, r); }
LUA(jint, getmetatable), jint i) { return lua_getmetatable(S(b), i); }
LUA(void, getfenv), jint i) { lua_getfenv(S(b), i); }
LUA(void, settable), jint i) { lua_settable(S(b), i); }
LUA(void, rawseti), jint i, jint n) { lua_rawseti(S(b), i, n); }
LUA(jint, setmetatable), jint i) { return lua_setmetatable(S(b), i); }
LUA(jint, setfenv), jint i) { return lua_setfenv(S(b), i); }
LUA(jint, pcall), jint n, jint r, jint f) { return lua_pcall(S(b), n, r, f); }
LUA(jint, next), jint i) { return lua_next(S(b), i); }

LUA(jbyteArray, tostring), jint i) {
	size_t n;
	const char *s = lua_tolstring(S(b), i, &n);
	return s ? bytes(env, s, n) : NULL;
}

LUA(void, pushstring), jbyteArray s) {
	jbyte *p;
	if (!s) {
		lua_pushnil(S(b));
		return;
	}
	p = (*env)->GetByteArrayElements(env, s, NULL);
	lua_pushlstring(S(b), (const char *) p, (*env)->GetArrayLength(env, s));
	(*env)->ReleaseByteArrayElements(env, s, p, JNI_ABORT);
}

/* A Lua error becomes a RuntimeException with its message; the message stays on the stack. */
LUA(void, call), jint n, jint r) {
	if (lua_pcall(S(b), n, r, 0)) {
		const char *m = lua_tostring(S(b), -1);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), m ? m : "(error object is not a string)");
	}
}

/* The value on top is raised by call_java once the LuaFunction has returned. */
LUA(jint, error)) {
	pending(S(b), 1);
	return 0;
}

/* com.evsalia.wild.lua.LuaState */
#define STATE(type, name) JNIEXPORT type JNICALL Java_com_evsalia_wild_lua_LuaState_##name(JNIEnv *env, jclass c, jobject b

STATE(void, nativePushJavaObject), jobject o) { push_object(env, S(b), o); }
STATE(void, nativePushJavaLuaFunction), jobject f) { push_function(env, S(b), f); }
STATE(void, nativePushGcJavaObjectFunction)) { lua_pushcfunction(S(b), gc_object); }
STATE(void, nativeDeleteJavaObject), jint i) { delete_object(to_object(S(b), i)); }
STATE(jint, luaLref), jint t) { return luaL_ref(S(b), t); }
STATE(void, luaLunref), jint t, jint r) { luaL_unref(S(b), t, r); }

STATE(jobject, nativeToJavaObject), jint i) {
	javaobject *u = to_object(S(b), i);
	return u && u->ref ? (*env)->NewLocalRef(env, u->ref) : NULL;
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_lua_LuaState_nativeEnsureInitialized(JNIEnv *env, jclass c, jobject testFunction) {
	if (!stateClass) {
		stateClass = (*env)->NewGlobalRef(env, c);
		stateNew = (*env)->GetMethodID(env, c, "<init>", "(Ljava/nio/ByteBuffer;)V");
		functionCall = (*env)->GetMethodID(env, (*env)->FindClass(env, "com/evsalia/wild/lua/LuaFunction"),
				"call", "(Lcom/evsalia/wild/lua/LuaState;)I");
	}
}

/* The game: the Lua state of a LuaApplicationListener and its files. */
typedef struct game { lua_State *L; jobject wild, main; } game;

static void game_delete(void *obj) {
	game *g = obj;
	JNIEnv *env = jenv();
	lua_close(g->L);
	if (g->wild)
		(*env)->DeleteGlobalRef(env, g->wild);
	if (g->main)
		(*env)->DeleteGlobalRef(env, g->main);
	free(g);
}

static int print(lua_State *L) {
	int i, n = lua_gettop(L);
	lua_getglobal(L, "tostring");
	for (i = 1; i <= n; i++) {
		if (i > 1)
			lua_pushliteral(L, "\t");
		lua_pushvalue(L, n + 1);
		lua_pushvalue(L, i);
		lua_call(L, 1, 1);
	}
	lua_concat(L, lua_gettop(L) - n - 1);
	logit(jenv(), LOG_INFO, lua_tostring(L, -1));
	return 0;
}

JNIEXPORT jobject JNICALL Java_com_evsalia_wild_lua_LuaApplicationListener_nativeNew(JNIEnv *env, jclass c, jobject wild, jobject main) {
	control *k = malloc(sizeof *k);
	game *g = malloc(sizeof *g);
	g->L = luaL_newstate();
	luaL_openlibs(g->L);
	lua_register(g->L, "print", print);
	g->wild = wild ? (*env)->NewGlobalRef(env, wild) : NULL;
	g->main = main ? (*env)->NewGlobalRef(env, main) : NULL;
	k->count = 0;
	k->obj = g;
	k->del = game_delete;
	return shared_new(env, k);
}

JNIEXPORT jobject JNICALL Java_com_evsalia_wild_lua_LuaApplicationListener_nativeGetLuaEnvironment(JNIEnv *env, jclass c, jobject pointer) {
	game *g = shared_get(env, pointer);
	return (*env)->NewDirectByteBuffer(env, g->L, 1);
}

/* Sets the function at its dotted name among the globals, making the tables on the way. */
JNIEXPORT void JNICALL Java_com_evsalia_wild_lua_LuaEnvironment_nativeSetExtensionFunction(JNIEnv *env, jclass c, jobject b, jbyteArray name, jobject function) {
	lua_State *L = S(b);
	jsize n = (*env)->GetArrayLength(env, name);
	char *path = calloc(n + 1, 1), *part = path, *dot;
	(*env)->GetByteArrayRegion(env, name, 0, n, (jbyte *) path);
	lua_pushvalue(L, LUA_GLOBALSINDEX);
	while ((dot = strchr(part, '.'))) {
		*dot = 0;
		lua_getfield(L, -1, part);
		if (!lua_istable(L, -1)) {
			lua_pop(L, 1);
			lua_newtable(L);
			lua_pushvalue(L, -1);
			lua_setfield(L, -3, part);
		}
		lua_remove(L, -2);
		part = dot + 1;
	}
	push_function(env, L, function);
	lua_setfield(L, -2, part);
	lua_pop(L, 1);
	free(path);
}

static jobject file_handle(JNIEnv *env, const char *path, int type) {
	return (*env)->CallStaticObjectMethod(env, filesGlue,
			(*env)->GetStaticMethodID(env, filesGlue, "newAndroidFileHandleForNative", "([BI)Lcom/badlogic/gdx/files/FileHandle;"),
			bytes(env, path, strlen(path)), type);
}

/* wild: Internal "wild"; main: Internal "main.lua", or the absolute path of -Dwild.main. */
JNIEXPORT jobject JNICALL Java_com_evsalia_aliensdefense_MainActivity_createMyApplicationListener(JNIEnv *env, jobject activity) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jclass listener = (*env)->FindClass(env, "com/evsalia/wild/lua/LuaApplicationListener");
	jstring property = (*env)->CallStaticObjectMethod(env, sys,
			(*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
			(*env)->NewStringUTF(env, "wild.main"));
	jobject main;
	if (property) {
		const char *p = (*env)->GetStringUTFChars(env, property, NULL);
		main = file_handle(env, p, 1);
		(*env)->ReleaseStringUTFChars(env, property, p);
	} else {
		main = file_handle(env, "main.lua", 0);
	}
	return (*env)->NewObject(env, listener,
			(*env)->GetMethodID(env, listener, "<init>", "(Lcom/badlogic/gdx/files/FileHandle;Lcom/badlogic/gdx/files/FileHandle;)V"),
			file_handle(env, "wild", 0), main);
}

/* The script's global callbacks: begin pushes the function, or returns NULL when there is none. */
static lua_State *begin(const char *name) {
	lua_State *L = current ? current->L : NULL;
	if (L) {
		lua_getglobal(L, name);
		if (!lua_isfunction(L, -1)) {
			lua_pop(L, 1);
			L = NULL;
		}
	}
	return L;
}

static void run(JNIEnv *env, lua_State *L, int nargs) {
	if (lua_pcall(L, nargs, 0, 0)) {
		logit(env, LOG_ERROR, lua_tostring(L, -1));
		lua_pop(L, 1);
	}
}

static void callback(JNIEnv *env, const char *name, int nargs, jint a, jint b, jint c) {
	lua_State *L = begin(name);
	if (L) {
		jint args[] = { a, b, c };
		int i;
		for (i = 0; i < nargs; i++)
			lua_pushinteger(L, args[i]);
		run(env, L, nargs);
	}
}

/* com.evsalia.wild.NativeApplication, called on its GL thread */
#define APP(type, name) JNIEXPORT type JNICALL Java_com_evsalia_wild_NativeApplication_##name(JNIEnv *env, jobject app

/* The stand-in needs nothing beyond the VM of JNI_OnLoad. */
APP(void, nativeInitializeEnvironment)) { }
APP(void, nativeOnGLSurfaceCreated)) { }
APP(void, nativeResize), jint w, jint h) { callback(env, "resize", 2, w, h, 0); }
APP(void, nativeUpdate)) { callback(env, "update", 0, 0, 0, 0); }
APP(void, nativePause)) { callback(env, "pause", 0, 0, 0, 0); }
APP(void, nativeResume)) { callback(env, "resume", 0, 0, 0, 0); }

/* The listener's game becomes this thread's running game; the buffer returned holds it. */
APP(jobject, nativeCreateNewApplication), jobject listener) {
	jclass wrapper = (*env)->FindClass(env, "com/evsalia/wild/utils/NativeSharedPointerWrapper");
	jobject pointer = (*env)->GetObjectField(env, listener, (*env)->GetFieldID(env, wrapper, "nativePointer", "Ljava/nio/ByteBuffer;"));
	shared *p = (*env)->GetDirectBufferAddress(env, pointer);
	current = shared_get(env, pointer);
	return shared_new(env, p->c);
}

APP(void, nativeCreate)) {
	jbyteArray script;
	jbyte *s;
	if (!current)
		return;
	script = (*env)->CallStaticObjectMethod(env, filesGlue,
			(*env)->GetStaticMethodID(env, filesGlue, "readBytes", "(Lcom/badlogic/gdx/files/FileHandle;)[B"), current->main);
	if (!script) {
		logit(env, LOG_ERROR, "cannot read the main script");
		return;
	}
	s = (*env)->GetByteArrayElements(env, script, NULL);
	if (luaL_loadbuffer(current->L, (const char *) s, (*env)->GetArrayLength(env, script), "=main")) {
		logit(env, LOG_ERROR, lua_tostring(current->L, -1));
		lua_pop(current->L, 1);
	} else {
		run(env, current->L, 0);
	}
	(*env)->ReleaseByteArrayElements(env, script, s, JNI_ABORT);
}

/* Calls dispose, then ends the game: this thread runs none, and the application lets it go. */
APP(void, nativeDispose)) {
	jclass c = (*env)->GetObjectClass(env, app);
	jobject pointer = (*env)->GetObjectField(env, app, (*env)->GetFieldID(env, c, "nativePointer", "Ljava/nio/ByteBuffer;"));
	callback(env, "dispose", 0, 0, 0, 0);
	current = NULL;
	if (pointer)
		Java_com_evsalia_wild_utils_NativeSharedPointerWrapper_deleteNativeSharedPointer(env, NULL, pointer);
}

/* com.evsalia.wild.input.AndroidInputGlue */
#define INPUT(name) JNIEXPORT void JNICALL Java_com_evsalia_wild_input_AndroidInputGlue_##name(JNIEnv *env, jclass c

INPUT(nativeTouchDown), jint x, jint y, jint p) { callback(env, "touchDown", 3, x, y, p); }
INPUT(nativeTouchUp), jint x, jint y, jint p) { callback(env, "touchUp", 3, x, y, p); }
INPUT(nativeTouchDragged), jint x, jint y, jint p) { callback(env, "touchDragged", 3, x, y, p); }
INPUT(nativeKeyDown), jint k) { callback(env, "keyDown", 1, k, 0, 0); }
INPUT(nativeKeyUp), jint k) { callback(env, "keyUp", 1, k, 0, 0); }

INPUT(nativeKeyTyped), jchar ch) {
	lua_State *L = begin("keyTyped");
	if (L) {
		jstring s = (*env)->NewString(env, &ch, 1);
		const char *u = (*env)->GetStringUTFChars(env, s, NULL);
		lua_pushstring(L, u);
		(*env)->ReleaseStringUTFChars(env, s, u);
		run(env, L, 1);
	}
}

/* The glue kept for the engine */
JNIEXPORT void JNICALL Java_com_evsalia_wild_files_AndroidFilesGlue_nativeInitialize(JNIEnv *env, jclass c) {
	if (!filesGlue)
		filesGlue = (*env)->NewGlobalRef(env, c);
}

JNIEXPORT void JNICALL Java_com_evsalia_wild_audio_AndroidAudioGlue_nativeRegisterAndroidAudio(JNIEnv *env, jobject glue) {
	if (audioGlue)
		(*env)->DeleteGlobalRef(env, audioGlue);
	audioGlue = (*env)->NewGlobalRef(env, glue);
}
