/*
 * Gives do-nothing versions of MainActivity's lifecycle and input callbacks, so a subclass
 * overrides only the events it needs. MainActivity calls each registered listener in the order it
 * was registered.
 */
package com.pellalix;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Hears MainActivity's events once registered with MainActivity.ListenActivityEvents.
 */
public abstract class IActivityListener {
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public void onRestart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onNewIntent(Intent newEvent) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	public void onBackPressed() {
	}

	// Returns true to consume the key.
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The default of false lets MainActivity keep asking later listeners and finally fall back
		// to the activity's own key handling.
		return false;
	}
}
