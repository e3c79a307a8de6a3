/*
 * Holds one package and class name pair to match against the foreground activity.
 */
package com.android.tmamcp;

final class ActivityRule
{
	protected String packageName = null;
	protected String className = null;
	
	protected ActivityRule(String p, String c) {
		this.packageName = p;
		this.className = c;
	}
}
