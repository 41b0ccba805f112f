package com.galrifen.sdk;

/**
 * Called through QuanTumManager.logoutCallback, only when a user id was set.
 */
public interface QuanTumLogoutCallback {
	
	/*
	 * 功能: 回调函数
	 * 返回: 无
	 */
	void run();
}
