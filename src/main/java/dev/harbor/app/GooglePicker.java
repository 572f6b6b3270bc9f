/*
 * Asks Android's CredentialManager for a Google ID-token credential, built from the Google ID
 * library's raw bundle keys instead of its classes. Each path through pick ends in one call to
 * Result: token with the ID token, canceled when the user backs out, or browser with a reason for
 * anything else.
 */
package dev.harbor.app;

import android.app.Activity;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

/** Google's account sheet through Android's CredentialManager, asking for a Google ID token. */
final class GooglePicker {
    /**
     * The credential type requested, and checked again on the credential that comes back.
     */
    static final String TYPE = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    static final String P = "com.google.android.libraries.identity.googleid.";

    /**
     * Callbacks arrive on the activity's main executor, or at once from pick when the request
     * can't be made.
     */
    interface Result {
        void token(String idToken);
        void canceled();
        /** Anything that stops an account from being named on the sheet. */
        void browser(String why);
    }

    static void pick(Activity a, String webClient, String nonce, Result result) {
        CredentialManager cm = a.getSystemService(CredentialManager.class);
        // Devices without a CredentialManager service go straight to the fallback.
        if (cm == null) { result.browser("no credential manager"); return; }
        Bundle key = new Bundle();
        key.putString(P + "BUNDLE_KEY_SERVER_CLIENT_ID", webClient); // audience = the same client the authorization asks for
        key.putString(P + "BUNDLE_KEY_NONCE", nonce);
        // All Google accounts on the device are offered, not only ones that signed in before.
        key.putBoolean(P + "BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS", false);
        // Auto-select is off, so the user always chooses the account on the sheet.
        key.putBoolean(P + "BUNDLE_KEY_AUTO_SELECT_ENABLED", false);
        key.putBoolean(P + "BUNDLE_KEY_REQUEST_VERIFIED_PHONE_NUMBER", false);
        key.putStringArrayList(P + "BUNDLE_KEY_ID_TOKEN_DEPOSITION_SCOPES", null);
        key.putString(P + "BUNDLE_KEY_LINKED_SERVICE_ID", null);
        key.putBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", false);
        key.putInt("androidx.credentials.BUNDLE_KEY_TYPE_PRIORITY_VALUE", 2000);
        // The same bundle serves as request data and candidate query data; the system credential
        // provider is required.
        CredentialOption option = new CredentialOption.Builder(TYPE, key, key).setIsSystemProviderRequired(true).build();
        Bundle build = new Bundle();
        build.putBoolean("androidx.credentials.BUNDLE_KEY_PREFER_IDENTITY_DOC_UI", false);
        build.putBoolean("androidx.credentials.BUNDLE_KEY_PREFER_IMMEDIATELY_AVAILABLE_CREDENTIALS", false);
        GetCredentialRequest req = new GetCredentialRequest.Builder(build).addCredentialOption(option).build();
        try {
            // The cancellation signal is never triggered, so the request runs until the user or
            // the system ends it.
            cm.getCredential(a, req, new CancellationSignal(), a.getMainExecutor(),
                    new OutcomeReceiver<GetCredentialResponse, GetCredentialException>() {
                        public void onResult(GetCredentialResponse res) {
                            Credential c = res.getCredential();
                            // A credential of any other type, or missing one, counts as no token.
                            String token = c != null && TYPE.equals(c.getType())
                                    ? c.getData().getString(P + "BUNDLE_KEY_ID_TOKEN") : null;
                            if (token != null && !token.isEmpty()) result.token(token);
                            else result.browser("no ID token");
                        }
                        public void onError(GetCredentialException e) {
                            // Only the user-cancelled type maps to canceled; every other error
                            // type goes to browser with its message.
                            if ("android.credentials.GetCredentialException.TYPE_USER_CANCELED".equals(e.getType()))
                                result.canceled();
                            else result.browser(e.getType() + ": " + e.getMessage());
                        }
                    });
        } catch (Exception | LinkageError e) {
            result.browser(e.toString());
        }
    }
}
