// Stand-in for the Firebase Realtime Database client (FirebaseDatabase, DatabaseReference, Query,
// DataSnapshot, ValueEventListener): one in-memory JSON tree per process (per application), with
// value listeners called on the main thread (a removed listener gets nothing more). Whole numbers
// are kept as Long, others as Double.
package com.google.firebase.database

import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase
import java.lang.reflect.Modifier
import java.util.TreeMap

class FirebaseDatabase private constructor(private val app: Application) {
    private var root: Any? = null
    private val listeners = mutableListOf<Pair<Query, ValueEventListener>>()
    private var pushCount = 0L

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    /**
     * Paths go unchecked here; the SDK throws on '.', '#', '$', '[' or ']'.
     */
    fun getReference(path: String): DatabaseReference = reference.child(path)

    internal fun read(path: List<String>): Any? = path.fold(root) { node, k -> (node as? Map<*, *>)?.get(k) }

    internal fun write(updates: Map<List<String>, Any?>): Task<Void> {
        val before = listeners.map { read(it.first.path) }
        for ((path, value) in updates) root = put(root, path, normalize(value))
        listeners.toList().forEachIndexed { i, entry ->
            if (read(entry.first.path) != before[i]) deliver(entry.second, entry.first.snapshot()) { entry in listeners }
        }
        return Tasks.forResult(null)
    }

    internal fun listen(query: Query, listener: ValueEventListener) {
        val entry = query to listener
        listeners += entry
        deliver(listener, query.snapshot()) { entry in listeners }
    }

    internal fun unlisten(query: Query, listener: ValueEventListener) =
        listeners.removeAll { it.first.path == query.path && it.second === listener }

    internal fun deliver(listener: ValueEventListener, snapshot: DataSnapshot, live: () -> Boolean = { true }) =
        Firebase.onMain { if (live()) listener.onDataChange(snapshot) }

    // Time (8 chars) then a counter (4) in an alphabet that sorts as ASCII, then 8 random chars.
    internal fun pushKey(): String {
        fun enc(n: Long, len: Int) = (len - 1 downTo 0).map { CHARS[((n shr (6 * it)) and 63).toInt()] }
            .joinToString("")
        return enc(System.currentTimeMillis(), 8) + enc(pushCount++, 4) +
            (1..8).map { CHARS.random() }.joinToString("")
    }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        @Suppress("UNCHECKED_CAST")
        val map = TreeMap((node as? Map<String, Any>) ?: emptyMap())
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    private fun normalize(v: Any?): Any? = when (v) {
        null, is String, is Boolean -> v
        is Double, is Float -> (v as Number).toDouble().let { if (it % 1.0 == 0.0 && it < 9e18 && it > -9e18) it.toLong() else it }
        is Number -> v.toLong()
        is Map<*, *> -> TreeMap<String, Any>().apply {
            v.forEach { (k, x) -> normalize(x)?.let { put(k.toString(), it) } }
        }.ifEmpty { null }
        is List<*> -> normalize(v.withIndex().associate { it.index.toString() to it.value })
        // Model objects are stored through their getters, as the service does.
        else -> normalize(v.javaClass.methods.filter {
            // Only get-prefixed getters are stored; the SDK's mapper also stores is-getters and
            // public fields.
            it.name.startsWith("get") && it.name != "getClass" && it.parameterCount == 0 &&
                !Modifier.isStatic(it.modifiers)
        }.associate { it.name.substring(3).replaceFirstChar(Char::lowercaseChar) to it.invoke(v) })
    }

    companion object {
        private const val CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        private var instance: FirebaseDatabase? = null

        fun getInstance(): FirebaseDatabase {
            val app = Firebase.app
            return instance?.takeIf { it.app === app } ?: FirebaseDatabase(app).also { instance = it }
        }
    }
}

internal fun splitPath(path: String) = path.split('/').filter { it.isNotEmpty() }

