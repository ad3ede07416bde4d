package dev.solladex.kite.util.extensions

import net.kyori.adventure.text.logger.slf4j.ComponentLogger
import net.kyori.adventure.text.minimessage.MiniMessage

/**
 * Logs the MiniMessage [message] and [throwable] at error level.
 */
fun ComponentLogger.errorRich(message: String, throwable: Throwable) =
    error(MiniMessage.miniMessage().deserialize(message), throwable)
