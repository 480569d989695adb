/*
 * Checks VerifiedDistributionReuse.stage, which fills a staging folder with installed files that
 * match the manifest's size and SHA-256. entry, manifest and write build those inputs, and the
 * manifest lists soundfonts, which may have parts, plus archive entries. stage returns the set of
 * paths treated as staged, and its last callback receives the name of each copied file.
 */
package com.telrania.storage.protectedcatalog

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class VerifiedDistributionReuseTest {
    @get:Rule val dirs = TemporaryFolder()

    /**
     * Records path, byte count and SHA-256, the values an installed file is compared against.
     */
    private fun entry(path: String, bytes: ByteArray) =
        JSONObject().put("path", path).put("bytes", bytes.size).put("sha256", ProtectedCrypto.sha256(bytes))
    private fun manifest(soundfonts: JSONArray, vararg entries: JSONObject) = JSONObject().put("soundfonts", soundfonts)
        .put("archives", JSONArray().put(JSONObject().put("entries", JSONArray(entries.toList()))))
    private fun write(base: File, path: String, bytes: ByteArray) = File(base, path).apply { parentFile.mkdirs(); writeBytes(bytes) }

    @Test fun copiesMatchingInstalledFilesAndKeepsStagedOnes() {
        val installed = dirs.newFolder("installed"); val staging = dirs.newFolder("staging")
        val font = "font".toByteArray(); val song = "song".toByteArray(); val kept = "kept".toByteArray()
        write(installed, "fonts/main.sf2", font)
        write(installed, "songs/changed.mid", "other".toByteArray())
        write(staging, "songs/kept.mid", kept)
        // The soundfont lists part.bin under parts, and part.bin also appears as an archive entry.
        val soundfont = entry("fonts/main.sf2", font).put("parts", JSONArray().put(JSONObject().put("path", "fonts/part.bin")))
        val copied = mutableListOf<String>()
        val out = VerifiedDistributionReuse.stage(
            manifest(JSONArray().put(soundfont), entry("fonts/part.bin", song), entry("songs/changed.mid", song), entry("songs/kept.mid", kept)),
            installed, staging, {}, { copied += it })
        // main.sf2 matches and is copied, kept.mid was already staged, and changed.mid differs, so
        // it is left out; part.bin is in the set alongside its soundfont.
        assertEquals(setOf("fonts/main.sf2", "fonts/part.bin", "songs/kept.mid"), out)
        assertEquals(listOf("main.sf2"), copied)
        assertEquals("font", File(staging, "fonts/main.sf2").readText())
        // The differing file is not copied, and no main.sf2.reuse-part file is left behind.
        assertFalse(File(staging, "songs/changed.mid").exists() || File(staging, "fonts/main.sf2.reuse-part").exists())
    }

    @Test fun refusesPathsOutsideTheBase() {
        val installed = dirs.newFolder("installed"); val staging = dirs.newFolder("staging")
        Files.createSymbolicLink(File(staging, "link").toPath(), dirs.newFolder("outside").toPath())
        // A parent step, an absolute path and a path through a symbolic link to a folder outside
        // staging are each refused.
        for (path in listOf("../escape.mid", "/etc/passwd", "link/escape.mid")) assertThrows(IllegalArgumentException::class.java) {
            VerifiedDistributionReuse.stage(manifest(JSONArray(), entry(path, ByteArray(1))), installed, staging, {}, {})
        }
    }
}
