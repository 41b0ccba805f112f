/*
 * An empty class passed to onRefreshUserInfo and DefaultChannel.OnUserInfoGet; it holds no data.
 */
package com.pellalix.channelagent;

public class UserInfo {
}
