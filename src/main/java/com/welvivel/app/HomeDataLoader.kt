package com.welvivel.app

/** Laadt de hoofdmenu-data; bij een fout wordt dit gelogd en is het resultaat null. */
class HomeDataLoader(private val activity: HomeActivity) {
    /**
     * Catches any Throwable, not just exceptions. Only the class name is logged.
     */
    fun load(): HomeActivity.HomeData? = try {
        activity.loadData()
    } catch (e: Throwable) {
        AppLog.w("UI", "Hoofdmenu laden mislukt: ${e.javaClass.simpleName}")
        null
    }
}
