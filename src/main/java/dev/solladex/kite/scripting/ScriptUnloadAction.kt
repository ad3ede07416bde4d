package dev.solladex.kite.scripting

import dev.solladex.kite.util.extensions.errorRich
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * The action that unloads a script.
 *
 * @param script The script to unload
 * @param manager The manager that holds the script
 * @param coroutine The coroutine to resume
 *
 */
internal class ScriptUnloadAction(
    private val script: ScriptContext,
    private val manager: ScriptManager,
    private val coroutine: CancellableContinuation<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A failing unload hook is only logged, so cleanup, removal from loadedScripts and
        // resuming the waiting caller with true still happen.
        try {
            script.runOnUnload()
        } catch (thr: Throwable) {
            manager.logger.errorRich("Script <yellow>${script.name}</yellow> thrown error(s) during unload:", thr)
        }
        script.cleanup()
        manager.loadedScripts.remove(script.name)
        coroutine.resume(true)
    }
}
