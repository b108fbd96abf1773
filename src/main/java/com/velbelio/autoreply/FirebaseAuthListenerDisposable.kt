package com.velbelio.autoreply

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.auth.FirebaseAuth

public class FirebaseAuthListenerDisposable(
  private val auth: FirebaseAuth,
  private val listener: FirebaseAuth.AuthStateListener,
) : DisposableEffectResult {
  /**
   * Runs when the effect leaves composition, so auth changes stop reaching this listener.
   */
  public override fun dispose() {
    auth.removeAuthStateListener(listener)
  }
}
