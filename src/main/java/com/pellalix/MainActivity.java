/*
 * Relays the activity's lifecycle, intent, result, configuration, saved-state, back and key
 * callbacks to each IActivityListener in a static list, in registration order. The list and the
 * instance pointer are static and never cleared, so they outlive any one activity. onCreate runs
 * the superclass first, then fetches the channel agent, then notifies listeners. Pause, stop,
 * destroy and back notify listeners before the superclass call, and permission results go to
 * QuanTumManager only.
 */
package com.pellalix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.galrifen.sdk.QuanTumManager;
import com.pellalix.channelagent.Accessor;

import java.util.ArrayList;

/**
 * The game's activity: it creates the channel agent and hands every event to the listeners. No
 * layout of its own, the engine draws here.
 */
public class MainActivity extends Activity {
	/**
	 * Set in onCreate and never reset, so Get() returns null before the first onCreate and the
	 * last created instance afterward, even after it is destroyed.
	 */
	private static MainActivity s_instance = null;
	/**
	 * Listeners are only ever added, and one must not register another from inside a callback,
	 * because the for-each loops would throw ConcurrentModificationException.
	 */
	private static ArrayList<IActivityListener> s_listeners = new ArrayList<IActivityListener>();

	public static MainActivity Get() {
		return s_instance;
	}

	public static void ListenActivityEvents(IActivityListener listener) {
		// Duplicates are not checked, so a listener added twice hears each event twice.
		s_listeners.add(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the agent is created, so code run from Accessor.Singleton() already reaches
		// this activity through Get().
		s_instance = this;
		// The channel named by the "agent_class" meta-data registers itself as a listener here.
		Accessor.Singleton();
		// Listeners that registered during the line above still get this onCreate, since the loop
		// starts after it.
		for (IActivityListener listener : s_listeners) {
			listener.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (IActivityListener listener : s_listeners) {
			listener.onStart();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		for (IActivityListener listener : s_listeners) {
			listener.onRestart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (IActivityListener listener : s_listeners) {
			listener.onResume();
		}
	}

	@Override
	protected void onPause() {
		// On this teardown side, listeners run before the superclass call, the reverse of the
		// start-side callbacks.
		for (IActivityListener listener : s_listeners) {
			listener.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		for (IActivityListener listener : s_listeners) {
			listener.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		for (IActivityListener listener : s_listeners) {
			listener.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		for (IActivityListener listener : s_listeners) {
			listener.onNewIntent(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (IActivityListener listener : s_listeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (IActivityListener listener : s_listeners) {
			listener.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (IActivityListener listener : s_listeners) {
			listener.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		for (IActivityListener listener : s_listeners) {
			listener.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onBackPressed() {
		// Every listener hears back, but none can stop it, since super.onBackPressed always runs
		// afterward.
		for (IActivityListener listener : s_listeners) {
			listener.onBackPressed();
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first listener that returns true consumes the key, so later listeners and the
		// activity's own handling are skipped. For example, with A answering false and B true,
		// both see the key and super.onKeyDown is never called.
		for (IActivityListener listener : s_listeners) {
			if (listener.onKeyDown(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results reach QuanTumManager only; the listeners are not told.
		QuanTumManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
