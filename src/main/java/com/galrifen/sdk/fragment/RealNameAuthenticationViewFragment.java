/*
 * Screen that collects a real name and an 18-character ID number, sends them by GET, and on
 * success switches the host container to the login fragment. onSubmit validates both fields,
 * builds the URL with the user_id restored from the arguments, starts request type 7 and opens a
 * wait dialog without a cancel button. The base class passes the reply to httpCallback, which
 * reads the JSON "ret" field. If ret is 0 it sets QTUserData.s_isRegister and replaces this
 * fragment; any other value shows the server's "msg".
 */
package com.galrifen.sdk.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.galrifen.sdk.QuanTumManager;
import com.galrifen.sdk.Util.QTUserData;
import com.galrifen.sdk.Util.QTUtil;
import com.galrifen.sdk.Util.ResId;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameAuthenticationViewFragment extends QTBaseFragment {

    private  EditText mEditRealName ;
    private EditText mEditIdNumber ;
    /**
     * Read from the arguments bundle in onCreateView, so the value survives recreation through the
     * no-argument constructor.
     */
    private String user_id ;

    // 系统重建时用无参构造, user_id 从参数中取回
    public RealNameAuthenticationViewFragment () {
    }

    /**
     * Kept in the arguments bundle because that is what is restored when the fragment is rebuilt
     * with the no-argument constructor.
     */
    public RealNameAuthenticationViewFragment (String user_id) {
        Bundle args = new Bundle();
        args.putString("user_id", user_id);
        setArguments(args);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;
        // getArguments returns null if no bundle was set, and this line would then throw outside
        // the try block.
        user_id = getArguments().getString("user_id");

        try {
            rootView = inflater.inflate(ResId.getResId("layout", "quantum_real_name_authentication"), container, false);
            regClickListener(rootView, ResId.getResId("id", "text_next_time"));
            regClickListener(rootView, ResId.getResId("id", "text_submit_auth"));
            mEditRealName = rootView.findViewById(ResId.getResId("id", "edit_real_anth"));
            mEditIdNumber = rootView.findViewById(ResId.getResId("id","edit_real_anth_password"));

        } catch (Exception e) {
            // On an inflation failure the stack trace is printed and a null view is returned.
            e.printStackTrace();
        }
        return rootView;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResId.getResId("id", "text_next_time")) {
            // Closes the whole host activity rather than going back a screen.
            getActivity().finish();
        } else if (id == ResId.getResId("id", "text_submit_auth")) {
                onSubmit();
        }
    }

     private void onSubmit(){
         String realName = mEditRealName.getText().toString();
         String idNumber = mEditIdNumber.getText().toString();
         // The name must be one or more characters in U+4E00 to U+9FA5, so an empty name fails.
         // The ID must be exactly 18 characters: 17 or 19 shows a toast and nothing is sent.
         if (!realName.matches("[\u4e00-\u9fa5]+")){
             Toast.makeText(getActivity(), "只能输入汉字",Toast.LENGTH_LONG).show();

         } else if (idNumber.length()<18){
             Toast.makeText(getActivity(), "密码不能小于18位",Toast.LENGTH_SHORT).show();
         }
         else if (idNumber.length()>18){
             Toast.makeText(getActivity(), "密码不能大于18位", Toast.LENGTH_SHORT).show();
         }else {

             String url = QTUtil.getSumbitUrl(realName, idNumber, user_id);

             if (QuanTumManager.isSdkDebug()) {
                 Log.i("quantumSdk", "login:" + url);
             }

             // Type 7 is the tag httpCallback matches on. The base class closes this dialog when
             // the reply arrives.
             httpRequest(7, url);
             createWaitDialog("提交中...",null);
         }
     }

    @Override
    public void httpCallback(int requestType, int resultCode, String resultStr) {
        if (QuanTumManager.isSdkDebug() || QuanTumManager.isDebug()) {
            String requestStr = "" + requestType;
            if (requestType == 7) {
                requestStr = "register";
            }
            String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", requestStr, resultCode, resultStr);
            Log.i("quantumSdk", strLog);
        }
        if (requestType == 7) {
            // A nonzero resultCode counts as a failure without the body being parsed.
            if (resultCode != 0) {
                Toast.makeText(getActivity(), "提交失败 " + resultStr, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject jsonArg = new JSONObject(resultStr);
                    int ret = jsonArg.getInt("ret");
                    if (ret == 0) {
                        Toast.makeText(getActivity(), "提交成功!", Toast.LENGTH_SHORT).show();

                        QTUserData.s_isRegister = true;
                        replaceFragment(ResId.getResId("id", "quantum_activity"), new LoginViewFragment());
                    } else {
                        Toast.makeText(getActivity(), "提交失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "提交失败 " + resultStr, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
