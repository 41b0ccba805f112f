/*
 * Serves as the abstract base for a channel SDK adapter, of which one instance is used app-wide.
 * Singleton() builds it on first call from a configured class name, or falls back to
 * DefaultChannel when none can be loaded. The constructor registers each instance for activity
 * events through MainActivity, and the lifecycle hooks default to doing nothing. Subclasses
 * implement login, payment and the rest, then report results through the *CallBack methods. Those
 * methods forward to the IEventListener set with SetEventListener and do nothing while none is
 * set.
 */
package com.pellalix.channelagent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pellalix.IActivityListener;
import com.pellalix.MainActivity;
import com.pellalix.utility.Debugger;

public abstract class Accessor extends IActivityListener {
	/**
	 * Returned as-is by GetSdkInfo, so subclasses fill this object in place.
	 */
	protected SdkInfo sdkInfo = new SdkInfo();
	public void SdkShared(String cpid) {
		
	}
	
	/**
	 * Set at most once by Singleton() and returned on every later call.
	 */
	private static Accessor s_Singleton;

	// Picks the channel implementation named by the "agent_class" meta-data or string resource
	public static Accessor Singleton() {
		if (s_Singleton == null) {
			try {
				// If MainActivity.Get() is null, getApplicationInfo throws a NullPointerException
				// inside its first try, catches it and returns null, so only the DefaultChannel
				// path remains.
				ApplicationInfo customConf = getApplicationInfo(MainActivity.Get());
				String clsFactory = null;
				if (customConf != null && customConf.metaData != null) {
					clsFactory = customConf.metaData.getString("agent_class");
				}
				// The string resource is consulted only when meta-data gave null or an empty
				// string.
				if ((clsFactory == null || clsFactory.isEmpty()) && MainActivity.Get() != null
						&& MainActivity.Get().getResources() != null) {
					String package_name = MainActivity.Get().getPackageName();
					int resId = MainActivity.Get().getResources().getIdentifier("agent_class", "string", package_name);
					// getIdentifier yields 0 when no such resource exists.
					if (resId != 0) {
						clsFactory = MainActivity.Get().getResources().getString(resId);
					}
				}

				if (clsFactory != null && !clsFactory.isEmpty()) {
					// The name must be fully qualified, and the class needs an accessible
					// no-argument constructor. A class that is not an Accessor fails the cast with
					// ClassCastException, which is logged below.
					Class<?> facClass = Class.forName(clsFactory);
					if (facClass != null) {
						s_Singleton = (Accessor) facClass.newInstance();
					}
				}
			} catch (Exception e) {
				Debugger.LogE(e.toString());
			}

			// Any lookup or load failure leaves the field null, so the fallback is always reached.
			if (s_Singleton == null) {
				s_Singleton = new DefaultChannel();
			}
		}

		return s_Singleton;
	}

	/**
	 * Returns null when the package manager or package name is missing, or when the lookup fails.
	 */
	public static ApplicationInfo getApplicationInfo(Context context) {
		ApplicationInfo info = null;
		PackageManager packageManager;
		String pkgName;
		try {
			packageManager = context.getPackageManager();
			pkgName = context.getPackageName();
			if (packageManager == null || pkgName == null) {
				return info;
			}
		} catch (RuntimeException ex) {
			return info;
		}
		try {
			// Without GET_META_DATA metaData would be null and "agent_class" could only come from
			// the string resource.
			info = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException ex) {
		}
		return info;
	}

	private IEventListener eventListener;
	public final void SetEventListener(IEventListener val) {
		eventListener = val;
	}
	
	/**
	 * Defaults to AgentId(); subclasses may override it.
	 */
	public String AccountVariant(){
		return this.AgentId();
	}

	// Abstract functions
	public abstract String AgentId();
	public abstract void Init();
	public abstract boolean SDKHasUpdateVoid();
	public abstract void Charge(String productId, String productName, int count);
	public abstract void Login();
	public abstract void Logout();
	public abstract void Pay(PayRequest requestInfo);
	public abstract void OnUserInfoGet(UserInfo userInfo);

	public void SetSdkNotify(String notify, boolean isopen) {
	}

	public void ConnectSdkGM() {
	}

	public void FacebookActive(String json) {
	}
	
	public SdkInfo GetSdkInfo(){
		return this.sdkInfo;
	}

	public void OnBehaviourTrigger(String jsonStr) {

	}

	// Passes an empty UserInfo to the listener for refreshing
	public final void GetUserInfo() {
		UserInfo userInfo = new UserInfo();
		if (this.eventListener != null) {
			this.eventListener.onRefreshUserInfo(userInfo);
		}
	}
	
	public final void LoginCallBack(LoginData loginData) {
		// onLogin runs on a new background thread rather than the caller's, and its exceptions are
		// only printed. The listener is read from the singleton, not from this instance.
		new Thread(new Runnable(){
			public void run(){
				try {
					if ( Accessor.Singleton().eventListener != null ) {
						Accessor.Singleton().eventListener.onLogin(loginData);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public final void LogoutCallBack(String jsonData) {
		// The remaining callbacks run synchronously on the caller's thread.
		if ( this.eventListener != null ) {
			this.eventListener.onLogout(jsonData);
		}
	}

	public final void ChargeCallBack(ChargeData chargeData) {
		if ( this.eventListener != null ) {
			this.eventListener.onCharge(chargeData);
		}
	}

	public final void PayCallBack(PayData payData) {
		if ( this.eventListener != null ) {
			this.eventListener.onPay(payData);
		}
	}

	public final void InitCallBack(String msg) {
		if ( this.eventListener != null ) {
			this.eventListener.onInit(msg);
		}
	}

	public final void doExit() {
		if ( this.eventListener != null ) {
			this.eventListener.onRequestExit();
		}
	}
	
	/**
	 * False means the back key is not reported as handled by onKeyDown.
	 */
	protected boolean onExitPressed() {
		return false;
	}
	
	/**
	 * Every instance, the DefaultChannel fallback included, registers itself here at construction.
	 */
	protected Accessor() {
		MainActivity.ListenActivityEvents(this);
	}

	// Supported functions
	public void onCreate( Bundle savedInstanceState ) {
		
	}
	
	public void onDestroyed(){
		
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onStart() {
	}

	public void onRestart() {
	}

	public void onDestroy() {
	}

	public void onNewIntent(Intent newEvent) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public void onConfigurationChanged(Configuration newConfig) {

	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		
	}
		
	public void onBackPressed () {
		
	}
	
	private String deviceId = "";
	/**
	 * Only KEYCODE_BACK is routed, to onExitPressed; all other keys report false.
	 */
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	return onExitPressed();
        }
		return false;
	}
}
