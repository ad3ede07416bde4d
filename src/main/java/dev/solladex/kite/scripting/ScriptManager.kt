package dev.solladex.kite.scripting

import dev.solladex.kite.Kite
import kotlinx.coroutines.suspendCancellableCoroutine
import net.kyori.adventure.text.logger.slf4j.ComponentLogger
import org.bukkit.Bukkit
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads and unloads scripts.
 *
 * @param logger The plug-in's logger
 *
 */
class ScriptManager(val logger: ComponentLogger) {
    /**
     * The loaded scripts by name.
     */
    val loadedScripts: MutableMap<String, ScriptContext> = ConcurrentHashMap()

    /**
     * Loads a script and runs its body in its context.
     */
    fun load(name: String, script: ScriptContext.() -> Unit): ScriptContext {
        val context = ScriptContext(name)
        loadedScripts[name] = context
        context.script()
        return context
    }

    /**
     * Unloads a script on the global region; false when none of that name is loaded.
     */
    suspend fun unload(name: String): Boolean {
        val script = loadedScripts[name] ?: return false
        return suspendCancellableCoroutine {
            Bukkit.getGlobalRegionScheduler().execute(Kite.INSTANCE!!, ScriptUnloadAction(script, this, it))
        }
    }
}
