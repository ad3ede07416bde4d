// Stand-in for the Paper server API: the server's one global region scheduler.
package org.bukkit

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler

object Bukkit {
    private val globalRegionScheduler = GlobalRegionScheduler()

    fun getGlobalRegionScheduler() = globalRegionScheduler
}
