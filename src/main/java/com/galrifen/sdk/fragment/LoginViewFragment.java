/*
 * Runs the SDK's account login screen. It fills the user and password fields from the static
 * current-user state in QTUserData, or from the first saved account, and then starts a counted
 * auto-login, an immediate login or nothing. Login and auto-register requests go out through
 * httpRequest with request types 1 and 2, and httpCallback routes each response by that type to
 * loginCallback or regCallback. A successful login stores the account and reports to
 * QuanTumManager.loginCallback. It then opens real-name authentication, shows a phone-binding
 * dialog that closes itself after a countdown, or finishes the activity. Timers, the account popup
 * and the dialog are held in fields, and onDestroy releases the timers and the dialog.
 */
package com.galrifen.sdk.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galrifen.sdk.QuanTumLoginCallback;
import com.galrifen.sdk.QuanTumManager;
import com.galrifen.sdk.Util.QTUserData;
import com.galrifen.sdk.Util.QTUtil;
import com.galrifen.sdk.Util.ResId;
import com.galrifen.sdk.adapter.QTLoginUserAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewFragment extends QTBaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Set to this instance in onCreateView and reset to null in onDestroy, so other code can reach
     * the login screen while it exists.
     */
    public static LoginViewFragment s_loginFragment = null;

    protected EditText m_editUser = null;
    protected EditText m_editPassword = null;
    protected PopupWindow m_popWindow = null;
    protected ImageView m_eyeText = null;
    /**
     * Flipped on each eye click. When true, the noeye drawable and PasswordTransformationMethod
     * are applied. When false, the eye drawable and HideReturnsTransformationMethod are applied.
     */
    protected boolean m_isPasswordShowLogin = false;
    protected Timer m_autoLoginTimer = null;
    /**
     * Counts auto-login timer ticks. onAutoLogin resets it to 0, and login fires when it reaches
     * 3.
     */
    protected int m_autoLoginTimerTimes = 0;
    /**
     * Only ever incremented, by onFastRegister. It lengthens the generated user name after five
     * attempts and stops retries in regCallback at ten.
     */
    protected int m_autoRegisterTimes = 0;
    /**
     * The generated credentials are kept here between sending the register request and handling
     * its response, where they are saved, put into the fields and used to log in.
     */
    protected String m_autoRegUser = "";
    protected String m_autoRegPassword = "";

    protected View Bindingview = null;
    protected Dialog m_BindingDialog = null;
    // 手机绑定（暂不绑定）
    private int Binding_timer_num = 3;
    private CountDownTimer count_timer = null;
    protected Button BindingBtnCancel = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        s_loginFragment = this;

        View rootView = null;
        try {
            // The container is not attached here (false), because the fragment machinery adds the
            // returned view itself.
            rootView = inflater.inflate(
                    ResId.getResId("layout", "quantum_login_view"), container,
                    false);
            // Each registered view routes to onClick, which tells them apart by comparing resource
            // ids.
            regClickListener(rootView,
                    ResId.getResId("id", "quantum_login_btn_submit"));
            regClickListener(rootView,
                    ResId.getResId("id", "quantum_login_btn_register"));
            regClickListener(rootView,
                    ResId.getResId("id", "quantum_login_text_fast_register"));
            regClickListener(rootView,
                    ResId.getResId("id", "quantum_login_text_modify_password"));
            regClickListener(rootView,
                    ResId.getResId("id", "quantum_login_layout_arrow"));
            regClickListener(rootView,
                    ResId.getResId("id", "quantum_login_layout_eye"));
            regClickListener(rootView,
                    ResId.getResId("id", "quantum_login_find_password"));

            m_editUser = (EditText) rootView.findViewById(ResId.getResId("id",
                    "quantum_login_edit_user"));
            m_editPassword = (EditText) rootView.findViewById(ResId.getResId(
                    "id", "quantum_login_edit_password"));
            m_eyeText = (ImageView) rootView.findViewById( ResId.getResId( "id", "quantum_login_layout_eye" ) );

            // 当前没有账号时，默认展示最近保存的账号
            if (QTUserData.s_curUserName.equals(""))
            {
                // Only the first saved account is used. When there are none, the fields are filled
                // from the existing empty static values.
                List<QTUserData> listUser = QTUtil.getInstance().getUserDataList( getActivity());
                if (listUser.size() > 0)
                {
                    QTUserData userData = listUser.get( 0 );
                    QTUserData.s_curUserName = userData.userName;
                    QTUserData.s_curPassword = userData.GetSrcPassword();
                    QTUserData.s_isLogin = userData.isLogin;
                }
            }

            m_editUser.setText(QTUserData.s_curUserName);
            m_editPassword.setText(QTUserData.s_curPassword);

            // s_isLogin starts the countdown to auto-login. Otherwise, s_isRegister (set by
            // regCallback after a successful auto-register) logs in at once.
            if (QTUserData.s_isLogin) {
                onAutoLogin();
            } else if (QTUserData.s_isRegister) {
                onLogin();
            }
        } catch (Exception e) {
            // If inflation itself fails, rootView stays null and null is returned. A later failure
            // returns the view with the remaining setup skipped.
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Both timers and the binding dialog are stopped first so that no tick or onFinish
        // callback runs against a destroyed fragment.
        cancelTimer();
        cancelAutoLoginTimer();
        // 注销 关闭手机绑定的对话框
        clearBindingDialog();

        s_loginFragment = null;
        m_BindingDialog = null;
        super.onDestroy();
    };

    public void onAutoLogin() {
        // Cancels any running countdown so that repeated calls never leave two timers incrementing
        // the same counter.
        cancelAutoLoginTimer();
        super.createWaitDialog("3秒后自动登录", "取消");

        m_autoLoginTimerTimes = 0;
        m_autoLoginTimer = new Timer();
        // Timer tasks run on the Timer's own thread. Each tick only passes a Runnable to
        // QTUtil.runMainThread, and all counter and view work happens inside it.
        m_autoLoginTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                QTUtil.runMainThread( new Runnable() {
                    public void run() {
                        m_autoLoginTimerTimes++;
                        // Ticks come at 700, 1400 and 2100 ms. The label shows 2 and then 1, and
                        // the third tick reaches 3, cancels the timer and calls onLogin.
                        if (m_autoLoginTimerTimes >= 3) {
                            cancelAutoLoginTimer();
                            clearWaitDialog();
                            onLogin();
                        } else {
                            if (m_waitDescText != null) {
                                m_waitDescText.setText( (3 - m_autoLoginTimerTimes) + "秒后自动登录" );
                            }
                        }
                    }
                } );
            }
        } , 700, 700);
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
     */
    public void cancelAutoLoginTimer() {
        if (m_autoLoginTimer != null) {
            m_autoLoginTimer.cancel();
            m_autoLoginTimer = null;
        }
    }

    @Override
    public boolean onClickWaitDialog(View v) {
        // Returns true only when the auto-login countdown was running. Clearing s_isLogin stops
        // the next onCreateView from auto-logging in again. Any other wait dialog gets false.
        boolean rc = false;

        if (m_autoLoginTimer != null) {
            cancelAutoLoginTimer();
            QTUserData.s_isLogin = false;
            rc = true;
        }

        return rc;
    }

    public void setUserName(String userName) {
        // Static state and the field are updated together so onLogin, which reads the fields, sees
        // the same value.
        QTUserData.s_curUserName = userName;
        m_editUser.setText(userName);
    }

    public void setPassword(String password) {
        QTUserData.s_curPassword = password;
        m_editPassword.setText(password);
    }

    @Override
    public void onClick(View v) {
        try {
            // Ids are looked up again on each click and compared in order. An id that matches none
            // of them is ignored.
            int id = v.getId();

            if (id == ResId.getResId("id", "quantum_login_btn_submit")) {
                onLogin();
            } else if (id == ResId.getResId("id", "quantum_login_btn_register")) {
                replaceFragment(ResId.getResId("id", "quantum_activity"),
                        new RegisterViewFragment(3));
            } else if (id == ResId.getResId("id",
                    "quantum_login_text_modify_password")) {
                replaceFragment(ResId.getResId("id", "quantum_activity"),
                        new ModifyPasswordViewFragment());
            } else if (id == ResId.getResId("id",
                    "quantum_login_text_fast_register")) {
                replaceFragment(ResId.getResId("id", "quantum_activity"),
                        new RegisterViewFragment(2));
            } else if (id == ResId.getResId("id", "quantum_login_layout_arrow")) {
                onClickArrow();
            } else if (id == ResId.getResId("id", "quantum_login_layout_eye")) {
                // The flag is toggled before the branch, so the first click takes the true branch.
                m_isPasswordShowLogin = !m_isPasswordShowLogin;

                if (m_isPasswordShowLogin) {
                    m_eyeText.setBackgroundResource( ResId.getResId( "drawable", "noeye" ) );
                    m_editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    m_eyeText.setBackgroundResource(ResId.getResId("drawable", "eye"));
                    m_editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // We need repaint after change transform
                m_editPassword.postInvalidate();
            } else if (id == ResId.getResId("id", "quantum_login_find_password")) {
                /**
                 * *
                 * 找回密码
                 */
                replaceFragment( ResId.getResId( "id", "quantum_activity" ), new FindPasswordViewFragment());

            } else if (id == ResId.getResId("id", "quantum_confirm_btn")) {
                /**
                 * *
                 * approved with binding mobile.
                 */
                clearBindingDialog();
                // The confirm and cancel ids belong to the binding dialog view registered in
                // loginCallback. The dialog is closed before the binding screen replaces this one.
                replaceFragment( ResId.getResId( "id", "quantum_activity" ), new BindingMobileView());

            } else if (id == ResId.getResId("id", "quantum_cancel_btn")) {
                // 取消 当前activity关闭.
                getActivity().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onLogin() {
        // Credentials are taken from the fields, not from QTUserData, so values picked from the
        // popup or set by regCallback are what get sent.
        String userName = m_editUser.getText().toString();
        String password = m_editPassword.getText().toString();
        // If either check fails, no request is sent and no wait dialog appears.
        if (QTUtil.checkNetInfo() && QTUtil.checkNameAndPassword( getActivity(), userName, password ))
        {
            String url = QTUtil.getLoginUrl(getActivity(), userName, password);
            if (QuanTumManager.isSdkDebug()) {
                Log.i("quantumSdk", "login:" + url);
            }

            // Type 1 tells httpCallback to hand the response to loginCallback.
            httpRequest(1, url);
            super.createWaitDialog("登录中...", null);
        }
    }

    public void onFastRegister() {
        // Worked example of the name length: attempts 1 to 5 give "y" plus 7 digits; attempt 6
        // gives 7+(2/2)=8; attempt 7 gives 7+3/2=8; attempt 8 gives 9. The six-digit password is
        // regenerated on every attempt.
        m_autoRegisterTimes++;
        m_autoRegPassword = QTUtil.randNumberStr(6);

        if (m_autoRegisterTimes > 5) {
            m_autoRegUser = "y" + QTUtil.randNumberStr(7 + (m_autoRegisterTimes - 4) / 2);
        } else {
            m_autoRegUser = "y" + QTUtil.randNumberStr(7);
        }

        String url = QTUtil.getRegisterUrl(getActivity(), m_autoRegUser, m_autoRegPassword, "");
        if (QuanTumManager.isSdkDebug()) {
            Log.i("quantumSdk", "auto register:" + url);
        }

        // Type 2 routes the response to regCallback, which may call this method again.
        httpRequest( 2, url);
        super.createWaitDialog("自动注册中...", "");
    }
    
    public void onClickArrow(){
        List<QTUserData> list = QTUtil.getInstance().getUserDataList(getActivity());
        int dataSize = list.size();
        // With no saved accounts, the arrow click does nothing.
        if( dataSize > 0){
            List<Map<String, Object>> userList = new ArrayList<Map<String,Object>>();
            for(QTUserData userData : list){
                Map<String, Object> map = new HashMap<String, Object>();
                map.put( "id", userData.id);
                map.put( "quantum_login_list_user_name", userData.userName);
                userList.add( map );
            }
            
            QTLoginUserAdapter adapterUser = new QTLoginUserAdapter(getActivity(),
                    userList,
                    ResId.getResId("layout", "quantum_login_user_item"),
                    new String[] {"quantum_login_list_user_name"},
                    new int[] {ResId.getResId("id", "quantum_login_list_user_name")});
            
            ListView listView = new ListView(getActivity());
            listView.setAdapter(adapterUser);
            listView.setOnItemClickListener(this);
            listView.setBackgroundColor(Color.WHITE);
            final float scale = getActivity().getResources().getDisplayMetrics().density;  
            // Rows are 32 dp converted to pixels. At density 2.0 a row is 64 px, so 7 saved
            // accounts give a popup height of 5 × 64 = 320 px.
            int itemHeight = (int)(32.0F * scale);
            
            // The anchor is found in the activity, not in rootView. Its width becomes the popup
            // width, and the list drops down below it.
            View userView = getActivity().findViewById(ResId.getResId("id", "user_PercenRell"));
            m_popWindow = new PopupWindow(getActivity());
            m_popWindow.setContentView(listView);
            m_popWindow.setWidth(userView.getWidth());
            // 最多显示 5 条
            m_popWindow.setHeight( itemHeight * ((dataSize > 5) ? 5 : dataSize) );
            // Focusable and outside-touchable together let a tap outside close the popup without
            // choosing an account.
            m_popWindow.setFocusable(true);
            m_popWindow.setTouchable(true);
            m_popWindow.setOutsideTouchable(true);
            m_popWindow.showAsDropDown(userView, 0, 0);
        }
    }
    
    /**
     * Falls back to the first saved account, or clears both fields and the static state when none
     * are saved.
     */
    public void resetUser(){
        List<QTUserData> list = QTUtil.getInstance().getUserDataList( getActivity() );
        if( list.size() > 0)
        {
            QTUserData userData = list.get(0);
            setUserName( userData.userName );
            setPassword( userData.GetSrcPassword() );
        }
        else
        {
            setUserName("" );
            setPassword("" );
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Acts only while the popup is open. The account is looked up by the displayed name text,
        // not by position, and both the name and the password are filled in.
        if( m_popWindow != null )
        {
            TextView textView = (TextView) view.findViewById(ResId.getResId("id", "quantum_login_list_user_name"));
            if( textView != null )
            {
                QTUserData userData =  QTUtil.getInstance().getUserData( getActivity(), textView.getText().toString() );
                if(userData != null)
                {
                    setUserName( userData.userName );
                    setPassword( userData.GetSrcPassword() );
                }
            }
            
            // Clearing the reference lets a later arrow click build a new popup.
            m_popWindow.dismiss();
            m_popWindow = null;
        }
    }

    @Override
    public void httpCallback(int requestType, int resultCode, String resultStr) {
        // Request types other than 1 and 2 are logged as their number and are otherwise ignored.
        if (QuanTumManager.isSdkDebug() || QuanTumManager.isDebug()) {
            String requestStr = "" + requestType;
            if (requestType == 1) {
                requestStr = "login";
            } else if (requestType == 2) {
                requestStr = "auto register";
            }

            String strLog = String.format( "requestType:%s, resultCode:%d, resultStr:%s", requestStr, resultCode, resultStr);

            Log.i("quantumSdk", strLog);
        }

        if (requestType == 1) {
            loginCallback(resultCode, resultStr);
        } else if (requestType == 2) {
            regCallback(resultCode, resultStr);
        }
    }

    public void loginCallback(int resultCode, String resultStr) {
        // A non-zero resultCode is a failed request. Otherwise the body is parsed as JSON, and its
        // "ret" field chooses between success and the specific error messages.
        if (resultCode != 0) {
            Toast.makeText(getActivity(), "登录失败 " + resultStr, Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject jRet = new JSONObject(resultStr);
                int ret = jRet.getInt("ret");
                if (ret == 0) {
                    Toast.makeText(getActivity(), "登录成功 " , Toast.LENGTH_SHORT).show();
                    if(jRet.has("data") && jRet.getJSONObject("data") != null){
                            JSONObject jData = jRet.getJSONObject("data");
                            // QTUtil.s_idAuth == 1 表示实名认证已开启
                            int realNameNumber = jData.optInt("is_idauth");
                            String user_id = jData.optString("user_id"); 
                            
                            // user_id, session_id and is_bindphone must all be present. Otherwise
                            // only an error is logged and nothing is saved or reported.
                            if(jData.has("user_id") && jData.getString("user_id") != null &&
                            		jData.has("session_id") && jData.getString("session_id") != null &&
                            		jData.has("is_bindphone") && jData.getString("is_bindphone") != null){
                            	
                            	// The fields are read again when the response arrives, so the
                            	// stored credentials are whatever the fields hold at that moment.
                            	String userName = m_editUser.getText().toString();
                            	String password = m_editPassword.getText().toString();
                            	
                            	QTUserData.s_curUserId = jData.getString("user_id");
                                QTUserData.s_curUserName = userName;
                                QTUserData.s_curPassword = password;

                                QTUtil.getInstance().saveUserData(getActivity(), userName, password, true);
                            	
	                                QuanTumLoginCallback.Data data = new QuanTumLoginCallback.Data();
	                                data.userId = QTUserData.s_curUserId;
	                                data.sessionId = jData.getString("session_id");
	                                // The flag is reported and then cleared, so only the first
	                                // login after an auto-register is flagged as a registration.
	                                data.isRegister = QTUserData.s_isRegister;
	                                QTUserData.s_isRegister = false;
                                // The host is notified before the follow-up screen is chosen, so
                                // it learns of the login even if authentication or binding
                                // follows.
                                QuanTumManager.loginCallback(0, "succeed", data);
                                                            	
                                // Real-name authentication takes priority. The binding check is
                                // reached only when authentication is not required or is already
                                // done.
                                if(QTUtil.s_idAuth == 1 && realNameNumber == 0){
                                    // 实名认证 注入 新的user_id
                                    replaceFragment(ResId.getResId("id", "quantum_activity"),new RealNameAuthenticationViewFragment(user_id));
                            } else if (jData.getInt("is_bindphone") == 0) {
                                // 未绑定手机: 弹出绑定对话框, 3秒后自动暂不绑定
                                Bindingview = LayoutInflater.from(getActivity()).inflate(ResId.getResId("layout", "quantum_whether_binding_view"), null);
                                regClickListener(Bindingview, ResId.getResId("id", "quantum_confirm_btn"));
                                regClickListener(Bindingview, ResId.getResId("id", "quantum_cancel_btn"));
                                BindingBtnCancel = (Button) Bindingview.findViewById(ResId.getResId("id", "quantum_cancel_btn"));
                                // Set not cancelable, so only its two buttons or the countdown in
                                // BindingCountdown can close it.
                                m_BindingDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                                m_BindingDialog.setContentView(Bindingview);
                                m_BindingDialog.setCancelable(false);
                                m_BindingDialog.show();
                                BindingCountdown();
                            } else {
                            getActivity().finish();
                            }
                            }
                        
                            else {
                        		Log.e("quantumSdk", "login callback data arg empty!");
                            }
                        }
                        else{
                    		Log.e("quantumSdk", "login callback data empty!");
                        }
                } else if (-1 == ret) {
                    // -1, -2 and -201 get fixed messages. Any other non-zero ret shows the
                    // server's "msg" field.
                    Toast.makeText(getActivity(), "帐号不存在", Toast.LENGTH_SHORT).show();
                } else if (-2 == ret) {
                    Toast.makeText(getActivity(), "密码错误", Toast.LENGTH_SHORT).show();
                } else if (-201 == ret) {
                    Toast.makeText(getActivity(), "输入为空", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(),
                            "登录失败:" + jRet.getString("msg"), Toast.LENGTH_SHORT)
                            .show();
                }
            } catch (JSONException e) {
                // Malformed JSON, or a missing "ret" or "msg" field, ends up here and is shown as
                // a generic login failure.
                e.printStackTrace();
                Toast.makeText(getActivity(), "登录失败 " + resultStr, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void regCallback(int resultCode, String resultStr) {
        if (resultCode != 0) {
            Toast.makeText(getActivity(), "注册失败 " + resultStr, Toast.LENGTH_SHORT)
                    .show();
        } else {
            try {
                JSONObject jRet = new JSONObject(resultStr);
                int ret = jRet.getInt("ret");
                if (ret == 0) {
                    // On success the generated account is saved, shown in the fields, flagged as a
                    // registration and logged in through onLogin.
                    QTUtil.getInstance().saveUserData( getActivity(), m_autoRegUser, m_autoRegPassword);

                    setUserName( m_autoRegUser);
                    setPassword( m_autoRegPassword );

                    QTUserData.s_isRegister = true;
                    onLogin();
                } else if (1 == ret) {
                    // ret 1 retries with a new name. Because the counter is checked before each
                    // retry, at most ten attempts are made. After the tenth returns 1, only the
                    // failure toast is shown.
                    if (m_autoRegisterTimes < 10) {
                        onFastRegister();
                    } else {
                        Toast.makeText(getActivity(), "注册失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText( getActivity(), "注册失败:" + jRet.getString("msg"), Toast.LENGTH_SHORT) .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "注册失败 " + resultStr, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /** *
     * 手机绑定弹窗
     */
    // 弹窗超时后. 自动执行取消命令（暂不绑定）
    public void BindingCountdown(){
        // Cancels any earlier countdown so only one timer drives the cancel button.
        cancelTimer();
        // For 3 seconds with 1-second ticks, the button label counts down in whole seconds
        // (millisUntilFinished/1000 truncates). onFinish then acts like pressing the cancel
        // button: it closes the dialog and finishes the activity.
        count_timer = new CountDownTimer(Binding_timer_num*1000,1000) {
            
            @Override
            public void onTick(long millisUntilFinished) {
                BindingBtnCancel.setText("暂不绑定 （"+ (millisUntilFinished/1000) +"）" );
            }
            
            @Override
            public void onFinish() {
                // bindingmobile canel 执行.
                BindingBtnCancel.setText("暂不绑定 （0）" );
                clearBindingDialog();
                getActivity().finish();
            }
        }.start();

    }
    
    /**
     * Safe when no countdown exists. Nulling the field lets BindingCountdown and onDestroy call
     * this freely.
     */
    public void cancelTimer(){
        if( count_timer != null )
        {
            count_timer.cancel();
            count_timer = null;
        }
    }
    
    // 清掉mobile_binding里的对话框
    public void clearBindingDialog(){
        // Dismisses once and nulls the field, so onClick, onFinish and onDestroy can all call this
        // without dismissing twice.
        if( m_BindingDialog != null )
        {
            m_BindingDialog.dismiss();
            m_BindingDialog = null;
        }
    }
}
