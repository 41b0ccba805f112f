/*
 * Runs HTTP GET requests on the looper given to the handler and passes each result to
 * QTUtil.runMainThread. A caller registers its callback with connect, then posts a message whose
 * what is the request type, whose data bundle holds "url" and whose obj is the callback;
 * disconnect withdraws the callback. The callback fires only if it is still in the lock-guarded
 * set when the result arrives, and it is removed from the set at that point, so one connect yields
 * at most one call.
 */
package com.galrifen.sdk.Util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

public class QTHttpHandler extends Handler {
    private static ReentrantLock s_lock = new ReentrantLock();
    private static HashSet<QTUtil.HttpCallback> s_requestSet = new HashSet<QTUtil.HttpCallback>();

    /**
     * Package-private; messages are handled, and the network I/O done, on the thread of the given
     * looper.
     */
    QTHttpHandler(Looper looper) {
        super(looper);
    }

    // 请求排队时登记, 排队中被 disconnect 的请求不再回调
    public static void connect(QTUtil.HttpCallback callback) {
        s_lock.lock();
        s_requestSet.add(callback);
        s_lock.unlock();
    }

    public static void disconnect(QTUtil.HttpCallback callback) {
        s_lock.lock();
        s_requestSet.remove(callback);
        s_lock.unlock();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        Bundle bundle = msg.getData();
        String url = bundle.getString("url");
        httpGet(msg.what, url, (QTUtil.HttpCallback)msg.obj);
    }

    public void httpGet(final int requestType, final String strUrl, final QTUtil.HttpCallback callback) {
        // resultCode stays -1 after an exception or a non-200 status and becomes 0 only on HTTP
        // 200; resultStr then holds the body, a status text, or stays empty after an exception.
        int resultCode = -1;
        String resultStr = "";

        HttpURLConnection conn = null;
        try {
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(5000);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");

            int responseCode = conn.getResponseCode();
            // 连接成功, 才打开读取的流 (失败时打开会抛异常)
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                resultCode = 0;
                BufferedReader buffReader = new BufferedReader(in);
                String strRead;
                resultStr = "";
                while ((strRead = buffReader.readLine()) != null) {
                    // readLine strips line breaks, so a body "a\nb" arrives as "ab".
                    resultStr += strRead;
                }
            } else {
                Log.e("quantumSdk", "request net error " + "错误码：" + responseCode);
                resultStr = "错误码：" + responseCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("quantumSdk", "request connect fail " + e.getMessage());
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        final int finalResultCode = resultCode;
        final String finalResultStr = resultStr;
        QTUtil.runMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    s_lock.lock();
                    if (s_requestSet.contains(callback)) {
                        s_requestSet.remove(callback);
                        // The lock is released before the callback runs, so the callback executes
                        // outside it.
                        s_lock.unlock();
                        callback.httpCallback(requestType, finalResultCode, finalResultStr);
                    } else
                        s_lock.unlock();
                }
            }
        });
    }
}
