/*
 * Passes check reports to TMAMCP. Id 308 goes to checkProtectType, and any other id is recorded or
 * cleared according to its detected flag. Every detected report also writes an event log entry.
 */
package com.android.tmamcp;

import com.android.tmamcp.log.LogMsg;

final class ProtectNoticeHandler implements ProtectNoticeCallback {
	private TMAMCP host;

	ProtectNoticeHandler(TMAMCP tmamcp) {
		host = tmamcp;
	}

	@Override
	public final void onProtectNotice(int protectId, boolean detected, int message, String label, String packageName, String versionName, String versionCode, long extraLong){
		// PROTECT_NAMES is indexed by protectId - 300, so id 303 reads entry 3.
		LogMsg.d("[noticeProtect >> " + TMAMCP.PROTECT_NAMES[protectId - 300] + "]: " + detected);

		if (308 == protectId) {
			host.checkProtectType(protectId);
		} else {
			if (detected) {
				host.recordProtect(protectId);
			} else {
				host.clearProtect(protectId);
			}
		}

		if (detected) {
			host.setEventLog(message, label, packageName, versionName, versionCode, extraLong);
		}
	}

}
