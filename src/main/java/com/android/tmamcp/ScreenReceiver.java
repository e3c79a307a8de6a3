/*
 * Follows screen-on and screen-off broadcasts by recording the state in TMAMCP.screenOff and
 * calling resume() or pause() on TMAMCP. Any other action is ignored.
 */
package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.tmamcp.log.LogMsg;

final class ScreenReceiver extends BroadcastReceiver {
	private TMAMCP host;

	ScreenReceiver(TMAMCP tmamcp) {
		host = tmamcp;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			LogMsg.i("SCREEN_ON [resume]");
			host.screenOff = false;
			host.resume();

		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			LogMsg.i("SCREEN_OFF [pause]");
			host.screenOff = true;
			host.pause();
		}
	}
}
