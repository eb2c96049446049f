// Stand-in for Firebase Realtime Database's Query: a view of one location's children, with its listeners.
package com.google.firebase.database

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val lastCount: Int? = null,
) {
    fun limitToLast(limit: Int): Query = Query(database, path, limit)

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        database.add(database.Registration(this, listener))
        return listener
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.add(database.Registration(this, listener))
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        database.readOnce(this, listener)
    }

    /** Removes the listener wherever it was added. */
    fun removeEventListener(listener: ChildEventListener) {
        database.remove(listener)
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.remove(listener)
    }

    /** The node at this location in [tree], cut down to the query's children. */
    internal fun view(tree: Any?): Any? {
        var node = tree
        for (key in path) node = (node as? Map<*, *>)?.get(key)
        if (lastCount == null || node !is Map<*, *>) return node
        val kept = LinkedHashMap<Any?, Any?>()
        node.entries.toList().takeLast(lastCount).forEach { kept[it.key] = it.value }
        return if (kept.isEmpty()) null else kept
    }
}
