// Stand-in for the Paper server API: what the schedulers take as the owner of a task.
package org.bukkit.plugin

interface Plugin
