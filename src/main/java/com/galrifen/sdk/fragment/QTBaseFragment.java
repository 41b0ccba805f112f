/*
 * Base fragment for the SDK screens. It manages at most one pending HTTP GET and one full-screen
 * wait dialog, and calls subclass hooks for both. httpRequest stores a callback in m_httpCallback
 * and disconnects any earlier one. When the reply comes in, the callback clears that field, closes
 * the wait dialog if m_isAutoCloseWait is set, and then calls the overridable httpCallback. The
 * wait dialog's cancel button and onDestroy both disconnect whatever callback is still pending.
 * Subclasses override onClick, onReturn, httpCallback and onClickWaitDialog, and hook views up to
 * onClick through regClickListener.
 */
package com.galrifen.sdk.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galrifen.sdk.Util.QTHttpHandler;
import com.galrifen.sdk.Util.QTUtil;
import com.galrifen.sdk.Util.ResId;

public class QTBaseFragment extends Fragment implements View.OnClickListener {
    /**
     * Holds the one wait dialog shown at a time; null when none is open.
     */
    protected Dialog m_waitDialog = null;
    protected TextView m_waitDescText = null;
    /**
     * When true, the reply handler closes the wait dialog before subclass httpCallback runs;
     * setting it false leaves the dialog open.
     */
    protected boolean m_isAutoCloseWait = true;
    /**
     * Callback of the request in flight; null when none is pending, which is how onDestroy and the
     * cancel button know whether to disconnect.
     */
    protected QTUtil.HttpCallback m_httpCallback = null;

    @Override
    public void onDestroy() {
        // Closes the dialog and detaches any pending request before the base teardown.
        clearWaitDialog();
        if(m_httpCallback != null) {
            QTHttpHandler.disconnect(m_httpCallback);
            m_httpCallback = null;
        }

        super.onDestroy();
    }

    public FragmentTransaction beginTransaction() {
        return this.getActivity().getFragmentManager().beginTransaction();
    }

    public void replaceFragment(int layoutID, Fragment fragment) {
        // Every replacement uses the same tag "flag"; commit schedules the change rather than
        // applying it immediately.
        beginTransaction().replace(layoutID, fragment, "flag").commit();
    }

    public void regClickListener(View rootView, int id) {
        View view = rootView.findViewById(id);
        // A missing id makes findViewById return null, and this line then throws.
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

    }

    public boolean onReturn() {
        // False means this fragment does not handle the return action itself.
        return false;
    }

    public void httpRequest(int requestType, String strUrl) {
        // Starting a new request drops the previous one, so only the latest reply reaches
        // httpCallback.
        if(m_httpCallback != null) {
            QTHttpHandler.disconnect(m_httpCallback);
        }

        m_httpCallback = new QTUtil.HttpCallback() {
            @Override
            public void httpCallback(int requestType, int rsultCode, String resultStr) {
                // Cleared first, so a finished request is not disconnected again later by
                // onDestroy or the cancel button.
                m_httpCallback = null;

                try {
                    if(m_isAutoCloseWait) {
                        clearWaitDialog();
                    }

                    QTBaseFragment.this.httpCallback(requestType, rsultCode, resultStr);
                }
                catch (Exception e) {
                    // Exceptions from the subclass handler are printed and swallowed here.
                    e.printStackTrace();
                }
            }
        };

        QTUtil.httpGet(requestType, strUrl, m_httpCallback);
    }

    public void httpCallback(int requestType, int resultCode, String resultStr) {
    }

    public void createWaitDialog(String desc, String btnText) {
        // Closes any earlier dialog, so at most one is shown.
        clearWaitDialog();

        m_waitDialog = new Dialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        LayoutInflater inflater = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResId.getResId("layout", "quantum_wait_view"), null);
        m_waitDescText = (TextView) view.findViewById(ResId.getResId("id", "quantum_wait_text"));
        // A null or empty desc falls back to the quantum_wait_desc string resource.
        if(desc != null && !desc.equals("")) {
            m_waitDescText.setText(desc);
        }
        else {
            m_waitDescText.setText(ResId.getResId("string", "quantum_wait_desc"));
        }

        Button btnCancel = (Button) view.findViewById(ResId.getResId("id", "quantum_wait_btn_cancel"));
        // A null btnText hides the cancel button. An empty string shows it with the default
        // quantum_wait_btn_text label. Any other value becomes the label.
        if(btnText == null) {
            btnCancel.setVisibility(View.GONE);
        }
        else {
            btnCancel.setVisibility(View.VISIBLE);
            if (!btnText.equals("")) {
                btnCancel.setText(btnText);
            }
            else {
                btnCancel.setText(ResId.getResId("string", "quantum_wait_btn_text"));
            }

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearWaitDialog();
                    // A subclass returns true to keep the request alive; the default false
                    // disconnects it.
                    if(!onClickWaitDialog(v)) {
                        if (m_httpCallback != null) {
                            QTHttpHandler.disconnect(m_httpCallback);
                            m_httpCallback = null;
                        }
                    }
                }
            });
        }

        m_waitDialog.setContentView(view);
        m_waitDialog.setCancelable(false); // 按钮返回键不能触发
        m_waitDialog.show();
    }

    public void clearWaitDialog() {
        if(m_waitDialog != null) {
            m_waitDescText = null;
            m_waitDialog.dismiss();
            m_waitDialog = null;
        }
    }

    public boolean onClickWaitDialog(View v) {
        return false;
    }
}
