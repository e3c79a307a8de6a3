/*
 * Polling loop for RemoteProcessCheck. Each pass stops if stopped is set or a newer thread has
 * replaced this one, then walks watchedProcesses in order against the running process list. For a
 * matched process it sets importance to 130 when its rule says active, or to IMPORTANCE_SERVICE
 * when a top reading says idle; FOREGROUND entries keep the importance Android reported. Any
 * importance below IMPORTANCE_SERVICE counts as detected: the first such pass reports, and the
 * thread sleeps three seconds. Otherwise it sleeps 1.5 seconds and sends a clearing report if
 * detected was set.
 */
package com.android.tmamcp;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.tmamcp.log.LogMsg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

final class RemoteThread implements Runnable {
	private RemoteProcessCheck owner;

	RemoteThread(RemoteProcessCheck remoteProcessCheck) {
		this.owner = remoteProcessCheck;
	}

	@Override
	public final void run() {
		String targetProcess;
		ActivityManager am;
		List<RunningAppProcessInfo> processInfo;

		LogMsg.d(">>> RemoteThread Start <<<");

		while (true) {

			try {
				if (owner.stopped || owner.poller != Thread.currentThread()){
					LogMsg.d("RemoteThread stop");
					return;
				}

				am = (ActivityManager) owner.context.getSystemService(Context.ACTIVITY_SERVICE);
				processInfo = am.getRunningAppProcesses();

				// Entries are tried in list order, and the scan ends at the first entry whose
				// process is running, so later entries are not checked that pass even when that
				// first match turns out idle.
				findprocess:
				for (RemoteProcessEntry entry : owner.watchedProcesses) {
					targetProcess = entry.processName;
					for (int j = 0; j < processInfo.size(); j++) {
						ActivityManager.RunningAppProcessInfo info = processInfo.get(j);
						if (info.processName.equalsIgnoreCase(targetProcess)) {
							owner.foregroundInfo = info;
							int actionType = entry.actionType;
							int threshold = entry.threshold;

							if (actionType == RemoteProcessEntry.BACKGROUND) {
								// 130 is below IMPORTANCE_SERVICE (300), so a BACKGROUND entry
								// counts as detected whenever its process is running.
								owner.foregroundInfo.importance = 130;
								break findprocess;
							}

							if (actionType == RemoteProcessEntry.CPU_USAGE || actionType == RemoteProcessEntry.CPU_RAM_USAGE) {
								Runtime rt = Runtime.getRuntime();
								Process exec;
								String topLine;
								try {
									// Runs top once and scans its output for the line whose first
									// column is this process's pid, taking the second column as
									// the CPU percentage. Example: the line "1234 7% S ..." with
									// threshold 3 gives cpuUsage 7, which is above 3, so
									// importance becomes 130.
									exec = rt.exec("top -n 1");

									BufferedReader reader;

									reader = new BufferedReader(new InputStreamReader(exec.getInputStream()));

									while ((topLine = reader.readLine()) != null) {
										String[] toplineParam = topLine.trim().split("[ ]+");
										int cpuUsage = 0, ramUsage = 0;

										// Header lines and lines for other pids are skipped. A
										// parse error on the matched line ends the scan through
										// the catch below and leaves importance as Android
										// reported it.
										if (toplineParam[0].equalsIgnoreCase(String.valueOf(owner.foregroundInfo.pid))) {
											if (actionType == RemoteProcessEntry.CPU_USAGE) {
												cpuUsage = Integer.parseInt(toplineParam[1].replace("%", ""));
												LogMsg.d(topLine);
												if (cpuUsage > threshold) {
													owner.foregroundInfo.importance = 130;
												} else {
													owner.foregroundInfo.importance = RunningAppProcessInfo.IMPORTANCE_SERVICE;
												}
											} else if (actionType == RemoteProcessEntry.CPU_RAM_USAGE) {
												ramUsage = Integer.parseInt(toplineParam[3]);
												LogMsg.d(topLine);
												// Here a value at or below the threshold counts as
												// active, the opposite direction from the CPU rule:
												// with threshold 5, a reading of 4 gives 130 and a
												// reading of 6 gives IMPORTANCE_SERVICE.
												if (ramUsage <= threshold) {
													owner.foregroundInfo.importance = 130;
												} else {
													owner.foregroundInfo.importance = RunningAppProcessInfo.IMPORTANCE_SERVICE;
												}
											}

											break;
										}
									}
									exec.destroy();
								} catch (Exception e) {
									LogMsg.e("Process Manager", "Unable to execute top command");
									e.fillInStackTrace();
								}

							}
						}
					}

					if (owner.foregroundInfo != null) {
						break findprocess;
					}
				}

				if (owner.foregroundInfo != null) {
					if (owner.foregroundInfo.importance < RunningAppProcessInfo.IMPORTANCE_SERVICE) {

						// report() runs only on the change to detected, so a process that stays
						// active reports once.
						if (owner.detected == false) {
							PackageManager pm;
							PackageInfo pi;

							owner.detected = true;
							pm = owner.context.getPackageManager();
							pi = pm.getPackageInfo(owner.foregroundInfo.pkgList[0], 0);
							owner.setLabel((String) pi.applicationInfo.loadLabel(pm));
							owner.setPackageName(owner.foregroundInfo.processName);
							owner.setVersionName(pi.versionName);
							owner.setVersionCode(pi.versionCode);
							owner.report();
						}

						// 500 * 6 = 3000 ms between passes while a process is active, against 500
						// * 3 = 1500 ms otherwise.
						Thread.sleep(500 * 6);

					} else {
						Thread.sleep(500 * 3);

						// The clearing report comes after the sleep, so a vanished app is reported
						// gone about 1.5 s after the pass that missed it.
						if (owner.detected) {
							owner.detected = false;
							owner.report();
						}
					}
                    // Cleared so the next pass starts with no match; the early exit in the scan
                    // relies on this.
                    owner.foregroundInfo = null;

				} else {
					Thread.sleep(500 * 3);

					if (owner.detected) {
						owner.detected = false;
						owner.report();
					}
				}

			} catch (Exception e) {
				// An exception skips that pass's sleep, and the next pass starts at once.
				e.printStackTrace();
			}

		}// while
	}

}
