/*
 * Tests each check end to end. Each test builds a plain Activity under Robolectric, shapes the
 * fake device through shadows (tasks, processes, installed packages, build model, network info,
 * storage folders), and then creates and resumes TMAMCP through start(). Broadcasts go through
 * send(), which idles the main looper so receivers have run before the assertions. Checks that act
 * on other threads are polled with waitFor(). Log lines under the TMAMCP tag are counted to check
 * which notices were sent, and tearDown() pauses the host so no check thread outlives its test.
 */
package com.android.tmamcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import com.android.tmamcp.log.LogMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * One test a job, through TMAMCP as an app's Activity creates and drives it. The test does the
 * device's part: a Pictures folder on storage and the app's own task on top.
 */
@RunWith(RobolectricTestRunner.class)
public class TMAMCPTest {
	/**
	 * hdmi() sends this action with an int state extra: 1 records the HDMI id and 0 clears it.
	 */
	static final String HDMI_PLUG = "android.intent.action.HDMI_PLUG";

	Activity activity;
	ActivityManager am;
	File screenshots;
	TMAMCP tmamcp;

	@Before
	public void setUp() {
		// setup() takes the Activity through create, start and resume, so it has a window whose
		// flags the screenshot test can read.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		screenshots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
		// Only Pictures is made here; Pictures/Screenshots is created later by write(), after the
		// observers are set up.
		screenshots.getParentFile().mkdir();
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		// With the app's own Activity on top, no capture tool counts as on top, so capture ids are
		// cleared rather than recorded.
		topActivity(activity.getComponentName());
	}

	@After
	public void tearDown() {
		if (tmamcp != null) {
			// Stops observers and check threads so they can't change files or logs seen by the
			// next test.
			tmamcp.pause();
		}
	}

	TMAMCP start() {
		tmamcp = new TMAMCP(activity);
		// The constructor only registers checks and receivers; resume() is what runs them.
		tmamcp.resume();
		return tmamcp;
	}

	void send(Intent intent) {
		activity.sendBroadcast(intent);
		// Idling delivers the broadcast to the registered receivers now, so the next assertion
		// sees their effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void hdmi(int state) {
		send(new Intent(HDMI_PLUG).putExtra("state", state));
	}

	void topActivity(ComponentName component) {
		RunningTaskInfo task = new RunningTaskInfo();
		task.topActivity = component;
		ArrayList<RunningTaskInfo> tasks = new ArrayList<RunningTaskInfo>();
		tasks.add(task);
		// Replaces the whole task list with this single task, so it is the only top activity the
		// checks can find.
		shadowOf(am).setTasks(tasks);
	}

	/** Each process runs a package of another name, as a process may be named otherwise. */
	void running(String... processNames) {
		ArrayList<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
		// The app's own process is always listed first. Example: running("com.rsupport.srn") adds
		// a process named com.rsupport.srn that runs the installed package com.rsupport.srn.app,
		// labelled com.rsupport.srn.
		processes.add(new RunningAppProcessInfo(activity.getPackageName(), 1000, null));
		for (String name : processNames) {
			PackageInfo pi = new PackageInfo();
			pi.packageName = name + ".app";
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.packageName = pi.packageName;
			pi.applicationInfo.nonLocalizedLabel = name;
			shadowOf(activity.getPackageManager()).installPackage(pi);
			processes.add(new RunningAppProcessInfo(name, 1000, new String[] { pi.packageName }));
		}
		shadowOf(am).setProcesses(processes);
	}

