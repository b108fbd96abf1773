// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served by any
// registry here). A plain local sign-in service: only the members the app calls. Signing in
// takes the user from the Google ID token's claims; nothing is verified against a server.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    /** The listener hears the current state at once, then every change. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        // The listener is called synchronously on the caller's thread, whereas Firebase delivers
        // auth state callbacks on the main thread.
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signOut() {
        changeUser(null)
    }

    /**
     * The returned Task is already complete, with currentUser set before return; Firebase's
     * sign-in completes later, after a server round trip.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = runCatching { userFromIdToken(credential.idToken.orEmpty()) }.getOrElse {
            return Tasks.forException(FirebaseAuthException("The supplied auth credential is malformed: ${it.message}"))
        }
        changeUser(user)
        return Tasks.forResult(AuthResult(user))
    }

    private fun changeUser(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    private fun userFromIdToken(idToken: String): FirebaseUser {
        val parts = idToken.split('.')
        require(parts.size == 3 && parts.all { it.isNotEmpty() }) { "the ID token is not header.payload.signature" }
        val claims = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
        val uid = claims.optString("sub")
        require(uid.isNotBlank()) { "the ID token has no subject" }
        return FirebaseUser(
            uid = uid,
            displayName = claims.optString("name").ifBlank { null },
            email = claims.optString("email").ifBlank { null },
            photoUrl = claims.optString("picture").ifBlank { null }?.let(Uri::parse)
        )
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser(
    val uid: String,
    val displayName: String?,
    val email: String?,
    val photoUrl: Uri?
)

class AuthResult(val user: FirebaseUser?)

class AuthCredential(val idToken: String?, val accessToken: String?)

class FirebaseAuthException(message: String) : Exception(message)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken, accessToken)
}
