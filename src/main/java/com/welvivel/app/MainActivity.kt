package com.welvivel.app

/** VLC's eigen User-Agent-string. */
const val USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20"
