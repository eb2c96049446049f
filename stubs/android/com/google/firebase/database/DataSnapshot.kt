// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of one location's data.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val node: Any?) {

    /** Leaves as stored (whole numbers as Long); children as a HashMap, or an ArrayList when keyed 0, 1, 2... */
    val value: Any?
        @JvmName("value") get() = export(node)

    fun getValue(): Any? = value

    fun <T : Any> getValue(valueType: Class<T>): T? {
        val stored = value ?: return null
        val type = valueType.kotlin.javaObjectType
        // Only boxed numbers are converted; any other class is a plain cast, so a model class
        // throws ClassCastException, unlike Firebase, which fills such a class from the children.
        val converted: Any = when (type) {
            java.lang.Integer::class.java -> (stored as Number).toInt()
            java.lang.Long::class.java -> (stored as Number).toLong()
            java.lang.Double::class.java -> (stored as Number).toDouble()
            else -> stored
        }
        return type.cast(converted)
    }

    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { DataSnapshot(it.key as String, it.value) } ?: emptyList()

    val childrenCount: Long
        get() = (node as? Map<*, *>)?.size?.toLong() ?: 0L

    fun child(path: String): DataSnapshot {
        var child = node
        val keys = path.split("/").filter { it.isNotEmpty() }
        for (name in keys) child = (child as? Map<*, *>)?.get(name)
        return DataSnapshot(keys.lastOrNull() ?: key, child)
    }

    fun hasChild(path: String): Boolean = child(path).exists()

    fun exists(): Boolean = node != null

    override fun toString(): String = "DataSnapshot { key = $key, value = $value }"

    private companion object {
        fun export(node: Any?): Any? {
            if (node !is Map<*, *>) return node
            val indexes = node.keys.map { FirebaseDatabase.integerKey(it as String) ?: -1 }
            if (indexes.all { it >= 0 } && 2 * node.size > indexes.maxOf { it } + 1) {
                val list = ArrayList<Any?>()
                for (index in 0..indexes.maxOf { it }) list.add(export(node[index.toString()]))
                return list
            }
            val map = HashMap<String, Any?>()
            node.forEach { (name, child) -> map[name as String] = export(child) }
            return map
        }
    }
}
