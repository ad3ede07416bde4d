// Stand-in for the Paper server API: the base class of a plug-in, which the host enables.
package org.bukkit.plugin.java

import net.kyori.adventure.text.logger.slf4j.ComponentLogger
import org.bukkit.plugin.Plugin

abstract class JavaPlugin : Plugin {
    val componentLogger: ComponentLogger = ComponentLogger.logger(javaClass.simpleName)

    open fun onEnable() {}
}
