/*
 * Handles connectivity broadcasts for a ConnectivityMonitor. It logs the network in the broadcast
 * into the owner's extra text, then reads the current state from WifiState. It calls report() only
 * when that state differs from the owner's detected flag.
 */
package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.tmamcp.network.WifiState;
import com.android.tmamcp.log.LogMsg;

final class ConnectivityReceiver extends BroadcastReceiver {
	private ConnectivityMonitor mOwner = null;
	
	ConnectivityReceiver(ConnectivityMonitor owner){
		this.mOwner = owner;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Connectivity Changed
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			
			NetworkInfo target = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			mOwner.setExtra("CONN_ACTION type[" + target.getType() + "] state[" + target.getState() + "]");
			
			WifiState connState;
			
			// The connected decision comes from a fresh WifiState, not from the NetworkInfo in the
			// broadcast; that NetworkInfo is only logged.
			connState = new WifiState(this.mOwner.context);

			// Reports only on a change: a second connected broadcast while detected is already
			// true does nothing.
			if( !this.mOwner.detected && connState.isConnected() )  {
				LogMsg.w("@@@ WIFI Connect @@@");
				this.mOwner.detected = true;
				this.mOwner.report();
				
			}
			else if( this.mOwner.detected && !connState.isConnected() ) {
				LogMsg.w("@@@ WIFI DisConnect @@@");
				this.mOwner.detected = false;
				this.mOwner.report();
			}
		}
		
	}
}
