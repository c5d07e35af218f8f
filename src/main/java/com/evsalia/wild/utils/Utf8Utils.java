/*
 * Converts between Strings and UTF-8 bytes. On API 9 and later it uses the Charset-object
 * overloads with a Charset resolved once at class load. Older versions use the charset-name
 * overloads and fall back to the platform default encoding when the name is rejected.
 */
package com.evsalia.wild.utils;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * provides utility functions for dealing with utf8 strings.
 */
public final class Utf8Utils {
	private static final String UTF8_CHARSET_NAME = "UTF-8";
	private static final Charset utf8Charset;
	static {
		Charset cs = Charset.defaultCharset();
		try {
			cs = Charset.forName(UTF8_CHARSET_NAME);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		utf8Charset = cs;
	}
	public static byte[] toBytes(String str) {
		// The SDK check makes sure the @TargetApi methods, which rely on String overloads taking a
		// Charset, run only on GINGERBREAD or newer.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? getBytesAboveOrEqual9(str) : getBytesBelow9(str);
	}
	public static String toString(byte[] bytes) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? newStringAboveOrEqual9(bytes) : newStringBelow9(bytes);
	}
	private static String newStringBelow9(byte[] bytes) {
		String res;
		// The named-charset constructor can throw a checked exception; on failure the bytes are
		// decoded with the platform default.
		try {
			res = new String(bytes, UTF8_CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			res = new String(bytes);
		}
		return res;
	}
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static String newStringAboveOrEqual9(byte[] bytes) {
		return new String(bytes, utf8Charset);
	}
	private static byte[] getBytesBelow9(String str) {
		byte[] res;
		// Same fallback as the decoder: an UnsupportedEncodingException leads to the platform
		// default encoding.
		try {
			res = str.getBytes(UTF8_CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			res = str.getBytes();
		}
		return res;
	}
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static byte[] getBytesAboveOrEqual9(String str) {
		return str.getBytes(utf8Charset);
	}
}
