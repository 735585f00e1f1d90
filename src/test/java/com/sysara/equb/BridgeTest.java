package com.sysara.equb;

import static com.sysara.equb.AppStartTest.call;

import com.getcapacitor.Bridge;
import com.sysara.equb.stubs.AndroidKeyStoreProvider;
import com.sysara.equb.stubs.ShadowCredentialManager;

import org.json.JSONObject;
import org.junit.Before;

/** Starts the app on a fresh device for each test and reads the bridge's replies. */
public abstract class BridgeTest {
    protected Bridge bridge;

    @Before
    public void startApp() {
        AndroidKeyStoreProvider.reset();
        ShadowCredentialManager.reset();
        bridge = AppStartTest.start();
    }

    /** The payload of the last script that the bridge ran on the WebView. */
    protected static JSONObject payload(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    protected JSONObject data(String method, String options) throws Exception {
        return payload(call(bridge, method, options)).getJSONObject("data");
    }

    protected String error(String method, String options) throws Exception {
        return payload(call(bridge, method, options)).getJSONObject("error").getString("message");
    }
}
