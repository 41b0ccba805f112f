package com.galrifen.sdk.Util;

import android.os.Build;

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

    public int id = 0;
    public String userName = "";
    public String password = "";
    public boolean isLogin = false;
    public String time = "";

    // Android 6.0前存储的是加密后的密码, 取出时解密
    public String GetSrcPassword() {
        if (Build.VERSION.SDK_INT >= 23)
            return password;
        else
            return QTEncryptDecrypt.decrypt(password);
    }

    // Android 6.0前对密码进行加密存储
    public void SetSrcPassword(String srcPassword) {
        if (Build.VERSION.SDK_INT >= 23)
            password = new String(srcPassword);
        else
            password = QTEncryptDecrypt.encrypt(srcPassword);
    }
}
