/*
 * Fills a staging directory with the manifest's files by reusing local copies where possible. For
 * each soundfont and archive entry, stage first accepts a staged file whose size and SHA-256 match
 * the manifest; otherwise it copies a matching installed file through a temporary part file and
 * checks it again. It returns the relative paths now held in staging. A reused soundfont also adds
 * its parts' paths, and archive entries with those paths are then skipped. check runs before each
 * 64 KiB read and each entry, so an exception from it ends staging partway.
 */
package com.telrania.storage.protectedcatalog

import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.HashSet

object VerifiedDistributionReuse {
    fun stage(
        m: JSONObject,
        installed: File?,
        staging: File,
        check: () -> Unit,
        progress: (String) -> Unit,
    ): Set<String> {
        val out = HashSet<String>()
        // Segments may use only letters, digits, underscore, dot and hyphen, with no empty, . or
        // .. segment and no leading slash; the canonical path must also lie strictly inside base,
        // so "a/b.sf2" passes and "../x" or "a//b" fails.
        fun staged(base: File, path: String): File {
            require(path.split('/').all {
                it.matches(Regex("[A-Za-z0-9_.-]+")) && it != "." && it != ".."
            } && !path.startsWith('/'))
            val file = File(base, path)
            require(file.canonicalPath.startsWith(base.canonicalPath + File.separator))
            return file
        }
        // A missing file or a wrong length short-circuits before any hashing; otherwise the
        // lower-case hex digest is compared with the entry's sha256 string.
        fun matches(file: File, o: JSONObject) = file.isFile && file.length() == o.getLong("bytes") &&
            MessageDigest.getInstance("SHA-256").also { sha ->
                val b = ByteArray(65536)
                file.inputStream().use { input -> while (true) {
                    check(); val n = input.read(b); if (n < 0) break; sha.update(b, 0, n)
                } }
            }.digest().joinToString("") { "%02x".format(it) } == o.getString("sha256")
        // Returns false when there is no matching installed copy; a lack of space or a failed copy
        // throws instead.
        fun reuse(o: JSONObject): Boolean {
            check(); val path = o.getString("path"); val target = staged(staging, path)
            if (matches(target, o)) { out += path; return true }
            val source = installed?.let { staged(it, path) } ?: return false
            if (!matches(source, o)) return false
            progress(source.name)
            // Keep 256 MiB free beyond the copied file.
            require(staging.usableSpace > source.length() + 256L * 1024 * 1024) {
                "Not enough storage to stage verified library files; installed library preserved" }
            // The copy is synced and hashed again before it replaces the target, so a partial or
            // altered copy never takes the target's name; finally removes the part file if any
            // step fails.
            target.parentFile!!.mkdirs(); val part = File(target.parentFile, target.name + ".reuse-part")
            try { source.inputStream().use { input -> part.outputStream().use { output ->
                val b = ByteArray(65536); while (true) {
                    check(); val n = input.read(b); if (n < 0) break; output.write(b, 0, n)
                }; output.fd.sync() } }
                require(matches(part, o)) { "Installed source changed while reusing files" }
                // Throws if an old target cannot be deleted or the rename fails.
                require(!target.exists() || target.delete()); require(part.renameTo(target))
                out += path
            } finally { part.delete() }
            return true
        }
        // Soundfonts run first so that their part paths are in out before archives are scanned.
        val ss = m.getJSONArray("soundfonts")
        for (i in 0 until ss.length()) { val o = ss.getJSONObject(i)
            if (reuse(o)) { val parts = o.getJSONArray("parts")
                // Part paths are added to the result without being hashed here.
                for (p in 0 until parts.length()) out += parts.getJSONObject(p).getString("path") } }
        // Archive entries already covered by staged soundfont parts are skipped.
        val archives = m.getJSONArray("archives")
        for (i in 0 until archives.length()) { val entries = archives.getJSONObject(i).getJSONArray("entries")
            for (e in 0 until entries.length()) { val o = entries.getJSONObject(e)
                if (o.getString("path") !in out) reuse(o) } }
        return out
    }
}
