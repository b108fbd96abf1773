// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served by any
// registry here): a small in-memory document store with only the members the app calls. It does
// the real reads, merges, field deletes, server timestamps and snapshot listeners; listeners are
// called on the main thread, at once and after each write, until they are removed.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, Map<String, Any>>()
    private val watchers = CopyOnWriteArrayList<Watcher>()

    private class Watcher(val matches: (String) -> Boolean, val deliver: () -> Unit) : ListenerRegistration {
        @Volatile
        var active = true

        override fun remove() {
            active = false
        }
    }

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun read(path: String): DocumentSnapshot = synchronized(this) {
        DocumentSnapshot(path.substringAfterLast('/'), documents[path])
    }

    internal fun query(collectionPath: String, limit: Long): QuerySnapshot = synchronized(this) {
        QuerySnapshot(
            documents.keys
                .filter { it.substringBeforeLast('/') == collectionPath }
                .sorted()
                .take(limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                .map { read(it) }
        )
    }

    internal fun write(path: String, data: Map<String, Any>, merge: Boolean) {
        synchronized(this) {
            val now = Timestamp.now()
            val result = if (merge) documents[path].orEmpty().toMutableMap() else mutableMapOf()
            data.forEach { (field, value) ->
                when (value) {
                    // In an overwriting set (merge false) the delete sentinel just drops the field
                    // here, while Firestore rejects FieldValue.delete() outside update or a
                    // merging set.
                    FieldValue.DELETE -> result.remove(field)
                    FieldValue.SERVER_TIMESTAMP -> result[field] = now
                    else -> result[field] = value
                }
            }
            documents[path] = result
        }
        watchers.filter { it.matches(path) }.forEach(::post)
    }

    internal fun watch(matches: (String) -> Boolean, deliver: () -> Unit): ListenerRegistration {
        val watcher = Watcher(matches, deliver)
        watchers += watcher
        post(watcher)
        return watcher
    }

    private fun post(watcher: Watcher) {
        Handler(Looper.getMainLooper()).post {
            if (watcher.active) watcher.deliver()
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

open class Query internal constructor(
    protected val firestore: FirebaseFirestore,
    protected val path: String,
    private val limit: Long
) {
    fun limit(limit: Long): Query = Query(firestore, path, limit)

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch({ it.substringBeforeLast('/') == path }) {
            // The error argument is always null: unlike Firestore, this stub never reports a
            // failed or denied listen.
            listener.onEvent(firestore.query(path, limit), null)
        }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, Long.MAX_VALUE) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String
) {
    /**
     * Returns an already completed Task read from memory, whereas Firestore's get() completes
     * later, from the server or the cache.
     */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.read(path))

    fun set(data: Map<String, Any>): Task<Void> = set(data, SetOptions.OVERWRITE)

    fun set(data: Map<String, Any>, options: SetOptions): Task<Void> {
        firestore.write(path, data, options.merge)
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch({ it == path }) { listener.onEvent(firestore.read(path), null) }
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any>?) {
    fun exists(): Boolean = data != null

    fun contains(field: String): Boolean = data?.containsKey(field) == true

    fun getString(field: String): String? = data?.get(field) as? String

    fun getTimestamp(field: String): Timestamp? = data?.get(field) as? Timestamp
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        internal val OVERWRITE = SetOptions(false)

        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

class FieldValue private constructor() {
    companion object {
        internal val DELETE = FieldValue()
        internal val SERVER_TIMESTAMP = FieldValue()

        @JvmStatic
        fun delete(): FieldValue = DELETE

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}
