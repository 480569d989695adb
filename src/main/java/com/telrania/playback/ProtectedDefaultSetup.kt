/*
 * Coordinates the protected default library's setup across restarts. attach rebuilds the
 * observable state from preferences once per process. checkForUpdates fetches a signed envelope
 * and applyCheckedManifest verifies it, keeps a copy and publishes an offer. start (first install)
 * or confirm (update or redownload) then calls begin, which records the approval and starts the
 * install service. swap and recover move directories under a journal so an interrupted replacement
 * is either kept or rolled back. Most entry points are @Synchronized on the object, but the
 * launched coroutines also write state.
 */
package com.telrania.playback

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.util.AtomicFile
import androidx.core.content.ContextCompat
import com.telrania.domain.Engine
import com.telrania.storage.protectedcatalog.DistributionInstaller
import com.telrania.storage.protectedcatalog.ProtectedCrypto
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object ProtectedDefaultSetup {
  /**
   * Public flow the UI can observe; it is written from synchronized methods and also from begin's
   * coroutine without the monitor.
   */
  val state = MutableStateFlow(ProtectedSetupState())
  /**
   * Set by cancel without locking and cleared by begin; the coroutine in begin reads it once,
   * after the approval is written and before the service starts.
   */
  @Volatile private var cancelBeforeStart = false
  /**
   * Makes attach run once per process, so later calls do not re-read preferences over newer
   * in-memory state.
   */
  private var attached = false
  /**
   * SupervisorJob keeps one failed launch from cancelling the others; the IO dispatcher carries
   * the network and file work.
   */
  private val scope = kotlinx.coroutines.CoroutineScope(
    kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
  )
  /**
   * Private copy of the last envelope that passed applyCheckedManifest; it is cleared when a check
   * starts, and confirm does nothing while it is null.
   */
  private var checkedEnvelope: org.json.JSONObject? = null

  fun target(c: Context): File =
    File(c.getExternalFilesDir(null), "TelraNia/ProtectedDefaultLibrary")

  /**
   * Built only from strings; nothing here checks that the document exists.
   */
  fun root(c: Context): Uri = DocumentsContract.buildTreeDocumentUri(
    "${c.packageName}.library",
    "root/ProtectedDefaultLibrary",
  )

  /**
   * Sibling of the target folder; it exists only between swap's rename of the old library and the
   * recover that deletes or restores it.
   */
  private fun backup(c: Context) = File(target(c).parentFile, ".ProtectedDefaultLibrary.previous")
  private fun journal(c: Context) = File(c.noBackupFilesDir, "protected-library-commit.json")
  // Read without the setup monitor; the flag is volatile.
  fun cancellationRequested(): Boolean = cancelBeforeStart
  internal fun approved(c: Context) = File(c.noBackupFilesDir, "protected-library-approved.json")

  /**
   * Seeds state from the preferences written by reconcileCommitted and begin.
   */
  @Synchronized fun attach(c: Context) {
    if (attached) return
    attached = true
    val p = c.getSharedPreferences("protected-default-setup", Context.MODE_PRIVATE)
    // Checks only the top-level directory and its completion marker.
    val present = p.getBoolean("installed", false) && target(c).isDirectory &&
      File(target(c), ".installed-token").isFile
    val songs = p.getInt("songs", 0)
    val release = p.getInt("release", 0)
    val version = p.getInt("catalog_version", 0)
    val token = p.getString("token", "").orEmpty()
    // A persisted active bit means a previous setup did not finish.
    val persistedActive = p.getBoolean("active", false)
    // With a stale active bit the phase becomes "Interrupted", but installed still reflects the
    // folder check, so an interrupted update over a good library keeps installed = true.
    state.value = ProtectedSetupState(
      phase = if (persistedActive) "Interrupted" else "",
      message = if (persistedActive) {
        "Setup was interrupted. Existing library is preserved; check for updates or retry."
      } else if (present) "Default library downloaded" else ProtectedSetupState().message,
      installed = present,
      songs = songs,
      release = release,
      catalogVersion = version,
      installedToken = token,
    )
  }

  /**
   * A missing or empty file has length 0 and fails the require with IllegalArgumentException, as
   * does anything over 1 MiB.
   */
  private fun signedFile(file: File): org.json.JSONObject {
    // Both files are bounded signed documents; invalid data fails closed.
    require(file.length() in 1..1024 * 1024L)
    return org.json.JSONObject(file.readText())
  }

  /**
   * Brings the preferences and state into line with a folder that swap moved into place, but only
   * once the engine settings name the same release.
   */
  @Synchronized fun reconcileCommitted(c: Context) {
    attach(c)
    val directory = target(c)
    if (!directory.isDirectory) return
    try {
      // Adopt only a directory whose signed manifests verify and whose token
      // matches the committed release in the engine settings.
      val dist = signedFile(File(directory, "distribution.json"))
      val signed = ProtectedCrypto.verify(dist)
      // The release token is the SHA-256 of the envelope's canonical form, the same value
      // applyCheckedManifest computes as the offer token.
      val release = ProtectedCrypto.sha256(
        ProtectedCrypto.canonical(dist).toByteArray(Charsets.UTF_8)
      )
      // On either mismatch it returns quietly and leaves preferences and state unchanged.
      if (Engine.settings().optString("protected_release") != release ||
        File(directory, ".installed-token").readText() != release) return
      val catalog = ProtectedCrypto.verify(signedFile(File(directory, "protected/manifest.json")))
      val releaseNumber = signed.getInt("release")
      val songs = catalog.getInt("song_count")
      val version = catalog.getInt("version")
      // A catalog id or song count that disagrees with the distribution throws here and ends in
      // the catch below, so nothing is recorded.
      require(catalog.getString("catalog_id") == signed.getString("catalog_id"))
      require(songs == signed.getInt("song_count"))
      // commit writes synchronously, so the preferences are on disk before state reports the
      // install.
      c.getSharedPreferences("protected-default-setup", Context.MODE_PRIVATE).edit()
        .putBoolean("installed", true)
        .putInt("songs", songs)
        .putInt("release", releaseNumber)
        .putInt("catalog_version", version)
        .putString("token", release)
        .commit()
      state.value = state.value.copy(
        installed = true,
        songs = songs, release = releaseNumber,
        catalogVersion = version, installedToken = release,
      )
    } catch (_: Throwable) {
      // Unverifiable files are never reported as an installed library.
    }
  }

  /**
   * Does nothing while setup or another check runs; the result comes later from the coroutine.
   */
  @Synchronized fun checkForUpdates(c: Context, redownload: Boolean = false) {
    attach(c)
    if (state.value.active || state.value.checking) return
    // Clearing here stops confirm from using an envelope from an earlier check while this one runs
    // or after it fails.
    checkedEnvelope = null
    state.value = state.value.copy(
      phase = "Checking for updates",
      message = "Checking the latest signed library manifest…",
      checking = true,
      available = null,
      confirmation = null,
      upToDate = false,
    )
    scope.launch {
      try {
        val installer = DistributionInstaller(c, {}, { _, _, _, _ -> }, {})
        // applyCheckedManifest is synchronized, so the IO thread takes the object's monitor again
        // to publish the offer.
        applyCheckedManifest(c, installer.fetch(), redownload)
      } catch (failure: Exception) {
        synchronized(ProtectedDefaultSetup) {
          state.value = state.value.copy(
            phase = "Update check failed",
            message = failure.message ?: "Could not check for updates. Existing library is preserved.",
            checking = false,
            confirmation = null,
          )
        }
      }
    }
  }

  /**
   * Validates a signed distribution manifest and offers it for confirmation.
   * The checked envelope is kept in memory.
   */
  @Synchronized fun applyCheckedManifest(
    c: Context,
    envelope: org.json.JSONObject,
    redownload: Boolean = false,
  ) {
    attach(c)
    // Unlike the other entry points, this throws instead of returning while setup is active.
    if (state.value.active) throw IllegalArgumentException("Wait for setup to finish")
    DistributionInstaller(c, {}, { _, _, _, _ -> }) {}.validate(envelope)
    val distribution = ProtectedCrypto.verify(envelope)
    val archives = distribution.getJSONArray("archives")
    val release = distribution.getInt("release")
    val songCount = distribution.getInt("song_count")
    // Adds up the declared archive sizes; for example, archives of 100 and 250 bytes give 350.
    var archiveBytes = 0L
    for (index in 0 until archives.length()) {
      archiveBytes += archives.getJSONObject(index).getLong("bytes")
    }
    // String.toByteArray defaults to UTF-8, so this matches the token form used in
    // reconcileCommitted.
    val token = ProtectedCrypto.sha256(ProtectedCrypto.canonical(envelope).toByteArray())
    val offer = LibraryOffer(release, songCount, archiveBytes, token)
    val current = state.value
    val available = LibraryOfferPolicy.newer(current.release, current.installedToken, offer)
    // Round-tripping through a string keeps later changes to the caller's object out of the stored
    // copy.
    checkedEnvelope = org.json.JSONObject(envelope.toString())
    val phrase = if (redownload) "redownload" else "update"
    // confirmation holds "update" or "redownload" only when the offer is newer, and confirm
    // requires the caller's mode to equal it.
    state.value = current.copy(
      phase = if (available) "Update available" else "Up to date",
      message = if (available) {
        "Library release ${offer.release} is available"
      } else {
        "Your library is up to date"
      },
      available = offer,
      confirmation = phrase.takeIf { available },
      upToDate = !available,
      checking = false,
    )
  }

  @Synchronized fun dismissConfirmation() {
    state.value = state.value.copy(confirmation = null)
  }

  @Synchronized fun start(c: Context) {
    attach(c)
    if (state.value.active || state.value.checking) return
    // An installed library makes this throw instead of returning silently.
    require(!state.value.installed) { "Installed libraries need an update or redownload confirmation" }
    // Only an initial install starts here; update and redownload go through
    // confirm with their checked signed envelope.
    begin(c, "initial", null)
  }

  /**
   * Each guard returns silently, so a stale or mismatched confirmation starts nothing.
   */
  @Synchronized fun confirm(c: Context, mode: String, token: String) {
    if (state.value.active || state.value.checking) return
    val offer = state.value.available ?: return
    val envelope = checkedEnvelope ?: return
    if (state.value.confirmation != mode) return
    // Its return value is not used; only a throw from it stops the install.
    LibraryOfferPolicy.confirmed(
      mode, token, offer, state.value.release, state.value.installedToken
    )
    // A fresh copy is passed, so begin's coroutine does not share the stored envelope.
    begin(c, mode, org.json.JSONObject(envelope.toString()))
  }

  /**
   * Called only from start and confirm, under the object's monitor and after their active and
   * checking guards.
   */
  private fun begin(c: Context, mode: String, envelope: org.json.JSONObject?) {
    // The library terms must be accepted before any setup work starts.
    DefaultLibraryTerms.requireAccepted(c)
    cancelBeforeStart = false
    // Snapshot taken before active is set, so a failure below restores the pre-setup state with
    // active false.
    val previous = state.value
    state.value = previous.copy(
      active = true,
      phase = "Starting",
      message = "Preparing ${if (mode == "redownload") "fresh default library download" else "default library"}…",
      confirmation = null,
      upToDate = false,
    )
    scope.launch {
      try {
        val prefs = c.getSharedPreferences("protected-default-setup", Context.MODE_PRIVATE)
        // Committed synchronously so that if the process dies later, attach reports the setup as
        // interrupted.
        prefs.edit().putBoolean("active", true).commit()
        // Persist the confirmed envelope for the install service.
        if (envelope != null) {
          // An initial install passes a null envelope, so no approval file is written in that
          // mode.
          val approval = AtomicFile(approved(c))
          val output = approval.startWrite()
          try {
            output.write(org.json.JSONObject()
              .put("mode", mode)
              .put("envelope", envelope)
              .toString().toByteArray())
            approval.finishWrite(output)
          } catch (failure: Exception) {
            approval.failWrite(output)
            throw failure
          }
        }
        if (cancelBeforeStart) {
          // apply writes in the background, unlike the commit that set the bit.
          prefs.edit().putBoolean("active", false).apply()
          state.value = state.value.copy(
            active = false,
            phase = "Cancelled",
            message = "Download cancelled; existing library preserved",
          )
          return@launch
        }
        ContextCompat.startForegroundService(
          c,
          Intent(c, ProtectedLibraryInstallService::class.java).putExtra("mode", mode)
        )
      } catch (failure: Exception) {
        c.getSharedPreferences("protected-default-setup", Context.MODE_PRIVATE)
          .edit().putBoolean("active", false).apply()
        // The message comes from the exception when it has one.
        state.value = previous.copy(
          phase = "Setup failed",
          message = failure.message ?: "Unable to start setup",
          confirmation = null,
        )
      }
    }
  }

  /**
   * Throws if the stored approval is missing, too large, or was written for a different mode.
   */
  fun approvedEnvelope(c: Context, mode: String): org.json.JSONObject {
    val record = signedFile(approved(c))
    require(record.getString("mode") == mode)
    return record.getJSONObject("envelope")
  }

  fun clearApproval(c: Context) {
    approved(c).delete()
  }

  /**
   * Before the coroutine checks the flag, setup stops without starting the service; afterwards
   * only the cancel intent can reach the running install.
   */
  fun cancel(c: Context) {
    cancelBeforeStart = true
    c.startService(
      Intent(c, ProtectedLibraryInstallService::class.java).setAction("cancel")
    )
  }

  @Synchronized fun recover(c: Context) {
    val journalFile = journal(c)
    if (!journalFile.isFile) return
    val journal = org.json.JSONObject(journalFile.readText())
    val token = journal.getString("new_token")
    // Limiting the token to 64 lowercase hex characters keeps path separators out of the staging
    // path built from it.
    require(token.matches(Regex("[0-9a-f]{64}")))
    val actual = target(c)
    val previous = backup(c)
    val staging = File(c.getExternalFilesDir(null), ".protected-library-staging/$token")
    // Journals with an install id are matched by id; older ones by release token.
    val journalInstallId = journal.optString("new_install_id")
    if (journalInstallId.isNotBlank()) {
      require(journalInstallId.matches(Regex("[0-9a-f-]{36}")))
    }
    // A matching settings record means the swap reached its commit point, even if the process died
    // before the backup was cleaned up.
    val committed = if (journalInstallId.isNotBlank()) {
      Engine.settings().optString("protected_install_id") == journalInstallId
    } else {
      Engine.settings().optString("protected_release") == token
    }
    if (committed) {
      // The settings record is the commit point; the backup is no longer needed.
      require(actual.isDirectory) { "Committed protected library is unavailable; files preserved" }
      previous.deleteRecursively()
    } else if (previous.exists()) {
      // Roll back: move the uncommitted library aside and restore the backup.
      if (actual.exists()) {
        staging.parentFile!!.mkdirs()
        if (!staging.exists()) {
          require(actual.renameTo(staging))
        } else require(actual.deleteRecursively())
      }
      require(previous.renameTo(actual)) {
        "Cannot restore previous protected library; files preserved"
      }
    } else if (!journal.getBoolean("old_exists") && actual.exists()) {
      staging.parentFile!!.mkdirs()
      // As in the rollback above, a taken staging slot means the uncommitted copy is deleted.
      require(if (!staging.exists()) actual.renameTo(staging) else actual.deleteRecursively()) {
        "Cannot retain interrupted setup files"
      }
    }
    // The journal is deleted last; any failed require above keeps it, so the next recover retries
    // the same decision.
    require(journalFile.delete())
  }

  @Synchronized fun swap(
    c: Context,
    p: DistributionInstaller.Prepared,
    installId: String? = null,
  ) {
    // Any earlier interrupted swap is settled first, which also guarantees the backup slot is free
    // below.
    recover(c)
    val actual = target(c)
    // Swapping a directory with itself is a no-op.
    if (p.directory.canonicalFile == actual.canonicalFile) return
    val previous = backup(c)
    require(!previous.exists())
    actual.parentFile!!.mkdirs()
    // Refuse to replace a folder that lacks the completion token.
    if (actual.exists()) {
      require(File(actual, ".installed-token").isFile) {
        "Protected default folder contains other files; existing files preserved"
      }
    }
    // old_exists tells recover whether a missing backup means there was no earlier library.
    val journal = org.json.JSONObject()
      .put("new_token", p.token)
      .put("old_exists", actual.exists())
    if (installId != null) journal.put("new_install_id", installId)
    // Journal the swap before any rename so recover() can finish or roll it back.
    val journalFile = AtomicFile(journal(c))
    val output = journalFile.startWrite()
    try {
      output.write(journal.toString().toByteArray())
      journalFile.finishWrite(output)
    } catch (failure: Exception) {
      journalFile.failWrite(output)
      throw failure
    }
    // Mark the prepared directory as complete.
    File(p.directory, ".installed-token").writeText(p.token)
    // Keep the current library as a backup until the commit is recorded.
    if (actual.exists()) {
      require(actual.renameTo(previous)) { "Cannot retain previous protected library" }
    }
    // Until the engine settings record this install id or release token, recover treats the swap
    // as uncommitted and restores the backup.
    require(p.directory.renameTo(actual)) { "Cannot commit verified protected library" }
  }

}
