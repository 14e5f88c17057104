// Stand-in for MMKV (com.tencent.mmkv): its native library does not load on the JVM.
// Only the members the app calls; each id is a key-value store kept in a file under the root
// directory that initialize() sets, so values survive a new instance of the same id.
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File?) {
    private val values = Properties()

    init {
        file?.takeIf { it.exists() }?.inputStream()?.use { values.load(it) }
    }

    @Synchronized
    private fun save() {
        file?.outputStream()?.use { values.store(it, null) }
    }

    @Synchronized
    fun encode(key: String, value: String?): Boolean {
        if (value == null) values.remove(key) else values.setProperty(key, value)
        save()
        return true
    }

    fun decodeString(key: String): String? = values.getProperty(key)

    fun decodeString(key: String, defaultValue: String?): String? = values.getProperty(key) ?: defaultValue

    @Synchronized
    fun removeValueForKey(key: String) {
        values.remove(key)
        save()
    }

    fun allKeys(): Array<String>? = values.stringPropertyNames().toTypedArray()

    @Synchronized
    fun clearAll() {
        values.clear()
        save()
    }

    companion object {
        const val SINGLE_PROCESS_MODE = 1
        const val MULTI_PROCESS_MODE = 2
        private var root: File? = null
        private val instances = HashMap<String, MMKV>()

        @JvmStatic
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv").apply { mkdirs() }
            synchronized(instances) {
                if (root != dir) instances.clear()
                root = dir
            }
            return dir.absolutePath
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int): MMKV = synchronized(instances) {
            instances.getOrPut(mmapID) { MMKV(root?.let { File(it, mmapID) }) }
        }
    }
}
