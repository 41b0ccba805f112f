/*
 * Thin wrappers that log error and debug messages under one fixed tag.
 */
package com.pellalix.utility;

import android.util.Log;

public class Debugger {
	private static final String TAG = "Debugger";

	public static void LogE(String msg) {
		Log.e(TAG, msg);
	}

	public static void LogD(String msg) {
		Log.d(TAG, msg);
	}
}
