/*
 * Drives one app-update state flow from checking a manifest, through downloading and verifying the
 * offered APK, to handing it to Android's installer. attach seeds the state from preferences and
 * the cached offer file and may start a throttled check. check fetches and stores the manifest and
 * prunes stale files, runDownload transfers and verifies the APK, and install launches the system
 * installer. Shared state lives in the flow, in preferences ("sequence", "last_checked",
 * "last_attempt", "dismissed") and in files under filesDir/app-updates named by the offer hash.
 * cancelRequested and currentConnection let cancel interrupt a running transfer from another
 * thread.
 */
package com.telrania.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.telrania.storage.protectedcatalog.ProtectedCrypto
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

object AppUpdates {
  const val MANIFEST_URL = "https://activation.singalong.example/manifests/apps.json"
  /**
   * Every change goes through update, which replaces the value atomically, so writes from the IO
   * scope and from UI calls don't drop each other's fields.
   */
  val state = MutableStateFlow(AppUpdateState())

  /**
   * Makes attach's seeding and launched work run once per process; it is tested both outside and
   * inside the lock.
   */
  @Volatile private var attached = false
  /**
   * Set by cancel and polled between buffer reads; download resets it before each new run.
   */
  @Volatile var cancelRequested = false
  /**
   * Set only while runDownload is transferring, so cancel can disconnect a blocked read.
   */
  @Volatile private var currentConnection: HttpURLConnection? = null
  /**
   * SupervisorJob keeps one failed launch from cancelling the scope for later checks and installs.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  private fun prefs(c: Context) = c.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
  fun directory(c: Context) = File(c.filesDir, "app-updates").also(File::mkdirs)
  private fun envelopeFile(c: Context) = File(directory(c), "offer.json")
  /**
   * Names carry the offer's SHA-256 hex hash, so bytes from one offer are never reused for
   * another, and check deletes files whose names don't start with the current hash.
   */
  fun apkFile(c: Context, offer: AppOffer) = File(directory(c), "${offer.hash}.apk")
  fun partFile(c: Context, offer: AppOffer) = File(directory(c), "${offer.hash}.part")
  /**
   * longVersionCode is used from API 28; older devices widen the legacy int code.
   */
  fun installedCode(c: Context): Long {
    val pack = c.packageManager.getPackageInfo(c.packageName, 0)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pack.longVersionCode else pack.versionCode.toLong()
  }
  fun installedName(c: Context) = c.packageManager.getPackageInfo(c.packageName, 0).versionName.orEmpty()

  fun attach(context: Context) {
    if (attached) return
    synchronized(this) {
      if (attached) return
      attached = true
    }
    // The application context keeps this long-lived object from holding an Activity.
    val c = context.applicationContext
    state.update { it.copy(installed = installedName(c), lastChecked = prefs(c).getLong("last_checked", 0)) }
    scope.launch {
      try {
        // Re-check the cached offer against the installed app.
        if (envelopeFile(c).isFile) {
          // The saved manifest is reparsed against the current installed code and stored sequence.
          // A null result is treated as up to date, so every cached file, offer.json included, is
          // removed.
          val offer = AppUpdateManifest.parse(JSONObject(envelopeFile(c).readText()), c.packageName, installedCode(c), prefs(c).getInt("sequence", 0))
          if (offer != null) {
            // Throws on an unsupported device; the catch below then deletes the cached offer.
            compatible(offer)
            val ready = validCachedApk(c, offer)
            state.update { it.copy(offer = offer, ready = ready, message = if (ready) "Update ready to install" else "Update available", dismissed = prefs(c).getLong("dismissed", 0) == offer.versionCode) }
          } else {
            directory(c).listFiles()?.forEach(File::delete)
            state.update { it.copy(message = "Up to date") }
          }
        }
      } catch (_: Exception) { envelopeFile(c).delete() }
      // The automatic check skips test packages and runs at most once per 24 hours (86,400,000
      // ms), counted from last_attempt, which check records even when it fails.
      if (!c.packageName.endsWith(".testbuild") &&
        System.currentTimeMillis() - prefs(c).getLong("last_attempt", 0) > 24 * 60 * 60_000L
      ) check(c)
    }
  }

  /**
   * require throws IllegalArgumentException, and callers show its message in the state.
   */
  private fun compatible(offer: AppOffer) {
    require(Build.VERSION.SDK_INT >= offer.minSdk) { "The latest app requires Android API ${offer.minSdk}" }
    require(Build.SUPPORTED_ABIS.any(offer.abis::contains)) { "The latest app does not support this device processor" }
  }

