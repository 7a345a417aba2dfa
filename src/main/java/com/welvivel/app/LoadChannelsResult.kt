package com.welvivel.app

/** Owija pobranie listy kanałów w Result, by caller dostał `Result.failure` zamiast wyjątku. */
internal fun MainActivity.loadChannelsResult(url: String): Result<List<Channel>> = runCatching { loadChannels(url) }
