/*
 * Shows a page requested from the home screen in the shared WebView, with a DetailWebviewDelegate
 * bound under the same bridge name, and turns printer connection-failure messages sent to its
 * handler into long toasts.
 */
package com.elvevio.driver.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.Toast;

import com.elvevio.driver.base.BluetoothPrint;
import com.elvevio.driver.delegate.DetailWebviewDelegate;
import com.elvevio.driver.util.Const;

/**
 * 详情页：打开首页传来的页面
 */
public class DetailActivity extends AppCompatActivity {

	/**
	 * 显示打印失败的信息
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Other message codes, and failure messages without an object, show nothing.
			if (msg.what == BluetoothPrint.HANDLER_MSG_WHAT_CONN_FAIL && msg.obj != null) {
				Toast.makeText(DetailActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = MainActivity.setUpWebView(this);
		webView.addJavascriptInterface(new DetailWebviewDelegate(this, handler, webView), MainActivity.JS_BRIDGE);
		// The extra is a path relative to Const.URL_PREFIX, such as driver/order/order_list.html.
		webView.loadUrl(Const.URL_PREFIX + getIntent().getStringExtra("url"));
	}
}
