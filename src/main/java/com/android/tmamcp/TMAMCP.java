/*
 * Builds one ProtectNoticeHandler shared by every check and registers eight checks in a fixed
 * order. The memo and capture checks are also kept in fields for direct calls. It listens for
 * screen on and off broadcasts. resume() clears the pause flag and runs every check, pause() sets
 * the flag and stops each check, and checkProtect() runs them all again and returns the memo
 * check's result. Detected ids sit in a synchronized set, so isProtectActive() is true while any
 * id is recorded.
 */
package com.android.tmamcp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.tmamcp.log.LogMsg;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The host. An app creates it with its Activity, calls resume() and pause() from the Activity's
 * lifecycle, and hides its content while isProtectActive() is true. Every check reports to it
 * through one ProtectNoticeHandler. It starts paused.
 */
public class TMAMCP {
	/** Indexed by protect id - 300: entry 1 names 301, entry 8 names 308. */
	static final String[] PROTECT_NAMES = { "", "ROOT", "EMULATOR", "HDMI", "USB", "WIFI", "MEMO", "REMOTE", "SCREEN_CAPTURE" };

	/**
	 * While true, resume() returns at once, so a resume during screen-off leaves the host paused.
	 */
	boolean screenOff = false;
	/**
	 * volatile so FileObserver callbacks and check threads see a pause as soon as it is set.
	 */
	private volatile boolean paused = true;
	// Ids now detected; the checks' threads and the main thread both change it.
	private final HashSet<Integer> protects = new HashSet<Integer>();
	private final ArrayList<ProtectCheck> checks = new ArrayList<ProtectCheck>();
	private final MemoProcessCheck memoCheck;
	private final ScreenCaptureMonitor captureMonitor;

	public TMAMCP(Context context) {
		ProtectNoticeHandler handler = new ProtectNoticeHandler(this);

		memoCheck = new MemoProcessCheck(context, this, handler);
		captureMonitor = new ScreenCaptureMonitor(context, this, handler);
		// The length of the protect image it writes, so that its own overwrites are skipped.
		captureMonitor.measureFile(null, false);

		checks.add(new RootCheck(context, this, handler));
		checks.add(new WifiEmulatorCheck(context, this, handler));
		checks.add(new HdmiChecker(context, this, handler));
		checks.add(new UsbMonitor(context, this, handler));
		checks.add(new ConnectivityMonitor(context, this, handler));
		checks.add(memoCheck);
		checks.add(new RemoteProcessCheck(context, this, handler));
		checks.add(captureMonitor);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(new ScreenReceiver(this), filter);
	}

	public void resume() {
		// The screen state wins over the app's lifecycle: no check runs while the screen is off.
		if (screenOff) {
			return;
		}
		paused = false;
		checkProtect();
	}

	public void pause() {
		paused = true;
		for (ProtectCheck check : checks) {
			// Each check is stopped in the same order it was registered.
			check.stop();
		}
	}

	boolean isPaused() {
		return paused;
	}

	public synchronized boolean isProtectActive() {
		return !protects.isEmpty();
	}

	/**
	 * Runs every check, and returns 105 when memo or a listed capture app is running, else 0.
	 */
	public int checkProtect() {
		for (ProtectCheck check : checks) {
			check.check();
		}
		// Every check has already run before the memo result is read. The result is 105 or 0, as
		// the method comment states.
		return memoCheck.checkProcess();
	}

	void checkProtectType(int protectId) {
		// A capture id is recorded only while a capture tool's activity is on top; at any other
		// time the same call clears it.
		if (captureMonitor.isCaptureActivityTop()) {
			recordProtect(protectId);
		} else {
			clearProtect(protectId);
		}
	}

	synchronized void recordProtect(int protectId) {
		protects.add(protectId);
	}

	synchronized void clearProtect(int protectId) {
		protects.remove(protectId);
	}

	void setEventLog(int message, String label, String packageName, String versionName, String versionCode, long extra) {
		LogMsg.i("event[" + message + "] label[" + label + "] package[" + packageName + "] version[" + versionName + "/" + versionCode + "] extra[" + extra + "]");
	}
}
