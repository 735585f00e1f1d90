/*
 * On success, the result is rebuilt with the CryptoObject given to authenticate, which
 * Robolectric's prompt leaves out; the failure and error callbacks pass through unchanged.
 */
package com.sysara.equb.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's biometric prompt: Robolectric's own prompt, which on success also hands
 * back the CryptoObject that it was given, as the device does once the user has authenticated.
 */
@Implements(BiometricPrompt.class)
public class ShadowCryptoBiometricPrompt extends ShadowBiometricPrompt {
    @Implementation
    @Override
    protected void authenticate(
        CryptoObject crypto,
        CancellationSignal cancel,
        Executor executor,
        AuthenticationCallback callback
    ) {
        super.authenticate(crypto, cancel, executor, new AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(AuthenticationResult result) {
                callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
                    AuthenticationResult.class,
                    ClassParameter.from(CryptoObject.class, crypto),
                    ClassParameter.from(int.class, result.getAuthenticationType())
                ));
            }
        });
    }
}
