/*
 * Reports protect id 302 when the device looks like an emulator, judged by the lower-case model
 * name and whether Wi-Fi reports a MAC address. With a MAC address, a model containing
 * "bluestacks" counts; without one, a model equal to "sdk" or "android dev phone 1" counts.
 */
package com.android.tmamcp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public final class WifiEmulatorCheck extends ProtectCheck {

	protected WifiEmulatorCheck(Context context, TMAMCP tmamcp, ProtectNoticeCallback callback) {
		super(302, context, tmamcp, callback);
	}

	@Override
	protected final void check() {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		String MACAddress = null;
		detected = false;

		MACAddress = (wifiInfo == null) ? null : wifiInfo.getMacAddress();
		if (MACAddress != null) {
			if (model.indexOf("bluestacks") >= 0) {
				detected = true;
			}
		} else {
			if ((model.compareToIgnoreCase("sdk") == 0) || (model.compareToIgnoreCase("android dev phone 1") == 0)) {
				detected = true;
			}
		}

		// As in RootCheck, only a positive result is reported; a negative check sends nothing.
		if (detected) {
			report();
		}
	}
}
