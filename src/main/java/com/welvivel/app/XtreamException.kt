package com.welvivel.app

/**
 * Xtream error — always carries the reason [kind] and, where known, [expiresAt].
 * [detail] — extra description for debugging, appended to the message.
 */
class XtreamException(
    val kind: ListErrorKind,
    val expiresAt: Long? = null,
    val detail: String? = null,
    cause: Throwable? = null,
) : Exception("Xtream: $kind" + (detail?.let { " ($it)" } ?: ""), cause)
