/*
 * Checks, against the stub tick schedulers, how scripts loaded through ScriptManager track and
 * release their tasks, how unload runs hooks and forgets scripts, and how ImportsCache keeps
 * import lists. Time moves only when a test calls tick(): the global scheduler is one shared
 * object reached through Bukkit, while each test instance gets a new EntityScheduler. Unload
 * suspends until the global region runs its action, which the helper below arranges.
 */
package dev.solladex.kite

import dev.solladex.kite.api.*
import dev.solladex.kite.scripting.cache.ImportsCache
import io.papermc.paper.threadedregions.scheduler.EntityScheduler
import kotlinx.coroutines.*
import org.bukkit.Bukkit
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class KiteTest {
    /**
     * onEnable sets Kite.INSTANCE, which ScriptManager.unload passes to the global scheduler.
     */
    private val manager = Kite().apply { onEnable() }.scriptManager
    private val global = Bukkit.getGlobalRegionScheduler()
    private val entity = EntityScheduler()

    /**
     * The undispatched start runs unload up to its suspension, so the unload action is already
     * queued when tick() runs it. With a default start, runBlocking's one thread would reach the
     * tick first, find nothing queued, and then hang on await.
     */
    private fun unload(name: String) = runBlocking {
        val unloaded = async(start = CoroutineStart.UNDISPATCHED) { manager.unload(name) }
        global.tick()
        unloaded.await()
    }

    @Test
    fun `entity tasks run on their ticks and stay tracked while pending or repeating`() {
        val ran = mutableListOf<String>()
        val script = manager.load("entity") {
            entity.run({ ran += "run" })
            entity.runDelayed(2, { ran += "delayed" })
            entity.runAtFixedRate(1, 1, { ran += "repeating" })
        }
        // Tick 1 runs the one-shot task (due 1) and the repeating task (moved to due 2), so the
        // delayed task, due 2, is still tracked beside the repeating one.
        entity.tick()
        assertEquals(2, script.foliaTasks.size)
        entity.tick()
        // Within a tick, tasks run in the order they were scheduled, so on tick 2 the delayed task
        // runs before the repeating one.
        assertEquals(listOf("run", "repeating", "delayed", "repeating"), ran)
        assertEquals(1, script.foliaTasks.size)
    }

    @Test
    fun `a removed entity retires waiting tasks and refuses new ones untracked`() {
        var retired = 0
        val script = manager.load("removed") {
            entity.runDelayed(1, {}, { retired++ })
            entity.runAtFixedRate(1, 1, {}, { retired++ })
            entity.removeEntity()
            assertNull(entity.runDelayed(1, {}, { retired++ }))
        }
        // Only the two tasks waiting at removal retire; the refused third one never calls its
        // callback.
        assertEquals(2, retired)
        assertTrue(script.foliaTasks.isEmpty())
    }

    @Test
    fun `global delayed tasks untrack after running and cancel untracks a repeating one`() {
        var runs = 0
        lateinit var repeating: KiteScheduledTask
        val script = manager.load("global") {
            global.runDelayed(2) { runs++ }
            repeating = global.runAtFixedRate(periodTicks = 1) { runs++ }
        }
        repeat(2) { global.tick() }
        assertEquals(setOf(repeating), script.foliaTasks)
        assertEquals("CANCELLED_BY_CALLER", repeating.cancel().name)
        // This tick must run nothing: the three runs are the delayed task once and the repeating
        // task on both earlier ticks.
        global.tick()
        assertEquals(3, runs)
        assertTrue(script.foliaTasks.isEmpty())
    }

    @Test
    fun `unload runs the hook, cancels what is left and forgets the script`() {
        var runs = 0
        var hooked = false
        val script = manager.load("script") {
            entity.runAtFixedRate(1, 1, { runs++ })
            global.runDelayed(5) { runs++ }
            onUnload { hooked = true }
        }
        assertTrue(unload("script"))
        assertTrue(hooked)
        assertTrue(script.foliaTasks.isEmpty())
        assertFalse("script" in manager.loadedScripts)
        // Five more ticks pass the global task's delay of 5, so any task left uncancelled would
        // raise runs.
        repeat(5) { entity.tick(); global.tick() }
        assertEquals(0, runs)
    }

    @Test
    fun `a failing hook is logged and unload completes, then the name is unknown`() {
        val script = manager.load("failing") {
            global.runAtFixedRate(periodTicks = 1) {}
            onUnload { error("boom") }
        }
        val err = System.err
        // The expected log line is read from standard error.
        val log = ByteArrayOutputStream().also { System.setErr(PrintStream(it, true)) }
        try {
            assertTrue(unload("failing"))
        } finally {
            System.setErr(err)
        }
        assertTrue("ERROR Kite - Script failing thrown error(s) during unload:\njava.lang.IllegalStateException: boom" in log.toString())
        assertTrue(script.foliaTasks.isEmpty())
        // The name is gone even though the hook threw, so a second unload finds nothing.
        assertFalse(unload("failing"))
    }

    @Test
    fun `imports cache merges appends, invalidates once and reads a missing or broken cache as empty`() = runBlocking {
        val cache = ImportsCache()
        // Invalidating first clears whatever a previous run left in the cache directory, so the
        // read below starts empty.
        cache.invalidate("merged")
        assertEquals(emptySet<String>(), cache.read("merged"))
        cache.append("merged", listOf("a.B"))
        cache.append("merged", listOf("a.B", "c.D"))
        assertEquals(setOf("a.B", "c.D"), cache.read("merged"))
        withContext(Dispatchers.Default) { repeat(50) { launch { cache.append("merged", listOf("$it")) } } }
        // 52 is a.B and c.D plus the 50 names "0" to "49"; the count holds only if no concurrent
        // append is lost.
        assertEquals(52, cache.read("merged").size)
        assertTrue(cache.invalidate("merged"))
        assertFalse(cache.invalidate("merged"))
        // A file holding only "{" is broken JSON.
        Kite.Structure.CACHE_DIR.resolve("broken/imports.json").apply { parentFile.mkdirs() }.writeText("{")
        assertEquals(emptySet<String>(), cache.read("broken"))
    }
}
