/*
 * Lets a user change their password. The view opens with the stored user name filled in, and two
 * eye icons toggle masking of the old and new password fields. Submit checks the input locally
 * before sending a request tagged 4. httpCallback handles the reply for that tag: on success it
 * saves the new credentials and returns to the login screen, and on failure it shows a toast. The
 * return button also goes back to login.
 */
package com.galrifen.sdk.fragment;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.galrifen.sdk.QuanTumManager;
import com.galrifen.sdk.Util.QTUserData;
import com.galrifen.sdk.Util.QTUtil;
import com.galrifen.sdk.Util.ResId;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordViewFragment extends QTBaseFragment{

	protected EditText m_editUser = null;
	protected EditText m_editOldPassword = null;
	protected EditText m_editNewPassword = null;
	/**
	 * Both eye flags start false. Each click flips one flag, and its field is masked when the flag
	 * is true and shown as plain text when it is false.
	 */
	protected boolean m_isPasswordShowOneEye = false;
	protected boolean m_isPasswordShowTwoEye = false;
	private ImageView mEyeOne;
	private ImageView mEyeTwo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		try{
			// Any failure while inflating or looking up views is caught and printed, so this may
			// return null or a view whose fields were left null.
			rootView = inflater.inflate(ResId.getResId("layout", "quantum_reset_password_two"), container, false);
			regClickListener(rootView, ResId.getResId("id","quantum_modify_btn_return"));
			regClickListener(rootView, ResId.getResId("id","quantum_modify_btn_submit"));
			regClickListener(rootView, ResId.getResId("id","iamge_eye_one"));
			regClickListener(rootView, ResId.getResId("id","iamge_new_eye_two"));

			m_editUser = (EditText) rootView.findViewById(ResId.getResId("id","quantum_modify_edit_user"));
			m_editOldPassword = (EditText) rootView.findViewById(ResId.getResId("id","quantum_modify_edit_old_password"));
			m_editNewPassword = (EditText) rootView.findViewById(ResId.getResId("id","quantum_modify_edit_new_password"));
			mEyeOne = (ImageView) rootView.findViewById(ResId.getResId("id","iamge_eye_one"));
			mEyeTwo = (ImageView) rootView.findViewById(ResId.getResId("id","iamge_new_eye_two"));
			// Prefills the name field from the static current user name.
			m_editUser.setText(QTUserData.s_curUserName);

		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		try{
			int id = v.getId();
			// Resource ids are looked up by name on every click rather than cached, and a click on
			// any other view does nothing.
			if (id ==  ResId.getResId("id","quantum_modify_btn_submit")) {
				onSubmit();
			}
			else if (id == ResId.getResId("id","quantum_modify_btn_return")) {
				onReturn();
			} else if(id == ResId.getResId("id","iamge_eye_one")){
				// Example: after the first click the flag is true, so the icon becomes noeye and
				// the old password is masked; a second click restores eye and plain text.
				m_isPasswordShowOneEye = !m_isPasswordShowOneEye;
				if (!m_isPasswordShowOneEye) {
					mEyeOne.setBackgroundResource(ResId.getResId("drawable","eye"));
					m_editOldPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					mEyeOne.setBackgroundResource(ResId.getResId("drawable","noeye"));
					m_editOldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				m_editOldPassword.postInvalidate();
			}else if(id == ResId.getResId("id","iamge_new_eye_two")){
				// Same toggle as above, for the new password field and its own flag.
				m_isPasswordShowTwoEye = !m_isPasswordShowTwoEye;
				if (!m_isPasswordShowTwoEye) {
					mEyeTwo.setBackgroundResource(ResId.getResId("drawable","eye"));
					m_editNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					mEyeTwo.setBackgroundResource(ResId.getResId("drawable","noeye"));
					m_editNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				m_editNewPassword.postInvalidate();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onReturn() {
		// Swaps this screen for the login fragment in the quantum_activity container, then returns
		// true.
		replaceFragment(ResId.getResId("id","quantum_activity"), new LoginViewFragment());
		return true;
	}
	
	public void onSubmit() {
		String userName = m_editUser.getText().toString();
		String oldPassword = m_editOldPassword.getText().toString();
		String newPassword = m_editNewPassword.getText().toString();

		// This is checked first, so identical passwords are rejected before the name and old
		// password are validated.
		if (oldPassword.equals(newPassword)) {
			//旧密码和新密码相同
			Toast.makeText(getActivity(), "新密码不能和旧密码相同！", Toast.LENGTH_SHORT).show();
		}
		else if (QTUtil.checkNameAndPassword(getActivity(), userName, oldPassword)) {
			// The name and old password were already checked by the call above, and this method
			// adds no message of its own when either check fails.
			if(QTUtil.checkPassword(getActivity(), newPassword)) {
				//检查密码合法
				String url = QTUtil.getModifyUrl(getActivity(), userName, oldPassword, newPassword, "");
				if (QuanTumManager.isSdkDebug()) {
					// Only the user name is logged, never the passwords.
					Log.i("quantumSdk", "modify password request for user:" + userName);
				}
				// Tag 4 is what httpCallback matches to route the reply to the password branch.
				httpRequest(4, url);
				createWaitDialog("修改密码中...", "");
			}			
		}
	}

	@Override
	public void httpCallback(int requestType, int resultCode, String resultStr) {
		if(QuanTumManager.isSdkDebug()||QuanTumManager.isDebug()) {
			String requestStr = ""+requestType;
			// Tag 4 is logged as update; any other tag is logged as its number.
			if(requestType==4) {
				requestStr = "update";
			}
			String strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", requestStr, resultCode, resultStr);
			Log.i("quantumSdk", strLog);
		}
		if (requestType==4) {
			//修改密码返回
			if (resultCode != 0){
				Toast.makeText(getActivity(), "修改密码失败 " +resultStr, Toast.LENGTH_SHORT).show();
			}
			else {
				try {
					JSONObject jsonArg = new JSONObject(resultStr);					
					int ret = jsonArg.getInt("ret");
					if (ret == 0) {
						//保存用户数据
						String userName = m_editUser.getText().toString();
						String password = m_editNewPassword.getText().toString();						
						// Both the static current credentials and the saved copy are updated
						// before moving to the login screen.
						QTUserData.s_curUserName = userName;
						QTUserData.s_curPassword = password;
						QTUtil.getInstance().saveUserData(getActivity(), userName, password);
						
						Toast.makeText(getActivity(), "修改密码成功！", Toast.LENGTH_SHORT).show();
						replaceFragment(ResId.getResId("id","quantum_activity"), new LoginViewFragment());
					}					
					else {
						// ret -1 and -2 have fixed messages; any other nonzero ret shows the
						// server's msg field.
						if (-1 == ret) {
							Toast.makeText(getActivity(), "帐号不存在", Toast.LENGTH_SHORT).show();
						}
						else if (-2 == ret) {
							Toast.makeText(getActivity(), "原密码错误", Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(getActivity(), "修改密码失败:" + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					}
				}
				catch(JSONException e) {  
					// Reached for malformed JSON, a missing ret key, or a missing msg on an
					// unrecognised ret; the raw reply is shown.
					e.printStackTrace();  
					Toast.makeText(getActivity(), "修改密码失败 " + resultStr, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
