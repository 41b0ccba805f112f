/*
 * Static entry point of the SDK, holding the app credentials, debug flags, host activity and game
 * callbacks in static fields shared by every call. init must run first: it sets up the payment
 * plugin and crash handler, stores its arguments, and on Android 6+ may stop to request
 * phone-state permission, re-entering itself from onRequestPermissionsResult once granted. login
 * and pay check that state, store the request in QTUtil statics and start QuanTumActivity, whose
 * fragments report back through loginCallback. logout saves and clears the current user, and the
 * sharing methods register the sharing helper lazily with the stored activity.
 */
package com.galrifen.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.heepay.plugin.exception.CrashHandler;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.galrifen.sdk.Util.QTUserData;
import com.galrifen.sdk.Util.QTUtil;
import com.galrifen.sdk.ysdk.WxSharing;

import java.io.File;
import java.io.FileOutputStream;

public class QuanTumManager {
	public static String SDK_VERSION = "3.0.0";
	
	protected static boolean s_isInit = false;
	protected static boolean s_isDebug = false;
	protected static boolean s_isSdkDebug = false;
	/**
	 * The instance has no fields of its own; every value and method here is static.
	 */
	protected static QuanTumManager s_instance = new QuanTumManager();
	protected static String s_appId = "";
	protected static String s_appKey = "";
	protected static 	String s_appTag = "";

//	wx_sharing_title	微信群聊分享标题（前面两个）+wx_sharing_title_img	String
//	wx_sharing_img	微信图片分享图片地址（前面两个）	String
//	wx_sharing_title_img	微信地址分享期图片（第一个）	String
//	wx_sharing_web_url	微信地址分享url

	public static String wx_sharing_appid = "";
	public static String wx_sharing_img = "";
	public static String wx_sharing_title = "";
	public static String wx_sharing_title_img = "";
	public static String wx_sharing_web_url = "";
	

	protected static QuanTumLoginCallback s_loginCallback = null;
	protected static QuanTumLogoutCallback s_logoutCallback = null;
	
	protected static Activity m_activity = null;


	public static QuanTumManager getInstance() {
		return s_instance;
	}

	public static boolean isDebug() {
		return s_isDebug;
	}
	public static boolean isSdkDebug() {
		return s_isSdkDebug;
	}

	public static String getAppId() {
		return s_appId;
	}

	public static String getAppKey() {
		return s_appKey;
	}
	public static String getAppTag() {
		// An empty tag falls back to the app id, e.g. tag "" and id "A1" returns "A1".
		return "".equals(s_appTag) ? s_appId:s_appTag;
	}

	public static String getVersion() {
		return SDK_VERSION;
	}
	
	
	public static int ACTIVITY_TYPE_LOGIN = 0;
	public static int ACTIVITY_TYPE_PAY = 1;

	public static void init(final Activity activity, String appid, String appkey, String appTag, boolean debug){
		// s_isInit is set only at the end, so the permission return below leaves it false and lets
		// onRequestPermissionsResult call init again.
		if(!s_isInit){

			IpaynowPlugin.getInstance().init(activity).unCkeckEnvironment();

			// 注册crashHandler
			CrashHandler.getInstance().init(activity);

			// Arguments are stored before the permission check so the retry in
			// onRequestPermissionsResult can pass the same values back in.
			s_appId = appid;
			s_appKey = appkey;
			s_appTag = appTag;

			s_isDebug = debug;
			s_isSdkDebug = debug;
			
			// Kept for the permission retry, its toast and the sharing calls, so those need init
			// to have been called.
			m_activity = activity ;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int check_permission = activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
				Log.i("AudioRecorder", "check permission = " + check_permission);
				if (check_permission != PackageManager.PERMISSION_GRANTED) {
					// 授权结果回来后经 onRequestPermissionsResult 重新初始化
					activity.requestPermissions(new String[]{ Manifest.permission.READ_PHONE_STATE}, 0);
					// Returning here skips QTUtil initialisation and leaves s_isInit false, so
					// login and pay refuse until permission is granted.
					return;
				}
			}

			// Called on the UI thread, runOnUiThread runs this at once. Called from another
			// thread, it is queued, and s_isInit below can become true before QTUtil is
			// initialised.
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// 首次启动时写入标记文件
						File firstStartFile =new File(m_activity.getFilesDir().getPath() + "/firstStart.txt");
						// openFileOutput writes into getFilesDir, the same path checked here, so
						// the first-start flag is set only once per install. Any write error is
						// swallowed, and QTUtil init still runs.
						if(!firstStartFile.exists()){
							QTUtil.s_isfirstStart = 1;
							FileOutputStream out = m_activity.openFileOutput("firstStart.txt", Activity.MODE_PRIVATE);
							out.write("true".getBytes());
							out.close();
						}
					}
					catch(Exception ee){

					}

