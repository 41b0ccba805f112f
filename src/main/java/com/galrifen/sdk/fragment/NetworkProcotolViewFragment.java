/*
 * Shows the user and server protocol page. Its back and close icons both call onReturn, which
 * replaces the page in the quantum_activity container with a RegisterViewFragment built with
 * argument 2.
 */
package com.galrifen.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrifen.sdk.Util.ResId;

public class NetworkProcotolViewFragment extends QTBaseFragment{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		try{
			// Inflation errors are caught and printed, so null may be returned.
			rootView = inflater.inflate(ResId.getResId("layout", "quantum_user_server_protocol"), container, false);
			regClickListener(rootView, ResId.getResId("id","image_go_back"));
			regClickListener(rootView, ResId.getResId("id","image_go_close"));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResId.getResId("id","image_go_back")) {
			onReturn();
		}
		else if (id == ResId.getResId("id","image_go_close")) {
			onReturn();
		}
	}

	@Override
	public boolean onReturn() {
		replaceFragment(ResId.getResId("id","quantum_activity"), new RegisterViewFragment(2));
		return true;
	}
}
