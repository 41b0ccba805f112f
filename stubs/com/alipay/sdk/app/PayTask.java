// Stand-in for the Alipay SDK's PayTask (a billing service no registry serves). It takes no
// payment: every order answers 6001 (cancelled) unless a test sets s_resultStatus itself.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static String s_resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", s_resultStatus);
        result.put("result", "9000".equals(s_resultStatus) ? orderInfo : "");
        result.put("memo", "9000".equals(s_resultStatus) ? "" : "unpaid: no Alipay here");
        return result;
    }
}
