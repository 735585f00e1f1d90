package com.sysara.equb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.sysara.equb.stubs.AndroidKeyStoreProvider;

import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part: starts MainActivity as the device would and talks to KiyaAuth the way the web
 * layer does, through the object that the bridge registers on its WebView as "androidBridge".
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    public static Bridge start() {
        // The device installs its keystore provider when the process starts.
        Security.addProvider(new AndroidKeyStoreProvider());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    /** Posts a message as the web layer does and returns the last script run on the WebView. */
    public static String call(Bridge bridge, String method, String options) throws InterruptedException {
        WebView webView = bridge.getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"1\",\"pluginId\":\"KiyaAuth\",\"methodName\":\"" + method + "\",\"options\":" + options + "}"
        );
        return settle(bridge);
    }

    /** Waits for the plugin thread, then runs what it posted to the main thread. */
    public static String settle(Bridge bridge) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        bridge.execute(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void startsAndAnswersGetAvailability() throws Exception {
        String reply = call(start(), "getAvailability", "{}");
        System.out.println(reply);
        assertTrue(reply, reply.contains("\"biometricAvailable\""));
    }
}
