package com.welvivel.app

/** Soort media-item. */
enum class MediaKind { LIVE, MOVIE, EPISODE, OTHER }
