/*
 * Shows saved login accounts in a list and lets the user delete them. getView inflates the given
 * row layout and fills each text view named in m_itemIDs with the row map's value under the key at
 * the same index in m_flag. If the layout has a delete view, clicking it deletes that account from
 * storage and from the list. When the deleted account is the current user, the live login fragment
 * is told to reset its user.
 */
package com.galrifen.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrifen.sdk.Util.QTUserData;
import com.galrifen.sdk.Util.QTUtil;
import com.galrifen.sdk.Util.ResId;
import com.galrifen.sdk.fragment.LoginViewFragment;

import java.util.List;
import java.util.Map;

public class QTLoginUserAdapter extends BaseAdapter {
    private List<Map<String, Object>> m_list;
    private Context m_context;
    private int m_layoutID;
    /**
     * m_flag and m_itemIDs are read in parallel by index: m_flag[i] is the map key whose value
     * fills view m_itemIDs[i], so m_itemIDs must be at least as long as m_flag.
     */
    private String[] m_flag;
    private int[] m_itemIDs;
    private LayoutInflater m_inflater;

    public QTLoginUserAdapter(Context context, List<Map<String, Object>> list,
                                  int layoutID, String[] flag, int[] itemIDs) {
        this.m_context = context;
        this.m_inflater = LayoutInflater.from(context);
        this.m_list = list;
        this.m_layoutID = layoutID;
        this.m_flag = flag;
        this.m_itemIDs = itemIDs;
    }

    @Override
    public int getCount() {
        return m_list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call, so the incoming convertView is replaced rather
        // than reused.
        convertView = m_inflater.inflate(m_layoutID, null);
        int len = m_flag.length;
        for (int i = 0; i < len; i++) {
            View view = convertView.findViewById(m_itemIDs[i]);
            if (view instanceof TextView) {
                TextView tv = (TextView)view;
                // The value is cast to String, so a non-String value under that key throws
                // ClassCastException; a missing key gives the view null text.
                tv.setText((String)(m_list.get(position).get(m_flag[i])));
            }
        }

        View vdel = convertView.findViewById(ResId.getResId("id", "quantum_login_list_dele"));
        if (vdel != null) {
            vdel.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // String.valueOf turns a missing name entry into the text "null", which is
                    // then passed to the delete call.
                    final String user_name = String.valueOf(m_list.get(position).get("quantum_login_list_user_name"));
                    QTUtil.getInstance().deleteUserData(m_context, user_name);

                    // The stored data is deleted before the row is removed, and
                    // notifyDataSetChanged redraws the list so later rows move up one position.
                    m_list.remove(position);
                    notifyDataSetChanged();
                    // s_curUserName is dereferenced here, so it must be non-null whenever a delete
                    // is clicked.
                    if (QTUserData.s_curUserName.equals(user_name) && LoginViewFragment.s_loginFragment != null) {
                        LoginViewFragment.s_loginFragment.resetUser();
                    }
                }
            });
        }

        return convertView;
    }

}
