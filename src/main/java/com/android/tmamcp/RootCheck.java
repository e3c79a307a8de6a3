/*
 * Reports protect id 301 when an su binary exists at /system/bin/su or /system/xbin/su. detected
 * is reset on each check(), but report() runs only when a binary is found, so a later check that
 * finds neither sends nothing.
 */
package com.android.tmamcp;

import android.content.Context;

import java.io.File;

public final class RootCheck extends ProtectCheck {

	protected RootCheck(Context context, TMAMCP tmamcp, ProtectNoticeCallback callback) {
		super(301, context, tmamcp, callback);
	}

	@Override
	protected final void check() {
		detected = false;

		String binsu = File.separator + "system" + File.separator + "bin" + File.separator + "su";
		File sufile = new File(binsu);
		if ( !detected && sufile.exists() ) {
			detected = true;
		}

		String xbinsu = File.separator + "system" + File.separator + "xbin" + File.separator + "su";
		sufile = new File(xbinsu);
		if ( !detected && sufile.exists() ) {
			detected = true;
		}

		if(detected){
			report();
		}

	}

}
