/*
 * Exposes biometric device-key login and passkey sign-in to a Capacitor web layer. Biometric
 * registration creates an EC P-256 signing key in the Android Keystore under a random credential
 * id, signs the server challenge behind a strong-biometric prompt, returns the signature and
 * public key, and records the id as pending. The id becomes active only when
 * commitBiometricCredential is called with it, and authenticateBiometric then signs new challenges
 * with that key through the same prompt path. Shared preferences hold the active and pending ids,
 * and each key's alias is the prefix plus its id. The passkey methods pass JSON options to
 * Credential Manager and return its JSON unchanged.
 */
package com.sysara.equb;

import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Registered under the name KiyaAuth, which is the name the web layer uses to call these methods;
 * each method ends by resolving or rejecting its call.
 */
@CapacitorPlugin(name = "KiyaAuth")
public class KiyaAuthPlugin extends Plugin {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String PREFS = "kiya_secure_auth";
    /**
     * A credential's Keystore alias is this prefix followed by its Base64url id, so an id read
     * from preferences leads straight to its key.
     */
    private static final String KEY_ALIAS_PREFIX = "kiya_biometric_";
    /**
     * Preference key for the active credential id; only commitBiometricCredential sets it.
     */
    private static final String PREF_CREDENTIAL_ID = "biometric_credential_id";
    /**
     * Preference key for an id whose key has produced one registration signature but has not been
     * confirmed yet.
     */
    private static final String PREF_PENDING_CREDENTIAL_ID = "pending_biometric_credential_id";

    private Executor mainExecutor() {
        return ContextCompat.getMainExecutor(getContext());
    }

