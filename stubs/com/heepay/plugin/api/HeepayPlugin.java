// Stand-in for the Heepay SDK's HeepayPlugin (a billing service no registry serves): it opens the
// stand-in pay screen, which answers unpaid.
package com.heepay.plugin.api;

import android.app.Activity;
import android.content.Intent;

import com.heepay.plugin.activity.HeepayPayActivity;

public class HeepayPlugin {
    public static void pay(Activity activity, String payInfo) {
        Intent intent = new Intent(activity, HeepayPayActivity.class);
        intent.putExtra("payInfo", payInfo);
        activity.startActivityForResult(intent, HeepayPayActivity.RESULT_CODE);
    }
}
