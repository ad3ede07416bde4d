// Stand-in for the Paper server: enables Kite, runs one script for a few ticks, then unloads it.
import dev.solladex.kite.Kite
import dev.solladex.kite.api.*
import io.papermc.paper.threadedregions.scheduler.EntityScheduler
import kotlinx.coroutines.*
import org.bukkit.Bukkit

fun main() = runBlocking {
    val kite = Kite().apply { onEnable() }
    val entity = EntityScheduler()
    val global = Bukkit.getGlobalRegionScheduler()
    val script = kite.scriptManager.load("demo") {
        entity.run({ println("entity run") })
        entity.runDelayed(2, { println("entity delayed") })
        entity.runAtFixedRate(1, 2, { println("entity repeating") }, { println("entity retired") })
        global.run { println("global run") }
        global.runDelayed(2) { println("global delayed") }
        global.runAtFixedRate(1, 2) { println("global repeating") }
        onUnload { println("unload hook") }
    }
    // Here ticks advance only by these calls; a Paper server ticks its schedulers by itself.
    repeat(3) { entity.tick(); global.tick() }
    entity.removeEntity()
    val unloaded = async(start = CoroutineStart.UNDISPATCHED) { kite.scriptManager.unload("demo") }
    global.tick()
    println("unloaded: ${unloaded.await()}, tracked tasks: ${script.foliaTasks.size}")
}
