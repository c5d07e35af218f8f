/*
 * Wraps a native shared-pointer buffer and deletes it in native code, either when
 * deleteNativeSharedPointerOnce is called or when the anonymous finalizer object is finalized. A
 * volatile flag records the deletion so later requests are skipped.
 */
package com.evsalia.wild.utils;

import java.nio.ByteBuffer;

public class NativeSharedPointerWrapper {
	public final ByteBuffer nativePointer;
	private volatile boolean freedNativePointer = false;
	private final Object finalizer = new Object() {
		protected void finalize() throws Throwable {
			deletePointerIfNotDeleted();
		};
	};
	
	public NativeSharedPointerWrapper(ByteBuffer nativeSharedPointer) {
		// A null argument is replaced with the buffer returned by nativeNewNull.
		this.nativePointer = nativeSharedPointer == null ? nativeNewNull() : nativeSharedPointer;
	}
	
	/**
	 * The unlocked check skips locking once the pointer is freed. Locking on the finalizer object
	 * serializes explicit callers.
	 */
	public final void deleteNativeSharedPointerOnce() {
		if (!freedNativePointer){
			synchronized (finalizer){
				deletePointerIfNotDeleted();
			}
		}
	}

	private void deletePointerIfNotDeleted() {
		if(!freedNativePointer){
			deleteNativeSharedPointer(nativePointer);
			freedNativePointer = true;
		}
	}
		
	protected static native void deleteNativeSharedPointer(ByteBuffer pointer);
	private static native ByteBuffer nativeNewNull();
	
}
