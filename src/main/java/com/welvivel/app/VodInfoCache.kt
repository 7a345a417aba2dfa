package com.welvivel.app

/**
 * Geheugencache voor [VodInfo], bewust klein (LRU op toegangsvolgorde, maximaal
 * [MAX] items). [put]/[get] zijn thread-veilig.
 */
object VodInfoCache {
    private const val MAX = 64

    /**
     * Access order (true) makes get count as use, so the 65th entry evicts the least recently used
     * one.
     */
    private val map = object : LinkedHashMap<String, VodInfo>(MAX, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, VodInfo>?): Boolean = size > MAX
    }

    @Synchronized fun get(id: String): VodInfo? = map[id]

    @Synchronized fun put(id: String, info: VodInfo) {
        map[id] = info
    }
}
