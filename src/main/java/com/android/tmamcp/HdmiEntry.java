/*
 * Holds one HDMI broadcast rule: the action to listen for, the extra key to read, and which of the
 * three ways HdmiReceiver interprets that extra.
 */
package com.android.tmamcp;

final class HdmiEntry {
	protected static final int EXTRA_TYPE_INT = 1;
	protected static final int EXTRA_TYPE_BOOL = 2;
	protected static final int EXTRA_TYPE_STRING_EXIST = 3;

	protected String action;
	protected String extraKey;
	protected int extraType;

	protected HdmiEntry(HdmiChecker hdmiChecker, String action, String extraKey, int extraType) {
		this.action = action;
		this.extraKey = extraKey;
		this.extraType = extraType;
	}

}
