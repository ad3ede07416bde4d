/*
 * Delegates every ScheduledTask member to the wrapped task except cancel, which first drops this
 * wrapper from the context's foliaTasks.
 */
package dev.solladex.kite.api

import dev.solladex.kite.scripting.ScriptContext
import io.papermc.paper.threadedregions.scheduler.ScheduledTask

class KiteScheduledTask(
    private val context: ScriptContext,
    private val scheduledTask: ScheduledTask
) : ScheduledTask by scheduledTask {
    override fun cancel(): ScheduledTask.CancelledState {
        context.foliaTasks.remove(this)
        return scheduledTask.cancel()
    }
}
