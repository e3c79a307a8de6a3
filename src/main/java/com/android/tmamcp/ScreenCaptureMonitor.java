/*
 * Guards against screen captures. check() sets FLAG_SECURE when the context is an Activity on ICS
 * or later. It builds the capture folders for this device model plus every subfolder, and hands
 * them to a FolderObserver and a FolderScanner. It also registers a MediaScanReceiver that
 * replaces new images through copyImageTo(). The replacement image and its length in fileSize come
 * from measureFile(); until that runs, fileSize is 0 and openImageStream() serves the protect.png
 * asset. stop() tears down what check() built, and check() calls stop() first so it can be
 * repeated.
 */
package com.android.tmamcp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import com.android.tmamcp.log.LogMsg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public final class ScreenCaptureMonitor extends ProtectCheck
{
	/**
	 * Watches the capture folders below storageRoot; recreated by every check() and stopped by
	 * releaseResources().
	 */
	private FolderObserver observer;
	/**
	 * Absolute capture folder paths without duplicates; null between stop() and the next check().
	 */
	private ArrayList<String> captureFolders;
	/**
	 * Built from monitorFolders and stopped together with the observer.
	 */
	private FolderScanner scanner;
	/**
	 * Capture folders, each one's parent and all of their subfolders, sorted before being handed
	 * to the scanner.
	 */
	private ArrayList<String> monitorFolders;
	private BroadcastReceiver mediaReceiver;
	/**
	 * Resolved once at construction, so every folder path in check() is built from this root.
	 */
	private final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	/**
	 * File measured and copied when useFile is true; null or a missing file falls back to the
	 * protect_empty.png asset.
	 */
	private String filePath = null;
	private boolean useFile = false;
	/**
	 * Byte count of the current replacement image; MediaScanReceiver compares it with new files to
	 * skip the replacement itself.
	 */
	protected int fileSize = 0;
	
	private ArrayList<ActivityRule> captureActivities = null;
	/**
	 * Package-visible so MediaScanReceiver can walk the generic rules with empty model.
	 */
	ArrayList<FolderRule> candidateFolders = null;
	
	protected ScreenCaptureMonitor(Context context, TMAMCP amcp, ProtectNoticeCallback callback) {
		super(308, context, amcp, callback);
		
		// Activities of known screen capture / memo tools
		this.captureActivities = new ArrayList<ActivityRule>();
		this.captureActivities.add( new ActivityRule("com.diotek.screen_capture", "com.diotek.screen_capture.CropImage") );
		this.captureActivities.add( new ActivityRule("com.diotek.screen_capture2", "com.diotek.screen_capture2.CropImage") );
		
		this.captureActivities.add( new ActivityRule("com.sec.spen.flashannotate", "com.sec.spen.flashannotate.FlashAnnotateActivity") );
		this.captureActivities.add( new ActivityRule("com.lge.QuickClip", "com.lge.QuickClip.QuickClipActivity") );
		this.captureActivities.add( new ActivityRule("com.sonyericsson.screencapture" , "com.sonyericsson.screencapture.DisplayScreenshot") );

		this.captureActivities.add( new ActivityRule("jp.co.sharp.android.feeluxhome", "jp.co.sharp.android.feeluxhome.FeelUxActivity") );

		this.captureActivities.add( new ActivityRule("com.nec.android.ncmc.unifiedapp.memo", "com.nec.android.ncmc.unifiedapp.memo.MemoActivity") );
		
		// Screenshot folders below the storage root, keyed by model prefix
		this.candidateFolders = new ArrayList<FolderRule>();
		
		// Empty model: folder name matched on every device
		this.candidateFolders.add( new FolderRule("", "ScreenCapture") );
		this.candidateFolders.add( new FolderRule("", "screenshots") );
		this.candidateFolders.add( new FolderRule("", "CapturedImages") );
		this.candidateFolders.add( new FolderRule("", "captured images") );
		this.candidateFolders.add( new FolderRule("", "capturedimage") );
		this.candidateFolders.add( new FolderRule("", "dcim") );
		this.candidateFolders.add( new FolderRule("", "screen") );
		this.candidateFolders.add( new FolderRule("", "capture") );
		this.candidateFolders.add( new FolderRule("", "shots") );
		
		// Model rules are applied in check() when the device model starts with the prefix, so
		// "lg-f260s" picks up both "lg-f260" entries. The same path listed twice for a model
		// collapses in addCaptureFolder().
		this.candidateFolders.add( new FolderRule("shv-e250", "Pictures/Screenshots/IMG_edited") );
		this.candidateFolders.add( new FolderRule("shv-e160", "Pictures/Screenshots/Capture_Edited") );
		this.candidateFolders.add( new FolderRule("shw-m420", "Screenshots") );
		this.candidateFolders.add( new FolderRule("shw-m200", "Screenshots") );
		this.candidateFolders.add( new FolderRule("shw-m250", "Pictures/Screenshots") );
		this.candidateFolders.add( new FolderRule("shv-e140", "Pictures/Screenshots/Capture_Edited") );
		this.candidateFolders.add( new FolderRule("shv-e150", "Pictures/Screenshots/Capture_Edited") );
		
		this.candidateFolders.add( new FolderRule("shv-e230", "Pictures/Screenshots/IMG_edited") );
		
		this.candidateFolders.add( new FolderRule("shw-m480", "Pictures/Screenshots/IMG_edited") );
		this.candidateFolders.add( new FolderRule("shw-m480", "Pictures/Screenshots/Capture_Edited") );
		this.candidateFolders.add( new FolderRule("shw-m380", "Pictures/Screenshots/Capture_Edited") );
		
		this.candidateFolders.add( new FolderRule("lg-f260", "QMemo") );
		// The path is joined with File.separator here, while other entries embed "/"; both yield
		// the same path on Android.
		this.candidateFolders.add( new FolderRule("lg-f260", "Android" + File.separator + "data"+ File.separator + "com.lge.Notebook") );
		
		this.candidateFolders.add( new FolderRule("lg-f240", "QMemo") );
		this.candidateFolders.add( new FolderRule("lg-f240", "Android" + File.separator + "data"+ File.separator + "com.lge.Notebook") );
		
		this.candidateFolders.add( new FolderRule("lg-f200", "QMemo") );
		this.candidateFolders.add( new FolderRule("lg-f200", "Android" + File.separator + "data"+ File.separator + "com.lge.Notebook") );

		this.candidateFolders.add( new FolderRule("lg-f180", "QMemo") );
		this.candidateFolders.add( new FolderRule("lg-f180", "Android" + File.separator + "data"+ File.separator + "com.lge.Notebook") );

		this.candidateFolders.add( new FolderRule("lg-f100", "Captured Images") );
		this.candidateFolders.add( new FolderRule("lg-f100", "QMemo") );
		this.candidateFolders.add( new FolderRule("lg-f100", "QuickClip") );
		this.candidateFolders.add( new FolderRule("lg-f100", "Android" + File.separator + "data"+ File.separator + "com.lge.Notebook") );
		
		this.candidateFolders.add( new FolderRule("lg-f160", "QMemo") );
		this.candidateFolders.add( new FolderRule("lg-f160", "QuickMemo") );
		
		this.candidateFolders.add( new FolderRule("lg-f120", "Captured Images") );
		this.candidateFolders.add( new FolderRule("lg-f120", "QuickMemo") );
		
		this.candidateFolders.add( new FolderRule("lg-su640", "Captured Images") );
		this.candidateFolders.add( new FolderRule("lg-su640", "QuickMemo") );
		
		this.candidateFolders.add( new FolderRule("lg-su870", "QuickMemo") );
		
		this.candidateFolders.add( new FolderRule("lg-su880", "QuickMemo") );
		
		this.candidateFolders.add( new FolderRule("lg-lu6200", "QMemo") );
		this.candidateFolders.add( new FolderRule("lg-lu6200", "QuickMemo") );
		this.candidateFolders.add( new FolderRule("lg-lu6200", "QuickClip") );
		this.candidateFolders.add( new FolderRule("lg-lu6200", "Android" + File.separator + "data"+ File.separator + "com.lge.Notebook") );

		this.candidateFolders.add( new FolderRule("lg-ku5900", "QMemo") );
		this.candidateFolders.add( new FolderRule("lg-ku5900", "QuickMemo") );
		this.candidateFolders.add( new FolderRule("lg-ku5900", "QuickClip") );
		this.candidateFolders.add( new FolderRule("lg-ku5900", "Android" + File.separator + "data"+ File.separator + "com.lge.Notebook") );

		this.candidateFolders.add( new FolderRule("lg-su660", "QuickMemo") );

		this.candidateFolders.add( new FolderRule("lg-su540", "QuickMemo") );

		this.candidateFolders.add( new FolderRule("su950", "dcim/Capture") );

		this.candidateFolders.add( new FolderRule("im-a820", "Screenshot") );

		this.candidateFolders.add( new FolderRule("im-a810", "DCIM/Screenshot") );

		this.candidateFolders.add( new FolderRule("im-a800", "DCIM/Screenshot") );

		this.candidateFolders.add( new FolderRule("im-a760", "screenshot") );

		this.candidateFolders.add( new FolderRule("im-a730", "screenshot") );

		this.candidateFolders.add( new FolderRule("im-a770", "Screenshot") );

		this.candidateFolders.add( new FolderRule("im-a775", "Screenshot") );

		this.candidateFolders.add( new FolderRule("im-a780", "Screenshot") );

		this.candidateFolders.add( new FolderRule("im-t100", "Screenshot") );

		this.candidateFolders.add( new FolderRule("im-a710", "Screenshot") );

		this.candidateFolders.add( new FolderRule("im-a720", "Screenshot") );

		this.candidateFolders.add( new FolderRule("im-a725", "Screenshot") );

		this.candidateFolders.add( new FolderRule("im-a690", "screenshot") );

		this.candidateFolders.add( new FolderRule("im-a750", "Screenshot") );

		this.candidateFolders.add( new FolderRule("im-a740", "Screenshot") );

		this.candidateFolders.add( new FolderRule("st18i", "Pictures") );

		this.candidateFolders.add( new FolderRule("lt15i", "Pictures") );

		this.candidateFolders.add( new FolderRule("n-07d", "Pictures/Screenshots") );

		this.candidateFolders.add( new FolderRule("n-02e", "Pictures/Screenshots") );

		this.candidateFolders.add( new FolderRule("lt-tla", "Pictures/Screenshots") );
		
		this.candidateFolders.add( new FolderRule("l-06d", "Captured Images") );

		this.candidateFolders.add( new FolderRule("sc-01e", "Pictures/Screenshots/Capture_Edited") );

		this.candidateFolders.add( new FolderRule("sc-02e", "Pictures/Screenshots/IMG_edited") );

		this.candidateFolders.add( new FolderRule("p-03e", "Edited") );

		this.candidateFolders.add( new FolderRule("l-05e", "QMemo") );

		this.candidateFolders.add( new FolderRule("l-04e", "QMemo") );
		this.candidateFolders.add( new FolderRule("l-04e", "Android" + File.separator + "data"+ File.separator + "com.lge.Notebook") );

		this.candidateFolders.add( new FolderRule("l-05d", "OneTouch Memo") );
		this.candidateFolders.add( new FolderRule("l-05d", "Android" + File.separator + "data"+ File.separator + "com.lge.Notebook") );

		this.candidateFolders.add( new FolderRule("l-06d", "OneTouch Memo") );
		this.candidateFolders.add( new FolderRule("l-06d", "Android" + File.separator + "data"+ File.separator + "com.lge.Notebook") );

		this.candidateFolders.add( new FolderRule("lgl21", "QMemo") );
		this.candidateFolders.add( new FolderRule("lgl21", "Android" + File.separator + "data"+ File.separator + "com.lge.Notebook") );

		this.candidateFolders.add( new FolderRule("l-01e", "QMemo") );
		this.candidateFolders.add( new FolderRule("l-01e", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook") );

		this.candidateFolders.add( new FolderRule("l-02e", "QMemo") );
		this.candidateFolders.add( new FolderRule("l-02e", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook") );

		this.candidateFolders.add( new FolderRule("l-04e", "QMemo") );
		this.candidateFolders.add( new FolderRule("l-04e", "Android" + File.separator + "data" + File.separator + "com.lge.Notebook") );

		this.candidateFolders.add( new FolderRule("sht21", "KAKU-Notebook") );
		
		// model, sdkInt and release are inherited fields; the model prefix match in check() is
		// case-sensitive against these lowercase rules.
		LogMsg.d("model[" + model + "] ver[" + sdkInt + "] verStr[" + release + "]");
	}
	
	/**
	 * Remembers which image to use, then counts its bytes by reading it through. fileSize is reset
	 * only after the stream opens, so if opening fails it keeps its previous value, and a read
	 * failure leaves a partial count.
	 */
	protected final void measureFile(String filename, boolean useFile){
		this.filePath = filename;
		this.useFile = useFile;
		
		try {
			InputStream stream = this.openImageStream();
	        
			byte[] buffer = new byte[1024];
	
			this.fileSize = 0;
	        int readcount = 0;
	        
	        // read() returns -1 at the end; with a 1024-byte buffer it never returns 0 before
	        // that, so the loop covers the whole stream.
	        while( (readcount = stream.read(buffer)) > 0 ) {
	        	fileSize += readcount;
	        }
	        
	        stream.close();
		}
        catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Chooses the replacement image. With useFile false it is always the protect.png asset. With
	 * useFile true it is filePath if that file exists, otherwise the protect_empty.png asset. The
	 * caller owns and must close the stream.
	 */
	private InputStream openImageStream() throws IOException {
		
		InputStream stream = null;
		AssetManager assetMgr = null; 
		
		if( useFile ) {
			if(this.filePath == null) {
				assetMgr = this.context.getResources().getAssets();
	        	// open image with InputStream
	        	stream = assetMgr.open( "protect_empty.png" );
			}
			else {
				File file = new File(this.filePath);            	
				if(file.exists()) {
		        	// open image with InputStream
		        	stream = new FileInputStream(filePath);
	        	}
				else {
					assetMgr = this.context.getResources().getAssets();
		        	// open image with InputStream
		        	stream = assetMgr.open( "protect_empty.png" );
				}
			}
		}
		else {
			assetMgr = this.context.getResources().getAssets();		
			// open image with InputStream
			stream = assetMgr.open( "protect.png" );
		}
		
		return stream;
	}
	
	@Override
	protected final void check() {
		// Removes the previous receiver, observer and scanner, so repeated checks never stack
		// registrations.
		this.stop();
		
		// block capture screen
		if ( this.context instanceof Activity && this.sdkInt >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			( (Activity) this.context ).getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		// Already done inside stop(); clearing again leaves the lists null before they are
		// rebuilt.
		this.releaseResources();

		captureFolders = new ArrayList<String>();
		monitorFolders = new ArrayList<String>();

		// Path of ICS 4.0
		if ( this.sdkInt >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			// On ICS and later the platform screenshot folder is always watched, whatever the
			// model rules say.
			String icsPath = this.storageRoot + File.separator + "Pictures/Screenshots";
			this.addCaptureFolder(icsPath);
			// scanFolderTree() creates the folder if it is absent and adds it, its parent and all
			// subfolders to monitorFolders.
			this.scanFolderTree(icsPath);
		}
		
		for (FolderRule folder : candidateFolders) {
			// The generic rules with an empty model are skipped here; only MediaScanReceiver uses
			// them.
			if ( folder.deviceModel.length() > 0 && model.startsWith(folder.deviceModel) ) {
				String path = this.storageRoot + File.separator + folder.folderPath;
				this.addCaptureFolder(path);
				this.scanFolderTree(path);
			}
		}
		
		// Sorting puts parents before their children, since a parent path is a prefix of its
		// child's path.
		Collections.sort(monitorFolders);
		
		LogMsg.i("= mMonitorFolders =");
		
		for (String folder : monitorFolders) {
			LogMsg.i( folder );
		}
		
		observer = new FolderObserver(this, this.storageRoot, captureFolders);
		scanner = new FolderScanner(this, monitorFolders);
		
		IntentFilter filter = new IntentFilter(); 
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    // Scan broadcasts carry a file URI; a filter without a data scheme would not match them.
	    filter.addDataScheme("file");
	    
	    this.mediaReceiver = new MediaScanReceiver(this);
	    this.context.registerReceiver(this.mediaReceiver, filter);
	}
	
	@Override
	protected final void stop() {
		this.releaseResources();
		
		if( this.mediaReceiver != null ) {
			this.context.unregisterReceiver(this.mediaReceiver);
			this.mediaReceiver = null;
		}
	}

	/**
	 * Does not scan anything itself: it sets detected to true and calls report(), even if detected
	 * was already true.
	 */
	protected final void forceRescan() {
		detected = true;
		this.report();
	}
	
	/**
	 * Case-insensitive extension test: "A.JPG" and "b.jpeg" pass, "c.gif" and a name without an
	 * extension do not.
	 */
	protected static boolean isImageFile(String filename) {
		String lowerPath = filename.toLowerCase();
		if( lowerPath.endsWith(".png") || lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg") ) return true;
		return false; 
	}
	
	/**
	 * Overwrites destfile with the same image openImageStream() serves to measureFile(), so the
	 * written length matches fileSize when both ran with the same settings.
	 */
	protected final void copyImageTo(String destfile) {
		try {
			InputStream stream = this.openImageStream();
	        
	        FileOutputStream writer = new FileOutputStream(destfile);
	        byte[] buffer = new byte[1024];
	
	        int readcount = 0;
	        
	        while( (readcount = stream.read(buffer)) > 0 ) {
	        	writer.write(buffer, 0, readcount);
	        }
	        
	        stream.close();
	        writer.close();
        }
        catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
        // Logged whether or not the copy succeeded; failures only print a stack trace.
        LogMsg.e("create file -> " + destfile);
	}
	
	/**
	 * Reads the top activity of the first task returned by getRunningTasks(1). It returns true
	 * when that activity's package and class both equal one of captureActivities, ignoring case.
	 */
	protected final boolean isCaptureActivityTop() {
		ActivityManager am = (ActivityManager)this.context.getSystemService(Activity.ACTIVITY_SERVICE);
		List<RunningTaskInfo> list = am.getRunningTasks(1);
		RunningTaskInfo foregroundTask = list.get(0);
		
		String packageName = foregroundTask.topActivity.getPackageName();
		String className = foregroundTask.topActivity.getClassName();
		LogMsg.e("package:[" + packageName + "], class:[" + className + "]");
		
		for(ActivityRule rule : this.captureActivities) {
			if(	rule.packageName.equalsIgnoreCase(packageName) && 
				rule.className.equalsIgnoreCase(className) )
				return true;
		}
		
		return false;
	}
	
	/**
	 * Stops and drops the observer and scanner and empties both folder lists. It checks each for
	 * null, so it also works before the first check().
	 */
	private void releaseResources() {
		if(this.observer != null) this.observer.stop();
		if(this.captureFolders != null) this.captureFolders.clear();
		if(this.scanner != null) this.scanner.stop();
		if(this.monitorFolders != null) this.monitorFolders.clear();
		
		this.observer = null;
		this.captureFolders = null;
		this.scanner = null;
		this.monitorFolders = null;
	}
	
	/**
	 * Ensures the folder exists, with a single-level mkdir, and records its parent. It then walks
	 * the tree depth-first with an explicit stack, adding every directory to monitorFolders. For
	 * example ".../Pictures/Screenshots" with a subfolder "IMG_edited" adds ".../Pictures",
	 * ".../Pictures/Screenshots" and ".../Pictures/Screenshots/IMG_edited".
	 */
	private void scanFolderTree(String path) {
		
		File targetPath = new File(path);
		if ( targetPath.exists() )
		{
			this.addMonitorFolder( targetPath.getParent() );
		}
		else
		{
			// mkdir() creates only the last path segment, so it fails if the parent is also
			// missing; the parent is recorded either way.
			targetPath.mkdir();
			this.addMonitorFolder(targetPath.getParent() );
		}
		
		Stack<String> stack = new Stack<String>();
		stack.push( path );
		while ( !stack.isEmpty() )
		{
			String targetDir = stack.pop();
			this.addMonitorFolder( targetDir );
			
			File dir = new File(targetDir);
			File[] files = dir.listFiles();
			// listFiles() returns null for an unreadable or missing directory; that branch is then
			// simply not walked.
			if(files != null) {
				for (File file : files) {
					if ( file.isDirectory() && !file.getName().equals(".") && !file.getName().equals("..") )
					{
						stack.push( file.getPath() );
					}
				}
			}
		}
	}
	
	/**
	 * Exact string comparison, so "a/b" and "a/b/" would both be kept; the lookup is linear in the
	 * list size.
	 */
	private void addCaptureFolder(String path) {
		for(int i=0; i<captureFolders.size(); i++) {
			if(path.equals(captureFolders.get(i))) return;
		}
		captureFolders.add(path);
	}
	
	private void addMonitorFolder(String path) {
		for(int i=0; i<monitorFolders.size(); i++) {
			if( path.equals( monitorFolders.get(i) ) ) return;
		}
		monitorFolders.add(path);
	}
}
