package com.evsalia.wild;

import com.evsalia.wild.utils.NativeSharedPointerWrapper;

import java.nio.ByteBuffer;

/**
 * Base class for application listeners that reside in {@code CPP} code.
 *
 */
public class NativeApplicationListener extends NativeSharedPointerWrapper {

	/**
	 * Wraps a native shared pointer to a listener that lives in C++; it is handed to
	 * nativeCreateNewApplication.
	 */
	public NativeApplicationListener(ByteBuffer nativeSharedPointer) {
		super(nativeSharedPointer);
	}

	public interface NativeApplicationListenerCreator {
		
		/**
		 * Returns the listener created in CPP code.
		 * @return new listener
		 */
		NativeApplicationListener createNativeApplicationListener();
	}
}
