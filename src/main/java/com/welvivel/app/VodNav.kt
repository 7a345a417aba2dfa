package com.welvivel.app

/** Gedeelde lijst van VOD-kanalen, leesbaar vanuit andere schermen. */
object VodNav {
    /**
     * Volatile makes a newly assigned list visible to other threads at once.
     */
    @Volatile var list: List<Channel> = emptyList()
}
