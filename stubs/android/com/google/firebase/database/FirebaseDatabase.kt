// Stand-in for Firebase Realtime Database: one in-process tree, with listeners called on the main looper.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    /** The stored tree: null, a leaf (String, Long, Double, Boolean) or a never-empty TreeMap, replaced on write. */
    private var root: Any? = null
    private val registrations = ArrayList<Registration>()

    val reference: DatabaseReference
        @JvmName("reference") get() = DatabaseReference(this, emptyList())

    fun getReference(): DatabaseReference = reference

    fun getReference(path: String): DatabaseReference = reference.child(path)

    /** For tests: empties the tree and drops every listener. */
    @Synchronized
    fun clear() {
        root = null
        registrations.forEach { it.active = false }
        registrations.clear()
    }

    /** Writes each path's value (null removes) at once, then tells the listeners what changed. */
    @Synchronized
    internal fun write(values: Map<List<String>, Any?>) {
        val before = root
        for ((path, value) in values) root = put(root, path, 0, normalize(value))
        for (registration in registrations) registration.dispatch(before, root, false)
    }

    @Synchronized
    internal fun add(registration: Registration) {
        registrations.add(registration)
        registration.dispatch(null, root, true)
    }

    @Synchronized
    internal fun readOnce(query: Query, listener: ValueEventListener) {
        val snapshot = DataSnapshot(query.path.lastOrNull(), query.view(root))
        post { listener.onDataChange(snapshot) }
    }

    @Synchronized
    internal fun remove(listener: Any) {
        // Registrations match on the listener alone, so one call drops it from every location,
        // whereas Firebase removes it only from the query it is called on.
        registrations.removeAll { registration ->
            (registration.listener === listener).also { if (it) registration.active = false }
        }
    }

    internal inner class Registration(val query: Query, val listener: Any) {
        @Volatile
        var active = true

        /** Posts the events between two trees; on attach ([initial]), every child counts as added. */
        fun dispatch(before: Any?, after: Any?, initial: Boolean) {
            val old = query.view(before)
            val new = query.view(after)
            if (old == new && !initial) return
            val key = query.path.lastOrNull()
            when (listener) {
                is ValueEventListener -> event { listener.onDataChange(DataSnapshot(key, new)) }
                is ChildEventListener -> {
                    val oldChildren = old as? Map<*, *> ?: emptyMap<String, Any>()
                    val newChildren = new as? Map<*, *> ?: emptyMap<String, Any>()
                    for ((name, value) in oldChildren) {
                        if (name !in newChildren) event { listener.onChildRemoved(DataSnapshot(name as String, value)) }
                    }
                    var previous: String? = null
                    for ((name, value) in newChildren) {
                        val snapshot = DataSnapshot(name as String, value)
                        val previousName = previous
                        if (name !in oldChildren) {
                            event { listener.onChildAdded(snapshot, previousName) }
                        } else if (oldChildren[name] != value) {
                            event { listener.onChildChanged(snapshot, previousName) }
                        }
                        previous = name
                    }
                }
            }
        }

        private fun event(call: () -> Unit) = post { if (active) call() }
    }

    companion object {
        private val database by lazy { FirebaseDatabase() }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = database

        private fun post(call: () -> Unit) {
            Handler(Looper.getMainLooper()).post(call)
        }

        /** Firebase's key order: keys that are 32-bit integers first, by number, then the others by text. */
        internal val KEY_ORDER = Comparator<String> { a, b ->
            val x = integerKey(a)
            val y = integerKey(b)
            when {
                x != null && y != null -> x.compareTo(y)
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b)
            }
        }

        internal fun integerKey(key: String): Int? =
            if (key.matches(Regex("-?(0|[1-9][0-9]*)"))) key.toIntOrNull() else null

        /** Stores values as Firebase does: whole numbers as Long, maps and lists as children, no empty nodes. */
        private fun normalize(value: Any?): Any? = when (value) {
            // Only null, String, Boolean, numbers, maps and lists are accepted; any other object
            // throws IllegalArgumentException, unlike Firebase, which stores a model object's
            // public fields and getters.
            null, is String, is Boolean -> value
            is Double, is Float -> {
                val number = (value as Number).toDouble()
                if (number == Math.rint(number) && Math.abs(number) < 9.0E18) number.toLong() else number
            }
            is Number -> value.toLong()
            is Map<*, *> -> children(value.entries.map { it.key.toString() to it.value })
            is List<*> -> children(value.mapIndexed { index, item -> index.toString() to item })
            else -> throw IllegalArgumentException("Can't store a ${value.javaClass.name} in the database")
        }

        private fun children(entries: List<Pair<String, Any?>>): Any? {
            val map = TreeMap<String, Any>(KEY_ORDER)
            for ((key, item) in entries) normalize(item)?.let { map[key] = it }
            return if (map.isEmpty()) null else map
        }

        private fun put(node: Any?, path: List<String>, index: Int, value: Any?): Any? {
            if (index == path.size) return value
            val map = TreeMap<String, Any>(KEY_ORDER)
            if (node is Map<*, *>) node.forEach { (key, item) -> map[key as String] = item!! }
            val child = put(map[path[index]], path, index + 1, value)
            if (child == null) map.remove(path[index]) else map[path[index]] = child
            return if (map.isEmpty()) null else map
        }
    }
}
