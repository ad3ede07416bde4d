/*
 * Adapts Paper's entity scheduler for scripts: each call schedules on the plugin instance, then
 * wraps the returned task in a KiteScheduledTask that the task body gets as its receiver. Delayed
 * and repeating tasks are recorded in the context's foliaTasks and dropped when they finish,
 * retire or are cancelled through the wrapper.
 */
package dev.solladex.kite.api

import dev.solladex.kite.Kite
import dev.solladex.kite.scripting.ScriptContext
import io.papermc.paper.threadedregions.scheduler.EntityScheduler

context(context: ScriptContext)
fun EntityScheduler.run(
    task: KiteScheduledTask.() -> Unit,
    retired: () -> Unit = {}
): KiteScheduledTask? {
    // Assigned only after scheduling; the lambdas read it only when they are invoked.
    lateinit var kiteTask: KiteScheduledTask

    // A null result means the entity could not take the task, so no wrapper is made and null is
    // returned.
    val scheduledTask = run(Kite.INSTANCE!!, { task(kiteTask) }, { retired() }) ?: return null

    kiteTask = KiteScheduledTask(context, scheduledTask)
    return kiteTask
}

context(context: ScriptContext)
fun EntityScheduler.runDelayed(
    delayTicks: Long,
    task: KiteScheduledTask.() -> Unit,
    retired: () -> Unit = {}
): KiteScheduledTask? {
    lateinit var kiteTask: KiteScheduledTask

    val scheduledTask = runDelayed(
        Kite.INSTANCE!!,
        {
            task(kiteTask)
            // Removal comes after the body, so a delayed one-shot task leaves foliaTasks once it
            // has run.
            context.foliaTasks.remove(kiteTask)
        },
        { retired(); context.foliaTasks.remove(kiteTask) },
        delayTicks
    ) ?: return null

    kiteTask = KiteScheduledTask(context, scheduledTask)
    context.foliaTasks.add(kiteTask)
    return kiteTask
}

context(context: ScriptContext)
fun EntityScheduler.runAtFixedRate(
    initialDelayTicks: Long = 0,
    periodTicks: Long,
    task: KiteScheduledTask.() -> Unit,
    retired: () -> Unit = {}
): KiteScheduledTask? {
    lateinit var kiteTask: KiteScheduledTask

    // Repeating tasks stay in foliaTasks until cancelled through the wrapper or retired.
    val scheduledTask = runAtFixedRate(Kite.INSTANCE!!, { task(kiteTask) }, { retired(); context.foliaTasks.remove(kiteTask) }, initialDelayTicks, periodTicks) ?: return null

    kiteTask = KiteScheduledTask(context, scheduledTask)
    context.foliaTasks.add(kiteTask)
    return kiteTask
}
