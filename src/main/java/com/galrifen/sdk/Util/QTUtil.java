/*
 * Holds the SDK's shared static state and its plumbing to the account server. init stores the
 * application context and starts a background handler thread for requests. It also reads the
 * server base URL from the manifest meta-data and asks the config endpoint which pay types and
 * which real-name setting are on. url() builds request addresses and httpGet queues them to
 * QTHttpHandler, while the checkers show a toast and return false on bad input. Saved accounts
 * live in a QTSQLiteHelper table that is read newest first and trimmed to MAX_COUNT entries on
 * each save; httpGet and checkNetInfo need init to have run.
 */
package com.galrifen.sdk.Util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galrifen.sdk.QuanTumManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The SDK's core: the account server's URLs and requests, the input checks and the saved accounts.
 */
public class QTUtil {
    public static int s_acitvityType = 0;
    /**
     * Sent as first_start with the config request in init, so it must be set before init runs.
     */
    public static int s_isfirstStart = 0;
    /**
     * The pay amount, goods name, order id and user data are read by getSignUrl, so they must hold
     * the current order before the sign URL is built.
     */
    public static double s_payMoney = 0;
    public static String s_goodsName = "";
    public static String s_userOrderId = "";
    public static String s_userData = "";
    // 1: 实名认证已开启
    public static int s_idAuth = 0;

    private static QTUtil s_instance = new QTUtil();
    /**
     * Created by the first init and never replaced, so requests from all callers queue on the one
     * quantumHttp thread and run in the order they were sent.
     */
    private static QTHttpHandler s_httpHandler = null;
    private static Context s_context = null;
    /**
     * The request name is appended directly to this value, so it must end with its own separator.
     * It keeps its previous value if the meta-data lookup throws.
     */
    private static String s_serverUrl = "";
    /**
     * Filled only from the config reply. Until that reply arrives, isOpenPayType answers false and
     * getPayTypeSize answers 0.
     */
    private static ArrayList<Integer> s_payTypes = new ArrayList<Integer>();

    public interface HttpCallback {
        void httpCallback(int requestType, int resultCode, String resultStr);
    }

    public static QTUtil getInstance() {
        return s_instance;
    }

    public void init(Activity activity) {
        s_context = activity.getApplicationContext();
        // A second init reuses the running thread and handler but still sends a fresh config
        // request.
        if (s_httpHandler == null) {
            HandlerThread thread = new HandlerThread("quantumHttp");
            thread.start();
            s_httpHandler = new QTHttpHandler(thread.getLooper());
        }
        try {
            // Without GET_META_DATA, info.metaData comes back null.
            ApplicationInfo info = s_context.getPackageManager().getApplicationInfo(s_context.getPackageName(), PackageManager.GET_META_DATA);
            s_serverUrl = info.metaData.getString("quantum_server_url");
        } catch (Exception e) {
            Log.e("quantumSdk", "quantum_server_url missing: " + e);
        }

        // Request type 0 is the config call. The reply must be JSON whose data object holds a
        // pay_types int array and an id_auth int. For example,
        // {"data":{"pay_types":[10],"id_auth":1}} makes isOpenPayType(10) true, isOpenPayType(20)
        // false and s_idAuth 1.
        httpGet(0, url("config", "first_start", "" + s_isfirstStart), new HttpCallback() {
            @Override
            public void httpCallback(int requestType, int resultCode, String resultStr) {
                try {
                    JSONObject jData = new JSONObject(resultStr).getJSONObject("data");
                    JSONArray jTypes = jData.getJSONArray("pay_types");
                    // The list is cleared only after both lookups above succeed, so a malformed
                    // reply keeps the old types. An element that is not an int stops the loop,
                    // keeps the types read so far and leaves s_idAuth unchanged.
                    s_payTypes.clear();
                    for (int i = 0; i < jTypes.length(); i++) {
                        s_payTypes.add(jTypes.getInt(i));
                    }
                    s_idAuth = jData.getInt("id_auth");
                } catch (Exception e) {
                    Log.e("quantumSdk", "config fail: " + resultStr);
                }
            }
        });
    }

