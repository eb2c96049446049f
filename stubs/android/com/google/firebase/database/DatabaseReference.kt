// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-process tree.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path) {

    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + segments(pathString))

    /** A child with a new key; keys made later sort after it. */
    fun push(): DatabaseReference = child(nextPushKey())

    fun setValue(value: Any?): Task<Void?> = write(mapOf(path to value))

    fun removeValue(): Task<Void?> = setValue(null)

    fun updateChildren(update: Map<String, Any?>): Task<Void?> =
        write(update.entries.associate { (childPath, value) -> path + segments(childPath) to value })

    private fun write(values: Map<List<String>, Any?>): Task<Void?> {
        database.write(values)
        return TaskCompletionSource<Void?>().apply { setResult(null) }.task
    }

    override fun toString(): String = "/" + path.joinToString("/")

    private companion object {
        var lastTime = 0L
        var counter = 0

        fun segments(pathString: String) = pathString.split("/").filter { it.isNotEmpty() }

        @Synchronized
        fun nextPushKey(): String {
            val now = System.currentTimeMillis()
            if (now > lastTime) {
                lastTime = now
                counter = 0
            } else {
                counter++
            }
            // Keys are 15 base-36 characters with no random part, unlike Firebase's 20-character
            // push IDs.
            return "-K" + lastTime.toString(36).padStart(9, '0') + counter.toString(36).padStart(4, '0')
        }
    }
}
