/*
 * Shows a web page in a fragment whose layout is built in code: a vertical white column with a
 * return button above a WebView. onCreateView builds the views and sets up the WebView, onStart
 * loads the page from the shared static URL, and onDestroy tears the WebView down. Tapping the
 * return button closes the whole host activity.
 */
package com.galrifen.sdk.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galrifen.sdk.Util.ResId;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends QTBaseFragment {

	/**
	 * Static and shared by every instance; it is read in onStart, so callers must set it before
	 * the fragment starts.
	 */
	public static String s_loadUrl = "http://www.baidu.com";

	/**web显示*/
	protected WebView m_webView = null;

	protected LinearLayout m_webViewLayout = null;

	@SuppressLint("setJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = null;
		// If any step throws, rootView stays null and the fragment returns no view.
		try {

			// 初始化布局参数
			LinearLayout.LayoutParams layoutParamsRoot = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParamsRoot.gravity = Gravity.CENTER_HORIZONTAL;// 居中显示

			// 主布局
			m_webViewLayout = new LinearLayout(getActivity());
			m_webViewLayout.setLayoutParams(layoutParamsRoot);
			m_webViewLayout.setOrientation(LinearLayout.VERTICAL);
			m_webViewLayout.setBackgroundColor(Color.WHITE);

			LinearLayout.LayoutParams loyoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			loyoutParams.gravity = Gravity.LEFT;
			loyoutParams.topMargin = 0;
			loyoutParams.leftMargin = 0;

			Button btnReturn = new Button(getActivity());
			btnReturn.setBackgroundResource(ResId.getResId("drawable", "quantum_btn_return"));// 背景图片
			btnReturn.setLayoutParams(loyoutParams);
			btnReturn.setOnClickListener(this);
			m_webViewLayout.addView(btnReturn);

			// 创建一个WebView
			this.m_webView = new WebView(getActivity().getApplicationContext());
			m_webView.getSettings().setDomStorageEnabled(true);
			m_webViewLayout.addView(m_webView);

			m_webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.e("quantum", "weburl == " + url);
					// Web links reload in this WebView, with the current page as Referer; every other
					// scheme (WeChat pay, Alipay, phone, mail, ...) goes to an outside app.
					if (url.startsWith("http://") || url.startsWith("https://")) {
						Map<String, String> extraHeaders = new HashMap<String, String>();
						if (view.getUrl() != null) {
							extraHeaders.put("Referer", view.getUrl());
						}
						view.loadUrl(url, extraHeaders);
					} else {
						try {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							// 此处可跳转至微信或支付宝。如果未安装微信或支付宝。则抛异常
							intent.setData(Uri.parse(url));
							// If no installed app handles the scheme, the exception is swallowed
							// and the tap does nothing.
							startActivity(intent);
						} catch (ActivityNotFoundException ex) {
						}
					}

					// Returning true in both branches marks the URL as handled here, so the
					// WebView never loads it on its own.
					return true;
				}
			});

			WebSettings settings = m_webView.getSettings();
			// These settings are in place before any page loads, since loading first happens in
			// onStart.
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setJavaScriptEnabled(true);

			rootView = m_webViewLayout;

		} catch (Exception e) {

			e.printStackTrace();
		}

		return rootView;
	}

	@Override
	public void onStart() {

		// Runs on every start, so coming back to the fragment reloads s_loadUrl and drops any
		// in-page navigation.
		this.m_webView.loadUrl(s_loadUrl);
		super.onStart();
	}


	@Override
	public void onDestroy() {

		// The WebView is detached from its parent, stopped and emptied before destroy(), then both
		// references are cleared.
		m_webViewLayout.removeAllViews();
		m_webView.stopLoading();
		m_webView.removeAllViews();
		m_webView.destroy();
		m_webViewLayout = null;
		m_webView = null;
		super.onDestroy();

	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// This ends the host activity, not just this fragment.
		getActivity().finish();
	}
}
