/*
 * Converts USB storage and battery broadcasts into a connect or disconnect decision for a
 * UsbMonitor. It logs each step into the owner's extra text, and calls report() only when the
 * decision differs from the owner's detected flag.
 */
package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import com.android.tmamcp.log.LogMsg;

final class UsbReceiver extends BroadcastReceiver {

	private UsbMonitor mOwner = null;
	
	UsbReceiver(UsbMonitor owner){
		this.mOwner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogMsg.e("usb action-> " + action);
		mOwner.setExtra("usb action-> " + action);
		
		boolean isConnect = false;
		boolean isDisconnect = false;
		
		// Only the mass storage actions set a flag here; the other registered actions are logged
		// but leave both flags false.
		if ( action.equalsIgnoreCase( Intent.ACTION_UMS_CONNECTED ) ) {
			isConnect = true;
		}
		else if ( action.equalsIgnoreCase( Intent.ACTION_UMS_DISCONNECTED ) ) {
			isDisconnect = true;
		}
		
		if( isConnect || isDisconnect ) {
			LogMsg.e(action + ", status:" + this.mOwner.detected + ", con(" + isConnect + ")dis(" + isDisconnect + ")");
			mOwner.setExtra(action + ", status:" + this.mOwner.detected + ", con(" + isConnect + ")dis(" + isDisconnect + ")");
		}
		
		// Battery changed
		if ( action.equalsIgnoreCase( Intent.ACTION_BATTERY_CHANGED ) ) {
			// A missing "plugged" extra reads as 0, which falls into default and counts as a
			// disconnect.
			int plugged = intent.getIntExtra("plugged", 0);
			
			switch( plugged ) {
			case BatteryManager.BATTERY_PLUGGED_USB :
				isConnect = true;
				break;
				
			case BatteryManager.BATTERY_PLUGGED_AC :
				// AC power counts as a connection only on "su950" models running FROYO; everywhere
				// else it falls through to a disconnect.
				if ( mOwner.model.startsWith("su950") && mOwner.sdkInt == Build.VERSION_CODES.FROYO ) {
					isConnect = true;
					break;
				}
				// other models: AC counts as disconnected, falls through
				
			default :
				isDisconnect = true;
				break;
			}
			
			LogMsg.e("plugged -> " + plugged + ", status:" + this.mOwner.detected + ", con(" + isConnect + ")dis(" + isDisconnect + ")");
			mOwner.setExtra("plugged -> " + plugged + ", status:" + this.mOwner.detected + ", con(" + isConnect + ")dis(" + isDisconnect + ")");
		}
		
		// Acts only on a change: a USB battery update while detected is already true does nothing.
		if ( isConnect && !this.mOwner.detected ) {
			LogMsg.w("@@@ USB Connect @@@");
			this.mOwner.detected = true;
			this.mOwner.report();
		}
		
		// Separate from the connect check, but both flags are never true together, so at most one
		// report is sent per broadcast.
		if ( isDisconnect && this.mOwner.detected ) {
			LogMsg.w("@@@ USB Disconnect @@@");
			this.mOwner.detected = false;
			this.mOwner.report();
		}
	}
}
