/*
 * These tests exercise createPasskey and authenticatePasskey through the bridge against
 * ShadowCredentialManager. That stub keeps one passkey id per relying-party id, and BridgeTest
 * resets it before each test. Sign-in succeeds only after a passkey was created for the same rp
 * id; both CREATION and REQUEST use "equb.test". Each reply holds the WebAuthn credential as a
 * JSON string under "response".
 */
package com.sysara.equb;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasskeyTest extends BridgeTest {
    private static final String CREATION = "{\"challenge\":\"Y3JlYXRl\",\"rp\":{\"id\":\"equb.test\",\"name\":\"Equb\"},"
        + "\"user\":{\"id\":\"dXNlcg\",\"name\":\"abebe\",\"displayName\":\"Abebe\"},"
        + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}";
    private static final String REQUEST = "{\"challenge\":\"c2lnbi1pbg\",\"rpId\":\"equb.test\"}";

    /**
     * The WebAuthn options go to the plugin as a JSON string under "options", not as a nested
     * object.
     */
    private static String options(String json) throws Exception {
        return new JSONObject().put("options", json).toString();
    }

    /** The WebAuthn credential in a reply, after checking that it carries the given challenge. */
    private static JSONObject credential(JSONObject reply, String challenge) throws Exception {
        JSONObject credential = new JSONObject(reply.getString("response"));
        // clientDataJSON is URL-safe Base64, and its challenge must echo the one sent in the
        // request options.
        String clientData = new String(Base64.decode(
            credential.getJSONObject("response").getString("clientDataJSON"), Base64.URL_SAFE));
        assertEquals(challenge, new JSONObject(clientData).getString("challenge"));
        return credential;
    }

    @Test
    public void createPasskeyReturnsTheRegistration() throws Exception {
        JSONObject created = credential(data("createPasskey", options(CREATION)), "Y3JlYXRl");
        // The stub writes the same value to id and rawId.
        assertEquals(created.getString("id"), created.getString("rawId"));
    }

    @Test
    public void authenticatePasskeyAnswersWithTheCreatedPasskey() throws Exception {
        String id = credential(data("createPasskey", options(CREATION)), "Y3JlYXRl").getString("id");
        assertEquals(id, credential(data("authenticatePasskey", options(REQUEST)), "c2lnbi1pbg").getString("id"));
    }

    @Test
    public void emptyOptionsAreRefusedBeforeCredentialManager() throws Exception {
        // An empty options string and a missing options key are both refused before
        // CredentialManager is called.
        assertEquals("Passkey registration options are required.", error("createPasskey", options("")));
        assertEquals("Passkey authentication options are required.", error("authenticatePasskey", "{}"));
    }

    @Test
    public void authenticatePasskeyWithoutAPasskeyRejectsWithTheProvidersMessage() throws Exception {
        // The provider's no-credential message reaches the web layer unchanged as the rejection
        // message.
        assertEquals("No passkey is saved for this site.", error("authenticatePasskey", options(REQUEST)));
    }
}
