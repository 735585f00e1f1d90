package com.sysara.equb;

import static com.sysara.equb.AppStartTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
    private Bridge bridge;

    @Before
    public void start() {
        bridge = AppStartTest.start();
    }

    private String reply(String method, String options) throws InterruptedException {
        return call(bridge, method, options);
    }

    @Test
    public void availabilityFollowsStrongBiometrics() throws Exception {
        ShadowBiometricManager biometrics = Shadow.extract(bridge.getContext().getSystemService(BiometricManager.class));
        assertTrue(reply("getAvailability", "{}").contains("\"data\":{\"biometricAvailable\":true,\"passkeyAvailable\":true}"));
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertTrue(reply("getAvailability", "{}").contains("\"biometricAvailable\":false,\"passkeyAvailable\":true,"
            + "\"biometricMessage\":\"Add a fingerprint or face unlock in Android Settings first.\""));
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
        assertTrue(reply("getAvailability", "{}").contains("\"biometricMessage\":\"This device does not have supported biometric hardware.\""));
    }
}
