/*
 * Hosts the SDK's login or pay screen in a full-screen window with no title bar. It picks the
 * fragment from QTUtil.s_acitvityType, which QuanTumManager.login or pay sets just before starting
 * this activity. The fragment is added under the tag "flag", and the Back-key handler looks up
 * that same tag so the fragment can consume Back. Payment results arrive either through the plugin
 * callback, which only logs and shows a toast, or through onActivityResult.
 */
package com.galrifen.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;
import com.galrifen.sdk.Util.QTUtil;
import com.galrifen.sdk.Util.ResId;
import com.galrifen.sdk.fragment.LoginViewFragment;
import com.galrifen.sdk.fragment.PayViewFragment;
import com.galrifen.sdk.fragment.QTBaseFragment;

public class QuanTumActivity extends Activity implements ReceivePayResult{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// ResId must be initialised with this package name before any getResId call below, because
		// the layout and container ids are resolved by name.
		ResId.init(QuanTumActivity.this.getPackageName());
        // requestWindowFeature has to run before setContentView; Android throws if a window
        // feature is requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN	, 	WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResId.getResId("layout","quantum_activity"));

        if(savedInstanceState != null){
        	// Rebuilt from saved state: the fragment manager has already restored the current one.
        }
        else if(QuanTumManager.ACTIVITY_TYPE_LOGIN == QTUtil.s_acitvityType){
        	// The tag "flag" is the key onKeyDown uses to find the current fragment, so both adds
        	// must keep it.
        	getFragmentManager().beginTransaction().add(ResId.getResId("id","quantum_activity"), new LoginViewFragment(), "flag").commit();
        }
        else{
        	// Any type other than ACTIVITY_TYPE_LOGIN (0), including ACTIVITY_TYPE_PAY (1), opens
        	// the pay fragment.
        	getFragmentManager().beginTransaction().add(ResId.getResId("id","quantum_activity"), new PayViewFragment(), "flag").commit();
        }

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Fragment fragment = getFragmentManager().findFragmentByTag("flag");
        	if(fragment instanceof QTBaseFragment ){
        		// onReturn returning true means the fragment handled Back itself, so the event is
        		// consumed and the activity stays. Otherwise, or for a fragment that is not a
        		// QTBaseFragment, the default handling runs.
        		if(((QTBaseFragment) fragment).onReturn()){
        			return true;
        		}
        	}
		}
		return super.onKeyDown(keyCode,event);
	}

	/*
	* 功能: 支付回调
	*/

	@Override
	public void onIpaynowTransResult(ResponseParams response) {
		// 支付状态
		String respCode = response.respCode;
		// 错误信息
		String errorCode = response.errorCode;
		String errorMsg = response.respMsg;

		StringBuilder temp = new StringBuilder();
		// Builds the toast text from respCode. For example, "01" with errorCode E and respMsg M
		// gives the failure line, then code E and reason M. Any code not listed falls to the last
		// branch, which shows the raw respCode and respMsg.
		if (respCode.equals("00")) {
			temp.append("交易状态:成功");
		} else if (respCode.equals("02")) {
			temp.append("交易状态:取消");
		} else if (respCode.equals("01")) {
			temp.append("交易状态:失败").append("\n").append("错误码:").append(errorCode).append("原因:" + errorMsg);
		} else if (respCode.equals("03")) {
			temp.append("交易状态:未知").append("\n").append("原因:" + errorMsg);
		} else {
			temp.append("respCode=").append(respCode).append("\n").append("respMsg=").append(errorMsg);
		}
		// The result is only logged and toasted here; this method neither finishes the activity
		// nor notifies any game callback.
		Log.d("aaa", temp.toString());
		Toast.makeText(QuanTumActivity.this, "onIpaynowTransResult:" + temp.toString(),
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 4128 is handled; every other result is ignored, and the code, message
		// and any outcome are read from the intent extras.
		if(resultCode == 4128){ //SDK扫码支付
			String respCode = data.getExtras().getString("respCode");
			String respMessage = data.getExtras().getString("respMessage");
			if (!TextUtils.isEmpty(respCode)) {
				if ("01".equals(respCode)) {//交易成功
					Toast.makeText(getApplicationContext(),	"支付成功", Toast.LENGTH_SHORT).show();
					// Only the success code closes this screen; pending and failure leave it open
					// for the user.
					finish();
				} else if ("00".equals(respCode)) {//待查询
					Toast.makeText(getApplicationContext(),	"处理中...", Toast.LENGTH_SHORT).show();
				} else if ("-1".equals(respCode)) {//失败
					Toast.makeText(getApplicationContext(),	"支付失败"+respMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
