// Stand-in for the iPayNow SDK's plugin (a billing service no registry serves): pay answers the
// receiver on the main thread with respCode 02 (cancelled) unless a test sets s_respCode itself.
package com.ipaynow.plugin.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;

public class IpaynowPlugin {
    public static String s_respCode = "02";
    private static IpaynowPlugin s_instance = new IpaynowPlugin();
    private ReceivePayResult m_receiver = null;

    public static IpaynowPlugin getInstance() {
        return s_instance;
    }

    public IpaynowPlugin init(Context context) {
        return this;
    }

    public IpaynowPlugin unCkeckEnvironment() {
        return this;
    }

    public IpaynowPlugin setCallResultReceiver(ReceivePayResult receiver) {
        m_receiver = receiver;
        return this;
    }

    public void pay(String payInfo) {
        final ResponseParams response = new ResponseParams();
        response.respCode = s_respCode;
        response.errorCode = "";
        response.respMsg = "00".equals(s_respCode) ? "" : "unpaid: no iPayNow here";
        final ReceivePayResult receiver = m_receiver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (receiver != null) {
                    receiver.onIpaynowTransResult(response);
                }
            }
        });
    }
}
