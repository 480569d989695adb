/*
 * Exercises the protected default library setup: the terms gate before a download, the rules
 * LibraryOfferPolicy applies to offers and confirmations, and how a staged library is swapped into
 * the target folder and then committed or rolled back. The tests share the ProtectedDefaultSetup
 * object and read its current state through s. Services.run and Services.until drive background
 * work until a condition holds. The swap test depends on the order of its steps, because each
 * recover call uses the engine's recorded install id to decide whether the last swap stands.
 */
package com.telrania.playback

import com.telrania.device.Services
import com.telrania.domain.Engine
import com.telrania.storage.protectedcatalog.DistributionInstaller
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProtectedSetupTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val setup = ProtectedDefaultSetup
    /**
     * A getter, so every read sees the latest state value rather than one captured when the test
     * class was built.
     */
    private val s get() = setup.state.value

    @Test fun defaultLibraryNeedsTheTermsThenFailsOnTheUnreachableManifest() {
        // Before the terms are accepted, start throws, and the check after it expects Services.run
        // to report 0.
        val refused = assertThrows(IllegalStateException::class.java) { setup.start(app) }
        assertEquals("Read and agree to the default library terms before downloading.", refused.message)
        assertEquals(0, Services.run())
        DefaultLibraryTerms.accept(app)
        setup.start(app)
        // Waits up to 60 seconds for the failed phase and for the install service to be
        // unregistered, so state and preferences are read only after the failure has finished.
        assertTrue(Services.until(60_000) { s.phase == "Setup failed" && Services.get(ProtectedLibraryInstallService::class.java) == null })
        assertFalse(s.active || s.installed)
        // The failure message must name the manifest host that could not be reached.
        assertTrue(s.message, s.message.contains("activation.karaoke-host.example"))
        // The default is true, so this passes only if active was written as false, not merely left
        // absent.
        assertFalse(app.getSharedPreferences("protected-default-setup", 0).getBoolean("active", true))
    }

    @Test fun offerRules() {
        val offer = LibraryOffer(3, 10, 100, "b")
        // In these cases an offer counts as newer only against a lower installed version. The same
        // version with the same or an empty token is not newer. A higher version, or a different
        // token at the same version, throws.
        assertTrue(LibraryOfferPolicy.newer(2, "a", offer))
        assertFalse(LibraryOfferPolicy.newer(3, "b", offer))
        assertFalse(LibraryOfferPolicy.newer(3, "", offer))
        assertThrows(IllegalArgumentException::class.java) { LibraryOfferPolicy.newer(4, "b", offer) }
        assertThrows(IllegalArgumentException::class.java) { LibraryOfferPolicy.newer(3, "a", offer) }
        // A redownload of the offered token passes over installed version 2, while initial and
        // update with the same installed values throw the recheck message.
        LibraryOfferPolicy.confirmed("redownload", "b", offer, 2, "a")
        for ((mode, token) in listOf("initial" to "b", "update" to "a")) {
            assertEquals("Check for updates again before confirming",
                assertThrows(IllegalArgumentException::class.java) { LibraryOfferPolicy.confirmed(mode, token, offer, 2, "a") }.message)
        }
        // An update is blocked with its own message when the installed version and token already
        // equal the offer's.
        assertEquals("Your library is already up to date. Update and redownload are blocked.",
            assertThrows(IllegalArgumentException::class.java) { LibraryOfferPolicy.confirmed("update", "b", offer, 3, "b") }.message)
    }

    /**
     * Stages under a one-character folder, writes each file with its own name as content, and uses
     * that character repeated 64 times as the token; for example, 'b' gives sixty-four b's.
     */
    private fun prepared(token: Char, vararg files: String): DistributionInstaller.Prepared {
        val dir = File(app.getExternalFilesDir(null), ".protected-library-staging/$token").apply { mkdirs() }
        files.forEach { File(dir, it).writeText(it) }
        return DistributionInstaller.Prepared(dir, token.toString().repeat(64), "a.sf2", JSONObject())
    }

    @Test fun swapIsCommittedOnlyByTheEngineRecordElseRolledBack() {
        val target = setup.target(app)
        val old = File(target.parentFile, ".ProtectedDefaultLibrary.previous")
        target.mkdirs()
        File(target, "stray").writeText("user file")
        // A target holding a file without the installed-token marker is refused, and its files
        // stay where they are.
        assertEquals("Protected default folder contains other files; existing files preserved",
            assertThrows(IllegalArgumentException::class.java) { setup.swap(app, prepared('a', "one")) }.message)

        // With the marker present, the folder is treated as an earlier install, so the swap moves
        // it aside to the previous folder.
        File(target, ".installed-token").writeText("old")
        setup.swap(app, prepared('b', "two"), "00000000-0000-0000-0000-00000000000b")
        assertTrue(File(target, "two").isFile && File(old, "stray").isFile)
        // No engine record names the b install id, so recover rolls back: the old token returns
        // and the staged files move to the staging slot named by the full token.
        setup.recover(app)
        assertEquals("old", File(target, ".installed-token").readText())
        assertTrue(File(app.getExternalFilesDir(null), ".protected-library-staging/${"b".repeat(64)}/two").isFile)

        setup.swap(app, prepared('c', "three"), "00000000-0000-0000-0000-00000000000c")
        // Recording the c install id in the engine is what makes the next recover commit rather
        // than roll back.
        Engine.call("set", "key" to "protected_install_id", "value" to "00000000-0000-0000-0000-00000000000c")
        setup.recover(app)
        assertTrue(File(target, "three").isFile)
        assertFalse(old.exists())
        // Running recover again after a commit leaves the installed token unchanged.
        setup.recover(app)
        assertEquals("c".repeat(64), File(target, ".installed-token").readText())

        // An interrupted first install whose staging slot is taken is dropped, and the journal with it.
        target.deleteRecursively()
        // Pre-creating the d staging slot leaves the rollback no free slot, so recover drops the
        // interrupted install entirely.
        File(app.getExternalFilesDir(null), ".protected-library-staging/${"d".repeat(64)}").mkdirs()
        setup.swap(app, prepared('d', "four"), "00000000-0000-0000-0000-00000000000d")
        setup.recover(app)
        assertFalse(target.exists())
    }
}
