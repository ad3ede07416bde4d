/*
 * Stores a set of import strings per name as pretty-printed JSON in CACHE_DIR/<name>/imports.json.
 * Reads return the stored set, append merges new entries into it and rewrites the file, and
 * invalidate deletes the file. Each file access runs under one mutex, while appends are also
 * serialized by a second mutex.
 */
package dev.solladex.kite.scripting.cache

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import dev.solladex.kite.Kite
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Allows caching of import declarations.
 *
 */
class ImportsCache {
    private val mutex = Mutex()
    /**
     * Keeps whole read-merge-write sequences from interleaving, so that two concurrent appends
     * cannot drop each other's entries.
     */
    private val appendMutex = Mutex()

    /**
     * Invalidates the import declarations cache.
     */
    suspend fun invalidate(name: String): Boolean = mutex.withLock {
        Kite.Structure.CACHE_DIR.resolve("$name/imports.json").delete()
    }

    /**
     * Appends [dependencies] to the existing cache.
     */
    suspend fun append(name: String, dependencies: Collection<String>) = appendMutex.withLock {
        val contents = read(name)
        contents.addAll(dependencies)
        val file = Kite.Structure.CACHE_DIR.resolve("$name/imports.json")
        file.parentFile.mkdirs()
        file.createNewFile()
        // Kotlin's Mutex is not reentrant, so it is taken here only after read has released it.
        mutex.withLock {
            file.bufferedWriter().use {
                try {
                    gson.toJson(contents, typeToken.type, it)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Reads the cached import declarations.
     */
    suspend fun read(name: String): MutableSet<String> = mutex.withLock {
        val file = Kite.Structure.CACHE_DIR.resolve("$name/imports.json")
        file.parentFile.mkdirs()
        file.createNewFile()
        file.bufferedReader().use {
            try {
                // Gson yields null for a freshly created empty file, which falls back to an empty
                // set.
                gson.fromJson(it, typeToken)
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
        } ?: mutableSetOf()
    }

    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .create()

    private val typeToken = object : TypeToken<MutableSet<String>>() {}
}
