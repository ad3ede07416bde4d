package dev.solladex.kite

import dev.solladex.kite.scripting.ScriptManager
import org.bukkit.plugin.java.JavaPlugin
import java.io.File

/**
 * The plug-in, started by the server.
 *
 */
class Kite : JavaPlugin() {
    lateinit var scriptManager: ScriptManager

    override fun onEnable() {
        INSTANCE = this
        scriptManager = ScriptManager(componentLogger)
    }

    companion object {
        /**
         * The enabled plug-in.
         */
        var INSTANCE: Kite? = null
    }

    /**
     * The plug-in's folders.
     */
    object Structure {
        val CACHE_DIR = File("plugins/Kite/cache")
    }
}
