/*
 * Per-item values that MediaSort compares; all but name are optional.
 */
package com.welvivel.app

class MediaSortFields(
    val name: String,
    val added: Long? = null,
    val id: Long? = null,
    val year: Int? = null,
    val rating: Double? = null
)
