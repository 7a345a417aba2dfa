package com.welvivel.app

/**
 * Ошибка Xtream — всегда несёт причину [kind] и, где известно, [expiresAt].
 * [detail] — дополнительное описание для отладки, добавляется к сообщению.
 */
class XtreamException(
    val kind: ListErrorKind,
    val expiresAt: Long? = null,
    val detail: String? = null,
    cause: Throwable? = null,
) : Exception("Xtream: $kind" + (detail?.let { " ($it)" } ?: ""), cause)
