/*
 * Detects remote-control apps under protect id 307. The constructor lists the watched process
 * names, each with a rule. Under BACKGROUND, mere presence counts; under the CPU rules, a reading
 * from top is compared with a threshold; FOREGROUND entries keep the importance Android reports.
 * RemoteThread reads this list along with stopped and poller, and uses foregroundInfo as scratch
 * space for the process it is judging in the current pass.
 */
package com.android.tmamcp;

import android.app.ActivityManager;
import android.content.Context;

import com.android.tmamcp.log.LogMsg;

import java.util.ArrayList;

/**
 * check() starts a RemoteThread that polls for remote-control processes. stopped also serves as
 * the running flag, and stop() ends the thread on its next loop, as does a newer thread started
 * after a stop().
 */
public final class RemoteProcessCheck extends ProtectCheck {

	volatile boolean stopped = true;
	volatile Thread poller = null;
	/**
	 * Written by RemoteThread and set back to null after each judgement; if it is still null when
	 * the scan ends, no watched process was running.
	 */
	ActivityManager.RunningAppProcessInfo foregroundInfo = null;
	ArrayList<RemoteProcessEntry> watchedProcesses = new ArrayList<RemoteProcessEntry>();

	protected RemoteProcessCheck(Context context, TMAMCP tmamcp, ProtectNoticeCallback callback) {
		super(307, context, tmamcp, callback);
		watchedProcesses.add(new RemoteProcessEntry(this, "com.rsupport.srn", RemoteProcessEntry.BACKGROUND, 0, 0));
		watchedProcesses.add(new RemoteProcessEntry(this, "com.rsupport.engine.input2", RemoteProcessEntry.BACKGROUND, 0, 0));
		watchedProcesses.add(new RemoteProcessEntry(this, "com.lge.osp", RemoteProcessEntry.FOREGROUND, 0, 0));
		watchedProcesses.add(new RemoteProcessEntry(this, "com.rsupport.rs.activity.rsupport", RemoteProcessEntry.CPU_USAGE, 3, 0)); // 3 -> 3%
		// The threshold 5 is compared with the fourth column of this process's top line.
		watchedProcesses.add(new RemoteProcessEntry(this, "com.rsupport.mvagent", RemoteProcessEntry.CPU_RAM_USAGE, 5, 0));
		watchedProcesses.add(new RemoteProcessEntry(this, "com.mymobiler", RemoteProcessEntry.BACKGROUND, 0, 0));
		watchedProcesses.add(new RemoteProcessEntry(this, "com.mymobiler.android", RemoteProcessEntry.BACKGROUND, 0, 0));
	}

	@Override
	protected final void check() {
		Thread remoteThread;
		if (stopped == true) {
			stopped = false;
			remoteThread = new Thread(new RemoteThread(this));
			poller = remoteThread;
			remoteThread.start();
		} else {
			LogMsg.d("running Remotethread");
		}

	}

	@Override
	protected final void stop() {
		stopped = true;
	}

}
