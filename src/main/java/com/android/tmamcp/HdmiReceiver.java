/*
 * Turns one HDMI broadcast into a connected or disconnected state and reports only changes. It
 * finds the HdmiEntry whose action matches and reads that entry's extra by its type. It then
 * compares the result with owner.detected, so report() runs once per transition rather than on
 * every repeated broadcast.
 */
package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.tmamcp.log.LogMsg;

final class HdmiReceiver extends BroadcastReceiver {
	private HdmiChecker owner;

	HdmiReceiver(HdmiChecker hdmiChecker) {
		owner = hdmiChecker;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		boolean connect = false;
		HdmiEntry matchedEntry = null;
		String action = intent.getAction();

		LogMsg.d("hdmi action -> " + action);

		// Actions are matched ignoring case. An action with no entry leaves matchedEntry null and is
		// ignored.
		for (HdmiEntry entry : owner.hdmiEntries) {
			if (action.equalsIgnoreCase(entry.action)) {
				matchedEntry = entry;
				break;
			}
		}

		if (matchedEntry != null) {
			switch (matchedEntry.extraType) {
			case HdmiEntry.EXTRA_TYPE_INT:
				// Only the value 1 counts as connected; 0, any other value, or a missing extra
				// (read as -1) counts as disconnected.
				connect = intent.getIntExtra(matchedEntry.extraKey, -1) == 1;
				break;
			case HdmiEntry.EXTRA_TYPE_BOOL:
				connect = intent.getBooleanExtra(matchedEntry.extraKey, false);
				break;
			case HdmiEntry.EXTRA_TYPE_STRING_EXIST:
				// The Sony extra carries a state string, so its value is read. For the other
				// string-type entries the key names the event itself: "HDMI_CONNECTED" ends with
				// "_CONNECTED" and gives true, while "HDMI_DISCONNECTED" does not and gives false.
				if (matchedEntry.extraKey.equalsIgnoreCase("com.sonyericsson.intent.extra.HDMI_STATE")) {
					String value = intent.getStringExtra(matchedEntry.extraKey);
					if (value != null && value.equalsIgnoreCase("HDMI_IN_USE")){
						connect = true;
					}
				} else if (matchedEntry.extraKey.endsWith("_CONNECTED")) {
					connect = true;
				}
				break;
			}

			owner.setExtra(action + " (" + connect + ")");

			// Example: two connect broadcasts in a row report once, because the second finds
			// detected already true.
			if (connect && !owner.detected) {
				LogMsg.w("@@@ HDMI Connect @@@");
				owner.detected = true;
				owner.report();
				return;
			}

			if (!connect && owner.detected) {
				LogMsg.w("@@@ HDMI DisConnect @@@");
				owner.detected = false;
				owner.report();
			}
		}
	}
}
