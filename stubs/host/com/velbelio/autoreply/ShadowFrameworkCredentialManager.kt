// Stand-in for the device's account picker: a Robolectric shadow of the framework's
// android.credentials.CredentialManager (API 34+), which Robolectric 4.18.1 does not answer.
// It answers with a Google ID token for a made-up account, so the app's real androidx.credentials
// + googleid + sign-in path runs. Used by the start (AppStart) and the tests.
package com.velbelio.autoreply

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Base64
import java.util.concurrent.Executor

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowFrameworkCredentialManager {
    companion object {
        /** The claims of the account the picker returns; null answers as a user who cancels. */
        @JvmStatic
        var claims: Map<String, String>? = madeUpAccount()

        @JvmStatic
        fun madeUpAccount(uid: String = "demo-${System.nanoTime()}") = mapOf(
            "sub" to uid,
            "name" to "Ana Demo",
            "email" to "ana.demo@example.com",
        )

        /** An unsigned ID token shaped header.payload.signature, as googleid and the sign-in expect. */
        @JvmStatic
        fun idToken(claims: Map<String, String>): String {
            val encode = { text: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray()) }
            return encode("""{"alg":"none","typ":"JWT"}""") + "." + encode(JSONObject(claims).toString()) + ".c2lnbmF0dXJl"
        }
    }

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        // The request and the cancellation signal are ignored: no chooser is shown and the same
        // account returns whatever the request asks, whereas the real service shows the user a
        // picker and honours cancellation.
        val account = claims
        executor.execute {
            if (account == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "canceled"))
            } else {
                val google = GoogleIdTokenCredential.Builder()
                    .setId(account["email"].orEmpty())
                    .setIdToken(idToken(account))
                    .build()
                callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
            }
        }
    }
}
