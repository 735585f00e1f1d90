/*
 * These tests drive the KiyaAuth biometric methods through the bridge that BridgeTest starts fresh
 * for each test. The helpers post a call, complete the Robolectric biometric prompt and then read
 * the reply that follows it. The key store opened here is backed by the same static in-memory stub
 * keys that the app uses, so a test can look up or delete a credential's key by the alias
 * "kiya_biometric_" plus its id. registerBiometric leaves a key pending, and only
 * commitBiometricCredential makes it the active credential.
 */
package com.sysara.equb;

import static com.sysara.equb.AppStartTest.call;
import static com.sysara.equb.AppStartTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest extends BridgeTest {
    /**
     * The challenge is URL-safe Base64 without padding (15 characters, not a multiple of 4);
     * Base64.getUrlDecoder accepts that when assertSigned decodes it.
     */
    private static final String CHALLENGE = "Y2hhbGxlbmdlLTE";
    private KeyStore keyStore;

    @Before
    public void openKeyStore() throws Exception {
        // JUnit runs BridgeTest's startApp before this, so the stub provider is already registered
        // by AppStartTest.start and the keys have just been reset; load(null) is required before a
        // KeyStore can be queried.
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }

    /** Asks for a signature over CHALLENGE and lets the user's touch succeed. */
    private JSONObject signed(String method) throws Exception {
        // The reply only arrives once the prompt resolves, so the script returned here is ignored;
        // settle after the touch picks up the real answer.
        call(bridge, method, "{\"challenge\":\"" + CHALLENGE + "\"}");
        // The crypto prompt stub hands the CryptoObject back on success, so the plugin can sign
        // with the prompted key.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        return payload(settle(bridge)).getJSONObject("data");
    }

    /** Registers and commits a key; returns the registration reply. */
    private JSONObject activated() throws Exception {
        JSONObject registration = signed("registerBiometric");
        // data throws if the reply carries an error instead of data, so a refused commit fails
        // whichever test called this.
        data("commitBiometricCredential", "{\"credentialId\":\"" + registration.getString("credentialId") + "\"}");
        return registration;
    }

    private String activate() throws Exception {
        return activated().getString("credentialId");
    }

    /**
     * The public key is read as Base64url X.509 SubjectPublicKeyInfo, and the signature is checked
     * over the decoded challenge bytes, not over the challenge string.
     */
    private static void assertSigned(JSONObject reply, String publicKey) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKey))));
        verifier.update(Base64.getUrlDecoder().decode(CHALLENGE));
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(reply.getString("signature"))));
    }

    @Test
    public void availabilityFollowsStrongBiometrics() throws Exception {
        ShadowBiometricManager biometrics = Shadow.extract(bridge.getContext().getSystemService(BiometricManager.class));
        // This is an exact string comparison, so it also fixes the key order and requires that no
        // message field appears while biometrics are available.
        assertEquals("{\"biometricAvailable\":true,\"passkeyAvailable\":true}", data("getAvailability", "{}").toString());
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertEquals("Add a fingerprint or face unlock in Android Settings first.",
            data("getAvailability", "{}").getString("biometricMessage"));
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
        assertEquals("This device does not have supported biometric hardware.",
            data("getAvailability", "{}").getString("biometricMessage"));
    }

    @Test
    public void registerBiometricSignsTheChallengeWithAPendingKey() throws Exception {
        JSONObject reply = signed("registerBiometric");
        assertEquals(48, reply.getString("credentialId").length());
        assertFalse(reply.getString("deviceName").isEmpty());
        assertSigned(reply, reply.getString("publicKey"));
        // A key that is only pending does not count as set up, so the reply is an empty object.
        assertEquals(0, data("getBiometricCredential", "{}").length());
    }

    @Test
    public void commitBiometricCredentialActivatesThePendingKey() throws Exception {
        String id = signed("registerBiometric").getString("credentialId");
        assertTrue(data("commitBiometricCredential", "{\"credentialId\":\"" + id + "\"}").getBoolean("committed"));
        assertEquals(id, data("getBiometricCredential", "{}").getString("credentialId"));
    }

    @Test
    public void getBiometricCredentialDropsAnIdWhoseKeyIsGone() throws Exception {
        // Deleting the key behind the app's back stands in for the device dropping it; the next
        // lookup must forget the stored id as well.
        keyStore.deleteEntry("kiya_biometric_" + activate());
        assertEquals(0, data("getBiometricCredential", "{}").length());
        // An empty preferences file shows that the stale id was removed, not just hidden from the
        // reply.
        assertTrue(bridge.getContext().getSharedPreferences("kiya_secure_auth", 0).getAll().isEmpty());
    }

    @Test
    public void authenticateBiometricSignsWithTheActiveKey() throws Exception {
        JSONObject registration = activated();
        JSONObject reply = signed("authenticateBiometric");
        assertEquals(registration.getString("credentialId"), reply.getString("credentialId"));
        assertSigned(reply, registration.getString("publicKey"));
    }

    @Test
    public void clearBiometricCredentialRemovesActiveAndPendingKeys() throws Exception {
        String active = activate();
        String pending = signed("registerBiometric").getString("credentialId");
        assertTrue(data("clearBiometricCredential", "{}").getBoolean("cleared"));
        assertEquals(0, data("getBiometricCredential", "{}").length());
        assertFalse(keyStore.containsAlias("kiya_biometric_" + active));
        assertFalse(keyStore.containsAlias("kiya_biometric_" + pending));
    }

    @Test
    public void challengeAndSetupAreCheckedBeforeAnyPrompt() throws Exception {
        // An empty challenge is refused the same way as a missing one.
        assertEquals("A registration challenge is required.", error("registerBiometric", "{\"challenge\":\"\"}"));
        // With no active credential, authentication is refused before any prompt is shown.
        assertEquals("Biometric login is not set up on this device.",
            error("authenticateBiometric", "{\"challenge\":\"" + CHALLENGE + "\"}"));
        // A null current prompt proves that neither refused call reached the biometric prompt.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        activate();
        // With a credential active, a missing challenge is still refused before prompting.
        assertEquals("An authentication challenge is required.", error("authenticateBiometric", "{}"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void commitRefusesAnIdThatIsNotPending() throws Exception {
        String id = activate();
        assertEquals("The biometric credential is not pending confirmation.",
            error("commitBiometricCredential", "{\"credentialId\":\"" + id + "\"}"));
    }

    @Test
    public void aFailedTouchKeepsThePromptAndAnErrorRejectsWithNothingPending() throws Exception {
        // This keeps the script that was current after posting, so the test can show that a failed
        // touch posts nothing new.
        String before = call(bridge, "registerBiometric", "{\"challenge\":\"" + CHALLENGE + "\"}");
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertEquals(before, settle(bridge));
        // An error from the prompt ends the call as a rejection that carries the prompt's own
        // message text.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts.");
        assertEquals("Too many attempts.", payload(settle(bridge)).getJSONObject("error").getString("message"));
        // A rejected registration leaves no pending id stored.
        assertTrue(bridge.getContext().getSharedPreferences("kiya_secure_auth", 0).getAll().isEmpty());
    }

    @Test
    public void newKeysReplaceTheEarlierPendingAndActiveKeys() throws Exception {
        // This first key is left pending; the next registration inside activate must delete it.
        String first = signed("registerBiometric").getString("credentialId");
        String second = activate();
        assertFalse(keyStore.containsAlias("kiya_biometric_" + first));
        // Activating a third key must delete the second, which was the active one.
        String third = activate();
        assertFalse(keyStore.containsAlias("kiya_biometric_" + second));
        assertTrue(keyStore.containsAlias("kiya_biometric_" + third));
    }
}