					QTUtil.getInstance().init(m_activity);
				}
			});

			s_isInit = true;
			if(s_isDebug){
				Log.i("quantumSdk", "init sdk succ!");
			}
		}
	}
	
	public static void login(Activity activity, QuanTumLoginCallback callback){
		if(!s_isInit){
			Toast.makeText(activity, "初始化失败，请重启游戏", Toast.LENGTH_SHORT).show();
			Log.e("quantumSdk", "login fail: not init sdk!");
		}else{
			// Each login replaces the stored callback, and loginCallback always reports to the
			// most recent one.
			s_loginCallback = callback;
			
			QTUtil.s_acitvityType = ACTIVITY_TYPE_LOGIN;
			
			// The activity type must be set before this start because QuanTumActivity reads it in
			// onCreate.
			Intent intent = new Intent(activity.getBaseContext(), QuanTumActivity.class);
			activity.startActivity(intent);
		}
	}
	
	public static void logout(Activity activity){
		// With no current user this does nothing. Otherwise it saves the credentials, then clears
		// the id and login flag before the logout callback runs.
		if(!QTUserData.s_curUserId.equals("")){
			QTUtil.getInstance().saveUserData(activity, QTUserData.s_curUserName, QTUserData.s_curPassword);
			
			QTUserData.s_curUserId = "";
			QTUserData.s_isLogin = false;
			
			logoutCallback();
		}
	}
	
	public static void setLogoutCallback(QuanTumLogoutCallback logoutCallback){
		s_logoutCallback = logoutCallback;
	}
	
	public static void pay(Activity activity, double money, String goodsName, String userOrderId, String userData){
		if(!s_isInit){
			Toast.makeText(activity, "初始化失败，请重启游戏", Toast.LENGTH_SHORT).show();
			Log.e("quantumSdk", "pay fail: not init sdk!");
		}
		else if(QTUserData.s_curUserId.equals("")){
			Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
		}
		else if(money < 0.01){
			Toast.makeText(activity, "支付金额不能小于1分钱", Toast.LENGTH_SHORT).show();
			Log.e("quantumSdk", "pay fail: money must be more than 0!");
		}
		else if(goodsName.equals("")){
			Log.e("quantumSdk", "pay fail: goodsName empty!");
		}
		else if(userOrderId.equals("")){
			Log.e("quantumSdk", "pay fail: userOrderId empty!");
		}
		else{
			// 金额截断到分
			QTUtil.s_payMoney = java.math.BigDecimal.valueOf(money).setScale(2, java.math.RoundingMode.DOWN).doubleValue();
			QTUtil.s_goodsName = goodsName;
			QTUtil.s_userOrderId = userOrderId;
			// userData is not checked and is stored as given.
			QTUtil.s_userData = userData;

			QTUtil.s_acitvityType = ACTIVITY_TYPE_PAY;
			Intent intent = new Intent(activity.getBaseContext(), QuanTumActivity.class);
			activity.startActivity(intent);
		}
	}
	
	public static void loginCallback(int resultCode, String resultDesc, QuanTumLoginCallback.Data data){
		// Both callback helpers do nothing when no callback has been registered.
		if(s_loginCallback != null){
			s_loginCallback.run(resultCode, resultDesc, data);
		}
	}
	public static void logoutCallback(){
		if(s_logoutCallback != null){
			s_logoutCallback.run();
		}
	}
	
	public static void setUserInfo(String serverId, String roleId, String roleName, String roleLevel){
		QTUserData.s_serverId = serverId;
		QTUserData.s_roleId = roleId;
		QTUserData.s_roleName= roleName;
		QTUserData.s_roleLevel= roleLevel;
		// Stores the role details in QTUserData, then asks QTUtil to report them with the flag
		// true.
		QTUtil.getInstance().onReport(true);
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		switch (requestCode) {
			case 0:
				// Request code 0 matches the request made in init; other codes are ignored. On
				// grant, init reruns with the values and activity stored by the first call.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					init(m_activity,s_appId, s_appKey, s_appTag, s_isDebug);
				}
				else {
					Toast.makeText(m_activity, "拒绝授权，将无法进入游戏，请在应用设置中打开权限后重启游戏！", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}
		 /*
         * 功能: 微信SDK初始化
         */
	public static void	wxSharingInit(){
		// WxSharing.isRegister limits registration to one time; it uses m_activity, so init must
		// have run first.
		if(!WxSharing.isRegister) {
			WxSharing.init(m_activity,wx_sharing_appid);
		}
	}
	/**
	 * state is passed unchanged to the sharing helper.
	 */
	public static void	wxSharingImg(int state){
		wxSharingInit();
		WxSharing.wxSharingImg(m_activity,state,wx_sharing_img);
	}

	public static void	wxSharingUrl(int state){
		wxSharingInit();
		WxSharing.wxSharingUrl(m_activity,state,wx_sharing_title_img,wx_sharing_title,wx_sharing_web_url);
	}
}
