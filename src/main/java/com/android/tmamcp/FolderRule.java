/*
 * Pairs a device model prefix, empty for any model, with a folder path.
 */
package com.android.tmamcp;

final class FolderRule
{
	protected String deviceModel = null;
	protected String folderPath = null;
	
	protected FolderRule(String model, String path) {
		this.deviceModel = model;
		this.folderPath = path;
	}
}
