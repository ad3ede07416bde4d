package dev.solladex.kite.scripting

import dev.solladex.kite.api.KiteScheduledTask
import java.util.concurrent.ConcurrentHashMap

/**
 * A loaded script.
 *
 * @param name The script's name
 *
 */
class ScriptContext(val name: String) {
    /**
     * The script's tracked tasks; region threads change it while it is read.
     */
    val foliaTasks: MutableSet<KiteScheduledTask> = ConcurrentHashMap.newKeySet()

    private var unloadHook: () -> Unit = {}

    /**
     * Sets [hook] to run when the script is unloaded.
     */
    fun onUnload(hook: () -> Unit) {
        unloadHook = hook
    }

    /**
     * Runs the unload hook.
     */
    fun runOnUnload() = unloadHook()

    /**
     * Cancels every task still tracked.
     */
    fun cleanup() = foliaTasks.forEach { it.cancel() }
}
