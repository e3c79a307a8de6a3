/*
 * One watched process for RemoteThread: its name, the rule that decides whether it counts as
 * active, and the threshold the CPU rules compare against.
 */
package com.android.tmamcp;

final class RemoteProcessEntry {
	public static final int FOREGROUND = 2;
	public static final int BACKGROUND = 1;
	public static final int CPU_USAGE = 3;
	public static final int CPU_RAM_USAGE = 4;

	public int actionType;
	public String processName;
	public int threshold;

	protected RemoteProcessEntry(RemoteProcessCheck remoteProcessCheck, String processName, int actionType, int threshold, int importance) {
		this.processName = processName;
		this.actionType = actionType;
		this.threshold = threshold;
	}

}
