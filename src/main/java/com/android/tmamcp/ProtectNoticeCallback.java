/*
 * Receives each check's report: its protect id, detected state, message code and the detected
 * app's details.
 */
package com.android.tmamcp;

public interface ProtectNoticeCallback {
	public void onProtectNotice(int protectId, boolean detected, int message, String label, String packageName, String versionName, String versionCode, long extraLong);

}