    public boolean isOpenPayType(int payType) {
        return s_payTypes.contains(payType);
    }

    public int getPayTypeSize() {
        return s_payTypes.size();
    }

    /**
     * Registers the callback with QTHttpHandler first, then queues a message that carries the
     * request type as what, the callback as obj and the URL in its bundle. The request runs later
     * on the handler thread, not during this call, and s_httpHandler is null until init.
     */
    public static void httpGet(int requestType, String url, HttpCallback callback) {
        QTHttpHandler.connect(callback);
        Message msg = s_httpHandler.obtainMessage(requestType, callback);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        msg.setData(bundle);
        s_httpHandler.sendMessage(msg);
    }

    /**
     * The runnable always goes through the main looper's queue, so it runs later even when called
     * from the main thread.
     */
    public static void runMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // 请求地址: 服务器地址 + 请求名 + app_id 与 URL 编码后的参数
    private static String url(String request, String... params) {
        // app_id always comes first, and values are URL-encoded while names are not. For example,
        // url("login", "user_name", "a b") gives s_serverUrl + "login?app_id=" + id +
        // "&user_name=a+b".
        StringBuilder url = new StringBuilder(s_serverUrl).append(request).append("?app_id=").append(encode(QuanTumManager.getAppId()));
        // Params are name/value pairs, and an odd trailing name is dropped because the loop needs
        // both i and i + 1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            // A null value is sent as an empty string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLoginUrl(Context context, String userName, String password) {
        return url("login", "user_name", userName, "password", password);
    }

    public static String getRegisterUrl(Context context, String userName, String password, String code) {
        return url("register", "user_name", userName, "password", password, "code", code);
    }

    public static String getSendCodeUrl(Context context, String userName, String phone, String type) {
        return url("send_code", "user_name", userName, "phone", phone, "type", type);
    }

    public static String getModifyUrl(Context context, String userName, String oldPassword, String newPassword, String code) {
        return url("modify", "user_name", userName, "old_password", oldPassword, "new_password", newPassword, "code", code);
    }

    public static String getBindingMobile(Context context, String userName, String phone, String code) {
        return url("bind_phone", "user_name", userName, "phone", phone, "code", code);
    }

    public static String getSumbitUrl(String realName, String idNumber, String userId) {
        return url("real_name", "user_id", userId, "real_name", realName, "id_number", idNumber);
    }

    public static String getSignUrl(Context context, int payType) {
        // Numbers go through string concatenation, so a money value of 6 is sent as "6.0" and a
        // pay type of 3 as "3".
        return url("sign", "user_id", QTUserData.s_curUserId, "pay_type", "" + payType, "money", "" + s_payMoney,
                "goods_name", s_goodsName, "order_id", s_userOrderId, "user_data", s_userData);
    }

    public void onReport(boolean flag) {
        // Request type 5, sent without a callback, with flag true sent as 1 and false as 0. The
        // role fields are read from QTUserData at call time, so they must be set before the call.
        httpGet(5, url("report", "user_id", QTUserData.s_curUserId, "server_id", QTUserData.s_serverId, "role_id", QTUserData.s_roleId,
                "role_name", QTUserData.s_roleName, "role_level", QTUserData.s_roleLevel, "flag", flag ? "1" : "0"), null);
    }

