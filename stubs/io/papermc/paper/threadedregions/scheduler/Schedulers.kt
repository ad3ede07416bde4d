// Stand-in for the Paper server API, not the server: a tick loop that runs tasks when tick() is called.
package io.papermc.paper.threadedregions.scheduler

import io.papermc.paper.threadedregions.scheduler.ScheduledTask.CancelledState.*
import org.bukkit.plugin.Plugin
import java.util.function.Consumer

interface ScheduledTask {
    fun cancel(): CancelledState

    /**
     * Paper has more states, such as ALREADY_EXECUTED; this stub reports CANCELLED_ALREADY for any
     * task that is no longer listed.
     */
    enum class CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY }
}

abstract class TickScheduler {
    protected val tasks = mutableListOf<Task>()
    private var now = 0L

    inner class Task(val body: Consumer<ScheduledTask>, val retired: Runnable?, var due: Long, val period: Long) : ScheduledTask {
        override fun cancel() = if (tasks.remove(this)) CANCELLED_BY_CALLER else CANCELLED_ALREADY
    }

    /**
     * A delay below one is raised to one here, whereas Paper throws IllegalArgumentException; a
     * period of zero, which Paper's runAtFixedRate also rejects, makes the task run once.
     */
    protected fun schedule(body: Consumer<ScheduledTask>, retired: Runnable?, delay: Long, period: Long) =
        Task(body, retired, now + maxOf(delay, 1), period).also { tasks.add(it) }

    fun tick() {
        now++
        for (task in tasks.filter { it.due <= now }) if (task in tasks) {
            if (task.period > 0) task.due += task.period else tasks.remove(task)
            task.body.accept(task)
        }
    }
}

class GlobalRegionScheduler : TickScheduler() {
    fun execute(plugin: Plugin, run: Runnable) {
        schedule({ run.run() }, null, 1, 0)
    }

    fun run(plugin: Plugin, task: Consumer<ScheduledTask>): ScheduledTask = schedule(task, null, 1, 0)

    fun runDelayed(plugin: Plugin, task: Consumer<ScheduledTask>, delayTicks: Long): ScheduledTask =
        schedule(task, null, delayTicks, 0)

    fun runAtFixedRate(plugin: Plugin, task: Consumer<ScheduledTask>, initialDelayTicks: Long, periodTicks: Long): ScheduledTask =
        schedule(task, null, initialDelayTicks, periodTicks)
}

/** Once its entity is removed, it runs the retired callbacks of waiting tasks and refuses new ones. */
class EntityScheduler : TickScheduler() {
    private var removed = false

    fun removeEntity() {
        removed = true
        tasks.toList().forEach { tasks.remove(it); it.retired?.run() }
    }

    fun run(plugin: Plugin, task: Consumer<ScheduledTask>, retired: Runnable?) = runDelayed(plugin, task, retired, 1)

    fun runDelayed(plugin: Plugin, task: Consumer<ScheduledTask>, retired: Runnable?, delayTicks: Long) =
        runAtFixedRate(plugin, task, retired, delayTicks, 0)

    fun runAtFixedRate(plugin: Plugin, task: Consumer<ScheduledTask>, retired: Runnable?, initialDelayTicks: Long, periodTicks: Long): ScheduledTask? =
        if (removed) null else schedule(task, retired, initialDelayTicks, periodTicks)
}
