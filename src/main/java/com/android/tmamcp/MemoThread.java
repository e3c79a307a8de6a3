/*
 * Polling loop for MemoProcessCheck that watches for the process named "com.lge.scraps". Each pass
 * first checks the stop conditions and then looks for that process. While protection is active, it
 * reports the first sighting and calls ActivityManager.restartPackage on the package on every pass
 * that sees it. Once the process is gone after having been seen, it clears memoRunning and asks
 * TMAMCP to re-run its protection checks.
 */
package com.android.tmamcp;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.tmamcp.log.LogMsg;

import java.util.List;

/**
 * Polls running processes about once a second until owner.paused is set or a newer poller
 * replaces it.
 */
final class MemoThread implements Runnable {
	private MemoProcessCheck owner;

	MemoThread(MemoProcessCheck memoProcessCheck) {
		this.owner = memoProcessCheck;
	}

	@Override
	public final void run() {
		ActivityManager am;
		LogMsg.d("MemoThread Start");

		// Fetched once for the life of the thread, unlike RemoteThread, which fetches it on every
		// pass.
		am = (ActivityManager) owner.context.getSystemService(Context.ACTIVITY_SERVICE);


		while (true) {
			try {

				// The identity test ends an older thread that was still sleeping when stop() and
				// then check() started a newer one, so two pollers overlap by at most one pass.
				if (owner.paused == true || owner.poller != Thread.currentThread()) {
					LogMsg.d("MemoThread Stop");
					return;
				}

				List<RunningAppProcessInfo> processInfo = am.getRunningAppProcesses();
				for (int i = 0; i < processInfo.size(); i++) {
					RunningAppProcessInfo info = processInfo.get(i);
					if ("com.lge.scraps".equalsIgnoreCase(info.processName)) {
						owner.captureProcess = info;
						break;
					}
				}


                if (owner.captureProcess != null) {
                    if (owner.tmamcp.isProtectActive()) {
                    	// memoRunning gates the report, so the first sighting reports once and
                    	// later passes only repeat restartPackage.
                    	if (owner.memoRunning == false) {
                    		owner.memoRunning = true;
                    		owner.detected = true;

    						PackageManager pm = owner.context.getPackageManager();
    						PackageInfo pi = pm.getPackageInfo(owner.captureProcess.pkgList[0], 0);
    						owner.setLabel((String) pi.applicationInfo.loadLabel(pm));
    						owner.setPackageName(owner.captureProcess.processName);
    						owner.setVersionName(pi.versionName);
    						owner.setVersionCode(pi.versionCode);
    						owner.report();
                    	}
                        am.restartPackage("com.lge.scraps");
                    }
                	// Cleared so the next pass decides from a fresh scan; without this, a process
                	// found once would look present on every later pass.
                	owner.captureProcess = null;

                } else {
                	// Only the change from seen to gone triggers checkProtect(); repeated passes
                	// without the process do nothing.
                	if (owner.memoRunning == true) {
                		owner.memoRunning = false;
                		owner.tmamcp.checkProtect();
                	}
                }

				Thread.sleep(500 * 2);

			} catch (Exception e) {
				// An exception skips the one-second sleep, and the loop goes straight to the next
				// pass.
				e.printStackTrace();
			}
		}
	}
}