    /**
     * Each character is an independent digit from 0 to 9, so leading zeros can occur and the
     * length is exactly count. A count of 0 or less gives an empty string.
     */
    public static String randNumberStr(int count) {
        Random random = new Random();
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < count; i++) {
            str.append(random.nextInt(10));
        }
        return str.toString();
    }

    /**
     * Always returns false, so a checker can end its chain with a failing call that also shows its
     * toast.
     */
    private static boolean fail(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        return false;
    }

    public static boolean checkNetInfo() {
        ConnectivityManager manager = (ConnectivityManager) s_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the context stored by init. No active network, or one that is not connected, shows
        // the toast and returns false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return fail(s_context, "请检查网络连接状态");
        }
        return true;
    }

    // 空值与格式各有提示
    private static boolean check(Context context, String value, String pattern, String emptyMsg, String wrongMsg) {
        // value must not be null. The empty test comes first so an empty field gets emptyMsg
        // instead of the format message.
        if (value.equals("")) {
            return fail(context, emptyMsg);
        }
        // matches must cover the whole value, so the pattern's counts are exact bounds. For
        // example, "abc" fails [A-Za-z0-9_]{4,20} and shows wrongMsg.
        return value.matches(pattern) || fail(context, wrongMsg);
    }

    public static boolean checkNameAndPassword(Context context, String userName, String password) {
        // && stops at the first failing check, so one call shows at most one toast.
        return check(context, userName, "[A-Za-z0-9_]{4,20}", "帐号不能为空", "帐号为4-20位字母、数字或下划线")
                && checkPassword(context, password);
    }

    public static boolean checkPassword(Context context, String password) {
        // \x21-\x7e is printable ASCII without the space, so a password containing a space or a
        // Chinese character is rejected.
        return check(context, password, "[\\x21-\\x7e]{6,20}", "密码不能为空", "密码为6-20位字母、数字或符号");
    }

    public static boolean checkPhoneName(Context context, String phone) {
        return check(context, phone, "1[0-9]{10}", "手机号不能为空", "请输入11位手机号");
    }

    public static boolean checkPhoneNameAndPassword(Context context, String phone, String password) {
        return checkPhoneName(context, phone) && checkPassword(context, password);
    }

    public static boolean checkCode(Context context, String code) {
        return check(context, code, "[0-9]{6}", "验证码不能为空", "请输入6位验证码");
    }

    public void saveUserData(Context context, String userName, String password) {
        // Saves the account with isLogin false.
        saveUserData(context, userName, password, false);
    }

    // 每个帐号一行, 最近的在前, 最多 MAX_COUNT 行
    public void saveUserData(Context context, String userName, String password, boolean isLogin) {
        // The saved entry with exactly this name is refreshed, keeping its id; a new entry is made
        // only when none matches.
        QTUserData userData = getUserData(context, userName);
        if (userData == null) {
            userData = new QTUserData();
            userData.userName = userName;
        }
        userData.SetSrcPassword(password);
        userData.isLogin = isLogin;
        userData.time = String.valueOf(System.currentTimeMillis());

        QTSQLiteHelper helper = new QTSQLiteHelper(context);
        helper.saveData(userData);
        // The list is read again after the save, newest first, so deleting from index MAX_COUNT
        // onward removes only the oldest surplus. For example, with MAX_COUNT entries already
        // stored and a new name saved, only the last, oldest entry is deleted.
        List<QTUserData> list = getUserDataList(context);
        for (int i = QTSQLiteHelper.MAX_COUNT; i < list.size(); i++) {
            helper.deleteData(list.get(i).id);
        }
    }

    public List<QTUserData> getUserDataList(Context context) {
        // Each call opens a new helper and reads every row, sorted by LAST_TIME in descending
        // order.
        return new QTSQLiteHelper(context).queryData(null, QTSQLiteHelper.LAST_TIME + " DESC");
    }

    public QTUserData getUserData(Context context, String userName) {
        // A linear, case-sensitive scan in newest-first order that returns the first match, or
        // null if none matches.
        for (QTUserData userData : getUserDataList(context)) {
            if (userData.userName.equals(userName)) {
                return userData;
            }
        }
        return null;
    }

    public void deleteUserData(Context context, String userName) {
        QTUserData userData = getUserData(context, userName);
        // An unknown name does nothing.
        if (userData != null) {
            new QTSQLiteHelper(context).deleteData(userData.id);
        }
    }
}
