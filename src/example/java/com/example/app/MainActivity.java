/*
 * Creates the protection host once in onCreate, resumes it on every onResume and logs the check
 * result, and pauses it in onPause before the platform's own pause, so the checks stop whenever
 * the Activity leaves the foreground.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.android.tmamcp.TMAMCP;

/**
 * The app's part: an Activity that creates TMAMCP and drives it from its lifecycle.
 */
public class MainActivity extends Activity {
	private TMAMCP tmamcp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tmamcp = new TMAMCP(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		tmamcp.resume();
		Log.i("MainActivity", "checkProtect() = " + tmamcp.checkProtect() + ", isProtectActive() = " + tmamcp.isProtectActive());
	}

	@Override
	protected void onPause() {
		tmamcp.pause();
		super.onPause();
	}
}
