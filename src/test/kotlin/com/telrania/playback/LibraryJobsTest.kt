package com.telrania.playback

import android.content.Intent
import android.provider.DocumentsContract
import com.telrania.device.Services
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val repo by lazy { BossRepository.get(app) }

    private fun folder(kind: String, vararg files: Pair<String, ByteArray>) =
        File(app.getExternalFilesDir(null), "TelraNia/Personal/$kind").also { dir ->
            files.forEach { (name, bytes) -> File(dir, name).apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
        }.let { DocumentsContract.buildTreeDocumentUri("${app.packageName}.library", "root/Personal/$kind") }

    @Test fun addedSongsFolderIsScannedAndSearchable() {
        assertTrue(Services.until { repo.state.value.ready })
        repo.addSongFolder(folder("songs",
            "Ana Lua - Blue Night.mp3" to ByteArray(64_000),
            "Ana Lua - Blue Night.lrc" to "[00:01.00]Blue night\n[00:03.00]Falls".toByteArray(),
            "old/Rio Band - Sun Dance.mid" to ByteArray(500),
            "notes.txt" to ByteArray(3),
        ), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertTrue(repo.state.value.toString(), Services.until { repo.state.value.message.startsWith("Scan complete") && !repo.state.value.searching })
        assertEquals("Scan complete: 2 songs", repo.state.value.message)
        assertEquals(2, repo.state.value.songs.size)
        repo.search("rio")
        assertTrue(Services.until { !repo.state.value.searching })
        assertEquals(listOf("Sun Dance"), repo.state.value.songs.map { it.title })
    }
}
