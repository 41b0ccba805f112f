/*
 * Holds account data: the static fields carry the session's current user and role, while each
 * instance mirrors one row of the account table and keeps its password only in encrypted form
 * through QTEncryptDecrypt.
 */
package com.galrifen.sdk.Util;

public class QTUserData {
    public static String s_curUserName = "";
    public static String s_curPassword = "";
    public static String s_curUserId = "";
    public static boolean s_isLogin = false;
    public static boolean s_isRegister = false;
    public static String s_serverId = "";
    public static String s_roleId = "";
    public static String s_roleName = "";
    public static String s_roleLevel = "";

    /**
     * An id of 0 leaves the row id to the database when QTSQLiteHelper.saveData stores it.
     */
    public int id = 0;
    public String userName = "";
    public String password = "";
    public boolean isLogin = false;
    public String time = "";

    // 存储的是加密后的密码, 取出时解密
    public String GetSrcPassword() {
        return QTEncryptDecrypt.decrypt(password);
    }

    // 对密码进行加密存储
    public void SetSrcPassword(String srcPassword) {
        password = QTEncryptDecrypt.encrypt(srcPassword);
    }
}
