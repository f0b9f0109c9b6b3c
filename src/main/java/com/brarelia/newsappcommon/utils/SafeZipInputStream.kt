package com.brarelia.newsappcommon.utils

import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * A ZipInputStream that never hands out an entry whose name could leave the folder it is
 * extracted to: absolute names and names with a ".." segment are skipped.
 */
class SafeZipInputStream(input: InputStream) : ZipInputStream(input) {

    override fun getNextEntry(): ZipEntry? {
        var entry = super.getNextEntry()
        while (entry != null && !isSafe(entry.name)) {
            entry = super.getNextEntry()
        }
        return entry
    }

    private fun isSafe(name: String): Boolean {
        val path = name.replace('\\', '/')
        return !path.startsWith("/") && path.split('/').none { it == ".." }
    }
}
