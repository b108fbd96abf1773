/*
 * Wraps an auth state listener so that a Compose DisposableEffect removes it from FirebaseAuth
 * when disposed.
 */
package com.velbelio.autoreply

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.auth.FirebaseAuth

class FirebaseAuthListenerDisposable(
    private val auth: FirebaseAuth,
    private val listener: FirebaseAuth.AuthStateListener,
) : DisposableEffectResult {
    override fun dispose() {
        auth.removeAuthStateListener(listener)
    }
}
