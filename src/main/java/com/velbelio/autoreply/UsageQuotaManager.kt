/*
 * Keeps one access record per user in the Firestore "users" collection and turns it into a
 * UsageQuota, with admin status taken from a matching document in "admins". ensureUserDocument
 * creates or backfills the record. observe and consumeResponse read it, and loadAdminStatus adds
 * the admin flag before results reach callers. Admin actions list users and rewrite plan and trial
 * fields through updateUserAccess, which checks the caller's admin document first. All work is
 * asynchronous and reports through callbacks, and every method reads the signed-in user at call
 * time.
 */
package com.velbelio.autoreply

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import java.util.Date

object UsageQuotaManager {
    /**
     * Trial length used for new records, backfilled records, the default of grantTrial and the
     * expiry message in consumeResponse.
     */
    const val TRIAL_DAYS = 3
    /**
     * 86,400,000 ms per day, so a 3-day trial adds 259,200,000 ms to its start; being Long,
     * TRIAL_DAYS * DAY_MILLIS is computed in Long.
     */
    private const val DAY_MILLIS = 24L * 60L * 60L * 1000L

    /**
     * A getter, not a stored field, so every use asks FirebaseAuth.getInstance() again.
     */
    private val auth: FirebaseAuth
        get() = FirebaseAuth.getInstance()

    private val db: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    /**
     * Null when nobody is signed in; callers treat null as "not signed in" and stop early.
     */
    private fun userDocument() =
        auth.currentUser?.uid?.let { db.collection("users").document(it) }

    /**
     * Admin status is only the existence of this document; its contents are never read.
     */
    private fun adminDocument(uid: String) = db.collection("admins").document(uid)

