/*
 * Gates the app's content behind a Google sign-in through Firebase Auth and a per-user access
 * quota served by UsageQuotaManager. FirebaseAuthGate holds the signed-in user and the latest
 * UsageQuota as Compose state. An auth listener updates the user, and each new user id restarts
 * both the quota observer and a one-shot ensureUserDocument call. From that state it picks, in
 * order, the Google login screen, a loading spinner, the wrapped content or the trial-expired
 * screen. GoogleLoginScreen only signs in to Firebase, and the gate notices the new user through
 * its listener rather than through any callback.
 */
package com.velbelio.autoreply

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.launch

/**
 * Background of every full-screen card in this file, also used for the PRO badge text and the
 * spinner inside the login button.
 */
private val LoginGreen = Color(0xFF087A4B)

/**
 * Accent for the upgrade button and the circular logo on the login card.
 */
private val LoginAccent = Color(0xFF16A36A)

/**
 * The content lambda is composed only once a user is signed in and the loaded quota reports
 * hasAccess as exactly true.
 */
@Composable
fun FirebaseAuthGate(
    notificationAccessGranted: Boolean,
    content: @Composable () -> Unit
) {
    // The initial currentUser is read synchronously, so a user who is already signed in skips the
    // login screen on the first frame.
    val auth = remember { FirebaseAuth.getInstance() }
    var currentUser by remember { mutableStateOf(auth.currentUser) }
    // Null means the quota for the current user is not yet known, which selects the loading
    // screen; it is not the same as a quota without access.
    var access by remember { mutableStateOf<UsageQuota?>(null) }
    var accessError by remember { mutableStateOf("") }

    // Observa cambios de sesión en Firebase Auth.
    DisposableEffect(auth) {
        // Keyed on auth, so the listener is added once per gate; Compose disposes the returned
        // object when the gate leaves composition.
        val listener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            currentUser = firebaseAuth.currentUser
        }
        auth.addAuthStateListener(listener)
        FirebaseAuthListenerDisposable(auth, listener)
    }

    // Observa permisos/trial/pro en Firestore.
    DisposableEffect(currentUser?.uid) {
        // Clearing first means a switch of user shows the loading screen instead of the previous
        // user's quota, and an old error does not linger.
        access = null
        accessError = ""
        // With no user there is nothing to observe, and the null registration is still wrapped so
        // both branches return a disposable result.
        val registration = if (currentUser != null) {
            UsageQuotaManager.observe(
                {
                    // Each fresh snapshot clears any earlier error, so error text disappears once
                    // data arrives.
                    access = it
                    accessError = ""
                },
                { accessError = it }
            )
        } else {
            null
        }
        ListenerRegistrationDisposable(registration)
    }

    // Crea/actualiza el documento base del usuario al iniciar sesión.
    LaunchedEffect(currentUser?.uid) {
        if (currentUser != null) {
            // Runs once per uid alongside the observer, so its result can fill access before the
            // first snapshot arrives.
            UsageQuotaManager.ensureUserDocument { result ->
                when {
                    result.success && result.quota != null ->
                        access = result.quota
                    // Success without a quota leaves access untouched and waits for the observer
                    // instead of raising an error.
                    result.success -> Unit
                    else ->
                        accessError = result.message
                }
            }
        }
    }

    when {
        // Order matters: access is checked for null before hasAccess, so a user whose quota has
        // not loaded yet sees the spinner, not the trial-expired screen.
        currentUser == null -> GoogleLoginScreen()
        access == null -> AccessLoadingScreen(error = accessError)
        // Any loaded quota whose hasAccess is not true falls through to the trial-expired screen.
        access?.hasAccess == true -> content()
        else -> TrialExpiredScreen(
            error = accessError,
            onRefresh = {
                accessError = ""
                UsageQuotaManager.ensureUserDocument { result ->
                    if (result.success && result.quota != null) {
                        // Unlike the launch effect, a manual refresh treats success with no quota
                        // as a failure and shows result.message.
                        access = result.quota
                    } else {
                        accessError = result.message
                    }
                }
            },
            onSignOut = { auth.signOut() }
        )
    }
}

