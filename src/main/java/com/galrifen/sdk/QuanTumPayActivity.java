/*
 * Hosts a WebViewFragment in its own layout. It initialises ResId with this package so the layout
 * and container ids can be found by name, then adds the fragment under tag "flag" on first
 * creation.
 */
package com.galrifen.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.galrifen.sdk.Util.ResId;
import com.galrifen.sdk.fragment.WebViewFragment;

public class QuanTumPayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResId.init(this.getPackageName());
		setContentView(ResId.getResId("layout", "quantum_pay_activity"));
		// Rebuilt from saved state, the fragment manager has already restored it.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().add(ResId.getResId("id", "quantum_pay_activity"), new WebViewFragment(), "flag").commit();
	}
}
