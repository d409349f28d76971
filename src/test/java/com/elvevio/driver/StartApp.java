package com.elvevio.driver;

import static org.robolectric.Shadows.shadowOf;

import com.elvevio.driver.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test: Robolectric creates MyApplication from the manifest and launches
 * MainActivity, and this prints the page that its WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity loaded " + shadowOf(AppStartTest.webView(main)).getLastLoadedUrl());
    }
}
