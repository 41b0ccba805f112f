/*
 * Binds a phone number to the current user. onCreateView inflates the layout and wires three
 * buttons to onClick, which dispatches to return, send-code or bind. Sending a code issues request
 * type 6 and locks the code button behind a 60-second CountDownTimer that unlocks it on finish.
 * Binding issues request type 4 and shows a wait dialog. httpCallback handles only type 4 replies
 * and closes the activity on success. onDestroy cancels the timer so it stops touching the button
 * once the fragment is gone.
 */
package com.galrifen.sdk.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galrifen.sdk.QuanTumManager;
import com.galrifen.sdk.Util.QTUserData;
import com.galrifen.sdk.Util.QTUtil;
import com.galrifen.sdk.Util.ResId;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingMobileView extends QTBaseFragment{
    protected EditText m_editUser = null;
    protected EditText m_editCode = null;
    protected Button code_btn = null;

    //验证码倒计时
    private CountDownTimer count_timer = null;
    /**
     * Countdown length in seconds; 60 gives a 60000 ms timer ticking every 1000 ms.
     */
    private int timer_num = 60;
    /**
     * True while the countdown runs; set only through onGetPhoneCode.
     */
    public Boolean in_code = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;
        try {
            // Any exception here is only printed, so rootView may be null and the input and button
            // fields may stay null.
            rootView = inflater.inflate(
                    ResId.getResId("layout", "quantum_binding_mobile_view"), container,
                    false);
            regClickListener(rootView, ResId.getResId("id", "quantum_find_password_get_code_btn"));
            regClickListener(rootView, ResId.getResId("id", "quantum_find_password_btn"));
            regClickListener(rootView, ResId.getResId("id", "quantum_find_password_btn_return"));

            // In this view m_editUser holds the phone number, read as phone by onSendCode and
            // onReqBindingMobile.
            m_editUser = (EditText) rootView.findViewById(
                    ResId.getResId("id", "quantum_find_password_edit_user"));
            // Bound to the view "quantum_find_password_edit_phone" but read as the verification
            // code in onReqBindingMobile.
            m_editCode = (EditText) rootView.findViewById(
                    ResId.getResId("id", "quantum_find_password_edit_phone"));

            code_btn = (Button) rootView.findViewById(
                    ResId.getResId("id", "quantum_find_password_get_code_btn"));
        }catch (Exception e){
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        try {
            // IDs are looked up by name on every click and compared in order; a click on any other
            // view does nothing.
            int resID = v.getId();

            if (resID == ResId.getResId("id", "quantum_find_password_btn_return")) {
                onReturn();
            }
            else if (resID == ResId.getResId("id", "quantum_find_password_get_code_btn")) {
                onSendCode();
            }
            else if (resID == ResId.getResId("id", "quantum_find_password_btn")) {
                onReqBindingMobile();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 请求获取验证码
    public void onSendCode(){

        String phone = m_editUser.getText().toString();
        // The fixed password lets the combined phone-and-password check be reused for the phone
        // alone; the password is not put into the code request.
        String password = "1234567";

        if (!QTUtil.checkPhoneNameAndPassword(getActivity(), phone, password))
            return;
        // 发送验证码请求
        String url = QTUtil.getSendCodeUrl(getActivity(), QTUserData.s_curUserName, phone, "bind_phone");
        if (QuanTumManager.isSdkDebug()){
            Log.i("quantumSdk", "register code:"+url);
        }
        // httpCallback ignores type 6 replies, so the button lock starts right after the request
        // whatever the server answers.
        httpRequest(6, url);

        onGetPhoneCode(true);
    }
    /*获取验证码后*/
    public void onGetPhoneCode(Boolean type){
        // true disables the button, swaps to the "n" drawable and starts the countdown; false
        // re-enables it with the "s" drawable.
        in_code = type;
        if (in_code){
            code_btn.setEnabled(false);
            code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "quantum_btn_code_n")));
            //加载读秒
            codeCountdown();
        }
        else{
            code_btn.setEnabled(true);
            code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "quantum_btn_code_s")));
        }
    }
    /*计时读秒*/
    public void codeCountdown(){
        // Any running timer is cancelled first so two timers never write to the button at once.
        cancelTimer();
        count_timer = new CountDownTimer(timer_num*1000,1000){

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, e.g. 59870 ms left shows 59.
                code_btn.setText("（" + millisUntilFinished/1000 + "）" + getResources().getString(ResId.getResId("string", "quantum_login_count_code")));
            }

            @Override
            public void onFinish() {
                code_btn.setText(getResources().getString(ResId.getResId("string", "quantum_login_get_code")));
                // onFinish restores the label, then passes false, which re-enables the button
                // without starting a new timer.
                onGetPhoneCode(false);
            }
        }.start();
    }

    /*取消计时*/
    public void cancelTimer(){
        if (count_timer != null){
            count_timer.cancel();
            count_timer = null;
        }
    }

    @Override
    public boolean onReturn() {
        // Returning closes the whole hosting activity, not just this fragment.
        getActivity().finish();
        return true;
    }

    public void onReqBindingMobile(){
        String phone = m_editUser.getText().toString();
        String code = m_editCode.getText().toString();
        String password = "1234567";

        // The checks short-circuit: if the phone check fails the code is not checked, and either
        // failure returns before any request.
        if (!QTUtil.checkPhoneNameAndPassword(getActivity(), phone, password)
                || !QTUtil.checkCode(getActivity(), code))
            return;
        String url = QTUtil.getBindingMobile(getActivity(), QTUserData.s_curUserName, phone, code);

        if (QuanTumManager.isSdkDebug()){
            Log.i("quantumSdk", "find password :"+url);
        }
        httpRequest(4, url);
        createWaitDialog("正在绑定中...", null);
    }

    @Override
    public void httpCallback(int requestType, int resultCode, String resultStr){
        if (QuanTumManager.isSdkDebug() || QuanTumManager.isDebug()) {
            // The log labels type 4 as "update" and shows other types by number.
            String type = "" + requestType;
            if (4 == requestType){
                type = "update";
            }
            String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", type, resultCode, resultStr);
            Log.i("quantumSdk", strLog);
        }

        //绑定手机号结果
        if (requestType == 4){
            // resultCode is not checked, so any reply body goes straight to JSON parsing; ret 0
            // closes the activity, -4 means the phone is bound to another account, other values
            // show the server's "msg", and unparseable text is shown raw from the catch.
            try {
                JSONObject jsonArg = new JSONObject(resultStr);
                int ret = jsonArg.getInt("ret");
                if (ret == 0) {
                    Toast.makeText(getActivity(), "绑定成功！", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                } else if (-4 == ret) {
                    Toast.makeText(getActivity(), "手机号已绑定其它账号，请更换手机号！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "操作失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "操作失败 " + resultStr, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling first keeps later ticks from calling getResources on a fragment that is being
        // destroyed.
        cancelTimer();
        super.onDestroy();
    }
}