	static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms until the condition holds or time is up, then asks once more. Example:
		// waitFor(c, 3000) returns false only if c is still false after about three seconds.
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return condition.call();
	}

	static long events(String text) {
		// Searches setEventLog output, whose lines hold event[message] and package[name], so
		// events("event[3]") counts notices with message 3.
		return ShadowLog.getLogsForTag("TMAMCP").stream().filter(item -> item.msg.contains(text)).count();
	}

	static boolean logged(String text) {
		return events(text) > 0;
	}

	File write(File file, byte[] bytes) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	Intent scan(File file) {
		return new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
	}

	byte[] protectImage() throws Exception {
		InputStream in = activity.getAssets().open("protect.png");
		// Reads the protect image asset so tests can compare overwritten files against it byte for
		// byte.
		byte[] bytes = new byte[in.available()];
		in.read(bytes);
		in.close();
		return bytes;
	}

	@Test
	public void rootCheck_recordsSuInSystemXbin() throws Exception {
		File xbin = new File("/system/xbin");
		File su = new File(xbin, "su");
		// Cleanup removes only what this test made: su when it was created here, and xbin and its
		// parent only when /system was absent beforehand.
		boolean made = !xbin.getParentFile().exists();
		xbin.mkdirs();
		boolean madeSu = su.createNewFile();
		try {
			assertTrue(start().isProtectActive());
			// Root detection must both record an id and log a notice with message 4.
			assertTrue(logged("event[4]"));
		} finally {
			if (madeSu) su.delete();
			if (made) {
				xbin.delete();
				xbin.getParentFile().delete();
			}
		}
	}

	@Test
	public void emulatorCheck_sdkWithoutMacAndBluestacksWithOne() {
		WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		// Gives the fake Wi-Fi manager connection info with a MAC address, the first case below.
		shadowOf(wm).setConnectionInfo(info);
		ShadowBuild.setModel("sdk");
		assertFalse(start().isProtectActive());

		ShadowBuild.setModel("Bluestacks");
		// Each start() builds a new host, so the old one is paused first to stop its checks.
		tmamcp.pause();
		assertTrue(start().isProtectActive());

		((ShadowWifiInfo) Shadow.extract(info)).setMacAddress(null);
		ShadowBuild.setModel("sdk");
		tmamcp.pause();
		assertTrue(start().isProtectActive());
	}

	@Test
	public void hdmiWatch_connectedRecordsAndDisconnectedClears() {
		start();
		hdmi(1);
		assertTrue(tmamcp.isProtectActive());
		hdmi(0);
		assertFalse(tmamcp.isProtectActive());
	}

	@Test
	public void usbWatch_pluggedUsbRecordsAndUnpluggedClears() {
		start();
		// The plugged extra set to the USB source records the id, and 0 clears it.
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB));
		assertTrue(tmamcp.isProtectActive());
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0));
		assertFalse(tmamcp.isProtectActive());
	}

	@Test
	public void wifiWatch_connectedRecordsAndDisconnectedClears() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		start();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The manager's Wi-Fi info and the broadcast extra are always set to the same state before
		// each send.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		assertTrue(tmamcp.isProtectActive());

		wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		assertFalse(tmamcp.isProtectActive());
	}

	@Test
	public void memoWatch_scrapsOnLgF100BelowAndroid4IsRecordedWhileProtected() throws Exception {
		ShadowBuild.setModel("LG-F100S");
		ShadowBuild.setVersionRelease("2.3.4");
		running("com.lge.scraps");
		start();
		// With HDMI connected the host is protecting, and the memo thread then logs event[6].
		hdmi(1);
		assertTrue(waitFor(() -> logged("event[6]"), 3000));
		// The shadow records the package last passed to killBackgroundProcesses, so this waits for
		// the memo check to kill com.lge.scraps.
		assertTrue(waitFor(() -> "com.lge.scraps".equals(shadowOf(am).getBackgroundPackage()), 2000));
		hdmi(0);
		// Clearing HDMI leaves the memo id recorded, so protection stays active and checkProtect()
		// returns 105.
		assertTrue(tmamcp.isProtectActive());
		assertEquals(105, tmamcp.checkProtect());
		tmamcp.pause();
		tmamcp.resume();
		// A pause followed by a resume must stop the running memo thread, which logs when it ends.
		assertTrue(waitFor(() -> logged("MemoThread Stop"), 3000));
	}

	@Test
	public void captureAppCheck_earliestListedAppIsReportedAnd105Returned() {
		// Returns 0 while no listed capture app runs.
		assertEquals(0, start().checkProtect());
		running("com.be.picme", "com.bw.picme.local");
		assertEquals(105, tmamcp.checkProtect());
		assertTrue(tmamcp.isProtectActive());
		assertTrue(logged("package[com.bw.picme.local]"));
		// With two listed apps running, only com.bw.picme.local gets a notice, so one app is
		// reported per check.
		assertFalse(logged("package[com.be.picme]"));
	}

	@Test
	public void remoteWatch_runningProcessRecordsAndGoneClears() throws Exception {
		running("com.rsupport.srn");
		start();
		// The remote check runs on a thread, so recording and the later clearing are both polled;
		// clearing is given up to six seconds.
		assertTrue(waitFor(() -> tmamcp.isProtectActive(), 3000));
		running();
		assertTrue(waitFor(() -> !tmamcp.isProtectActive(), 6000));
	}

	@Test
	public void screenshotGuard_securesWindowAndOverwritesNewCaptures() throws Exception {
		start();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

		byte[] image = protectImage();
		// A 3-byte shot must become the protect image, with the same length and the same bytes.
		File shot = write(new File(screenshots, "shot.png"), new byte[] { 1, 2, 3 });
		assertTrue(waitFor(() -> shot.length() == image.length, 3000));
		assertArrayEquals(image, Files.readAllBytes(shot.toPath()));
		// Modify and close-write both fire for one write. After the pause, exactly one notice with
		// message 5 shows that the length test skipped the second event.
		Thread.sleep(200);
		assertEquals(1, events("event[5]"));

		// DCIM is not observed; the overwrite there comes from the media-scan broadcast alone.
		File photo = write(new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg"), new byte[] { 1 });
		send(scan(photo));
		assertArrayEquals(image, Files.readAllBytes(photo.toPath()));
	}

	@Test
	public void screenOffPausesEveryCheckAndScreenOnResumes() {
		start();
		tmamcp.checkProtect();
		// Screen-off pauses the host, and the resume() after it is ignored because screenOff is
		// set, so HDMI records nothing.
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(tmamcp.isPaused());
		tmamcp.resume();
		hdmi(1);
		assertFalse(tmamcp.isProtectActive());

		// Screen-on resumes the host itself, without a call from the app.
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertFalse(tmamcp.isPaused());
		hdmi(1);
		assertTrue(tmamcp.isProtectActive());
	}

	@Test
	public void notices_captureRecordedOnlyWhileCaptureToolOnTopAndEventsOnlyForDetections() throws Exception {
		// A capture tool on top makes FolderScanner act on Pictures, the parent of Screenshots, so
		// memo.jpg is overwritten and the capture id recorded.
		topActivity(new ComponentName("com.lge.QuickClip", "com.lge.QuickClip.QuickClipActivity"));
		start();
		File pictures = screenshots.getParentFile();
		write(new File(pictures, "memo.jpg"), new byte[] { 1 });
		assertTrue(waitFor(() -> tmamcp.isProtectActive(), 3000));

		// With the app on top again, other.jpg in Pictures keeps its 1 byte, and the write to
		// Screenshots leads to the capture id being cleared.
		topActivity(activity.getComponentName());
		File other = write(new File(pictures, "other.jpg"), new byte[] { 2 });
		write(new File(screenshots, "shot.jpg"), new byte[] { 2 });
		assertTrue(waitFor(() -> !tmamcp.isProtectActive(), 3000));
		assertEquals(1, other.length());

		hdmi(1);
		hdmi(0);
		// A connect followed by a disconnect gives one notice, because clearing sends none.
		assertEquals(1, events("event[3]"));
	}

	@Test
	public void logSwitch_silencesEveryLevelAndComesBack() {
		// Switched off, every level, with or without a tag, stays silent until logging is switched
		// back on.
		LogMsg.switchLogONOFF(false);
		LogMsg.e("off");
		LogMsg.NoLog();
		LogMsg.v("tag", "off");
		assertFalse(logged("off"));
		LogMsg.switchLogONOFF(true);
		LogMsg.v("on");
		assertTrue(logged("on"));
	}

	// The rules the jobs rest on

	@Test
	public void protectCheck_unknownIdSendsNothing() {
		// Id 999 has no entry in the names table, so report() must never reach the notice
		// callback.
		ProtectCheck check = new ProtectCheck(999, activity, null, (id, detected, message, label, packageName, versionName, versionCode, extra) -> {
			throw new AssertionError("notice for " + id);
		});
		check.report();
	}

	@Test
	public void hdmiReceiver_readsEachExtraTypeAndReportsOnlyChanges() {
		start();
		// HDMI connect transitions reach the receiver as a boolean extra, a bare action, and a
		// Sony string extra.
		send(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
		assertTrue(tmamcp.isProtectActive());
		send(new Intent("HDMI_DISCONNECTED"));
		assertFalse(tmamcp.isProtectActive());
		send(new Intent("HDMI_CABLE_CONNECTED"));
		assertTrue(tmamcp.isProtectActive());
		send(new Intent("com.sonyericsson.intent.action.HDMI_EVENT").putExtra("com.sonyericsson.intent.extra.HDMI_STATE", "HDMI_NOT_IN_USE"));
		assertFalse(tmamcp.isProtectActive());
		send(new Intent("com.sonyericsson.intent.action.HDMI_EVENT").putExtra("com.sonyericsson.intent.extra.HDMI_STATE", "hdmi_in_use"));
		hdmi(1);
		assertTrue(tmamcp.isProtectActive());
		// Three connect transitions give three notices; the last Sony send and hdmi(1) reach the
		// same connected state, so only one of them counts.
		assertEquals(3, events("event[3]"));
	}

	@Test
	public void usbReceiver_acCountsOnlyOnSu950AtSdk8AndUmsActionsCount() {
		tmamcp = new TMAMCP(activity);
		UsbMonitor usb = new UsbMonitor(activity, tmamcp, new ProtectNoticeHandler(tmamcp));
		UsbReceiver receiver = new UsbReceiver(usb);
		Intent ac = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC);
		// The model and SDK fields are set directly so one receiver can be driven through each
		// case: AC power counts on su950 at SDK 8 but not at SDK 9.
		usb.model = "su950";
		usb.sdkInt = 8;
		receiver.onReceive(activity, ac);
		assertTrue(tmamcp.isProtectActive());
		usb.sdkInt = 9;
		receiver.onReceive(activity, ac);
		assertFalse(tmamcp.isProtectActive());
		receiver.onReceive(activity, new Intent(Intent.ACTION_UMS_CONNECTED));
		assertTrue(tmamcp.isProtectActive());
		receiver.onReceive(activity, new Intent(Intent.ACTION_UMS_DISCONNECTED));
		assertFalse(tmamcp.isProtectActive());
	}

	@Test
	public void mediaScanReceiver_leavesWhatIsNotANewCaptureAlone() throws Exception {
		tmamcp = new TMAMCP(activity);
		ScreenCaptureMonitor monitor = new ScreenCaptureMonitor(activity, tmamcp, new ProtectNoticeHandler(tmamcp));
		// Sets the protect-image length used by the skip test, as the TMAMCP constructor does.
		monitor.measureFile(null, false);
		MediaScanReceiver receiver = new MediaScanReceiver(monitor);
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		File paused = write(new File(dcim, "paused.png"), new byte[] { 1 });
		// The host starts paused, so this image keeps its single byte.
		receiver.onReceive(activity, scan(paused));
		assertEquals(1, paused.length());

		tmamcp.resume();
		// Each file breaks one rule: not an image, outside external storage, or already the
		// protect image's length. None may change.
		File[] files = {
			write(new File(dcim, "note.txt"), new byte[] { 1 }),
			write(new File(activity.getFilesDir(), "DCIM/outside.png"), new byte[] { 1 }),
			write(new File(dcim, "protected.png"), new byte[protectImage().length]),
		};
		for (File file : files) {
			byte[] before = Files.readAllBytes(file.toPath());
			receiver.onReceive(activity, scan(file));
			assertArrayEquals(file.getName(), before, Files.readAllBytes(file.toPath()));
		}
	}
}
