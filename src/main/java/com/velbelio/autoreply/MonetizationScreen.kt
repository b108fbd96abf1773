/*
 * Two Compose screens share a green header and one date formatter. MonetizationScreen subscribes
 * to the current user's UsageQuota through UsageQuotaManager.observe and renders the plan card,
 * the upgrade card and the admin entry point from that single state value. AdminUsersScreen
 * subscribes to the full user list through observeUsers, filters it locally by a search string and
 * renders one AdminUserCard per user. Each card calls UsageQuotaManager's grant or block
 * operations and reports the QuotaOperationResult back to the screen's status line. Both
 * subscriptions are removed when their screen leaves composition.
 */
package com.velbelio.autoreply

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.auth.FirebaseAuth

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fully opaque ARGB colours shared by both screens and by PlanHeader; internal so other screens in
 * the module can reuse the same palette.
 */
internal val PlanGreen = Color(0xFF087A67)
internal val PlanAccent = Color(0xFF00A98F)
internal val PlanBackground = Color(0xFFF4F6F5)

@Composable
fun MonetizationScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onOpenAdmin: () -> Unit
) {
    // Null when nobody is signed in; it is read again on every recomposition, so a sign-in or
    // sign-out changes the effect key below.
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    // Null means no snapshot has arrived yet. Every card below treats null as "still loading"
    // rather than as an expired plan.
    var quota by remember { mutableStateOf<UsageQuota?>(null) }
    // One string carries the loading text, load errors and the purchase notice; blank hides the
    // status row at the bottom of the list.
    var status by remember { mutableStateOf("Conectando con tu cuenta…") }

    // Keyed on uid, so a change of account removes the old listener and registers a new one.
    // observe itself takes no uid, and the key only controls when it re-subscribes.
    DisposableEffect(uid) {
        val registration = UsageQuotaManager.observe(
            {
                // The first successful snapshot clears the connecting text, so the status row
                // disappears.
                quota = it
                status = ""
            },
            { error ->
                status = "No se pudo cargar tu plan: $error"
            }
        )
        // The registration is nullable; when observe returns null there is nothing to remove.
        onDispose { registration?.remove() }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(PlanBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PlanHeader("Plan y suscripción", onBack)

        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                        // While quota is null, none of the when branches below match. The card
                        // then shows only this placeholder.
                        val statusLabel = quota?.statusLabel ?: "Cargando…"
                        Text(
                            text = statusLabel,
                            color = PlanGreen,
                            fontWeight = FontWeight.Bold,
                            fontSize = 20.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Branch order sets precedence. A super admin who is also Pro sees "Acceso
                        // completo", and a Pro user with a still-running trial sees the Pro text.
                        // The final branch catches every loaded quota that is neither admin, Pro
                        // nor in trial.
                        when {
                            quota?.isSuperAdmin == true -> {
                                Text(
                                    text = "Acceso completo",
                                    fontSize = 27.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    text = "Esta cuenta puede administrar usuarios y suscripciones.",
                                    color = Color.Gray,
                                )
                            }
                            quota?.isPro == true -> {
                                Text(
                                    text = "Funciones ilimitadas",
                                    fontSize = 27.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    text = "Tu automatización está activa con el Plan Pro.",
                                    color = Color.Gray,
                                )
                            }
                            quota?.isTrialActive == true -> {
                                Text(
                                    text = "${quota?.trialDaysRemaining ?: 0} días restantes",
                                    fontSize = 27.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    text = "Durante la prueba puedes usar todas las funciones sin límites de mensajes.",
                                    color = Color.Gray,
                                )
                            }
                            quota != null -> {
                                Text(
                                    text = "Prueba finalizada",
                                    fontSize = 27.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    text = "Actualiza a Pro para volver a activar las respuestas automáticas y las demás funciones.",
                                    color = Color.Gray,
                                )
                            }
                        }
                        // A 0 end time (no trial recorded, or quota not loaded) hides the line. An
                        // expired trial still shows its end date alongside "Prueba finalizada".
                        val trialEnd = quota?.trialEndsAtMillis ?: 0L
                        if (trialEnd > 0L && quota?.isPro != true && quota?.isSuperAdmin != true) {
                            Spacer(Modifier.height(12.dp))
                            Text(
                                text = "La prueba termina: ${formatAccessDate(trialEnd)}",
                                color = Color.DarkGray,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
            }

            // Also true while quota is null, so the Pro offer is visible during loading and
            // disappears once a Pro or admin snapshot arrives.
            if (quota?.isPro != true && quota?.isSuperAdmin != true) {
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                            Text(
                                text = "Plan Pro",
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.height(8.dp))
                            Text("• Respuestas automáticas sin límite", color = Color.DarkGray)
                            Text("• Menús, IA e integraciones", color = Color.DarkGray)
                            Text("• Copias de seguridad y futuras funciones", color = Color.DarkGray)
                            Spacer(Modifier.height(16.dp))
                            // The click only writes a notice into status; no purchase flow runs
                            // from here.
                            Button(
                                onClick = {
                                    status = "La compra del Plan Pro se conectará en la siguiente fase."
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = PlanAccent)
                            ) {
                                Text("Activar Plan Pro")
                            }
                        }
                    }
                }
            }

            // Only super admins get the card that navigates to AdminUsersScreen through
            // onOpenAdmin.
            if (quota?.isSuperAdmin == true) {
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFE7F7F2))) {
                        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                            Text(
                                text = "Panel de superadministrador",
                                fontSize = 19.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                text = "Gestiona usuarios, concede Pro, reinicia pruebas o bloquea accesos.",
                                color = Color.DarkGray,
                            )
                            Spacer(Modifier.height(14.dp))
                            Button(
                                onClick = onOpenAdmin,
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = PlanGreen)
                            ) {
                                Text("Administrar usuarios")
                            }
                        }
                    }
                }
            }

            if (status.isNotBlank()) {
                item {
                    Text(
                        text = status,
                        fontSize = 14.sp,
                        color = if (status.startsWith("La compra")) {
                            Color.DarkGray
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                    )
                }
            }
        }
    }
}

