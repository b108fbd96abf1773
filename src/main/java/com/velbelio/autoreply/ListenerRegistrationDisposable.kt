package com.velbelio.autoreply

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

public class ListenerRegistrationDisposable(
  private val registration: ListenerRegistration?,
) : DisposableEffectResult {
  /**
   * If the registration is null, no listener was attached and nothing is removed.
   */
  public override fun dispose() {
    registration?.remove()
  }
}
