package com.nordanix.plugins.gluanalytics.util;

import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Locale;

public class Common {

	/**
	 * The looper of a new, started thread of that name.
	 */
	public static Looper createLooper(final String name) {
		final HandlerThread thread = new HandlerThread(name);
		thread.start();
		return thread.getLooper();
	}

	public static String emptyToNull(final String s) {
		return TextUtils.isEmpty(s) ? null : s;
	}

	public static RuntimeException propagate(final Throwable t) {
		return csdk.gluads.util.Common.propagate(t);
	}

	public static void require(final boolean condition, final String message) {
		csdk.gluads.util.Common.require(condition, message);
	}

	/**
	 * Lower-case hex of len bytes from off, for example {0x0a, 0xff} gives "0aff".
	 */
	public static String printBytes(final byte[] bytes, final int off, final int len) {
		final StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++) {
			sb.append(String.format(Locale.ENGLISH, "%02x", bytes[i] & 0xff));
		}
		return sb.toString();
	}
}
