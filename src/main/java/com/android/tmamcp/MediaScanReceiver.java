/*
 * Reacts to media scanner broadcasts for files on the device. When a new image lands on external
 * storage in a path that holds a generic capture folder name, it deletes the image, reports
 * through forceRescan(), and writes the owner's replacement image under the same name.
 */
package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.android.tmamcp.log.LogMsg;

import java.io.File;
import java.io.IOException;

final class MediaScanReceiver extends BroadcastReceiver {
	private ScreenCaptureMonitor mOwner = null;
	
	MediaScanReceiver(ScreenCaptureMonitor owner){
		mOwner = owner;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// While the owner's TMAMCP is paused, every scan broadcast is ignored.
		if( this.mOwner.tmamcp.isPaused() )
			return;

		if ( intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE) ) {
			
			Uri uri = intent.getData();
			String filename = uri.toString().substring("file://".length());
			LogMsg.d("** MEDIA Action -> " + filename);
			this.mOwner.setExtra("** MEDIA Action -> " + filename);
			
			if( mOwner.isImageFile(filename) ) {
				// Turns encoded spaces back into spaces before the path touches the file system,
				// so "Captured%20Images" matches the folder "Captured Images".
				filename = filename.replaceAll("%20", " ");
				
				if( !isInsideExternalStorage(new File(filename)) )
					return;
				
				// A new image in a generic capture folder gets replaced by the protect image
				for (FolderRule folder : this.mOwner.candidateFolders) {
					// Only the generic rules with an empty model apply here; model-specific rules
					// are handled by ScreenCaptureMonitor.check().
					if( folder.deviceModel.length() == 0 ) {
						String targetPath = folder.folderPath.toLowerCase();
						File file = new File(filename);
						// Both sides are lowercased, so "/sdcard/DCIM/x.jpg" matches the rule
						// "dcim" at offset 8; offset 0 is impossible because the path starts with
						// the storage root.
						int offset = filename.toLowerCase().indexOf(targetPath);
						
						// A file that already has the replacement's byte length is left alone,
						// which keeps the copy written below from being replaced again when it is
						// scanned in turn.
						if(offset > 0 && mOwner.fileSize != file.length()) {
							
							file.delete();
				            
							mOwner.forceRescan();
							
				            mOwner.copyImageTo(filename);
				            
				            // Stops after the first matching rule, so a file is replaced at most
				            // once per broadcast.
				            break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links cannot place a file outside storage.
	 * The appended separator keeps "/storage/emulated/01/x" from passing as inside the root
	 * "/storage/emulated/0". Any IOException counts as outside.
	 */
	private static boolean isInsideExternalStorage(File file) {
		try {
			String root = Environment.getExternalStorageDirectory().getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(root + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}
}
