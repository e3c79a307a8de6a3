/*
 * Watches connectivity broadcasts for as long as check() leaves a ConnectivityReceiver registered,
 * and stop() removes it. The receiver flips the inherited detected flag and calls report().
 * check() calls stop() first, so it can be called again without registering a second receiver.
 */
package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public final class ConnectivityMonitor extends ProtectCheck
{
	private BroadcastReceiver connectivityReceiver = null;
	
	protected ConnectivityMonitor(Context context, TMAMCP amcp, ProtectNoticeCallback callback) {
		super(305, context, amcp, callback);
	}

	@Override
	protected final void check() {
		// Drops any receiver left from an earlier check(), so only one is ever registered.
		this.stop();
		IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.connectivityReceiver = new ConnectivityReceiver(this);
        context.registerReceiver(this.connectivityReceiver, iFilter);
	}

	@Override
	protected final void stop() {
		if(this.connectivityReceiver != null) {
			context.unregisterReceiver(this.connectivityReceiver);
			this.connectivityReceiver = null;
		}
	}
}
