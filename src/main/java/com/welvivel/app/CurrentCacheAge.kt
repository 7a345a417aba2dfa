package com.welvivel.app

/** Wiek cache'u w ms. Czysta delegata do [MainActivity.cacheAgeMs]. */
internal fun MainActivity.currentCacheAgeMs(): Long = cacheAgeMs()
