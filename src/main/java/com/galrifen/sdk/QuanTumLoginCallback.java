package com.galrifen.sdk;

/**
 * resultCode is expected to be SUCCEED or FAIL.
 */
public interface QuanTumLoginCallback {
	public static final int SUCCEED = 0;
	public static final int FAIL = -1;

	/**
	 * isRegister is a boxed Boolean, so it may be null.
	 */
	public static class Data {
		public Boolean isRegister;
		public String userId;
		public String sessionId;
	}

	/*
	 * 功能: 回调函数
	 * 参数:
	 *   resultCode: 返回码
	 *   resultDesc: 返回码描述
	 *   data: 登录会话数据
	 * 返回: 无
	 */
	void run(int resultCode, String resultDesc, Data data);
}
