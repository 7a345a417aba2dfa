package com.welvivel.app

/** Odświeżenie „Ostatnio” po wznowieniu — czysta delegata do [liveRecentKeys]. */
internal fun MainActivity.resumeRecentKeys(): List<String> = liveRecentKeys()
