/*
 * Runs MainActivity under Robolectric through create, start and resume, so TMAMCP is built and
 * resumed. It waits two seconds so the checks' background work can run, then pauses the Activity
 * and waits again so that work can see the pause and stop. It asserts nothing and only exercises
 * the lifecycle path.
 */
package com.example.app;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Starts MainActivity under Robolectric, which stands in for the device, lets the checks run for a
 * moment, then pauses it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		// A device has a Pictures folder on its storage; Robolectric's empty one does not.
		new File(Environment.getExternalStorageDirectory(), "Pictures").mkdir();

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Thread.sleep(2000);
		controller.pause();
		Thread.sleep(2000);
	}
}