@Composable
fun AdminUsersScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    // Starts empty, so the count reads "0 usuarios" until the first snapshot arrives.
    var users by remember { mutableStateOf<List<AdminUser>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("Cargando usuarios…") }

    // Keyed on Unit, so the listener is registered once per entry into composition and is not
    // re-created on recomposition.
    DisposableEffect(Unit) {
        val registration = UsageQuotaManager.observeUsers(
            {
                users = it
                status = ""
            },
            { status = it },
        )
        onDispose { registration?.remove() }
    }

    // Recomputed only when the list or the search text changes, not on every keystroke-free
    // recomposition.
    val filtered = remember(users, search) {
        // The query is trimmed and lower-cased with Locale.ROOT, matching the lower-casing of the
        // fields below. For example, "  ANA " becomes "ana" and matches a name of "Mariana" or an
        // email containing "ana".
        val query = search.trim().lowercase(Locale.ROOT)
        // A blank query returns the original list instance unfiltered. Otherwise a user matches on
        // a substring of the name, the email or the uid.
        if (query.isBlank()) users else users.filter { user ->
            user.name.lowercase(Locale.ROOT).contains(query) ||
                user.email.lowercase(Locale.ROOT).contains(query) ||
                user.uid.lowercase(Locale.ROOT).contains(query)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(PlanBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PlanHeader("Administrar usuarios", onBack)

        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Buscar por nombre, correo o UID") },
                singleLine = true,
            )

            Spacer(Modifier.height(10.dp))
            // Counts the filtered list, not the total, so the number follows the search.
            Text(
                text = "${filtered.size} usuarios",
                color = Color.Gray,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(10.dp))

            if (status.isNotBlank()) {
                // The error colour is used for every status, including success messages passed up
                // from a card.
                Text(status, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
            }

            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by uid keeps each card's remembered working flag attached to the same
                // user when the list reorders or is filtered. Compose's lazy lists require these
                // keys to be unique.
                items(filtered, key = { it.uid }) { user ->
                    AdminUserCard(
                        user = user,
                        onResult = { status = it.message },
                    )
                }
            }
        }
    }
}

@Composable
private fun AdminUserCard(
    user: AdminUser,
    onResult: (QuotaOperationResult) -> Unit,
) {
    // Local to this card. While true, all three action buttons are disabled, so only one operation
    // per user is in flight from this card.
    var working by remember { mutableStateOf(false) }

    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                text = user.name,
                fontWeight = FontWeight.Bold,
                fontSize = 17.sp,
            )
            if (user.email.isNotBlank()) {
                Text(user.email, color = Color.Gray, fontSize = 13.sp)
            }
            Text(
                text = user.access.statusLabel,
                color = PlanGreen,
                fontWeight = FontWeight.SemiBold,
            )
            // The trial end is shown only for an active trial on a non-Pro account.
            if (user.access.isTrialActive && !user.access.isPro) {
                Text(
                    text = "Prueba hasta ${formatAccessDate(user.access.trialEndsAtMillis)}",
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
            }

            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                Button(
                    modifier = Modifier.weight(1f),
                    enabled = !working,
                    colors = ButtonDefaults.buttonColors(containerColor = PlanGreen),
                    onClick = {
                        working = true
                        UsageQuotaManager.grantPermanentPro(user.uid) {
                            working = false
                            onResult(it)
                        }
                    },
                ) {
                    Text("Pro permanente")
                }

                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    enabled = !working,
                    onClick = {
                        working = true
                        UsageQuotaManager.grantTrial(user.uid) {
                            working = false
                            onResult(it)
                        }
                    },
                ) {
                    Text("Reiniciar prueba")
                }
            }

            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                enabled = !working,
                onClick = {
                    working = true
                    UsageQuotaManager.blockUser(user.uid) {
                        working = false
                        onResult(it)
                    }
                },
            ) {
                // The spinner appears on the block button whenever any of the three actions is
                // running, not only when blocking.
                if (working) {
                    CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("Bloquear acceso")
                }
            }
        }
    }
}

@Composable
internal fun PlanHeader(title: String, onBack: (() -> Unit)?) {
    Row(
        modifier = Modifier.fillMaxWidth().background(PlanGreen).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Passing null for onBack hides the arrow entirely, leaving only the title.
        if (onBack != null) Text(
            text = "←",
            modifier = Modifier.clickable { onBack() }.padding(end = 16.dp),
            color = Color.White,
            fontSize = 28.sp,
        )
        Text(
            text = title,
            color = Color.White,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Renders epoch milliseconds in the device's default locale and time zone. The format is
 * day/month/year followed by a 12-hour time with an AM/PM marker.
 */
private fun formatAccessDate(timeMillis: Long): String {
    // A new formatter is built on each call. SimpleDateFormat instances are not thread-safe, so
    // none is shared between calls.
    val formatter = SimpleDateFormat("dd/MM/yyyy h:mm a", Locale.getDefault())
    return formatter.format(Date(timeMillis))
}
