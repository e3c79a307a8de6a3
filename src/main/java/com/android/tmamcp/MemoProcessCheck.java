/*
 * Detects screen-capture and screen-memo processes under protect id 306. check() starts a
 * MemoThread poller only when the model starts with "lg-f100" and the release string does not
 * start with "4"; that poller sets memoRunning while the memo process is seen. checkProcess() is a
 * one-shot scan. It returns 105 at once if memoRunning is set; otherwise it matches running
 * process names against screenCaptureApps, fills the report fields for the first match, reports
 * and returns 105, or returns 0 when nothing matches. The poller and checkProcess() share
 * detected, memoRunning and the report fields.
 */
package com.android.tmamcp;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.tmamcp.log.LogMsg;

import java.util.List;

public final class MemoProcessCheck extends ProtectCheck {
	/**
	 * Each name is compared ignoring case with whole process names, so a process whose name
	 * carries a suffix after the package is not matched.
	 */
	private String[] screenCaptureApps = {
		"itectokyo.wfd",
		"com.pantech.app.miracast",
		"com.gmail.nagamatu.drocap2",
		"com.bw.picme.local",
		"com.be.picme",
		"com.geeksoft.screenshot",
		"jp.tomorrowkey.android.screencaptureshortcutfree",
		"jp.tomorrowkey.android.screencaptureshortcut",
		"com.screencapture22",
		"com.screencapture21",
		"com.edwardkim.android.screenshotitfullnoroot",
		"com.edwardkim.android.screenshotitfull",
		"com.edwardkim.android.screenshotitfree",
		"fahrbot.apps.screen.demo",
		"fahrbot.apps.screen.pro1",
		"com.liveov.shotuxtrial",
		"com.liveov.shotux",
		"com.gowestj.websnap",
		"net.srcz.android.screenshot",
		"com.ms.screencastfree",
		"com.ms.screencast",
		"com.fanfa.screenrecord",
		"com.iwobanas.screenrecorder.free",
		"com.iwobanas.screenrecorder.pro",
		"com.iwobanas.screenrecorder"
	};

	private String buildModel;
	private String buildRelease;
	/**
	 * Holds the memo process found in the current MemoThread pass; the thread sets it back to null
	 * once that pass has judged it.
	 */
	ActivityManager.RunningAppProcessInfo captureProcess = null;

	/**
	 * Set by MemoThread while the memo process is running and cleared once it is gone;
	 * checkProcess() returns 105 while it is true.
	 */
	boolean memoRunning = false;
	volatile boolean paused = true;
	volatile Thread poller = null;

	protected MemoProcessCheck(Context context, TMAMCP tmamcp, ProtectNoticeCallback callback) {
		super(306, context, tmamcp, callback);

		this.buildModel = android.os.Build.MODEL;
		this.buildRelease = android.os.Build.VERSION.RELEASE;
	}

	@Override
	protected final void check() {

		LogMsg.w("<< START ProcessProtect >>");

		// indexOf("4") != 0 is true whenever the release does not begin with "4". For example
		// "2.3.4" gives 4 and passes, "4.0" gives 0 and fails, and a release with no "4" gives -1
		// and passes.
		if (this.buildModel.toLowerCase().startsWith("lg-f100") && this.buildRelease.indexOf("4") != 0) {
			// paused also serves as the running flag. A thread starts only when none is running,
			// and stop() ends it on its next loop, as does a newer poller started after a stop().
			if (paused == true) {
				Thread thread;

				paused = false;
				thread = new Thread(new MemoThread(this));
				poller = thread;
				thread.start();
			} else {
				LogMsg.d("running Remotethread");
			}
		}

	}

	@Override
	protected final void stop() {

		LogMsg.w("<< STOP ProcessProtect >>");
		// Only sets the flag. The thread notices on its next pass, up to about one second later.
		paused = true;

	}

	protected final int checkProcess() {
		LogMsg.w("<< checkProcess >>");

		if (memoRunning) {
			LogMsg.e("MEMO PROCESS RUN");
			return 105;
		}

		ActivityManager am;
		List<RunningAppProcessInfo> processInfo;

		am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		processInfo = am.getRunningAppProcesses();

		// The outer loop runs over the app list, so the earliest listed app that is running wins,
		// not the earliest running process.
		for (int i = 0; i < screenCaptureApps.length; i++) {
			String targetProcess = screenCaptureApps[i];

			for (int j = 0; j < processInfo.size(); j++) {
				ActivityManager.RunningAppProcessInfo info = processInfo.get(j);
				if (info.processName.compareToIgnoreCase(targetProcess) == 0) {
					try {
						// detected is set before the package lookup. If the lookup throws,
						// report() is skipped, but the method still returns 105.
						detected = true;
						PackageManager pm;
						PackageInfo pi;
						pm = context.getPackageManager();
						// pkgList[0] is the first package loaded into the matched process.
						pi = pm.getPackageInfo(info.pkgList[0], 0);

						setLabel((String) pi.applicationInfo.loadLabel(pm));
						setPackageName(info.processName);
						setVersionName(pi.versionName);
						setVersionCode(pi.versionCode);
						report();
					} catch (Exception e) {
						e.printStackTrace();
					}
					LogMsg.e("Capture PROCESS(" + info.processName + ") RUN");
					return 105;
				}
			}
		}

		return 0;
	}
}
