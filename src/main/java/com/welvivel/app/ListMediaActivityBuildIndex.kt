package com.welvivel.app

import android.os.SystemClock
import kotlin.jvm.internal.Ref

/**
 * Container tipo: BuildIndex.
 * Extraído de [ListMediaActivity].
 */
internal class ListMediaActivityBuildIndex<T>(
    private val list: List<T>,
    private val activity: ListMediaActivity<T>,
    private val elapsed: Ref.LongRef,
    private val startTime: Long,
    private val mode: MediaSortMode
) {
    operator fun invoke(): ListIndex<T> {
            return ListIndex(
                list,
                name = { activity.nameOf(it) },
                group = { activity.groupOf(it) },
                adult = { activity.adultOf(it) },
                key = { activity.keyOf(it) }
            ).apply {
                // Elapsed time is taken after the index is built and before the order is set, so the sort
                // is not counted.
                this@ListMediaActivityBuildIndex.elapsed.element = SystemClock.elapsedRealtime() - startTime
                // Sort fields come from the same list the index wraps, so positions match.
                order = MediaSort.order(list.map { activity.sortFieldsOf(it) }, mode)
            }
        }
}
