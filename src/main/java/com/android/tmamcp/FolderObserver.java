/*
 * Sets up one FileObserver per folder for modify and close-write events and sends each event that
 * names a file to protect(). protect() returns early when the host is paused, the file is not an
 * image, its length already equals the owner's protect-image length, or isWatching() is false;
 * otherwise the owning ScreenCaptureMonitor overwrites the file and rescans. stop() ends and drops
 * every observer, so watching again needs a new instance.
 */
package com.android.tmamcp;

import android.os.FileObserver;

import com.android.tmamcp.log.LogMsg;

import java.io.File;
import java.util.ArrayList;

/**
 * Watches each capture folder. An image written there while the host is not paused, whose length
 * is not the protect image's, is overwritten with the protect image and reported. The length
 * check keeps our own overwrite from being handled again.
 */
class FolderObserver {
	protected ScreenCaptureMonitor owner;
	private ArrayList<FileObserver> observers = new ArrayList<FileObserver>();

	/**
	 * storageRoot is used only in the log line; the folders to watch come from captureFolders.
	 */
	FolderObserver(ScreenCaptureMonitor owner, String storageRoot, ArrayList<String> captureFolders) {
		this(owner, captureFolders);
		LogMsg.d("observing capture folders below " + storageRoot);
	}

	protected FolderObserver(ScreenCaptureMonitor owner, ArrayList<String> folders) {
		this.owner = owner;
		for (final String folder : folders) {
			FileObserver observer = new FileObserver(folder, FileObserver.MODIFY | FileObserver.CLOSE_WRITE) {
				@Override
				public void onEvent(int event, String path) {
					// Events about the watched folder itself carry no relative path and are
					// skipped.
					if (path != null) {
						protect(folder + File.separator + path);
					}
				}
			};
			observer.startWatching();
			observers.add(observer);
		}
	}

	/** FolderScanner narrows this to the times a capture tool's activity is on top. */
	protected boolean isWatching() {
		return true;
	}

	private void protect(String filename) {
		// Example: a 3-byte shot passes the length test and is overwritten. The next event for the
		// same file sees the protect image's length and returns here, so the file is handled once.
		if (owner.tmamcp.isPaused() || !ScreenCaptureMonitor.isImageFile(filename)
				|| owner.fileSize == new File(filename).length() || !isWatching()) {
			return;
		}
		owner.copyImageTo(filename);
		owner.forceRescan();
	}

	void stop() {
		for (FileObserver observer : observers) {
			observer.stopWatching();
		}
		observers.clear();
	}
}
