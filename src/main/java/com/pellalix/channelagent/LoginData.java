/*
 * Holds a login's token, account id and time stamp for IEventListener.onLogin. Each starts as an
 * empty string and takes whatever its setter is given, unchecked.
 */
package com.pellalix.channelagent;

public class LoginData {
	private String token = "";
	private String accountId = "";
	private String timeStamp = "";

	public void SetToken(String val) {
		token = val;
	}

	public String GetToken() {
		return token;
	}

	public void SetAccountId(String val) {
		accountId = val;
	}

	public String GetAccountId() {
		return accountId;
	}

	public void SetTimeStamp(String val) {
		timeStamp = val;
	}

	public String GetTimeStamp() {
		return timeStamp;
	}
}
