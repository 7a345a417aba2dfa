package com.welvivel.app

/** Een rij in de gegroepeerde zijlijst: een groepskop of een kanaal. */
sealed class Row {
    /**
     * A Header carries only a title; only Item rows refer to a Channel.
     */
    data class Header(val title: String) : Row()
    data class Item(val channel: Channel) : Row()
}
