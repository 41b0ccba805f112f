package com.pellalix.channelagent;

/**
 * The game's side of the channel agent: Accessor hands each SDK result here.
 */
public interface IEventListener {
	void onLogin(LoginData loginData);
	void onLogout(String jsonData);
	void onCharge(ChargeData chargeData);
	void onPay(PayData payData);
	void onInit(String msg);
	void onRequestExit();
	void onRefreshUserInfo(UserInfo userInfo);
}