    /**
     * Uses URL-safe Base64 with no padding or line breaks, the same flags decode uses, so ids,
     * signatures, public keys and incoming challenges all share one encoding.
     */
    private String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private byte[] decode(String value) {
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Returns null when nothing has been committed, and callers treat null as biometric login not
     * being set up.
     */
    private String localCredentialId() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_CREDENTIAL_ID, null);
    }

    private String pendingCredentialId() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_PENDING_CREDENTIAL_ID, null);
    }

    /**
     * Uses apply, which writes in the background, unlike the blocking commit used when the active
     * id changes.
     */
    private void savePendingCredentialId(String credentialId) {
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_PENDING_CREDENTIAL_ID, credentialId)
            .apply();
    }

    /**
     * Does nothing for a null id or an alias that is already gone, so a reset still works when
     * only one of the two ids exists.
     */
    private void deleteCredentialAlias(KeyStore keyStore, String credentialId) throws Exception {
        if (credentialId == null) {
            return;
        }
        String alias = KEY_ALIAS_PREFIX + credentialId;
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias);
        }
    }

    @PluginMethod
    public void getAvailability(PluginCall call) {
        // Only strong biometrics count, which matches the authenticator the prompt and the keys
        // require.
        BiometricManager biometricManager = BiometricManager.from(getContext());
        int biometricState = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        );

        JSObject response = new JSObject();
        response.put("biometricAvailable", biometricState == BiometricManager.BIOMETRIC_SUCCESS);
        // Passkey availability depends only on the SDK level being Android P or later, not on the
        // biometric result.
        response.put("passkeyAvailable", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);

        if (biometricState != BiometricManager.BIOMETRIC_SUCCESS) {
            String message;
            if (biometricState == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                message = "Add a fingerprint or face unlock in Android Settings first.";
            } else if (biometricState == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                message = "This device does not have supported biometric hardware.";
            } else {
                message = "Strong biometric authentication is unavailable on this device.";
            }
            response.put("biometricMessage", message);
        }

        call.resolve(response);
    }

    /**
     * Resolves with credentialId only while its Keystore alias still exists, and otherwise
     * resolves an empty object.
     */
    @PluginMethod
    public void getBiometricCredential(PluginCall call) {
        try {
            JSObject response = new JSObject();
            String credentialId = localCredentialId();
            if (credentialId != null) {
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
                keyStore.load(null);
                if (keyStore.containsAlias(KEY_ALIAS_PREFIX + credentialId)) {
                    response.put("credentialId", credentialId);
                } else {
                    // The active id points at a key that no longer exists, so it is removed to
                    // keep later calls from using a dead id.
                    getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .remove(PREF_CREDENTIAL_ID)
                        .commit();
                }
            }
            call.resolve(response);
        } catch (Exception error) {
            call.reject("Unable to inspect biometric login on this device.", error);
        }
    }

    @PluginMethod
    public void clearBiometricCredential(PluginCall call) {
        try {
            // Deletes both the active and the pending key before removing both ids, so no orphaned
            // key is left behind.
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            keyStore.load(null);
            deleteCredentialAlias(keyStore, localCredentialId());
            deleteCredentialAlias(keyStore, pendingCredentialId());

            boolean cleared = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(PREF_CREDENTIAL_ID)
                .remove(PREF_PENDING_CREDENTIAL_ID)
                .commit();

            // A false result from commit means the preference write did not persist, which is
            // reported as a failed reset even though the keys are already deleted.
            if (!cleared) {
                call.reject("Unable to reset biometric login on this device.");
                return;
            }

            JSObject response = new JSObject();
            response.put("cleared", true);
            call.resolve(response);
        } catch (Exception error) {
            call.reject("Unable to reset biometric login on this device.", error);
        }
    }

    @PluginMethod
    public void registerBiometric(PluginCall call) {
        String challenge = call.getString("challenge");
        if (challenge == null || challenge.isEmpty()) {
            call.reject("A registration challenge is required.");
            return;
        }

        // Key creation and the prompt run on the UI thread, where promptForSignature builds the
        // BiometricPrompt against the activity.
        getActivity().runOnUiThread(() -> {
            try {
                String previousPendingCredential = pendingCredentialId();
                // The id is the Base64url form of the UUID's text bytes: 36 characters give 36
                // bytes, which encode to 48 characters.
                String credentialId = encode(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                String alias = KEY_ALIAS_PREFIX + credentialId;
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
                keyStore.load(null);
                // An earlier registration that was never committed leaves a pending key, and that
                // key is dropped here before the new one is made.
                if (previousPendingCredential != null) {
                    keyStore.deleteEntry(KEY_ALIAS_PREFIX + previousPendingCredential);
                }

                KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    KEYSTORE
                );
                // The key can only sign, uses P-256 with SHA-256, and cannot be used until the
                // user authenticates.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_SIGN
                )
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On Android N and later, enrolling a new biometric makes the key unusable.
                    builder.setInvalidatedByBiometricEnrollment(true);
                }
                // Require a fresh strong-biometric unlock for every signature
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    builder.setUserAuthenticationParameters(
                        0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG
                    );
                } else {
                    // Before Android R, a negative duration makes every use of the key need its
                    // own authentication.
                    builder.setUserAuthenticationValidityDurationSeconds(-1);
                }

                generator.initialize(builder.build());
                generator.generateKeyPair();

                Signature signature = Signature.getInstance("SHA256withECDSA");
                // The Android Keystore takes a null password. The Signature is initialized here,
                // before the prompt, because the prompt's CryptoObject must wrap an initialized
                // instance for the biometric check to unlock.
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
                signature.initSign(privateKey);
                promptForSignature(call, credentialId, challenge, signature, true);
            } catch (Exception error) {
                call.reject("Unable to create the biometric device key.", error);
            }
        });
    }

    @PluginMethod
    public void authenticateBiometric(PluginCall call) {
        String challenge = call.getString("challenge");
        String credentialId = localCredentialId();
        // The setup check runs before the challenge check, so a device with no committed
        // credential reports that first.
        if (credentialId == null) {
            call.reject("Biometric login is not set up on this device.");
            return;
        }
        if (challenge == null || challenge.isEmpty()) {
            call.reject("An authentication challenge is required.");
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
                keyStore.load(null);
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(
                    KEY_ALIAS_PREFIX + credentialId,
                    null
                );
                // A null key means the alias no longer exists, so the user has to register again.
                if (privateKey == null) {
                    call.reject("The biometric key is no longer available. Set it up again.");
                    return;
                }

                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(privateKey);
                promptForSignature(call, credentialId, challenge, signature, false);
            } catch (Exception error) {
                call.reject("Unable to access the biometric device key.", error);
            }
        });
    }

    /**
     * Shows a strong-biometric prompt bound to the given Signature and, once the user
     * authenticates, signs the decoded challenge with the unlocked instance. For registration it
     * also returns the public key and device name and stores the id as pending, which registration
     * needs before commitBiometricCredential will accept it.
     */
    private void promptForSignature(
        PluginCall call,
        String credentialId,
        String challenge,
        Signature signature,
        boolean registration
    ) {
        BiometricPrompt prompt = new BiometricPrompt(
            getActivity(),
            mainExecutor(),
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Every prompt error rejects with the system's message, and this includes the
                    // user pressing Cancel.
                    call.reject(errString.toString());
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    try {
                        Signature unlockedSignature = result.getCryptoObject() == null
                            ? null
                            : result.getCryptoObject().getSignature();
                        // The signature is used only through the CryptoObject the prompt returns,
                        // because that instance is the one the successful authentication unlocked.
                        if (unlockedSignature == null) {
                            call.reject("Android did not return an unlocked biometric key.");
                            return;
                        }
                        // The challenge must be Base64url; malformed input makes decode throw, and
                        // the catch below turns that into a rejection.
                        unlockedSignature.update(decode(challenge));

                        JSObject response = new JSObject();
                        response.put("credentialId", credentialId);
                        response.put("signature", encode(unlockedSignature.sign()));

                        if (registration) {
                            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
                            keyStore.load(null);
                            // The public key is read from the certificate the Keystore keeps with
                            // the pair, and getEncoded gives its X.509 SubjectPublicKeyInfo bytes.
                            byte[] publicKey = keyStore.getCertificate(
                                KEY_ALIAS_PREFIX + credentialId
                            ).getPublicKey().getEncoded();
                            // The parsed key is thrown away: this step only checks that the bytes
                            // decode as an EC public key, so a bad encoding fails before anything
                            // is returned.
                            KeyFactory.getInstance("EC").generatePublic(
                                new X509EncodedKeySpec(publicKey)
                            );
                            response.put("publicKey", encode(publicKey));
                            response.put("deviceName", (Build.MANUFACTURER + " " + Build.MODEL).trim());
                            // The id is stored as pending only after a signature has been made,
                            // and the web layer must send it back to commitBiometricCredential to
                            // make it active.
                            savePendingCredentialId(credentialId);
                        }

                        call.resolve(response);
                    } catch (Exception error) {
                        call.reject("Biometric signature could not be created.", error);
                    }
                }
            }
        );

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(registration ? "Enable biometric login" : "Sign in to Kiya Equb")
            .setSubtitle("Confirm your identity with fingerprint or face unlock")
            .setNegativeButtonText("Cancel")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
            .build();

        prompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(signature));
    }

    @PluginMethod
    public void commitBiometricCredential(PluginCall call) {
        String credentialId = call.getString("credentialId");
        String pendingCredential = pendingCredentialId();
        // The id must match the pending id exactly, so an old or made-up id cannot become active,
        // and commit also fails when nothing is pending.
        if (credentialId == null || !credentialId.equals(pendingCredential)) {
            call.reject("The biometric credential is not pending confirmation.");
            return;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_ALIAS_PREFIX + credentialId)) {
                call.reject("The new biometric key is no longer available.");
                return;
            }

            String previousCredential = localCredentialId();
            // The old active key is deleted only when it is a different key, so committing the
            // same id twice keeps its key.
            if (previousCredential != null && !previousCredential.equals(credentialId)) {
                keyStore.deleteEntry(KEY_ALIAS_PREFIX + previousCredential);
            }

            // Sets the new active id and clears the pending one in a single synchronous edit, and
            // its return value is not checked.
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_CREDENTIAL_ID, credentialId)
                .remove(PREF_PENDING_CREDENTIAL_ID)
                .commit();

            JSObject response = new JSObject();
            response.put("committed", true);
            call.resolve(response);
        } catch (Exception error) {
            call.reject("Unable to activate biometric login on this device.", error);
        }
    }

    @PluginMethod
    public void createPasskey(PluginCall call) {
        // The options are WebAuthn creation JSON, passed to Credential Manager unchanged.
        String requestJson = call.getString("options");
        if (requestJson == null || requestJson.isEmpty()) {
            call.reject("Passkey registration options are required.");
            return;
        }

        CreateCredentialRequest request = new CreatePublicKeyCredentialRequest(requestJson);
        CredentialManager manager = CredentialManager.create(getContext());
        manager.createCredentialAsync(
            getActivity(),
            request,
            new CancellationSignal(),
            mainExecutor(),
            new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                @Override
                public void onResult(CreateCredentialResponse result) {
                    // Only a public-key creation response is accepted; the resolved value is the
                    // registration JSON as a string for the server to verify.
                    if (!(result instanceof CreatePublicKeyCredentialResponse)) {
                        call.reject("Android returned an unsupported passkey response.");
                        return;
                    }
                    JSObject response = new JSObject();
                    response.put(
                        "response",
                        ((CreatePublicKeyCredentialResponse) result).getRegistrationResponseJson()
                    );
                    call.resolve(response);
                }

                @Override
                public void onError(CreateCredentialException error) {
                    // Some exceptions have no message, so a fixed text is used to keep the
                    // rejection readable.
                    call.reject(error.getMessage() == null ? "Passkey creation failed." : error.getMessage());
                }
            }
        );
    }

    @PluginMethod
    public void authenticatePasskey(PluginCall call) {
        String requestJson = call.getString("options");
        if (requestJson == null || requestJson.isEmpty()) {
            call.reject("Passkey authentication options are required.");
            return;
        }

        // The request contains just one option, a public-key credential built from the given JSON,
        // so a PublicKeyCredential is the only credential type accepted.
        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(new GetPublicKeyCredentialOption(requestJson))
            .build();
        CredentialManager manager = CredentialManager.create(getContext());
        manager.getCredentialAsync(
            getActivity(),
            request,
            new CancellationSignal(),
            mainExecutor(),
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse result) {
                    Credential credential = result.getCredential();
                    if (!(credential instanceof PublicKeyCredential)) {
                        call.reject("Android returned an unsupported credential.");
                        return;
                    }
                    JSObject response = new JSObject();
                    response.put(
                        "response",
                        ((PublicKeyCredential) credential).getAuthenticationResponseJson()
                    );
                    call.resolve(response);
                }

                @Override
                public void onError(GetCredentialException error) {
                    // Falls back to a fixed text when the exception has no message, the same way
                    // passkey creation does.
                    call.reject(error.getMessage() == null ? "Passkey sign-in failed." : error.getMessage());
                }
            }
        );
    }
}
