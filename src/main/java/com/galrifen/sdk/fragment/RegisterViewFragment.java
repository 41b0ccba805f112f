/*
 * Registration screen with two visible modes, phone number plus SMS code or plain user name, and
 * an automatic mode that fills in a random user name. The constructor's registType (2 means
 * automatic) is kept in the arguments bundle, while register_type (0 phone, 1 user) tracks the
 * visible mode chosen by the toggle buttons. onRegister validates input for the current mode, then
 * sends request type 3, or type 2 in automatic mode. httpCallback dispatches the replies, and an
 * automatic conflict generates a new name. On success the credentials go into QTUserData and saved
 * storage, and a screenshot shrinks away in an animation whose end switches to the login fragment.
 */
package com.galrifen.sdk.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrifen.sdk.QuanTumManager;
import com.galrifen.sdk.Util.QTUserData;
import com.galrifen.sdk.Util.QTUtil;
import com.galrifen.sdk.Util.ResId;
import com.galrifen.sdk.Util.ScreenUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterViewFragment extends QTBaseFragment {
    private TextView mPhoneRegi ;
    private TextView mUserRegi ;
    // 用户名/手机号输入框
    protected EditText m_editUser = null;
    // 密码输入框
    protected EditText m_editPassword = null;
    // 手机验证码
    protected EditText m_editCode = null;
    // 切换的按钮
    protected TextView phone_btn = null;
    protected TextView user_btn = null;
    // 获取验证码按钮
    protected Button code_btn = null;
    // 验证码输入区域
    protected RelativeLayout m_codeView = null;


    /**
     * Last random name made by onFastRegister; it is also written into m_editUser.
     */
    private String mAutoUserName;
    private String mAutoUserPassword;
    private ImageView mImageCupView ;

    private ImageView mImageVEyes ;


    // 验证码定时器
    private CountDownTimer count_timer = null;
    /**
     * Length of the resend-code countdown, in seconds.
     */
    private int timer_num = 60;
    /**
     * 0 is phone mode with the code field, 1 is user-name mode. The value starts at 0 until a
     * toggle button calls setRegisterType.
     */
    public int register_type = 0;
    /**
     * True while the code button is disabled and counting down.
     */
    public Boolean in_code = false;

    /**
     * Taken from the container in onCreateView; used to save the screenshot when the animation
     * ends.
     */
    private Context mContext ;

    // 判断密码是否可见
    private  boolean m_isPasswordShowResig = false ;
    /**
     * False means agreed. mAgreeImage starts selected, so the first tap sets this true and
     * deselects the image.
     */
    private  boolean m_isCheckShowImage = false ;
    private ImageView mAgreeImage ;


    /**
     * Snapshot of the fields taken when an automatic request is sent. regCallback saves these
     * values rather than the field text, which may change while waiting.
     */
    private String mAutoEditUserName ;

    private String mEditUserPassword;

    // 自动注册失败最多尝试10次
    protected int m_autoRegisterTimes = 0;

    /**
     * 2 selects automatic registration; any other value registers with the typed credentials.
     */
    private int registType ;
    // 系统重建时用无参构造, 注册类型从参数中取回
    public RegisterViewFragment(){
    }

    public RegisterViewFragment(int requestTypeAutoReg){
        Bundle args = new Bundle();
        args.putInt("registType", requestTypeAutoReg);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;
        registType = getArguments().getInt("registType");

        // A null container throws here, before the try block.
        mContext = container.getContext();

        try {
            rootView = inflater.inflate(ResId.getResId("layout", "quantum_phone_register"), container, false);

            mAgreeImage = rootView.findViewById(ResId.getResId("id", "check_agree_intnet_agreement"));
            mAgreeImage.setSelected(true);
            regClickListener(rootView, ResId.getResId("id", "quantum_register_btn_return"));
            regClickListener(rootView, ResId.getResId("id", "quantum_register_btn_register"));
            regClickListener(rootView, ResId.getResId("id", "quantum_phone_register_btn"));
            regClickListener(rootView, ResId.getResId("id", "quantum_user_register_btn"));
            regClickListener(rootView, ResId.getResId("id", "quantum_register_get_code_btn"));
            regClickListener(rootView, ResId.getResId("id", "iamge_eye_phone_res"));
            regClickListener(rootView, ResId.getResId("id", "agree_internet_agreement"));
            regClickListener(rootView, ResId.getResId("id", "check_agree_intnet_agreement"));
            m_codeView = (RelativeLayout) rootView.findViewById(ResId.getResId("id", "quantum_register_phone"));
            m_editUser = (EditText) rootView.findViewById(ResId.getResId("id", "quantum_register_edit_user"));
            m_editPassword = (EditText) rootView.findViewById(ResId.getResId("id", "quantum_register_edit_password"));
            m_editCode = (EditText) rootView.findViewById(ResId.getResId("id", "quantum_register_edit_phone"));
            mPhoneRegi = rootView.findViewById(ResId.getResId("id", "text_phone_register"));
            mUserRegi = rootView.findViewById(ResId.getResId("id", "text_user_register"));
            mImageVEyes = rootView.findViewById(ResId.getResId("id", "iamge_eye_phone_res"));
            mImageCupView = rootView.findViewById(ResId.getResId("id", "cupView"));
            phone_btn = (TextView) rootView.findViewById(ResId.getResId("id", "quantum_phone_register_btn"));
            user_btn = (TextView) rootView.findViewById(ResId.getResId("id", "quantum_user_register_btn"));
            // performClick goes through onClick to setRegisterType(1). That does not use code_btn,
            // which is looked up only after this block.
            if(registType == 2){
                // 默认用户名注册
                user_btn.performClick();
                // 重置为0
                m_autoRegisterTimes = 0;
                // 自动注册的时候输入用户名
                onFastRegister();
            }
            code_btn = (Button) rootView.findViewById(ResId.getResId("id", "quantum_register_get_code_btn"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * 快速注册的时候自动填充用户
     */
    public void onFastRegister(){
        m_autoRegisterTimes++;

        // Tries 1 to 5 use length 7. After that the length is (times-4)/2+7, e.g. try 6 gives 8, 7
        // gives 8, 8 gives 9, 10 gives 10. The name is only placed in the field; nothing is sent
        // until register is tapped again.
        if(m_autoRegisterTimes > 5)
            // 超过5次后逐步加长随机串
            mAutoUserName = "y" + QTUtil.randNumberStr((m_autoRegisterTimes-4)/2 + 7);
        else
            // 前5次生成7位随机串
            mAutoUserName = "y" + QTUtil.randNumberStr(7);
        m_editUser.setText(mAutoUserName);

    }


    @Override
    public void onClick(View v) {
        // Exceptions from any click handler are printed and swallowed.
        try {
            int id = v.getId();
            if ( id == ResId.getResId("id", "quantum_register_btn_register")) {
                // Passes the fragment's registType, not the visible register_type.
                onRegister(registType);
            }
            else if (id == ResId.getResId("id", "quantum_register_btn_return")) {
                // The boolean returned by onReturn is ignored here.
                onReturn();
            }
            else if (id == ResId.getResId("id", "quantum_phone_register_btn")) {
                setRegisterType(0);
            }
            else if (id == ResId.getResId("id", "quantum_user_register_btn")) {
                setRegisterType(1);
            }
            else if (id == ResId.getResId("id", "quantum_register_get_code_btn")) {
                onSendCode();
            }
            else if (id == ResId.getResId("id", "iamge_eye_phone_res")) {
                // The flag starts false. The first tap shows the noeye drawable and applies
                // PasswordTransformationMethod; the next tap shows eye and applies
                // HideReturnsTransformationMethod.
                m_isPasswordShowResig = ! m_isPasswordShowResig ;

                if (m_isPasswordShowResig){
                    mImageVEyes.setBackgroundResource(ResId.getResId("drawable", "noeye"));
                    m_editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }else {
                    mImageVEyes.setBackgroundResource(ResId.getResId("drawable", "eye"));
                    m_editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                m_editPassword.postInvalidate();
            }
            else if(id == ResId.getResId("id", "agree_internet_agreement")){
                replaceFragment(ResId.getResId("id", "quantum_activity"), new NetworkProcotolViewFragment());
            }
            else if(id == ResId.getResId("id", "check_agree_intnet_agreement")){
                // The box starts selected while the flag is false, so the first tap shows the off
                // drawable and deselects it. onRegister checks isSelected, not this flag.
                m_isCheckShowImage = ! m_isCheckShowImage;

                if (m_isCheckShowImage){
                    mAgreeImage.setBackgroundResource(ResId.getResId("drawable","off"));
                    mAgreeImage.setSelected(false);
                }else {

                    mAgreeImage.setBackgroundResource(ResId.getResId("drawable", "on"));
                    mAgreeImage.setSelected(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setRegisterType(int type) {
        register_type = type;
        // Any other value only stores the type and leaves the views unchanged.
        switch (register_type) {
            case 0: // phone
                mPhoneRegi.setVisibility(View.VISIBLE);
                mUserRegi.setVisibility(View.GONE);
                m_codeView.setVisibility(View.VISIBLE);
                m_editUser.setHint(getResources().getString(ResId.getResId("string", "into_phone")));
                phone_btn.setVisibility(View.GONE);
                user_btn.setVisibility(View.VISIBLE);
                break;
            case 1: // user

                mPhoneRegi.setVisibility(View.GONE);
                mUserRegi.setVisibility(View.VISIBLE);
                m_codeView.setVisibility(View.GONE);
                m_editUser.setHint(getResources().getString(ResId.getResId("string", "user_hint")));
                phone_btn.setVisibility(View.VISIBLE);
                user_btn.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    public void onSendCode() {
        String userName = m_editUser.getText().toString();

        // In user-name mode (1) the phone-number check is skipped.
        if (register_type != 0 || QTUtil.checkPhoneName(this.getActivity(), userName)) {
            String url = QTUtil.getSendCodeUrl(this.getActivity(), userName, userName, "register");

            if (QuanTumManager.isSdkDebug()) {
                Log.i("quantumSdk", "register code:" + url);
            }

            // Type 6 replies reach httpCallback but match neither branch, so only the debug log
            // sees them. No wait dialog is opened for this request.
            httpRequest(6, url);

            // 设置获取验证码界面
            onGetPhoneCode(true);
        }
    }

    public void onGetPhoneCode(Boolean type) {
        in_code = type;
        if (in_code) {
            code_btn.setEnabled(false);
            code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "quantum_btn_code_n")));
            codeCountdown();
        }
        else {
            code_btn.setEnabled(true);
            code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "quantum_btn_code_s")));
        }
    }

    // 监视等待60秒
    public void codeCountdown() {
        // Cancelling first keeps two timers from writing to the same button.
        cancelTimer();
        // 60 × 1000 ms in total with 1000 ms ticks, so the label counts down in whole seconds from
        // about 60.
        count_timer = new CountDownTimer(timer_num * 1000, 1000) {
            // 第一个参数表示总时间,第二个参数表示间隔时间
            @Override
            public void onTick(long millisUntilFinished) {
                code_btn.setText("（" + millisUntilFinished / 1000 + "）"
                        + getResources().getString(ResId.getResId("string", "quantum_login_count_code")));
            }

            @Override
            public void onFinish() {
                code_btn.setText(getResources().getString(ResId.getResId("string", "quantum_login_get_code")));
                // Re-enables the button and resets in_code to false.
                onGetPhoneCode(false);
            }
        }.start();
    }

    public void cancelTimer() {
        if (count_timer != null) {
            count_timer.cancel();
            count_timer = null;
        }
    }

    @Override
    public boolean onReturn() {
        replaceFragment(ResId.getResId("id", "quantum_activity"), new LoginViewFragment());
        // Always true, telling the caller the return was handled here.
        return true;
    }

    public void onRegister(int registType) {
        String userName = m_editUser.getText().toString();
        String password = m_editPassword.getText().toString();
        String code = m_editCode.getText().toString();

        // 判断协议栏是否已选择
        if (!mAgreeImage.isSelected()){
            Toast.makeText(getActivity(), "您必须同意网络服务协议", Toast.LENGTH_LONG).show();
        } else {

            // && binds tighter than ||. The first group passes in user mode, or in phone mode with
            // a valid phone, password and code. The second group requires a valid name and
            // password in user mode. The network check applies to both. Example: phone mode with a
            // bad code fails the first group and nothing is sent.
            if ((register_type != 0 || QTUtil.checkPhoneNameAndPassword(this.getActivity(), userName, password) && QTUtil.checkCode(this.getActivity(), code))
                    && (register_type != 1 || QTUtil.checkNameAndPassword(this.getActivity(), userName, password))
                    && QTUtil.checkNetInfo()) {

                // Built for the manual path; in automatic mode it is only logged, and a second URL
                // without the code is sent.
                String url = QTUtil.getRegisterUrl(this.getActivity(), userName, password, code);

                if (QuanTumManager.isSdkDebug()) {
                    Log.i("quantumSdk", "register:" + url);
                }
                if (registType == 2) {
                    // 自动注册
                    mAutoEditUserName = m_editUser.getText().toString();
                    mEditUserPassword = m_editPassword.getText().toString();
                    String Autourl = QTUtil.getRegisterUrl(this.getActivity(), mAutoEditUserName, mEditUserPassword,"");
                    if (QuanTumManager.isSdkDebug()) {
                        Log.i("quantumSdk", "auto register:" + Autourl);
                    }
                    httpRequest(2, Autourl);
                    // The empty btnText shows a cancel button with the default label, so the user
                    // can abandon an automatic registration. Manual registration passes null and
                    // gets no button.
                    createWaitDialog("自动注册中...", "");

                } else {
                    httpRequest(3, url);
                    createWaitDialog("注册中...", null);
                }
            }
        }
    }

    @Override
    public void httpCallback(int requestType, int resultCode, String resultStr) {
        if (QuanTumManager.isSdkDebug() || QuanTumManager.isDebug()) {
            String requestStr = "" + requestType;
            if (requestType == 3) {
                requestStr = "register";
            }
            String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", requestStr, resultCode, resultStr);
            Log.i("quantumSdk", strLog);
        }
        // 注册
        if (requestType == 3) {
            if (resultCode != 0) {
                Toast.makeText(this.getActivity(), "注册失败 " + resultStr, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject jsonArg = new JSONObject(resultStr);
                    int ret = jsonArg.getInt("ret");
                    if (ret == 0) {
                        // Name and password are read from the fields when the reply arrives, not
                        // when the request was sent.
                        String userName = m_editUser.getText().toString();
                        String password = m_editPassword.getText().toString();

                        QTUserData.s_curUserName = userName;
                        QTUserData.s_curPassword = password;

                        QTUtil.getInstance().saveUserData(this.getActivity(), userName, password);

                        Toast.makeText(this.getActivity(), "注册成功!", Toast.LENGTH_SHORT).show();
                        // The screenshot feeds cupView. When its animation ends, a second success
                        // toast appears and the login fragment replaces this one.
                        Bitmap bitmapPhone = ScreenUtils.snapShotWithStatusBar(getActivity());
                        cupView(bitmapPhone);

                    }  else if (1 == ret){
                        Toast.makeText(this.getActivity(), "帐号已存在",Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this.getActivity(), "注册失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "注册失败 " + resultStr, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // 自动注册
        else if (requestType == 2) {
            regCallback(resultCode, resultStr);
        }
    }

    /**
     * Handles the automatic-register reply. ret 0 saves the snapshot credentials and runs the
     * screenshot animation; ret 1 generates a new name while fewer than 10 tries have been made;
     * other values show the server's "msg".
     */
    public void regCallback(int resultCode, String resultStr) {
        if (resultCode != 0) {
            Toast.makeText(this.getActivity(), "注册失败 " + resultStr, Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject jsonArg = new JSONObject(resultStr);
                int ret = jsonArg.getInt("ret");
                if (ret == 0) {
                    QTUtil.getInstance().saveUserData(this.getActivity(), mAutoEditUserName, mEditUserPassword);

                    setUserName(mAutoEditUserName);
                    setPassword(mEditUserPassword);

                    Bitmap bitmap = ScreenUtils.snapShotWithStatusBar(getActivity());
                    cupView(bitmap);


                } else if (1 == ret){
                    // The count includes the first fill from onCreateView, so up to nine
                    // replacement names can be generated before the failure toast.
                    if(m_autoRegisterTimes < 10)
                        onFastRegister();
                    else
                        Toast.makeText(this.getActivity(), "注册失败", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(this.getActivity(), "注册失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "注册失败 " + resultStr, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Writes straight into static QTUserData state shared with other screens.
     */
    public void setUserName(String userName) {
        QTUserData.s_curUserName = userName;
    }

    public void setPassword(String password) {
        QTUserData.s_curPassword = password;
    }

    @Override
    public void onDestroy() {
        // Cancels the countdown so its callbacks stop before the base class teardown.
        cancelTimer();

        super.onDestroy();
    }
    /**
     * Sizes mImageCupView to 56% of the bitmap's width and 83% of its height, e.g. a 1080×1920
     * bitmap gives 604×1593. Then it scales both axes from 1 to 0 together over 500 ms.
     */
    public void cupView(Bitmap bitmap ){


        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        ViewGroup.LayoutParams layoutParams = mImageCupView.getLayoutParams();
        layoutParams.height = (int) (height*0.83);
        layoutParams.width = (int) (width*0.56);
        mImageCupView.setLayoutParams(layoutParams);
        mImageCupView.setImageBitmap(bitmap);

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator animatory = ObjectAnimator.ofFloat(mImageCupView, "scaleY", 1, 0);
        ObjectAnimator animatorx = ObjectAnimator.ofFloat(mImageCupView, "scaleX", 1, 0);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only when the animation ends are the bitmap saved, s_isRegister set and the
                // login fragment shown; a cancelled animation does none of these.
                ScreenUtils.saveGoodBitmap(mContext,bitmap);
                Toast.makeText(RegisterViewFragment.this.getActivity(),"注册成功",Toast.LENGTH_SHORT).show();
                QTUserData.s_isRegister = true;
                replaceFragment(ResId.getResId("id", "quantum_activity"), new LoginViewFragment());
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.setDuration(500);
        animatorSet.play(animatory).with(animatorx);
        animatorSet.start();


    }
}
