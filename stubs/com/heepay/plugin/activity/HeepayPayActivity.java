// Stand-in for the Heepay SDK's pay screen: it finishes at once with result code 4128 and
// respCode -1 (unpaid) unless a test sets s_respCode itself.
package com.heepay.plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HeepayPayActivity extends Activity {
    public static final int RESULT_CODE = 4128;
    public static String s_respCode = "-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("respCode", s_respCode);
        data.putExtra("respMessage", "-1".equals(s_respCode) ? ": unpaid, no Heepay here" : "");
        setResult(RESULT_CODE, data);
        finish();
    }
}
