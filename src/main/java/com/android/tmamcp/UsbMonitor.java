package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Watches USB and battery broadcasts through a UsbReceiver registered in check() and removed in
 * stop(). The receiver turns each broadcast into a connect or disconnect and reports when the
 * inherited detected flag changes.
 */
public final class UsbMonitor extends ProtectCheck
{
	private BroadcastReceiver usbReceiver = null;
	private ArrayList<String> usbActions = new ArrayList<String>();
	
	protected UsbMonitor(Context context, TMAMCP amcp, ProtectNoticeCallback callback) {
		super(304, context, amcp, callback);
		
		// Battery changes are included because UsbReceiver reads the plug source from them.
		this.usbActions.add(Intent.ACTION_BATTERY_CHANGED);
		this.usbActions.add(Intent.ACTION_MEDIA_SHARED);
		this.usbActions.add(Intent.ACTION_UMS_CONNECTED);
		this.usbActions.add(Intent.ACTION_UMS_DISCONNECTED);
		// Raw action strings are matched exactly, casing included, so each spelling here is a
		// separate filter entry.
		this.usbActions.add("android.hardware.USb.ACTION_USB_STATE");
		this.usbActions.add("android.hardware.Usb.ACTION_USB_CONNECTED");
		this.usbActions.add("android.hardware.Usb.ACTION_USB_DISCONNECTED");
		this.usbActions.add("android.hardware.usb.action.USB_STATE");				
	}
	
	@Override
	protected final void check() {
		// Unregisters the previous receiver so only one listens at a time.
		this.stop();
		IntentFilter iFilter = new IntentFilter();
        for (String action : this.usbActions) {
        	iFilter.addAction(action);
        }
        this.usbReceiver = new UsbReceiver(this);
        context.registerReceiver(this.usbReceiver, iFilter);
	}
	
	@Override
	protected final void stop() {
		if(this.usbReceiver != null) {
			context.unregisterReceiver(this.usbReceiver);
			this.usbReceiver = null;
		}
	}
}