  fun check(context: Context) {
    val c = context.applicationContext
    attach(c)
    synchronized(this) {
      // Done under the lock so two callers can't both pass the busy test and start parallel
      // checks; it also refuses while a download runs.
      if (state.value.checking || state.value.downloading) return
      state.update { it.copy(checking = true, message = "Checking for app updates…") }
    }
    scope.launch {
      // Written before the network call so failed checks also count toward attach's 24-hour
      // throttle.
      prefs(c).edit().putLong("last_attempt", System.currentTimeMillis()).apply()
      try {
        require(!c.packageName.endsWith(".testbuild")) { "Test builds do not use production app updates" }
        val conn = connect(MANIFEST_URL)
        val raw = try {
          require(conn.responseCode == HttpURLConnection.HTTP_OK) { "App manifest HTTP ${conn.responseCode}" }
          conn.inputStream.use { input ->
            val output = ByteArrayOutputStream(); val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            // Fails as soon as the body would exceed 1,048,576 bytes, so an oversized manifest is
            // never fully buffered.
            while (true) { val n = input.read(buffer); if (n < 0) break; require(output.size() + n <= 1048576) { "App manifest is too large" }; output.write(buffer, 0, n) }
            output.toByteArray()
          }
        } finally { conn.disconnect() }
        val json = JSONObject(String(raw, Charsets.UTF_8))
        // Read from the raw JSON whether or not an offer results, then stored so later parses
        // receive it as the last accepted sequence.
        val sequence = json.getJSONObject("manifest").getInt("sequence")
        val offer = AppUpdateManifest.parse(json, c.packageName, installedCode(c), prefs(c).getInt("sequence", 0))
        offer?.let(::compatible)
        // Writing offer.tmp and renaming it replaces offer.json in one step, and this happens only
        // after parse and compatible succeed.
        val temporary = File(directory(c), "offer.tmp")
        temporary.writeBytes(raw)
        require(temporary.renameTo(envelopeFile(c))) { "Cannot save verified update offer" }
        val now = System.currentTimeMillis()
        prefs(c).edit().putInt("sequence", sequence).putLong("last_checked", now).apply()
        // Keeps only .apk and .part files whose names begin with the current offer hash; with no
        // offer all of them go, while offer.json stays.
        directory(c).listFiles()?.forEach { file ->
          if ((file.name.endsWith(".apk") || file.name.endsWith(".part")) && (offer == null || !file.name.startsWith(offer.hash))) file.delete()
        }
        val ready = offer != null && validCachedApk(c, offer)
        // dismissed holds only for the exact version code the user dismissed, so a newer offer
        // shows again.
        state.update { it.copy(checking = false, offer = offer, ready = ready, lastChecked = now, dismissed = offer != null && prefs(c).getLong("dismissed", 0) == offer.versionCode,
          message = if (offer == null) "Up to date" else if (ready) "Update ready to install" else "Update available") }
      } catch (e: Exception) {
        state.update { it.copy(checking = false, message = "Could not check: ${e.message}") }
      }
    }
  }

  fun dismiss(c: Context) {
    // Stores the version code, so the dismissal survives restarts but not a later version.
    state.value.offer?.let { prefs(c).edit().putLong("dismissed", it.versionCode).apply() }
    state.update { it.copy(dismissed = true) }
  }

  /**
   * Redirects are followed by hand so every hop is checked for HTTPS and no user info. Six
   * requests are allowed, so at most five redirects: a sixth redirect ends in the error below.
   * Location is resolved against the current URL, and Range is resent on each hop.
   */
  fun connect(url: String, from: Long = 0L): HttpURLConnection {
    var target = url
    repeat(6) {
      val remote = URL(target)
      require(remote.protocol == "https" && remote.userInfo == null) { "Updates require HTTPS" }
      val conn = remote.openConnection() as HttpURLConnection
      conn.instanceFollowRedirects = false; conn.connectTimeout = 20_000; conn.readTimeout = 20_000
      // Identity encoding keeps Content-Length and byte ranges in raw APK bytes.
      conn.setRequestProperty("Accept-Encoding", "identity"); conn.setRequestProperty("User-Agent", "SingAlong-AppUpdates/1")
      if (from > 0) conn.setRequestProperty("Range", "bytes=$from-")
      val code = conn.responseCode
      if (code !in setOf(301, 302, 303, 307, 308)) return conn
      val location = conn.getHeaderField("Location")
      conn.disconnect(); target = URL(remote, location ?: throw IllegalArgumentException("Missing update redirect")).toExternalForm()
    }
    error("Too many update redirects")
  }

  /**
   * Returns the SHA-256 of each signing certificate, of the installed package when apk is null or
   * of the archive otherwise; missing signing info gives an empty set.
   */
  private fun signers(c: Context, apk: String?): Set<String> {
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else {
      @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }
    val pack = if (apk == null) c.packageManager.getPackageInfo(c.packageName, flags) else c.packageManager.getPackageArchiveInfo(apk, flags) ?: error("Invalid APK")
    val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pack.signingInfo?.apkContentsSigners else {
      @Suppress("DEPRECATION") pack.signatures
    } ?: return emptySet()
    return list.map { ProtectedCrypto.sha256(it.toByteArray()) }.toSet()
  }

