/*
 * Resets a password with a phone verification code. onCreateView inflates the layout and wires
 * four clickables to onClick: return, send code, submit, and an eye icon that toggles password
 * masking. Send code validates the phone and new password, issues request type 6 with purpose
 * "reset_passwd" and locks the code button behind a 60-second countdown. Submit validates again,
 * issues request type 4 and shows a wait dialog. On a type 4 success, httpCallback stores the
 * returned user name and entered password as current and saved, then swaps back to
 * LoginViewFragment in the "quantum_activity" container.
 */
package com.galrifen.sdk.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.galrifen.sdk.QuanTumManager;
import com.galrifen.sdk.Util.QTUserData;
import com.galrifen.sdk.Util.QTUtil;
import com.galrifen.sdk.Util.ResId;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordViewFragment extends QTBaseFragment{
    protected EditText m_editPhone = null;
    protected EditText m_editPassword = null;
    protected EditText m_editCode = null;
    protected Button code_btn = null;
    protected ImageView m_showPass = null;
    /**
     * Starts false and flips on each eye click; after the first click it is true and the field is
     * masked.
     */
    protected boolean m_isPasswordShow = false;

    //验证码倒计时
    private CountDownTimer count_timer = null;
    /**
     * Countdown length in seconds; 60 gives a 60000 ms timer with 1000 ms ticks.
     */
    private int timer_num = 60;

    /**
     * True while the code countdown runs; set only through onGetPhoneCode.
     */
    public Boolean in_code = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;
        // Any exception here is only printed, so rootView and the view fields may stay null.
        try {
            rootView = inflater.inflate(
                    ResId.getResId("layout", "quantum_reset_password_one"), container,
                    false);
            regClickListener(rootView, ResId.getResId("id", "quantum_find_password_get_code_btn"));
            regClickListener(rootView, ResId.getResId("id", "quantum_find_password_btn"));
            regClickListener(rootView, ResId.getResId("id", "quantum_find_password_btn_return"));
            regClickListener(rootView, ResId.getResId("id", "iamge_new_eye_phone_res"));

            m_editPhone = (EditText) rootView.findViewById(
                    ResId.getResId("id", "quantum_find_password_edit_phone"));
            m_editPassword = (EditText) rootView.findViewById(
                    ResId.getResId("id", "quantum_find_password_edit_password"));
            m_editCode = (EditText) rootView.findViewById(
                    ResId.getResId("id", "quantum_find_password_edit_code"));
            m_showPass = (ImageView) rootView.findViewById(
                    ResId.getResId("id", "iamge_new_eye_phone_res"));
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
            int resID = v.getId();

            if (resID == ResId.getResId("id", "quantum_find_password_btn_return")) {
                onReturn();
            }
            else if (resID == ResId.getResId("id", "quantum_find_password_get_code_btn")) {
                onSendCode();
            }
            else if (resID == ResId.getResId("id", "quantum_find_password_btn")) {
                onReqFindPassWord();
            }
            else if (resID == ResId.getResId("id", "iamge_new_eye_phone_res")) {
                // Trace: false to true sets the "noeye" image and masks the text; true to false
                // sets "eye" and shows plain text.
                m_isPasswordShow = !m_isPasswordShow;
                if (m_isPasswordShow) {
                    m_showPass.setBackgroundResource(ResId.getResId("drawable", "noeye"));
                    m_editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    m_showPass.setBackgroundResource(ResId.getResId("drawable", "eye"));
                    m_editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // Requests a redraw so the new transformation takes effect.
                m_editPassword.postInvalidate();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 请求获取验证码
    public void onSendCode(){

        String user_name = m_editPhone.getText().toString();
        String password = m_editPassword.getText().toString();

        // The name-and-password check runs before the phone-format check; either failure returns
        // before any request or countdown.
        if (!QTUtil.checkNameAndPassword(getActivity(), user_name, password))
            return;
        if (!QTUtil.checkPhoneName(getActivity(), user_name))
            return;
        // 发送验证码请求
        String url = QTUtil.getSendCodeUrl(getActivity(), user_name, password, "reset_passwd");
        if (QuanTumManager.isSdkDebug()){
            Log.i("quantumSdk", "register code:"+url);
        }
        // httpCallback ignores type 6 replies, so the lock below starts whatever the server
        // answers.
        httpRequest(6, url);

        onGetPhoneCode(true);
    }
    /*获取验证码后*/
    public void onGetPhoneCode(Boolean type){
        // true disables the button and starts the countdown; false re-enables it and restores the
        // "s" drawable.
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
        // Any running timer is cancelled first so only one timer writes to the button.
        cancelTimer();
        count_timer = new CountDownTimer(timer_num*1000,1000){

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates the seconds, e.g. 12400 ms left shows 12.
                code_btn.setText("（" + millisUntilFinished/1000 + "）" + getResources().getString(ResId.getResId("string", "quantum_login_count_code")));
            }

            @Override
            public void onFinish() {
                code_btn.setText(getResources().getString(ResId.getResId("string", "quantum_login_get_code")));
                // Passing false here unlocks the button without restarting the timer.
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
        // Replaces this fragment with a new login fragment in the "quantum_activity" container
        // instead of closing the activity.
        replaceFragment(ResId.getResId("id", "quantum_activity"), new LoginViewFragment());
        return true;
    }

    public void onReqFindPassWord(){
        String user_name = m_editPhone.getText().toString();
        String password = m_editPassword.getText().toString();
        String code = m_editCode.getText().toString();

        // Checks short-circuit in order: phone format, code, then name and password; the first
        // failure returns.
        if (!QTUtil.checkPhoneName(getActivity(), user_name)
                || !QTUtil.checkCode(getActivity(), code)
                || !QTUtil.checkNameAndPassword(getActivity(), user_name, password))
            return;
        // The entered password is passed for both password arguments of the modify request.
        String url = QTUtil.getModifyUrl(getActivity(), user_name, password, password, code);

        if (QuanTumManager.isSdkDebug()){
            Log.i("quantumSdk", "find password :"+url);
        }
        httpRequest(4, url);
        createWaitDialog("修改中...", null);
    }

    @Override
    public void httpCallback(int requestType, int resultCode, String resultStr){
        if (QuanTumManager.isSdkDebug() || QuanTumManager.isDebug()) {
            String type = "" + requestType;
            if (4 == requestType){
                type = "update";
            }
            String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", type, resultCode, resultStr);
            Log.i("quantumSdk", strLog);
        }

        //重置密码结果
        if (requestType == 4){
            // A non-zero resultCode shows the raw result without parsing it.
            if (resultCode != 0){
                Toast.makeText(getActivity(), "修改密码失败 " + resultStr, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject jsonArg = new JSONObject(resultStr);
                    int ret = jsonArg.getInt("ret");
                    if (ret == 0) {
                        // getJSONObject throws if "data" is absent, which lands in the catch below
                        // and shows the raw text.
                        JSONObject jsonData = jsonArg.getJSONObject("data");
                        // A missing user_name is only logged: no toast and no screen change.
                        if (!jsonData.has("user_name")) {
                            Log.e("quantumSdk", "findpasswodrd callback data user_name empty!");
                        } else {
                            String user_name = jsonData.getString("user_name");
                            // The password is read from the field when the reply arrives, not
                            // captured at submit time.
                            String password = m_editPassword.getText().toString();
                            // The globals are set before the account is persisted with
                            // saveUserData.
                            QTUserData.s_curUserName = user_name;
                            QTUserData.s_curPassword = password;
                            QTUtil.getInstance().saveUserData(getActivity(), user_name, password);

                            Toast.makeText(getActivity(), "修改密码成功！", Toast.LENGTH_SHORT).show();
                            replaceFragment(ResId.getResId("id", "quantum_activity"), new LoginViewFragment());
                        }
                    } else if (-1 == ret) {
                        Toast.makeText(getActivity(), "帐号不存在", Toast.LENGTH_SHORT).show();
                    } else if (-2 == ret) {
                        Toast.makeText(getActivity(), "原密码错误", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "修改密码失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "修改密码失败 " + resultStr, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling first stops ticks from reaching getResources after the fragment is destroyed.
        cancelTimer();
        super.onDestroy();
    }
}
