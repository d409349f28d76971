/*
 * Starts the app in a WebView that loads the login page when no token is stored in the "cookie"
 * preferences and the home page otherwise, with a MainWebviewDelegate exposed to its scripts. It
 * then starts the application's service through MyApplication.goService and asks at runtime for
 * whichever of location and call permission is not yet granted. DetailActivity reuses
 * setUpWebView, so both screens get the same WebView settings.
 */
package com.elvevio.driver.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvevio.driver.application.MyApplication;
import com.elvevio.driver.delegate.MainWebviewDelegate;
import com.elvevio.driver.util.Const;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：未登录时打开登录页，已登录时打开主页面
 */
public class MainActivity extends AppCompatActivity {

	/** 页面调用Native方法使用的对象名 */
	public static final String JS_BRIDGE = "android";

	private static final int REQUESTCODE_PERMISSIONS = 1;

	/** 定位和拨号需要运行时授权 */
	private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = setUpWebView(this);
		webView.addJavascriptInterface(new MainWebviewDelegate(this), JS_BRIDGE);
		// A missing key and an empty value both count as logged out.
		String driverUuid = getSharedPreferences("cookie", MODE_MULTI_PROCESS).getString(Const.KEY_TOKEN, "");
		webView.loadUrl(TextUtils.isEmpty(driverUuid) ? Const.URL_LOGIN : Const.URL_HOME);
		((MyApplication) getApplication()).goService();
		requestPermissions();
	}

	private void requestPermissions() {
		List<String> missing = new ArrayList<String>();
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		// When both permissions are already granted, no dialog is shown.
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUESTCODE_PERMISSIONS);
		}
	}

	/**
	 * 页面中的链接在本应用内打开
	 */
	static WebView setUpWebView(Activity activity) {
		WebView webView = new WebView(activity);
		// JavaScript must be on for pages to call the bridge object.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		// The WebView becomes the whole content view, so callers need not inflate a layout.
		activity.setContentView(webView);
		return webView;
	}
}
