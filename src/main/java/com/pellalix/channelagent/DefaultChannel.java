package com.pellalix.channelagent;

/**
 * The channel Accessor.Singleton() falls back to when no "agent_class" is named: no channel SDK
 * stands behind it.
 */
public class DefaultChannel extends Accessor {
	public DefaultChannel() {}

	public String AgentId() {
		return "default";
	}

	public void Init() {
	}

	public boolean SDKHasUpdateVoid() {
		return false;
	}

	public void Charge(String productId, String productName, int count) {
	}

	public void Login() {
	}

	public void Logout() {
	}

	public void Pay(PayRequest requestInfo) {
	}

	public void OnUserInfoGet(UserInfo userInfo) {
	}
}
