// Stand-in for the arturogutierrez Badges library (launcher badge, a device feature): no launcher here, so it only keeps the count last set.
package com.github.arturogutierrez

import android.content.Context

object Badges {
    /** Stand-in: the launcher badge count, 0 when removed. */
    var count = 0
        private set

    @JvmStatic
    fun setBadge(context: Context?, count: Int) {
        this.count = count
    }

    @JvmStatic
    fun removeBadge(context: Context?) {
        count = 0
    }
}
