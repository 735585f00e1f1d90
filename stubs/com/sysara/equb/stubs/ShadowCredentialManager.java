/*
 * One credential id is kept per relying-party id in a static map until reset, and a second create
 * for the same rp id replaces the first. Unlike a real provider, it makes no key pair, and its
 * responses hold only id, rawId, type and clientDataJSON, with no attestation, authenticator data
 * or signature. The cancellation signal is ignored.
 */
package com.sysara.equb.stubs;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's passkey provider behind the framework's CredentialManager, which never
 * answers under Robolectric. Creating a passkey makes a credential id and remembers it for the
 * request's relying party; signing in answers with the id remembered for the request's rpId. Both
 * answers carry the request's challenge in their client data. It makes no keys and signs nothing.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private static final String REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON";
    private static final Map<String, String> PASSKEYS = new ConcurrentHashMap<>();

    /** Forgets every passkey, as a fresh device would. */
    public static void reset() {
        PASSKEYS.clear();
    }

    private static String base64url(String value) {
        return Base64.encodeToString(
            value.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
        );
    }

    /** A public-key credential in the JSON form that WebAuthn servers read. */
    private static String credentialJson(String id, String ceremony, String challenge) throws JSONException {
        JSONObject clientData = new JSONObject().put("type", ceremony).put("challenge", challenge);
        return new JSONObject()
            .put("id", id)
            .put("rawId", id)
            .put("type", "public-key")
            .put("response", new JSONObject().put("clientDataJSON", base64url(clientData.toString())))
            .toString();
    }

    @Implementation
    protected void createCredential(
        Context context,
        CreateCredentialRequest request,
        CancellationSignal cancel,
        Executor executor,
        OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> receiver
    ) {
        executor.execute(() -> {
            try {
                JSONObject options = new JSONObject(request.getCredentialData().getString(REQUEST_JSON));
                String id = base64url(UUID.randomUUID().toString());
                PASSKEYS.put(options.getJSONObject("rp").getString("id"), id);
                Bundle data = new Bundle();
                data.putString(
                    "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON",
                    credentialJson(id, "webauthn.create", options.getString("challenge"))
                );
                receiver.onResult(new CreateCredentialResponse(data));
            } catch (JSONException error) {
                receiver.onError(new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, error.getMessage()));
            }
        });
    }

    @Implementation
    protected void getCredential(
        Context context,
        GetCredentialRequest request,
        CancellationSignal cancel,
        Executor executor,
        OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver
    ) {
        executor.execute(() -> {
            try {
                // Sign-in ignores allowCredentials and never asks the user; it answers with the id
                // of the first option whose rpId has one, or else fails with a no-credential
                // error.
                for (CredentialOption option : request.getCredentialOptions()) {
                    JSONObject options = new JSONObject(option.getCredentialRetrievalData().getString(REQUEST_JSON));
                    String id = PASSKEYS.get(options.getString("rpId"));
                    if (id != null) {
                        Bundle data = new Bundle();
                        data.putString(
                            "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON",
                            credentialJson(id, "webauthn.get", options.getString("challenge"))
                        );
                        receiver.onResult(new GetCredentialResponse(
                            new Credential("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", data)
                        ));
                        return;
                    }
                }
                receiver.onError(new GetCredentialException(
                    GetCredentialException.TYPE_NO_CREDENTIAL,
                    "No passkey is saved for this site."
                ));
            } catch (JSONException error) {
                receiver.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, error.getMessage()));
            }
        });
    }
}
