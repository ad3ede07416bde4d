/*
 * Applies the same wrapping to the global region scheduler, which takes no retired callback and
 * whose results are used as non-null, so these wrappers never return null. Delayed tasks leave
 * foliaTasks after their body runs, and repeating ones stay until they are cancelled through the
 * wrapper.
 */
package dev.solladex.kite.api

import dev.solladex.kite.Kite
import dev.solladex.kite.scripting.ScriptContext
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler

context(context: ScriptContext)
fun GlobalRegionScheduler.run(
    task: KiteScheduledTask.() -> Unit
): KiteScheduledTask {
    lateinit var kiteTask: KiteScheduledTask

    // Immediate one-shot tasks are never added to foliaTasks.
    val scheduledTask = run(Kite.INSTANCE!!) { task(kiteTask) }

    kiteTask = KiteScheduledTask(context, scheduledTask)
    return kiteTask
}

context(context: ScriptContext)
fun GlobalRegionScheduler.runDelayed(
    delayTicks: Long,
    task: KiteScheduledTask.() -> Unit
): KiteScheduledTask {
    lateinit var kiteTask: KiteScheduledTask

    val scheduledTask = runDelayed(
        Kite.INSTANCE!!,
        {
            task(kiteTask)
            context.foliaTasks.remove(kiteTask)
        },
        delayTicks
    )

    kiteTask = KiteScheduledTask(context, scheduledTask)
    context.foliaTasks.add(kiteTask)
    return kiteTask
}

context(context: ScriptContext)
fun GlobalRegionScheduler.runAtFixedRate(
    initialDelayTicks: Long = 0,
    periodTicks: Long,
    task: KiteScheduledTask.() -> Unit
): KiteScheduledTask {
    lateinit var kiteTask: KiteScheduledTask

    // Nothing here removes the task, so only KiteScheduledTask.cancel clears its foliaTasks entry.
    val scheduledTask = runAtFixedRate(Kite.INSTANCE!!, { task(kiteTask) }, initialDelayTicks, periodTicks)

    kiteTask = KiteScheduledTask(context, scheduledTask)
    context.foliaTasks.add(kiteTask)
    return kiteTask
}
