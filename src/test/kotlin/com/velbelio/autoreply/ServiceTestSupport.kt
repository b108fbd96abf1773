/*
 * Base class for the service tests. Under Robolectric it signs in a new user, creates
 * AutoReplyNotificationService, turns the service on and sets no reply delay, so subclasses only
 * post notifications and read the outcome. post builds a chat notification the way a messaging app
 * does, hands it to onNotificationPosted and drains the main looper. Replies are read back as the
 * broadcasts fired through each notification's reply action. awaitLog polls the activity log for
 * work that finishes off the main thread.
 */
package com.velbelio.autoreply

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The notification service as Android runs it, for a signed-in user with an active trial. */
@RunWith(RobolectricTestRunner::class)
abstract class ServiceTest {
    val app = RuntimeEnvironment.getApplication()
    private lateinit var service: AutoReplyNotificationService
    /**
     * Each post takes a new id, used as the notification id and as the PendingIntent's request
     * code and action, so reply intents are never merged.
     */
    private var nextId = 1

    @Before
    fun startService() {
        AndroidKeyStoreProvider.install()
        // Signs out any user left over from an earlier test before signing in a new one.
        FirebaseAuth.getInstance().signOut()
        signIn()
        service = Robolectric.setupService(AutoReplyNotificationService::class.java)
        ReplyStorage.setServiceEnabled(app, true)
        AutomationSettingsStorage.save(app, AutomationSettings(delaySeconds = 0))
    }

    /**
     * The nanoTime suffix gives every default call a new user. The uid is returned so tests can
     * look up that user's document.
     */
    fun signIn(uid: String = "svc-${System.nanoTime()}"): String {
        val token = ShadowFrameworkCredentialManager.idToken(ShadowFrameworkCredentialManager.madeUpAccount(uid))
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null))
        return uid
    }

    /** Posts a chat notification (title = sender, text = message), with a reply action unless told. */
    fun post(sender: String, text: String, packageName: String = "com.whatsapp", group: String? = null, replyAction: Boolean = true) {
        val id = nextId++
        val replyIntent = PendingIntent.getBroadcast(app, id, Intent("REPLY_$id"), PendingIntent.FLAG_MUTABLE)
        val action = Notification.Action.Builder(null, "Responder", replyIntent)
            .addRemoteInput(RemoteInput.Builder(REPLY_KEY).build())
            .build()
        val notification = Notification.Builder(app, "chats")
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(sender)
            .setContentText(text)
            .apply { if (replyAction) addAction(action) }
            .build()
        // Group chats are marked by the conversation-title extra.
        group?.let { notification.extras.putCharSequence(Notification.EXTRA_CONVERSATION_TITLE, it) }
        @Suppress("DEPRECATION")
        service.onNotificationPosted(
            StatusBarNotification(packageName, packageName, id, null, 0, 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis())
        )
        // Runs whatever the service queued on the main looper, so synchronous paths have sent and
        // logged by the time post returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts that reached the notifications' reply actions, oldest first. */
    fun sentReplies(): List<String> = shadowOf(app).broadcastIntents.mapNotNull {
        RemoteInput.getResultsFromIntent(it)?.getCharSequence(REPLY_KEY)?.toString()
    }

    fun log() = ActivityLogStorage.load(app)

    /** Waits for the dynamic path's background work and its send on the main looper. */
    fun awaitLog(count: Int = 1): ActivityEntry {
        // Up to 500 rounds of 20 ms, about ten seconds. Each round idles the looper so a send
        // posted back to the main thread gets to run.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // The log lists the newest entry first, so once count entries exist first() is the
            // latest.
            if (log().size >= count) return log().first()
            Thread.sleep(20)
        }
        fail("nothing was logged")
        // fail always throws; the extra throw ends the function so no return value is needed.
        throw AssertionError()
    }

    companion object {
        const val REPLY_KEY = "reply_text"
    }
}
