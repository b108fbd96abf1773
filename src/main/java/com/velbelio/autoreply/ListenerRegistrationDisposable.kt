/*
 * Lets a Compose DisposableEffect remove a Firestore listener on disposal; a null registration
 * makes disposal do nothing.
 */
package com.velbelio.autoreply

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class ListenerRegistrationDisposable(
    private val registration: ListenerRegistration?,
) : DisposableEffectResult {
    override fun dispose() {
        registration?.remove()
    }
}
