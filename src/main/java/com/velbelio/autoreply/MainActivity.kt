/*
 * Shows the Compose UI inside FirebaseAuthGate and AutoReplyApp, passing both whether this app is
 * an enabled notification listener. The flag is re-read on every resume, so returning from system
 * settings recomposes the UI with the new value.
 */
package com.velbelio.autoreply

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a value set in onResume recomposes the content set up in onCreate.
     */
    private var notificationAccessGranted by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MaterialTheme {
                FirebaseAuthGate(
                    notificationAccessGranted = notificationAccessGranted,
                ) {
                    AutoReplyApp(
                        notificationAccessGranted = notificationAccessGranted,
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // True only when this app's own package is in the system's list of enabled listeners.
        notificationAccessGranted = NotificationManagerCompat
            .getEnabledListenerPackages(this)
            .contains(packageName)
    }

}
