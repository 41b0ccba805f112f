/*
 * Shows a payment screen with up to three option rows, picks a pay type code from those QTUtil
 * reports as open, and starts the payment flow that code needs. Submitting either hands a signed
 * URL straight to QuanTumPayActivity for the web codes, or asks for a signature through
 * httpRequest, whose reply comes back in httpCallback. That callback accepts only the newest
 * request by matching m_requestType and retries failures. It then routes the JSON reply by
 * m_payType to a parser that launches the Alipay PayTask, HeepayPlugin, the IpaynowPlugin or the
 * web activity. m_payType is the state all of these share: it is set while the view is built,
 * changed by row clicks, and read on submit and on reply.
 */
package com.galrifen.sdk.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.heepay.plugin.api.HeepayPlugin;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;
import com.galrifen.sdk.QuanTumManager;
import com.galrifen.sdk.QuanTumPayActivity;
import com.galrifen.sdk.Util.QTUtil;
import com.galrifen.sdk.Util.ResId;
import com.galrifen.sdk.alipay.PayResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment behind the pay view. If QTUtil reports no open type, m_payType stays 0 and a submit
 * still calls pay() with it.
 */
public class PayViewFragment extends QTBaseFragment
{
    /**
     * Pay type code now selected, with 0 meaning none chosen yet. View setup and each row click
     * overwrite it, and submit, pay, webPay and httpCallback all branch on it.
     */
    protected int m_payType = 0;
    /**
     * Option rows are kept so a click can move the selected background between them. Each row
     * stands for a group of codes: 1, 5 and 40; then 10, 2, 11, 50 and 51; then 20, 21 and 3.
     */
    protected View m_aliView = null;
    protected View m_weiXinView = null;
    protected View m_UnionView = null;

    /**
     * Tag of the latest signature request. pay() increments it before each request, so a late
     * reply tagged 100001, arriving after a retry sent 100002, is dropped by httpCallback.
     */
    protected int m_requestType = 100000;
    /**
     * Attempts made in the current submit. It is reset to 0 on submit and raised by pay(), and it
     * caps retries at ten.
     */
    protected int m_requestTimes = 0;
    
    /**
     * Plugin instance set up in onCreateView and used by onWeiChatCallBack for code 50.
     */
    private IpaynowPlugin mIpaynowPlugin;
    /**
     * The hosting activity, used for the connectivity service, for toasts and as the plugin's
     * result receiver.
     */
    private Context mContext;
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_isAutoCloseWait = false;
        mContext = this.getActivity();
        // The Ipaynow plugin is initialised against the activity each time the view is built, so
        // it is ready before any reply for code 50 arrives.
        mIpaynowPlugin = IpaynowPlugin.getInstance().init(mContext);       
        mIpaynowPlugin.unCkeckEnvironment();
        
        
        View view = null;
        