open class Query internal constructor(
    internal val db: FirebaseDatabase,
    internal val path: List<String>,
    private val orderBy: List<String>? = null,
    private val filter: Boolean = false,
    private val equal: String? = null
) {
    fun orderByChild(childPath: String) = Query(db, path, splitPath(childPath), filter, equal)

    fun equalTo(value: String?) = Query(db, path, orderBy, true, value)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.listen(this, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        db.unlisten(this, listener)
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = db.deliver(listener, snapshot())

    fun get(): Task<DataSnapshot> = Tasks.forResult(snapshot())

    // Children ordered by the orderBy child's value (null, false, true, numbers, strings, objects),
    // ties by key; equalTo keeps only children whose value there is equal.
    internal fun snapshot(): DataSnapshot {
        val node = db.read(path)
        val key = path.lastOrNull()
        if (orderBy == null || node !is Map<*, *>) return DataSnapshot(key, node)
        fun at(child: Any?): Any? = orderBy.fold(child) { n, k -> (n as? Map<*, *>)?.get(k) }
        fun rank(v: Any?) = when (v) {
            null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5
        }
        val entries = node.entries.filter { !filter || at(it.value) == equal }.sortedWith { a, b ->
            val x = at(a.value)
            val y = at(b.value)
            if (rank(x) != rank(y)) rank(x) - rank(y)
            else if (x is Number && y is Number) x.toDouble().compareTo(y.toDouble())
            else if (x is String && y is String) x.compareTo(y)
            else 0
        }
        return DataSnapshot(key, entries.associate { it.key to it.value }.ifEmpty { null })
    }
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(db, path + splitPath(pathString))

    fun push() = child(db.pushKey())

    fun setValue(value: Any?): Task<Void> = db.write(mapOf(path to value))

    fun updateChildren(update: Map<String, Any?>): Task<Void> =
        db.write(update.entries.associate { (path + splitPath(it.key)) to it.value })

    fun removeValue() = setValue(null)
}

class DataSnapshot internal constructor(val key: String?, private val node: Any?) {
    /**
     * Stored lists come back as maps keyed "0", "1" and so on; the SDK's value gives such a node
     * as a List.
     */
    val value: Any? get() = node

    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { DataSnapshot(it.key as String, it.value) } ?: emptyList()

    fun exists() = node != null

    fun child(path: String): DataSnapshot {
        val p = splitPath(path)
        return DataSnapshot(p.lastOrNull(), p.fold(node) { n, k -> (n as? Map<*, *>)?.get(k) })
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(type: Class<T>): T? = node?.let { convert(it, type) as T }

    // Numbers to the asked number type, maps to lists or to model objects made with their
    // no-argument constructor (unknown children ignored).
    private fun convert(v: Any, type: Class<*>): Any = when (val t = type.kotlin.javaObjectType) {
        Long::class.javaObjectType -> (v as Number).toLong()
        Double::class.javaObjectType -> (v as Number).toDouble()
        // Out-of-range values wrap here; the SDK throws a DatabaseException.
        Int::class.javaObjectType -> (v as Number).toInt()
        Float::class.javaObjectType -> (v as Number).toFloat()
        // Any value becomes its text here; the SDK throws unless the stored value is a string.
        String::class.java -> v.toString()
        else -> when {
            t.isInstance(v) -> v
            List::class.java.isAssignableFrom(t) -> ArrayList((v as Map<*, *>).values)
            else -> type.getDeclaredConstructor().newInstance().also { obj ->
                val map = v as Map<*, *>
                // Only this class's own fields are filled, setters unused; the SDK's mapper also
                // uses setters and superclass properties.
                for (f in type.declaredFields) {
                    val x = map[f.name] ?: continue
                    if (Modifier.isStatic(f.modifiers)) continue
                    f.isAccessible = true
                    f.set(obj, convert(x, f.type))
                }
            }
        }
    }
}

/**
 * Never gets onCancelled here; the service calls it when a read is denied.
 */
interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
