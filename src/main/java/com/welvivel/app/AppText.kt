/*
 * Holds the application Context, set once, so code without a Context can look up translated
 * strings by resource id.
 */
package com.welvivel.app

import android.content.Context
import androidx.annotation.StringRes

/**
 * Vertaalde teksten voor code zonder eigen Context (de Xtream- en M3U-parsers).
 * Zonder context (of als het ophalen mislukt) komt de meegegeven Nederlandse tekst terug.
 */
object AppText {

    // Set once from the Application and read from IO threads.
    @Volatile
    private var context: Context? = null

    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    /**
     * With no args, getString(id) is called alone, so text with a literal % is never run through
     * formatting.
     */
    fun get(@StringRes id: Int, fallback: String, vararg args: Any): String {
        val c = context ?: return fallback
        return try {
            if (args.isEmpty()) c.getString(id) else c.getString(id, *args)
        } catch (_: Throwable) {
            fallback
        }
    }
}