        try
        {
            // The layout and every view ID are resolved by name through ResId, not through
            // generated R constants.
            view = inflater.inflate(ResId.getResId("layout", "quantum_pay_view"), container, false);

            regClickListener(view, ResId.getResId("id", "quantum_pay_btn_return"));
            regClickListener(view, ResId.getResId("id", "quantum_pay_btn_submit"));
            regClickListener(view, ResId.getResId("id", "quantum_pay_layout_ali"));
            regClickListener(view, ResId.getResId("id", "quantum_pay_layout_weixin"));
            regClickListener(view, ResId.getResId("id", "quantum_pay_layout_union"));
            m_aliView = view.findViewById(ResId.getResId("id", "quantum_pay_layout_ali"));
            m_weiXinView = view.findViewById(ResId.getResId("id", "quantum_pay_layout_weixin"));
            m_UnionView = view.findViewById(ResId.getResId("id", "quantum_pay_layout_union"));

            // Every row and its divider start hidden. The checks below reveal only the rows backed
            // by an open code.
            view.findViewById(ResId.getResId("id", "quantum_pay_layout_ali")).setVisibility(View.GONE);
            view.findViewById(ResId.getResId("id", "quantum_pay_line_ali")).setVisibility(View.GONE);
            view.findViewById(ResId.getResId("id", "quantum_pay_layout_weixin")).setVisibility(View.GONE);
            view.findViewById(ResId.getResId("id", "quantum_pay_line_weixin")).setVisibility(View.GONE);
            view.findViewById(ResId.getResId("id", "quantum_pay_layout_union")).setVisibility(View.GONE);
            view.findViewById(ResId.getResId("id", "quantum_pay_line_union")).setVisibility(View.GONE);
            
            TextView tvMoney = (TextView)view.findViewById(ResId.getResId("id", "quantum_pay_text_money"));
            // Amount and goods name are read from QTUtil static fields once, at creation, and
            // later changes to them are not shown.
            tvMoney.setText(QTUtil.s_payMoney + "元");
            
            TextView tvGoods = (TextView)view.findViewById(ResId.getResId("id", "quantum_pay_text_goods"));
            tvGoods.setText(QTUtil.s_goodsName);
            
            // The first open pay type becomes the default selection
            if (QTUtil.getInstance().isOpenPayType(1))
            {
                view.findViewById(ResId.getResId("id", "quantum_pay_layout_ali")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "quantum_pay_line_ali")).setVisibility(View.VISIBLE);
                
                // Each check fills m_payType only while it is 0, so order decides the default.
                // With codes 5 and 10 both open, 5 wins because its check runs first.
                if (m_payType == 0)
                {
                    m_payType = 1;
                }
            }
            // Codes 1, 5 and 40 all reveal the same row, so it shows once any of them is open.
            if (QTUtil.getInstance().isOpenPayType(5))
            {                
                view.findViewById(ResId.getResId("id", "quantum_pay_layout_ali")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "quantum_pay_line_ali")).setVisibility(View.VISIBLE);
                if (m_payType == 0)
                {
                    m_payType = 5;
                }
            }
            if (QTUtil.getInstance().isOpenPayType(40))
            {
                view.findViewById(ResId.getResId("id", "quantum_pay_layout_ali")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "quantum_pay_line_ali")).setVisibility(View.VISIBLE);
                if (m_payType == 0)
                {
                    m_payType = 40;
                }
            }
            // Codes 10, 2 and 11, and further down 50 and 51, share the second row.
            if (QTUtil.getInstance().isOpenPayType(10))
            {
                view.findViewById(ResId.getResId("id", "quantum_pay_layout_weixin")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "quantum_pay_line_weixin")).setVisibility(View.VISIBLE);
                if (m_payType == 0)
                {
                    m_payType = 10;
                }
            }
            if (QTUtil.getInstance().isOpenPayType(2))
            {
                view.findViewById(ResId.getResId("id", "quantum_pay_layout_weixin")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "quantum_pay_line_weixin")).setVisibility(View.VISIBLE);
                if (m_payType == 0)
                {
                    m_payType = 2;
                }
            }
            if (QTUtil.getInstance().isOpenPayType(11))
            {
                view.findViewById(ResId.getResId("id", "quantum_pay_layout_weixin")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "quantum_pay_line_weixin")).setVisibility(View.VISIBLE);
                if (m_payType == 0)
                {
                    m_payType = 11;
                }
            }
            // Codes 20, 21 and 3 share the third row.
            if (QTUtil.getInstance().isOpenPayType(20))
            {
                view.findViewById(ResId.getResId("id", "quantum_pay_layout_union")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "quantum_pay_line_union")).setVisibility(View.VISIBLE);
                if (m_payType == 0)
                {
                    m_payType = 20;
                }
            }
            if (QTUtil.getInstance().isOpenPayType(21))
            {
                view.findViewById(ResId.getResId("id", "quantum_pay_layout_union")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "quantum_pay_line_union")).setVisibility(View.VISIBLE);
                if (m_payType == 0)
                {
                    m_payType = 21;
                }
            }
            if (QTUtil.getInstance().isOpenPayType(3))
            {
                view.findViewById(ResId.getResId("id", "quantum_pay_layout_union")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "quantum_pay_line_union")).setVisibility(View.VISIBLE);
                if (m_payType == 0)
                {
                    m_payType = 3;
                }
            }
            // Codes 50 and 51 are checked last, so they become the default only when no earlier
            // code is open.
            if (QTUtil.getInstance().isOpenPayType(50))
            {
                view.findViewById(ResId.getResId("id", "quantum_pay_layout_weixin")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "quantum_pay_line_weixin")).setVisibility(View.VISIBLE);
                if (m_payType == 0)
                {
                    m_payType = 50;
                }
            }
            if (QTUtil.getInstance().isOpenPayType(51))
            {
                view.findViewById(ResId.getResId("id", "quantum_pay_layout_weixin")).setVisibility(View.VISIBLE);
                view.findViewById(ResId.getResId("id", "quantum_pay_line_weixin")).setVisibility(View.VISIBLE);
                if (m_payType == 0)
                {
                    m_payType = 51;
                }
            }
            
            // With a single pay type there is nothing to choose: hide the options and submit at once
            if (QTUtil.getInstance().getPayTypeSize() == 1)
            {
                view.findViewById(ResId.getResId("id", "quantum_pay_layout_ali")).setVisibility(View.GONE);
                view.findViewById(ResId.getResId("id", "quantum_pay_line_ali")).setVisibility(View.GONE);
                view.findViewById(ResId.getResId("id", "quantum_pay_layout_weixin")).setVisibility(View.GONE);
                view.findViewById(ResId.getResId("id", "quantum_pay_line_weixin")).setVisibility(View.GONE);
                view.findViewById(ResId.getResId("id", "quantum_pay_layout_union")).setVisibility(View.GONE);
                view.findViewById(ResId.getResId("id", "quantum_pay_line_union")).setVisibility(View.GONE);
                // Calling onClick directly runs the submit path with the m_payType chosen above,
                // so the user never makes a choice. It also runs the network check and opens the
                // wait dialog before this view has even been returned.
                onClick(view.findViewById(ResId.getResId("id", "quantum_pay_btn_submit")));
            }
            
        } 
        catch (Exception e)
        {
            // Any failure during setup is only printed, and the view is returned as far as it was
            // set up.
            e.printStackTrace();
        }

        return view;
    }
    
    
    /**
     * Handles the two buttons and three rows by comparing the clicked ID with IDs resolved by name
     * through ResId.
     */
    @Override
    public void onClick(View v)
    {
        try
        {
            int viewId = v.getId();
            if (viewId == ResId.getResId("id", "quantum_pay_btn_return"))
            {
                // Return closes the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
            else if (viewId == ResId.getResId("id", "quantum_pay_btn_submit"))
            {
                // Nothing is sent while offline, and checkNetInfo shows the toast itself.
                if (checkNetInfo())
                {           
                    createWaitDialog("发起支付中...", "");
                    // Reset so that each submit gets a fresh budget of ten attempts in pay().
                    m_requestTimes = 0;
                    // Codes 5, 11, 40 and 51 skip the signature reply and go straight to the web
                    // activity. Every other code asks for a signature first.
                    if (5 == m_payType || 11 == m_payType || 40 == m_payType || 51 == m_payType)
                    {
                        webPay();
                    }
                    else
                    {
                        pay();
                    }
                }
            }
            else if (viewId == ResId.getResId("id", "quantum_pay_layout_ali"))
            {
                // A row click picks the first open code of its group in a fixed order, which can
                // differ from the default order in onCreateView. If none is open, m_payType keeps
                // its old value while the highlight still moves.
                if (QTUtil.getInstance().isOpenPayType(1))
                {
                    m_payType = 1;                 
                }
                else if (QTUtil.getInstance().isOpenPayType(5))
                {
                    m_payType = 5;
                }
                else if (QTUtil.getInstance().isOpenPayType(40))
                {
                    m_payType = 40;
                }
                // The chosen row gets the selected background. The other two become transparent.
                m_aliView.setBackgroundResource(ResId.getResId("drawable", "quantum_pay_select_bg_x"));
                m_weiXinView.setBackgroundColor(Color.TRANSPARENT);
                m_UnionView.setBackgroundColor(Color.TRANSPARENT);
            }
            else if (viewId == ResId.getResId("id", "quantum_pay_layout_weixin"))
            {
                // Here code 2 is tried before 10, while onCreateView tries 10 first. So with both
                // open, the default is 10 but clicking this row gives 2.
                if (QTUtil.getInstance().isOpenPayType(2))
                {
                    m_payType = 2;
                }
                else if (QTUtil.getInstance().isOpenPayType(10))
                {
                    m_payType = 10;
                }
                else if (QTUtil.getInstance().isOpenPayType(11))
                {
                    m_payType = 11;
                }
                else if (QTUtil.getInstance().isOpenPayType(50))
                {
                    m_payType = 50;
                }
                else if (QTUtil.getInstance().isOpenPayType(51))
                {
                    m_payType = 51;
                }                
                m_aliView.setBackgroundColor(Color.TRANSPARENT);
                m_weiXinView.setBackgroundResource(ResId.getResId("drawable", "quantum_pay_select_bg_x"));
                m_UnionView.setBackgroundColor(Color.TRANSPARENT);
            }
            else if (viewId == ResId.getResId("id", "quantum_pay_layout_union"))
            {
                // Here code 3 comes first, while onCreateView tries it after 20 and 21.
                if (QTUtil.getInstance().isOpenPayType(3))
                {                                        
                    m_payType = 3;
                }
                else if (QTUtil.getInstance().isOpenPayType(20))
                {
                    m_payType = 20;
                }
                else if (QTUtil.getInstance().isOpenPayType(21))
                {
                    m_payType = 21;
                }
                m_aliView.setBackgroundColor(Color.TRANSPARENT);
                m_weiXinView.setBackgroundColor(Color.TRANSPARENT);
                m_UnionView.setBackgroundResource(ResId.getResId("drawable", "quantum_pay_select_bg_x"));
            }        
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    
    /**
     * Requests a signature for the current code. Each call is a new attempt with a new tag, and
     * only the reply to the latest one is accepted in httpCallback.
     */
    public void pay()
    {
        // Increment before sending, so the tag passed to httpRequest is the one httpCallback
        // compares against.
        m_requestType++;
        m_requestTimes++;
        
        String url = QTUtil.getSignUrl(getActivity(), m_payType);
        
        if (QuanTumManager.isSdkDebug())
        { 
            Log.i("quantumSdk", "SignUrl:" + url);
        }
        
        httpRequest(m_requestType, url);
    }
    
    /**
     * For web codes the signed URL itself is the payment page. It is stored in WebViewFragment's
     * static field, and then the pay activity is started.
     */
    public void webPay()
    {
        if (51 == m_payType)
        {              
            // Code 51 stores the same signed URL but skips the debug log.
            WebViewFragment.s_loadUrl = QTUtil.getSignUrl(getActivity(), m_payType);
        }
        else
        {
            String url = QTUtil.getSignUrl(getActivity(), m_payType);
            
            if (QuanTumManager.isSdkDebug())
            { 
                Log.i("quantumSdk", "SignUrl:" + url);
            }
            WebViewFragment.s_loadUrl = url;
        }
        
        // Started only after s_loadUrl has been assigned above.
        getActivity().startActivity(new Intent(getActivity().getBaseContext(), QuanTumPayActivity.class));
    }
    
    
    /**
     * Receives the reply to a pay() request. A resultCode of 0 is treated as success, and any
     * other value as failure.
     */
    @Override
    public void httpCallback(int requestType, int resultCode, String resultStr)
    {        
        // A reply whose tag is not the latest is ignored entirely, including its failures.
        if (requestType == m_requestType)
        {
            if (QuanTumManager.isSdkDebug() || QuanTumManager.isDebug())
            {
                String strLog = String.format("payType:%d, requestType:%d, resultCode:%d, resultStr:%s", m_payType, requestType, resultCode, resultStr);
                Log.i("quantumSdk", strLog);
            }
            
            if (resultCode != 0)
            {                
                // Trace: submit sets m_requestTimes to 0 and pay() raises it to 1. Failures retry
                // while it is below 10, so the tenth failed reply, with the counter at 10, shows
                // the toast and clears the dialog. That makes at most ten requests per submit.
                if (m_requestTimes < 10)
                {
                    pay();
                }
                else
                {
                    Toast.makeText(getActivity(), "获取签名失败 " + resultStr, Toast.LENGTH_SHORT).show();
                    if (QuanTumManager.isDebug())
                    {
                        Log.i("quantumSdk", "获取签名失败 " + resultStr);
                    }
                    clearWaitDialog();
                }
            }
            else
            {
                // The dialog is cleared before parsing, so it is gone whatever the parser then
                // finds.
                clearWaitDialog();
                
                // Only codes 1, 10, 20, 21 and 50 have a parser here. A successful reply for
                // another code that went through pay(), such as 2 or 3, only clears the dialog.
                if (1 == m_payType) 
                {
                    onAliSignCallback(resultStr); 
                }
                else if (10 == m_payType)
                {
                    onHeepaySignCallback(resultStr);
                }
                else if (20 == m_payType || 21 == m_payType)
                {
                    onYeepaySignCallback(resultStr);
                }
                else if (50 == m_payType)
                {					
					onWeiChatCallBack(resultStr); 
                }
            }
        }
    }


	/**
	 * Parses the signature reply for code 50. On ret 0 it reads data.pay_info, URL-decodes it and
	 * hands it to the Ipaynow plugin. A nonzero ret shows the server's msg instead.
	 */
	private void onWeiChatCallBack(String resultStr){
		try {
			JSONObject jsonArg = new JSONObject(resultStr);
			int ret = jsonArg.getInt("ret");
			if(ret == 0){
				// 获取data
				if (jsonArg.has("data") && jsonArg.getJSONObject("data") != null) {
					JSONObject jsonData = jsonArg.getJSONObject("data");
					// 获取pay_info
					if (jsonData.has("pay_info") && jsonData.getString("pay_info") != null) {
						final String payInfo = jsonData.getString("pay_info");
						if (QuanTumManager.isSdkDebug())
						{ 
							Log.i("quantumSdk", "AliSignInfo:" + payInfo);
						}
					    String decodedPayInfo;
						try {
							// pay_info arrives URL-encoded, so for example "a%3D1%26b%3D2" becomes
							// "a=1&b=2" before use. UTF-8 is a charset every Java platform must
							// support, so the catch below is not reached in practice.
							decodedPayInfo = URLDecoder.decode(payInfo,"utf-8");
							// The hosting activity is cast to ReceivePayResult to receive the
							// plugin's result, so it has to implement that interface. A
							// ClassCastException is not caught in this method.
							mIpaynowPlugin.setCallResultReceiver((ReceivePayResult) mContext)
							.pay(decodedPayInfo);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						
					} else {
						Log.e("quantumSdk", "ali sign callback data arg empty!");
					}
				} else {
					Log.e("quantumSdk", "ali sign callback data empty!");
				}
			}else{
				Toast.makeText(getActivity(), "获取签名失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
			}
			
		} catch (JSONException e) {
			// A JSON error, such as unparsable text or a missing ret or msg, prints the trace and
			// shows the raw reply in a toast.
			e.printStackTrace();
			Toast.makeText(getActivity(), "获取签名失败 " + resultStr, Toast.LENGTH_SHORT).show();
		}
		
    }
    
    /**
     * Parses the signature reply for code 1. On ret 0 with data.pay_info, it runs the Alipay
     * payment off the calling thread, and the result comes back through mHandler.
     */
    public void onAliSignCallback(String resultStr)
    {      
        try
        {
            // A missing "ret" or "msg", or a "data" that is not an object, throws JSONException.
            // That ends in the stack trace and a failure toast.
            JSONObject jsonArg = new JSONObject(resultStr);
            
            int ret = jsonArg.getInt("ret");
            
            if (ret == 0)
            {  
                // 获取data
                if (jsonArg.has("data") && jsonArg.getJSONObject("data") != null)
                {
                    JSONObject jsonData = jsonArg.getJSONObject("data");
                    //获取pay_info
                    if (jsonData.has("pay_info") && jsonData.getString("pay_info") != null)
                    {                          
                        final String payInfo = jsonData.getString("pay_info");
                        if (QuanTumManager.isSdkDebug())
                        { 
                            Log.i("quantumSdk", "AliSignInfo:" + payInfo);
                        }
                        
                        // payV2 blocks until the payment flow ends, so it runs on a new thread
                        // rather than on the UI thread.
                        Runnable payRunnable = new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                try
                                {                                    
                                    PayTask alipay = new PayTask(getActivity());
                                    // The signed string from the reply is passed as is, without
                                    // the decoding done for code 50.
                                    Map<String, String> result = alipay.payV2(payInfo, true);                                   
                                    
                                    // The result map travels in msg.obj, which handleMessage casts
                                    // back to a Map.
                                    Message msg = new Message();
                                    msg.obj = result;
                                    mHandler.sendMessage(msg);
                                } 
                                catch (Exception e) 
                                {
                                    // A failure here is only printed and no message is sent, so no
                                    // result toast appears.
                                    e.printStackTrace();
                                }
                            }
                        };
                        
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }
                    else
                    {
                        Log.e("quantumSdk", "ali sign callback data arg empty!");
                    }
                }
                else
                {
                    Log.e("quantumSdk", "ali sign callback data empty!");
                }
            }
            else
            {
                Toast.makeText(getActivity(), "获取签名失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Toast.makeText(getActivity(), "获取签名失败 " + resultStr, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Built with no explicit Looper, so it handles messages on the thread that constructs the
     * fragment. The pay thread posts here so that toasts and finish run on that thread rather than
     * on the worker.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // PayResult wraps the map from payV2, and its status picks the toast. Only status 9000
            // closes the activity, and every other status leaves the screen open.
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);

            String resultStatus = payResult.getResultStatus();

            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000"))
            {
                Toast.makeText(getActivity().getApplicationContext(),
                        "支付成功", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
            else
            {
                // 判断resultStatus 为非9000则代表可能支付失败
                // “8000”代表支付结果确认中
                if (TextUtils.equals(resultStatus, "8000"))
                {
                    Toast.makeText(getActivity(), "支付结果确认中",
                            Toast.LENGTH_SHORT).show();
                }
                else if (TextUtils.equals(resultStatus, "6001"))
                {
                    // “6001”代表用户中途取消
                    Toast.makeText(getActivity(), "取消支付！",
                            Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // 其他值就可以判断为支付失败
                    Toast.makeText(getActivity(), "支付失败:" + payResult.getMemo(), Toast.LENGTH_SHORT).show();
                }
                
                // Logged for every status other than 9000, including 8000 and 6001.
                if (QuanTumManager.isDebug())
                {
                    Log.i("quantumSdk", "支付失败: " + resultStatus + ", " + payResult.getMemo());
                }
            }
        }
    };


    /**
     * Applies the same status mapping as mHandler, but to a result map handed in directly. Callers
     * must therefore call it on a thread that can show toasts, such as the main thread.
     */
    public void alipayCallback(Map<String, String> result)
    {
        PayResult payResult = new PayResult(result);

        String resultStatus = payResult.getResultStatus();

        // 判断resultStatus 为9000则代表支付成功
        if (TextUtils.equals(resultStatus, "9000"))
        {
            Toast.makeText(getActivity().getApplicationContext(),
                    "支付成功", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        else
        {
            // 判断resultStatus 为非9000则代表可能支付失败
            // “8000”代表支付结果确认中
            if (TextUtils.equals(resultStatus, "8000"))
            {
                Toast.makeText(getActivity(), "支付结果确认中",
                        Toast.LENGTH_SHORT).show();
            }
            else if (TextUtils.equals(resultStatus, "6001"))
            {
                // “6001”代表用户中途取消
                Toast.makeText(getActivity(), "取消支付！",
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                // 其他值就可以判断为支付失败
                Toast.makeText(getActivity(), "支付失败:" + payResult.getMemo(), Toast.LENGTH_SHORT).show();
            }
            
            if (QuanTumManager.isDebug())
            {
                Log.i("quantumSdk", "支付失败: " + resultStatus + ", " + payResult.getMemo());
            }
        }
    }
    
    
    /**
     * Parses the signature reply for code 10. token_id, agent_id and order_id must all be present,
     * or the first missing one is logged and no payment starts.
     */
    public void onHeepaySignCallback(String resultStr)
    {
        try
        {
            JSONObject jsonArg = new JSONObject(resultStr);
            
            int ret = jsonArg.getInt("ret");
            
            if (ret == 0)
            {
                // 获取data
                if (jsonArg.has("data") && jsonArg.getJSONObject("data") != null)
                {
                    JSONObject jsonData = jsonArg.getJSONObject("data");
                    // 获取token_id
                    if (jsonData.has("token_id") && jsonData.getString("token_id") != null)
                    {
                        // 获取agent_id
                        if (jsonData.has("agent_id") && jsonData.getString("agent_id") != null)
                        {
                            // 获取billNo
                            if (jsonData.has("order_id") && jsonData.getString("order_id") != null)
                            {
                                String tokenId = jsonData.getString("token_id");
                                String agentId = jsonData.getString("agent_id");
                                String billNo = jsonData.getString("order_id");
                                
                                if (QuanTumManager.isSdkDebug())
                                {
                                    Log.i("quantumSdk", "HeepaySignInfo tokenId:" + tokenId + " billNo:" + billNo);
                                }
                                
                                // The plugin receives one comma-joined string. For example, token
                                // "t1", agent "a2" and order "o3" give "t1,a2,o3,30".
                                HeepayPlugin.pay(getActivity(), tokenId + "," + agentId + "," + billNo + ",30");
                            }
                            else
                            {
                                Log.e("quantumSdk", "heepay sign callback data order_id empty!");
                            }
                        }
                        else
                        {
                            Log.e("quantumSdk", "heepay sign callback data agent_id empty!");
                        }
                    }
                    else
                    {
                        Log.e("quantumSdk", "heepay sign callback data token_id empty!");
                    }
                }
                else
                {
                    Log.e("quantumSdk", "heepay sign callback data empty!");
                }
            }
            else
            {
                Toast.makeText(getActivity(), "获取签名失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Toast.makeText(getActivity(), "获取签名失败 " + resultStr, Toast.LENGTH_SHORT).show();
        }
    }
    
    
    /**
     * Parses the signature reply for codes 20 and 21. On ret 0, data.pay_url is stored in
     * WebViewFragment's static field and the pay activity is opened, the same hand-off webPay
     * uses.
     */
    public void onYeepaySignCallback(String resultStr)
    {
        try
        {
            JSONObject jsonArg = new JSONObject(resultStr);
            
            int ret = jsonArg.getInt("ret");
            
            if (ret == 0)
            {
                // 获取data
                if (jsonArg.has("data") && jsonArg.getJSONObject("data") != null)
                {
                    JSONObject jsonData = jsonArg.getJSONObject("data");
                    // 获取pay_url
                    if (jsonData.has("pay_url") && jsonData.getString("pay_url") != null)
                    {
                        WebViewFragment.s_loadUrl = jsonData.getString("pay_url");
                        
                        if (QuanTumManager.isSdkDebug())
                        {
                            Log.i("quantumSdk", "yeepay pay_url:" + WebViewFragment.s_loadUrl);
                        }
                        
                        getActivity().startActivity(new Intent(getActivity().getBaseContext(), QuanTumPayActivity.class));
                    }
                    else
                    {
                        Log.e("quantumSdk", "yeepay sign callback data pay_url empty!");
                    }
                }
                else
                {
                    Log.e("quantumSdk", "yeepay sign callback data empty!");
                }
            }
            else
            {
                Toast.makeText(getActivity(), "获取签名失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Toast.makeText(getActivity(), "获取签名失败 " + resultStr, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * onStart runs again when this fragment becomes visible, for example on return from the pay
     * activity or a plugin. Clearing here removes the wait dialog opened on submit.
     */
    @Override
    public void onStart()
    {
        clearWaitDialog();
        super.onStart();
    }

    /**
     * Returns false and shows a long toast when no network is active or the active one is not
     * connected. When it returns true, nothing is shown.
     */
    private boolean checkNetInfo() {
        boolean state = true;
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the check below treats
        // that like a disconnected network.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if(info == null || !info.isConnected()){
            Toast.makeText(mContext, "请检查网络连接状态", Toast.LENGTH_LONG).show();
            state = false;
        }
        return state;
    }
    
}
