/*
 * Reuses FolderObserver's per-folder watching over the wider monitor-folder list and overrides
 * isWatching(), so protect() acts only while the owner reports a capture tool's activity on top.
 */
package com.android.tmamcp;

import java.util.ArrayList;

/**
 * Watches the monitor folders (the capture folders, their parents and every folder below) like
 * FolderObserver, but only while a capture tool's activity is on top.
 */
final class FolderScanner extends FolderObserver {

	FolderScanner(ScreenCaptureMonitor owner, ArrayList<String> monitorFolders) {
		super(owner, monitorFolders);
	}

	@Override
	protected boolean isWatching() {
		return owner.isCaptureActivityTop();
	}
}