  /**
   * A cached APK that fails any check is deleted and reported as not ready.
   */
  private fun validCachedApk(c: Context, offer: AppOffer) = apkFile(c, offer).isFile && try { verifyApk(c, offer, apkFile(c, offer)) } catch (_: Exception) { apkFile(c, offer).delete(); false }

  // Verify every property declared in the manifest before Android's installer receives the APK.
  fun verifyApk(c: Context, offer: AppOffer, apk: File): Boolean {
    // Checks run cheapest first: size, then a full hash read in 64 KiB chunks and compared as
    // lowercase hex, then package, version, minSdk, signers and native ABIs.
    require(apk.length() == offer.bytes) { "APK size verification failed" }
    val digest = MessageDigest.getInstance("SHA-256")
    apk.inputStream().use { input -> val buffer = ByteArray(65536); while (true) { val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) } }
    val hash = digest.digest().joinToString("") { "%02x".format(it) }
    require(hash == offer.hash) { "APK checksum verification failed" }
    val pack = c.packageManager.getPackageArchiveInfo(apk.path, 0) ?: error("Invalid APK")
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pack.longVersionCode else @Suppress("DEPRECATION") pack.versionCode.toLong()
    // The code must equal the offer's and exceed the installed one, so an offer for the current or
    // an older version is refused.
    require(pack.packageName == c.packageName && code == offer.versionCode && code > installedCode(c)) { "APK package or version does not match the update" }
    require(pack.applicationInfo!!.minSdkVersion == offer.minSdk) { "APK Android requirement does not match" }
    // Only one signer passes: it must equal the offer's signer and match the installed app's
    // signer set, so a changed or extra key fails.
    val apkSigners = signers(c, apk.path); require(apkSigners == setOf(offer.signer) && apkSigners == signers(c, null)) { "APK signing identity does not match the installed app" }
    ZipFile(apk).use { zip ->
      val abis = zip.entries().asSequence().filter { it.name.startsWith("lib/") && it.name.endsWith(".so") }.map { it.name.split('/')[1] }.toSet()
      require(abis == offer.abis.toSet() && Build.SUPPORTED_ABIS.any(abis::contains)) { "APK processor support does not match" }
    }
    compatible(offer); return true
  }

  fun download(c: Context) {
    val current = state.value
    // Nothing starts without an offer, or while a check or download is running.
    if (current.checking || current.downloading || current.offer == null) return
    // Reset here so an earlier cancel doesn't abort the new run.
    cancelRequested = false
    state.update { it.copy(downloading = true, ready = false, message = "Starting app download…") }
    try {
      c.startForegroundService(Intent(c, AppUpdateService::class.java))
    } catch (e: Exception) {
      // Clearing downloading lets the user try again after the service fails to start.
      state.update { it.copy(downloading = false, message = "Cannot start download: ${e.message}") }
    }
  }

  fun cancel() {
    cancelRequested = true
    // Disconnecting unblocks a pending read; the flag is already set, so runDownload treats the
    // resulting exception as a cancellation.
    currentConnection?.disconnect()
    state.update { it.copy(message = "Cancelling download…") }
  }

  suspend fun runDownload(c: Context, onProgress: (Long, Long) -> Unit) {
    var part: File? = null
    var error: Exception? = null
    try {
      // The offer is re-derived from the saved offer file, not the flow, so the download follows
      // what check last stored.
      val offer = AppUpdateManifest.parse(JSONObject(envelopeFile(c).readText()), c.packageName, installedCode(c), prefs(c).getInt("sequence", 0)) ?: throw IllegalStateException("This update is already installed")
      compatible(offer)
      part = partFile(c, offer)
      // A partial file larger than the APK cannot be a prefix of it; discard it.
      if (part.length() > offer.bytes) part.delete()
      // Needs the remaining bytes plus 8 MiB headroom; e.g. a 50,000,000-byte APK with 20,000,000
      // on disk needs 38,388,608 free bytes.
      require(directory(c).usableSpace >= offer.bytes - part.length() + 8 * 1024 * 1024) { "Not enough storage for the app update" }
      // Tries each URL in order; a failure moves on to the next one and keeps the partial file,
      // unless the download was cancelled.
      for (url in offer.urls) try {
        ensureActiveDownload()
        val resumeAt = part.length(); val conn = connect(url, resumeAt); currentConnection = conn
        try {
          val code = conn.responseCode
          require(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) { "APK download HTTP $code" }
          // Only append when the server's Content-Range resumes exactly at the partial file's end.
          val range = if (code == HttpURLConnection.HTTP_PARTIAL) {
            // E.g. with 1,000 bytes on disk, Content-Range must start "bytes 1000-"; the check
            // below requires it to end with "/" and the full size.
            require(conn.getHeaderField("Content-Range")?.startsWith("bytes $resumeAt-") == true) { "Invalid resumed download range" }
            resumeAt
          } else 0L
          if (code == HttpURLConnection.HTTP_PARTIAL) require(conn.getHeaderField("Content-Range")?.endsWith("/${offer.bytes}") == true) { "Invalid resumed download range" }
          val advertised = conn.getHeaderFieldLong("Content-Length", -1)
          // A missing length (-1) passes; otherwise it must equal the bytes still expected: the
          // full size for 200, or size minus resumeAt for 206.
          require(advertised < 0 || advertised == offer.bytes - range) { "APK download size changed" }
          // Appends only for 206; a 200 truncates the file, since the whole APK is being sent
          // again.
          FileOutputStream(part, code == HttpURLConnection.HTTP_PARTIAL).use { output ->
            var done = range; var last = 0L
            conn.inputStream.use { input ->
              val buffer = ByteArray(65536)
              while (true) {
                ensureActiveDownload(); val count = input.read(buffer); if (count < 0) break
                // Counting starts at the resume offset, so the cap covers the bytes already on
                // disk.
                done += count; require(done <= offer.bytes) { "APK exceeds advertised size" }
                output.write(buffer, 0, count)
                // Updates are throttled to about one per 250 ms so the flow and the callback
                // aren't flooded.
                if (System.currentTimeMillis() - last > 250) { last = System.currentTimeMillis(); state.update { it.copy(done = done, total = offer.bytes, message = "Downloading app update") }; onProgress(done, offer.bytes) }
              }
              // Forces the bytes to storage before the file is verified and renamed.
              output.fd.sync()
            }
          }
        } finally { conn.disconnect(); currentConnection = null }
        state.update { it.copy(message = "Verifying APK…") }
        // Verification runs on the .part file, and the rename follows only if it passes, so any
        // .apk written here has passed verifyApk.
        verifyApk(c, offer, part)
        require(part.renameTo(apkFile(c, offer))) { "Cannot save verified APK" }
        state.update { it.copy(downloading = false, ready = true, done = offer.bytes, total = offer.bytes, offer = offer, message = "Update ready to install") }
        return
      } catch (e: Exception) {
        // On cancel the exception leaves the loop for the outer catch, so no further URLs are
        // tried.
        error = e; if (cancelRequested) throw e
        if (part.length() != offer.bytes) Unit else part.delete()
      }
      // Reached only after every URL failed; it reports the last error, or that there were no
      // URLs.
      throw error ?: IllegalStateException("No APK download URL")
    } catch (e: Exception) { error = e }
    // After an ordinary failure the partial data stays so a later attempt can resume; a cancel
    // discards it.
    if (cancelRequested) part?.delete()
    state.update { it.copy(downloading = false, ready = false, message = if (cancelRequested) "Download cancelled" else "Download failed: ${error?.message}") }
  }

  private fun ensureActiveDownload() { if (cancelRequested) throw IllegalStateException("Download cancelled") }

  fun install(c: Context) {
    val offer = state.value.offer ?: return
    scope.launch {
      var prepared = false
      try {
        // Re-verified right before launch, so the installer only gets a file that passes the same
        // checks at that moment.
        verifyApk(c, offer, apkFile(c, offer))
        // prepared separates a failed verification (the APK is deleted and must be downloaded
        // again) from a failed launch (the APK is kept and ready stays true).
        prepared = true
        // Without permission to install unknown apps, the settings page opens and the run stops;
        // the user taps Install again afterwards.
        if (!c.packageManager.canRequestPackageInstalls()) {
          withContext(Dispatchers.Main) {
            c.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${c.packageName}")))
          }
          state.update { it.copy(message = "Allow installation from SingAlong, then tap Install update again") }
          return@launch
        }
        // The authority must match a FileProvider declared for packageName + ".updates"; the read
        // grant lets the installer open the content URI.
        val uri = FileProvider.getUriForFile(c, "${c.packageName}.updates", apkFile(c, offer)); withContext(Dispatchers.Main) {
          c.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
        state.update { it.copy(message = "Confirm the update in Android's installer. If cancelled, tap Install update to retry.") }
      } catch (e: Exception) {
        if (!prepared) apkFile(c, offer).delete()
        state.update { it.copy(ready = prepared, message = "Cannot install update: ${e.message}" + if (!prepared) ". Download the update again." else "") }
      }
    }
  }
}
