package com.welvivel.app

/** Een lijst-item. [subtitle] en [logo] mogen null zijn; [favorite] en [progress] zijn optioneel. [watched] markeert een gekeken item; [playable] of het item afspeelbaar is. */
data class MediaEntry(
    val title: String,
    val subtitle: String?,
    val logo: String?,
    val favorite: Boolean? = null,
    val progress: Float? = null,
    val watched: Boolean = false,
    val playable: Boolean = false,
)
