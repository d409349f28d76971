/*
 * Robolectric tests of start-up and the web bridge: a fresh install opens the login page, asks for
 * location and call permission and ends up starting LocationService; a stored driver value opens
 * the home page, whose bridge methods start DetailActivity with relative page paths; and the
 * hotline and call methods open the dialer.
 */
package com.elvevio.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elvevio.driver.activity.DetailActivity;
import com.elvevio.driver.activity.MainActivity;
import com.elvevio.driver.delegate.BaseWebviewDelegate;
import com.elvevio.driver.delegate.DetailWebviewDelegate;
import com.elvevio.driver.delegate.MainWebviewDelegate;
import com.elvevio.driver.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setUpWebView makes the WebView the content view, so it is the first child of
     * android.R.id.content.
     */
    static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void freshInstallOpensLoginAndKeepsTrackingAlive() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/html/driver/login.html", shadowOf(webView(main)).getLastLoadedUrl());
        // Both permissions are requested because nothing is granted in a fresh Robolectric app.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // goService checks 10 s after the start on its own timer
        Waiting.until(() -> shadowOf(app).peekNextStartedService() != null, 15000);
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void storedDriverOpensHomeAndBridgeOpensDetailPages() {
        // Saves a driverUuid value before MainActivity reads it in onCreate, so the home page
        // opens.
        new BaseWebviewDelegate(app).setCookie("driverUuid", "D1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/html/driver/index.html", shadowOf(webView(main)).getLastLoadedUrl());

        // Fetches the exact object MainActivity registered under the bridge name.
        MainWebviewDelegate bridge = (MainWebviewDelegate) shadowOf(webView(main)).getJavascriptInterface(MainActivity.JS_BRIDGE);
        bridge.bid();
        // Each bridge call starts an activity whose url extra is a path relative to the page root.
        assertEquals("driver/bid/bid_list.html", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        bridge.order();
        assertEquals("driver/order/order_list.html", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        bridge.bill("driver/order/bill.html");
        assertEquals("driver/order/bill.html", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        bridge.goOrderDetail("driver/order/order_list.html");
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());

        // Starting DetailActivity with that intent checks that the path is loaded under
        // Const.URL_PREFIX.
        DetailActivity page = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        assertEquals("file:///android_asset/html/driver/order/order_list.html", shadowOf(webView(page)).getLastLoadedUrl());
        DetailWebviewDelegate detailBridge = (DetailWebviewDelegate) shadowOf(webView(page)).getJavascriptInterface(MainActivity.JS_BRIDGE);
        // From a detail page the call loads the new path in the same WebView.
        detailBridge.goOrderDetail("driver/bid/bid_list.html");
        // The load happens on the main looper, so the looper is idled before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("file:///android_asset/html/driver/bid/bid_list.html", shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void dialsTheHotlineWithoutTheCallPermission() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainWebviewDelegate bridge = new MainWebviewDelegate(main);
        shadowOf(main).getNextStartedActivity(); // the permission request
        // tel() dials a fixed hotline number.
        bridge.tel();
        assertEquals(Uri.parse("tel:55501234"), shadowOf(main).getNextStartedActivity().getData());
        bridge.call("55509876");
        Intent dial = shadowOf(main).getNextStartedActivity();
        // ACTION_DIAL only fills in the dialer, so no CALL_PHONE grant is needed.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:55509876"), dial.getData());
    }
}