@Composable
private fun AccessLoadingScreen(error: String) {
    // The spinner keeps turning even when an error is passed in; the error only replaces the
    // default status line.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LoginGreen)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = Color.White)
            Spacer(Modifier.height(16.dp))
            Text(
                text = error.ifBlank { "Comprobando tu suscripción…" },
                color = Color.White,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun TrialExpiredScreen(
    error: String,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit
) {
    // Local to this screen, so it resets whenever the screen leaves composition and comes back.
    var purchaseMessage by remember { mutableStateOf("") }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LoginGreen)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(28.dp))
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .background(Color(0xFFFFE7C2), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text("PRO", color = LoginGreen, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(20.dp))
            Text(
                text = "Tu prueba de 3 días terminó",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Tus datos siguen guardados. Actualiza a Pro para reactivar las respuestas automáticas, IA, menús e integraciones.",
                color = Color.Gray,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp
            )

            Spacer(Modifier.height(22.dp))
            // Pressing it only stores a notice in purchaseMessage, which appears below the buttons
            // while there is no error.
            Button(
                onClick = {
                    purchaseMessage = "La compra del Plan Pro se conectará en la siguiente fase."
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = LoginAccent),
                content = { Text("Actualizar a Pro", fontWeight = FontWeight.SemiBold) }
            )

            Spacer(Modifier.height(10.dp))
            // Calls the gate's onRefresh, which reruns ensureUserDocument and then either replaces
            // access or sets the error.
            OutlinedButton(
                onClick = onRefresh,
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Ya compré, verificar de nuevo") }
            )

            // Signing out makes the gate's auth listener set currentUser to null, which switches
            // back to the login screen.
            TextButton(
                onClick = onSignOut,
                content = { Text("Cerrar sesión") }
            )

            // An error from the gate takes priority over the purchase notice, and when both are
            // blank no status line is drawn.
            val statusText = error.ifBlank { purchaseMessage }
            if (statusText.isNotBlank()) {
                Text(
                    text = statusText,
                    color = Color.Gray,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * A successful Firebase sign-in leaves status untouched, because the gate replaces this screen
 * once its auth listener fires.
 */
@Composable
private fun GoogleLoginScreen() {
    val context = LocalContext.current
    // The scope is tied to this composable, so a pending login coroutine is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val credentialManager = remember { CredentialManager.create(context) }
    val auth = remember { FirebaseAuth.getInstance() }
    var loading by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }

    fun startGoogleLogin() {
        // Guards against a second request while one is in flight, on top of the button being
        // disabled.
        if (loading) return

        loading = true
        status = ""

        scope.launch {
            try {
                // Not filtering by authorized accounts lists every Google account on the device,
                // and with auto-select off the user must pick one; the server client id is what
                // lets Firebase accept the returned ID token.
                val googleOption = GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(context.getString(R.string.default_web_client_id))
                    .setAutoSelectEnabled(false)
                    .build()

                val request = GetCredentialRequest.Builder()
                    .addCredentialOption(googleOption)
                    .build()

                // Suspends while the system account picker is shown; cancellation and other
                // failures surface as the exceptions caught below.
                val response = credentialManager.getCredential(context, request)
                val credential = response.credential

                // Google ID tokens arrive as a CustomCredential with this type string, and any
                // other credential is rejected with a message.
                if (
                    credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
                    // Only the ID token is used; the access token argument is null.
                    val firebaseCredential = GoogleAuthProvider.getCredential(
                        googleCredential.idToken,
                        null
                    )

                    // The result comes back through a Task listener outside the coroutine, so
                    // loading is reset there rather than right after this call.
                    auth.signInWithCredential(firebaseCredential)
                        .addOnCompleteListener { task ->
                            loading = false
                            if (!task.isSuccessful) {
                                status = task.exception?.localizedMessage
                                    ?: "No se pudo iniciar sesión con Google."
                            }
                        }
                } else {
                    loading = false
                    status = "Google no devolvió una cuenta válida."
                }
            } catch (_: GetCredentialCancellationException) {
                // This catch must come before the generic Exception handler, because the
                // cancellation exception is also an Exception and would otherwise get the generic
                // message.
                loading = false
                status = "Inicio de sesión cancelado."
            } catch (error: Exception) {
                // Any other failure, such as no matching credential, shows its localized message
                // or the fallback text.
                loading = false
                status = error.localizedMessage ?: "No se pudo abrir el acceso con Google."
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LoginGreen)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(28.dp))
                .padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .background(LoginAccent, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text("AR", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(22.dp))
            Text(
                text = "Bienvenido a AutoReply",
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Inicia sesión para guardar tu progreso, recuperar tus compras y comenzar tu prueba gratuita.",
                color = Color.Gray,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp
            )

            Spacer(Modifier.height(26.dp))
            // Enabled follows loading, so the button cannot start a second request while the
            // spinner stands in for its label.
            Button(
                onClick = { startGoogleLogin() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = !loading,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFF1F3F4),
                    contentColor = Color(0xFF202124)
                )
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = LoginGreen,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("G", color = Color(0xFF4285F4), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("  Continuar con Google", fontWeight = FontWeight.SemiBold)
                }
            }

            // Shown only while non-blank, and a new attempt clears status before it starts.
            if (status.isNotBlank()) {
                Spacer(Modifier.height(14.dp))
                Text(
                    text = status,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(18.dp))
            Text(
                text = "Al continuar aceptas que AutoReply use tu cuenta para identificarte. Nunca guardamos tu contraseña de Google.",
                color = Color.Gray,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp
            )
        }
    }
}
