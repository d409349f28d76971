/*
 * Adds a way for the page to load another bundled HTML page into the same WebView, so this
 * subclass needs the constructor that supplies the WebView.
 */
package com.elvevio.driver.delegate;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * WebView和Activity交互的类(权限抽离),提取被web页面调用的Native方法或者供Native调用web页面的js方法
 */

public class DetailWebviewDelegate extends BaseWebviewDelegate {

    public DetailWebviewDelegate(Context context, Handler handler, WebView webView) {
        super(context, handler, webView);
    }

    /**
     * 跳转到某个页面
     * @param url
     */
    @JavascriptInterface
    public void goOrderDetail(final String url) {
        this.mWebView.post(new Runnable() {
            @Override
            public void run() {
                DetailWebviewDelegate.this.mWebView.loadUrl("file:///android_asset/html/" + url);
            }
        });
    }
}
