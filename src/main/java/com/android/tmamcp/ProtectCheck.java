/*
 * Base class for each protection check. It holds the protect id, the context, device build values
 * and the details of the last detection, and report() forwards these with the current detected
 * flag to the ProtectNoticeCallback. Subclasses override check() and stop(), set detected and the
 * detail setters, then call report(). The constructor maps each protect id from 301 to 308 to a
 * message code; any other id gets -1, and report() then does nothing.
 */
package com.android.tmamcp;

import android.content.Context;

import com.android.tmamcp.common.TMAMDefine;

public class ProtectCheck implements TMAMDefine {
	private ProtectNoticeCallback listener;
	private boolean enabled = false;
	private int messageCode;

	private int protectId;
	private String label;
	private String versionName;
	private String versionCode;
	private String packageName;
	private long extraLong;

	protected Context context;
	protected boolean detected;
	protected String model;
	protected int sdkInt;
	protected String release;
	protected TMAMCP tmamcp;

	protected ProtectCheck(int protect, Context context, TMAMCP tmamcp, ProtectNoticeCallback listener) {
		this.protectId = protect;
		this.context = context;
		this.tmamcp = tmamcp;
		this.listener = listener;
		this.detected = false;
		// model is stored in lower case, so subclasses compare it with lower-case strings.
		this.model = android.os.Build.MODEL.toLowerCase();
		this.sdkInt = android.os.Build.VERSION.SDK_INT;
		this.release = android.os.Build.VERSION.RELEASE;

		// Example: id 303 (HDMI) gives message code 3, and id 306 gives 6.
		switch (this.protectId) {
		case 301:
			this.messageCode = 4;
			break;
		case 302:
			this.messageCode = 7;
			break;
		case 303:
			this.messageCode = 3;
			break;
		case 304:
			this.messageCode = 2;
			break;
		case 307:
			this.messageCode = 1;
			break;
		case 306:
			this.messageCode = 6;
			break;
		case 305:
			this.messageCode = 8;
			break;
		case 308:
			this.messageCode = 5;
			break;
		default:
			this.messageCode = -1;
		}

		this.label = null;
		this.packageName = null;
		this.versionName = null;
		this.versionCode = null;
		this.extraLong = 0;
	}

	/**
	 * The default check() and stop() do nothing; subclasses override them as needed.
	 */
	protected void check() {

	}

	protected void stop() {

	}

	protected final void report() {
		if (this.messageCode < 0) {
			return;
		}

		listener.onProtectNotice(this.protectId, this.detected, this.messageCode, this.label, this.packageName, this.versionName, this.versionCode, this.extraLong);
	}

	protected final void setExtra(String extra) {

	}

	protected final boolean isDetected() {
		return detected;
	}

	protected final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Stored as a string because the callback passes versionCode as a String; for example 42
	 * becomes "42".
	 */
	protected final void setVersionCode(int versionCode) {
		this.versionCode = String.valueOf(versionCode);
	}

	protected final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	protected final void setVersionName(String versionName) {
		this.versionName = versionName;
	}

}
