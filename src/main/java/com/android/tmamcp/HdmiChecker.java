/*
 * Watches for HDMI or external-display broadcasts so that an attached display can be reported
 * under protect id 303. The constructor fills hdmiEntries with one entry per known action name,
 * along with the extra key to read and how to read it. check() builds an IntentFilter from those
 * actions and registers a fresh HdmiReceiver, which reads the same list to decide connected or
 * not. stop() unregisters that receiver, so check() and stop() must run on the same checker and
 * context. The receiver, not check(), sets detected and calls report().
 */
package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public final class HdmiChecker extends ProtectCheck {
	private BroadcastReceiver hdmiReceiver = null;
	/**
	 * Shared with HdmiReceiver, which looks up each incoming action here. When two actions match
	 * ignoring case, the first entry in this list wins.
	 */
	ArrayList<HdmiEntry> hdmiEntries = new ArrayList<HdmiEntry>();

	protected HdmiChecker(Context context, TMAMCP tmamcp, ProtectNoticeCallback callback) {
		// Protect id 303 maps to message code 3 in ProtectCheck.
		super(303, context, tmamcp, callback);

		hdmiEntries.add(new HdmiEntry(this, "com.lge.bridge.HDMI_STATUS", "status", HdmiEntry.EXTRA_TYPE_INT));
		hdmiEntries.add(new HdmiEntry(this, "android.intent.action.HDMI_PLUG", "state", HdmiEntry.EXTRA_TYPE_INT));
		hdmiEntries.add(new HdmiEntry(this, "Intent.ACTION_HDMI_AUDIO_PLUG", "state", HdmiEntry.EXTRA_TYPE_INT));
		hdmiEntries.add(new HdmiEntry(this, "android.intent.action.HDMI_PLUGGED", "state", HdmiEntry.EXTRA_TYPE_BOOL));
		hdmiEntries.add(new HdmiEntry(this, "android.intent.action.HDMI_AUDIO_PLUG", "state", HdmiEntry.EXTRA_TYPE_INT));
		hdmiEntries.add(new HdmiEntry(this, "com.motorola.intent.action.externaldisplaystate", "hdmi", HdmiEntry.EXTRA_TYPE_INT));
		hdmiEntries.add(new HdmiEntry(this, "com.motorola.intent.action.EXTDISP_STATUS_CONNECTION", "hdmi", HdmiEntry.EXTRA_TYPE_BOOL));
		hdmiEntries.add(new HdmiEntry(this, "com.sonyericsson.intent.action.HDMI_EVENT", "com.sonyericsson.intent.extra.HDMI_STATE", HdmiEntry.EXTRA_TYPE_STRING_EXIST));
		// These four entries use the action itself as the extra key, and the receiver decides
		// connected or not from the key's suffix, not from any extra value.
		hdmiEntries.add(new HdmiEntry(this, "HDMI_CABLE_CONNECTED", "HDMI_CABLE_CONNECTED", HdmiEntry.EXTRA_TYPE_STRING_EXIST));
		hdmiEntries.add(new HdmiEntry(this, "HDMI_CABLE_DISCONNECTED", "HDMI_CABLE_DISCONNECTED", HdmiEntry.EXTRA_TYPE_STRING_EXIST));
		hdmiEntries.add(new HdmiEntry(this, "HDMI_CONNECTED", "HDMI_CONNECTED", HdmiEntry.EXTRA_TYPE_STRING_EXIST));
		hdmiEntries.add(new HdmiEntry(this, "HDMI_DISCONNECTED", "HDMI_DISCONNECTED", HdmiEntry.EXTRA_TYPE_STRING_EXIST));

	}

	@Override
	protected final void check() {
		IntentFilter intentFilter = new IntentFilter();

		for (HdmiEntry entry : hdmiEntries) {
			intentFilter.addAction(entry.action);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		}
		// Every call registers a new receiver, and stop() unregisters only the one stored here, so
		// the previous one is unregistered first.
		this.stop();
		hdmiReceiver = new HdmiReceiver(this);
		// A receiver registered this way runs onReceive on the main thread of the context's
		// process.
		context.registerReceiver(hdmiReceiver, intentFilter);
	}

	@Override
	protected final void stop() {
		// The null check keeps stop() from calling unregisterReceiver with a receiver that was
		// never registered, which would throw IllegalArgumentException.
		if (hdmiReceiver != null) {
            context.unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
	}

}