    /**
     * trialStartedAt uses server time while trialEndsAt is computed from the device clock, so the
     * two can differ by the device's clock offset. Missing profile values are stored as empty
     * strings.
     */
    private fun defaults(): Map<String, Any> {
        val user = auth.currentUser
        val now = System.currentTimeMillis()
        return mapOf(
            "plan" to "FREE",
            "trialStartedAt" to FieldValue.serverTimestamp(),
            "trialEndsAt" to Timestamp(Date(now + (TRIAL_DAYS * DAY_MILLIS))),
            "displayName" to (user?.displayName ?: ""),
            "email" to (user?.email ?: ""),
            "photoUrl" to (user?.photoUrl?.toString() ?: ""),
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
    }

    /**
     * The default no-op callback lets observe start this without waiting for the result.
     */
    fun ensureUserDocument(onComplete: (QuotaOperationResult) -> Unit = {}) {
        val document = userDocument() ?: return onComplete(
            QuotaOperationResult(false, null, "Debes iniciar sesión.")
        )

        document.get()
            .addOnSuccessListener { snapshot ->
                if (!snapshot.exists()) {
                    // A plain set writes the whole default map; this path runs only when the
                    // document was absent at read time.
                    document.set(defaults())
                        .addOnSuccessListener {
                            // The reported quota is built from the device clock rather than
                            // reread, and loadAdminStatus is not called on this path.
                            val now = System.currentTimeMillis()
                            onComplete(
                                QuotaOperationResult(
                                    true,
                                    UsageQuota(
                                        trialStartedAtMillis = now,
                                        trialEndsAtMillis = now + (TRIAL_DAYS * DAY_MILLIS)
                                    )
                                )
                            )
                        }
                        .addOnFailureListener {
                            onComplete(QuotaOperationResult(false, null, it.message.orEmpty()))
                        }
                } else {
                    // Only fields absent from the existing record are added, so stored values,
                    // including an admin-set trial, stay as they are.
                    val updates = mutableMapOf<String, Any>()
                    val user = auth.currentUser
                    // trialStartedAt is written only together with trialEndsAt; a record that has
                    // trialEndsAt but no trialStartedAt keeps using toQuota's createdAt fallback.
                    if (!snapshot.contains("trialEndsAt")) {
                        val start = System.currentTimeMillis()
                        updates["trialStartedAt"] = Timestamp(Date(start))
                        updates["trialEndsAt"] = Timestamp(Date(start + (TRIAL_DAYS * DAY_MILLIS)))
                    }
                    if (!snapshot.contains("displayName")) updates["displayName"] = user?.displayName ?: ""
                    if (!snapshot.contains("email")) updates["email"] = user?.email ?: ""
                    if (!snapshot.contains("photoUrl")) {
                        updates["photoUrl"] = user?.photoUrl?.toString() ?: ""
                    }
                    // When nothing is missing, no write happens and the snapshot already read is
                    // parsed.
                    if (updates.isEmpty()) {
                        loadAdminStatus(snapshot.toQuota()) {
                            onComplete(QuotaOperationResult(true, it))
                        }
                    } else {
                        // updatedAt is added only after the empty check, so on its own it never
                        // triggers a write.
                        updates["updatedAt"] = FieldValue.serverTimestamp()
                        // Merge keeps every field not named in updates.
                        document.set(updates, SetOptions.merge())
                            .addOnSuccessListener {
                                // Rereads the record so the quota reflects both the stored fields
                                // and the backfilled ones.
                                document.get().addOnSuccessListener { latest ->
                                    loadAdminStatus(latest.toQuota()) {
                                        onComplete(QuotaOperationResult(true, it))
                                    }
                                }
                            }
                            .addOnFailureListener {
                                onComplete(QuotaOperationResult(false, null, it.message.orEmpty()))
                            }
                    }
                }
            }
            .addOnFailureListener { onComplete(QuotaOperationResult(false, null, it.message.orEmpty())) }
    }

    /**
     * The caller must remove the returned registration to stop listening. Null means no signed-in
     * user, after onError has been called.
     */
    fun observe(
        onChange: (UsageQuota) -> Unit,
        onError: (String) -> Unit
    ): ListenerRegistration? {
        val uid = auth.currentUser?.uid
        val document = uid?.let { db.collection("users").document(it) }
        if (document == null) {
            onError("Debes iniciar sesión.")
            return null
        }

        // Starts creation or backfill without waiting; once that write lands, the listener below
        // fires again.
        ensureUserDocument()
        // Snapshots of a missing document are skipped, so onChange stays silent until the record
        // exists.
        return document.addSnapshotListener { snapshot, error ->
            if (error != null) {
                onError(error.message.orEmpty())
            } else if (snapshot != null && snapshot.exists()) {
                // Admin status is fetched again for every snapshot, and a failed lookup reports a
                // non-admin quota instead of an error. Each lookup is asynchronous, so onChange
                // calls may arrive in a different order from their snapshots.
                adminDocument(uid).get()
                    .addOnSuccessListener { onChange(snapshot.toQuota(it.exists())) }
                    .addOnFailureListener { onChange(snapshot.toQuota(false)) }
            }
        }
    }

    /**
     * No counter is changed here: the method only checks whether the current quota grants access
     * and reports either success or the trial-ended message.
     */
    fun consumeResponse(onComplete: (QuotaOperationResult) -> Unit) {
        val document = userDocument() ?: return onComplete(
            QuotaOperationResult(false, null, "Sesión cerrada.")
        )

        document.get()
            .addOnSuccessListener { snapshot ->
                if (!snapshot.exists()) {
                    // A missing record is created and its fresh trial quota is passed through the
                    // same callback.
                    ensureUserDocument(onComplete)
                } else {
                    // hasAccess is read after the admin flag has been applied.
                    loadAdminStatus(snapshot.toQuota()) { quota ->
                        if (quota.hasAccess) {
                            onComplete(QuotaOperationResult(true, quota))
                        } else {
                            onComplete(
                                QuotaOperationResult(
                                    false,
                                    quota,
                                    "Tu prueba de $TRIAL_DAYS días terminó. Actualiza a Pro para continuar."
                                )
                            )
                        }
                    }
                }
            }
            .addOnFailureListener { onComplete(QuotaOperationResult(false, null, it.message.orEmpty())) }
    }

    // Intencionadamente vacío.
    fun refundResponse() = Unit

    /**
     * Any failure, including having no signed-in user, counts as not admin.
     */
    fun isCurrentUserAdmin(onComplete: (Boolean) -> Unit) {
        val uid = auth.currentUser?.uid ?: return onComplete(false)
        adminDocument(uid).get()
            .addOnSuccessListener { onComplete(it.exists()) }
            .addOnFailureListener { onComplete(false) }
    }

    /**
     * Returns null without calling onError when nobody is signed in.
     */
    fun observeUsers(
        onChange: (List<AdminUser>) -> Unit,
        onError: (String) -> Unit
    ): ListenerRegistration? {
        val uid = auth.currentUser?.uid ?: return null

        // This check runs alongside the query below and only reports through onError; the listener
        // is returned whatever its outcome.
        adminDocument(uid).get()
            .addOnSuccessListener { snapshot ->
                if (!snapshot.exists()) onError("Esta cuenta no tiene permiso de superadministrador.")
            }

        // The limit applies before sorting, so which 250 records arrive depends on Firestore's
        // order, and only that slice is sorted.
        return db.collection("users")
            .limit(250)
            .addSnapshotListener { snapshots, error ->
                if (error != null) {
                    onError(error.message.orEmpty())
                } else {
                    // Entries are parsed with isAdmin false. Blank names show as "Usuario", and
                    // the list is sorted by lowercased email, so records with no email come first.
                    val users = snapshots?.documents.orEmpty().map { snapshot ->
                        AdminUser(
                            uid = snapshot.id,
                            name = snapshot.getString("displayName").orEmpty().ifBlank { "Usuario" },
                            email = snapshot.getString("email").orEmpty(),
                            photoUrl = snapshot.getString("photoUrl").orEmpty(),
                            access = snapshot.toQuota()
                        )
                    }.sortedBy { it.email.lowercase() }
                    onChange(users)
                }
            }
    }

    /**
     * Deleting proEndsAt leaves the Pro plan without an end date.
     */
    fun grantPermanentPro(
        uid: String,
        onComplete: (QuotaOperationResult) -> Unit
    ) {
        updateUserAccess(
            uid = uid,
            fields = mapOf(
                "plan" to "PRO",
                "proEndsAt" to FieldValue.delete(),
                "accessNote" to "Pro concedido por superadministrador"
            ),
            onComplete = onComplete
        )
    }

    /**
     * Restarts the trial from now. days below 1 is raised to 1, so grantTrial(uid, 0) gives a
     * trial ending 86,400,000 ms from now.
     */
    fun grantTrial(
        uid: String,
        days: Int = TRIAL_DAYS,
        onComplete: (QuotaOperationResult) -> Unit
    ) {
        val now = System.currentTimeMillis()
        updateUserAccess(
            uid = uid,
            fields = mapOf(
                "plan" to "FREE",
                "proEndsAt" to FieldValue.delete(),
                "trialStartedAt" to Timestamp(Date(now)),
                "trialEndsAt" to Timestamp(Date(now + (days.coerceAtLeast(1) * DAY_MILLIS))),
                "accessNote" to "Prueba concedida por superadministrador"
            ),
            onComplete = onComplete
        )
    }

    /**
     * A trialEndsAt of Date(0) is the 1970 epoch, so the trial is already over, and the plan is
     * set back to FREE with no Pro end date.
     */
    fun blockUser(uid: String, onComplete: (QuotaOperationResult) -> Unit) {
        updateUserAccess(
            uid = uid,
            fields = mapOf(
                "plan" to "FREE",
                "proEndsAt" to FieldValue.delete(),
                "trialEndsAt" to Timestamp(Date(0L)),
                "accessNote" to "Acceso bloqueado por superadministrador"
            ),
            onComplete = onComplete
        )
    }

    /**
     * The shared write path for admin actions. It merges fields into the target record together
     * with a server timestamp and the caller's uid, and a merge set creates the document if it
     * does not exist.
     */
    private fun updateUserAccess(
        uid: String,
        fields: Map<String, Any>,
        onComplete: (QuotaOperationResult) -> Unit
    ) {
        isCurrentUserAdmin { admin ->
            if (!admin) {
                onComplete(QuotaOperationResult(false, message = "Permiso de administrador requerido."))
                return@isCurrentUserAdmin
            }
            // Copies fields so the caller's map is not modified.
            val payload = fields.toMutableMap()
            payload["updatedAt"] = FieldValue.serverTimestamp()
            payload["accessUpdatedBy"] = auth.currentUser?.uid.orEmpty()
            db.collection("users").document(uid)
                .set(payload, SetOptions.merge())
                .addOnSuccessListener {
                    onComplete(QuotaOperationResult(true, message = "Acceso actualizado."))
                }
                .addOnFailureListener {
                    onComplete(QuotaOperationResult(false, message = it.message.orEmpty()))
                }
        }
    }

    /**
     * Passes base through unchanged when no user is signed in or the admin read fails.
     */
    private fun loadAdminStatus(
        base: UsageQuota,
        onComplete: (UsageQuota) -> Unit
    ) {
        val uid = auth.currentUser?.uid ?: return onComplete(base)
        adminDocument(uid).get()
            .addOnSuccessListener { onComplete(base.copy(isSuperAdmin = it.exists())) }
            .addOnFailureListener { onComplete(base) }
    }

    /**
     * Missing fields fall back: plan to FREE, trial start to createdAt and then 0, trial end to 0
     * (the epoch), and proEndsAt to null.
     */
    private fun DocumentSnapshot.toQuota(
        isAdmin: Boolean = false
    ) = UsageQuota(
        plan = getString("plan") ?: "FREE",
        trialStartedAtMillis = getTimestamp("trialStartedAt")?.toDate()?.time
            ?: getTimestamp("createdAt")?.toDate()?.time
            ?: 0L,
        trialEndsAtMillis = getTimestamp("trialEndsAt")?.toDate()?.time ?: 0L,
        proEndsAtMillis = getTimestamp("proEndsAt")?.toDate()?.time,
        isSuperAdmin = isAdmin
    )
}
