/*
 * Static logging front end over android.util.Log that drops calls below a shared level threshold
 * and prefixes each kept message with the caller's file, line and method. Every level method
 * checks the static logLevel first, then captures the current stack and passes it to
 * buildLogMessage before handing the text to the matching Log call.
 */
package com.android.tmamcp.log;

import android.util.Log;

public final class LogMsg {

	/**
	 * Lowest level that still gets written, shared by every call; starts at VERBOSE, so all levels
	 * are written.
	 */
	private static int logLevel = Log.VERBOSE;

	public static void switchLogONOFF(boolean logEnable) {
		if (logEnable) {
			logLevel = Log.VERBOSE;
		} else {
			// 999 lies above VERBOSE through ERROR, so every level check returns early and nothing
			// is logged.
			logLevel = 999;
		}
	}

	/**
	 * Same effect as switchLogONOFF(false); switchLogONOFF(true) restores VERBOSE.
	 */
	public static void NoLog() {
		logLevel = 999;
	}

	public static void v(String msg) {
		// A call logs only when its level is at least logLevel; with logLevel at VERBOSE (2),
		// VERBOSE passes, while at 999 it returns here.
		if (Log.VERBOSE < logLevel) {
			return;
		}
		// The Throwable is created inside this method so that frame 0 is v and frame 1 is its
		// caller; building it in buildLogMessage would shift that index by one.
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		// Overloads without a tag use the fixed tag "TMAMCP".
		Log.v("TMAMCP", buildLogMessage(msg, trace));
	}

	public static void v(String tag, String msg) {
		if (Log.VERBOSE < logLevel) {
			return;
		}
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		Log.v(tag, buildLogMessage(msg, trace));
	}

	/**
	 * The Throwable tr is passed on to Log so its stack trace is appended after the message.
	 */
	public static void v(String tag, String msg, Throwable tr) {
		if (Log.VERBOSE < logLevel) {
			return;
		}
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		Log.v(tag, buildLogMessage(msg, trace), tr);
	}

	public static void d(String msg) {
		if (Log.DEBUG < logLevel) {
			return;
		}
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		Log.d("TMAMCP", buildLogMessage(msg, trace));
	}

	public static void d(String tag, String msg) {
		if (Log.DEBUG < logLevel) {
			return;
		}
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		Log.d(tag, buildLogMessage(msg, trace));
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (Log.DEBUG < logLevel) {
			return;
		}
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		Log.d(tag, buildLogMessage(msg, trace), tr);
	}

	public static void i(String msg) {
		if (Log.INFO < logLevel) {
			return;
		}
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		Log.i("TMAMCP", buildLogMessage(msg, trace));
	}

	public static void i(String tag, String msg) {
		if (Log.INFO < logLevel) {
			return;
		}
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		Log.i(tag, buildLogMessage(msg, trace));
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (Log.INFO < logLevel) {
			return;
		}
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		Log.i(tag, buildLogMessage(msg, trace), tr);
	}

	public static void w(String msg) {
		if (Log.WARN < logLevel) {
			return;
		}
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		Log.w("TMAMCP", buildLogMessage(msg, trace));
	}

	public static void w(String tag, String msg) {
		if (Log.WARN < logLevel) {
			return;
		}
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		Log.w(tag, buildLogMessage(msg, trace));
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (Log.WARN < logLevel) {
			return;
		}
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		Log.w(tag, buildLogMessage(msg, trace), tr);
	}

	public static void e(String msg) {
		if (Log.ERROR < logLevel) {
			return;
		}
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		Log.e("TMAMCP", buildLogMessage(msg, trace));
	}

	public static void e(String tag, String msg) {
		if (Log.ERROR < logLevel) {
			return;
		}
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		Log.e(tag, buildLogMessage(msg, trace));
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (Log.ERROR < logLevel) {
			return;
		}
		StackTraceElement[] trace = (new Throwable()).getStackTrace();
		Log.e(tag, buildLogMessage(msg, trace), tr);
	}

	// Prefixes the message with file, line and method of the calling frame
	private static String buildLogMessage(String str, StackTraceElement[] trace) {
		return "[" + trace[1].getFileName() + ":" + trace[1].getLineNumber()
				+ "][" + trace[1].getMethodName() + "()]" + "\n #[" + str
				+ "]#";
	}

}
