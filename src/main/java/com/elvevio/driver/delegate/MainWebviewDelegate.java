/*
 * Bridge for the main page: besides the inherited methods, it opens DetailActivity at a given page
 * or dials the number in Const.TEL. The super(context) constructor leaves mWebView and mHandler
 * null. One Intent is made in the constructor and reused, and each navigation call overwrites its
 * "url" extra before starting the activity.
 */
package com.elvevio.driver.delegate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.elvevio.driver.activity.DetailActivity;
import com.elvevio.driver.util.Const;

public class MainWebviewDelegate extends BaseWebviewDelegate {

	public MainWebviewDelegate(Context context) {
		super(context);
		this.mIntent = new Intent(context, DetailActivity.class);
	}

	/**
	 * 前往接单页
	 */
	@JavascriptInterface
	public void bid() {
		this.mIntent.putExtra("url", "driver/bid/bid_list.html");
		mContext.startActivity(mIntent);
	}

	/**
	 * 前往订单页
	 */
	@JavascriptInterface
	public void order() {
		this.mIntent.putExtra("url", "driver/order/order_list.html");
		mContext.startActivity(mIntent);
	}

	/**
	 * 跳转到账单页面
	 * @param url
     */
	@JavascriptInterface
	public void bill(String url) {
		// url is passed on unchanged, so unlike bid and order it can name any page.
		this.mIntent.putExtra("url", url);
		mContext.startActivity(mIntent);
	}

	/**
	 * 调用打电话的界面
	 */
	@JavascriptInterface
	public void tel() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + Const.TEL);
        intent.setData(data);
        // The dialer needs no permission: the driver places the call there.
        mContext.startActivity(intent);
    }
	
	/**
	 * 跳转到某个页面
	 * @param url
	 */
	@JavascriptInterface
	public void goOrderDetail(String url) {
		// Unlike DetailWebviewDelegate.goOrderDetail, this opens DetailActivity with the url
		// instead of loading it into the current WebView.
		mIntent.putExtra("url", url);
		mContext.startActivity(mIntent);
	}
}
