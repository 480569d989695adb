/*
 * Downloads, verifies and assembles a signed library distribution under the app's external files
 * directory. fetch obtains the signed envelope over HTTPS, and validate checks the manifest that
 * ProtectedCrypto.verify returns for its limits and cross-references. prepare then either
 * re-verifies an installed copy whose marker matches the envelope token, or stages reusable files,
 * checks free space, activates, downloads and extracts each needed archive, and rebuilds
 * SoundFonts from their parts. The caller's check runs between steps and inside every copy loop,
 * so an exception it throws stops the work there; connection receives each open connection and
 * null once it is disconnected.
 */
package com.telrania.storage.protectedcatalog

import android.content.Context
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.zip.ZipFile
import org.json.JSONObject

/**
 * progress receives a stage, an item label, a done count and a total; steps with no measurable
 * size pass zero for both counts.
 */
class DistributionInstaller(
    private val context: Context,
    private val check: () -> Unit,
    private val progress: (String, String, Long, Long) -> Unit,
    private val connection: (HttpURLConnection?) -> Unit,
) {
    /**
     * directory is the installed directory when it verified unchanged, otherwise the staging
     * directory; token is the hash of the canonical envelope, and defaultFont holds only the file
     * name of the default SoundFont.
     */
    data class Prepared(
        val directory: File,
        val token: String,
        val defaultFont: String,
        val manifest: JSONObject,
    )

    /**
     * Holds archive downloads named "<archive sha256>.zip.part", kept between runs so an
     * interrupted transfer can resume from the bytes already on disk.
     */
    private val downloads = File(
        context.getExternalFilesDir(null),
        ".protected-library-downloads",
    ).apply { mkdirs() }

    /**
     * Returns the path unchanged or throws IllegalArgumentException: 1 to 240 characters,
     * relative, slash-separated, each segment made only of letters, digits, underscore, dot or
     * hyphen and not "." or "..". For example "sf2/main.sf2" passes, while "a//b" fails because
     * its empty segment does not match the pattern.
     */
    private fun safe(path: String): String {
        require(path.length in 1..240) { "Unsafe distribution path" }
        require(!path.startsWith("/") && !path.contains('\\') && !path.contains(':')) { "Unsafe distribution path" }
        require(path.split('/').all {
            it.matches(Regex("[A-Za-z0-9_.-]+")) && it != "." && it != ".."
        }) { "Unsafe distribution path" }
        return path
    }

    private fun file(root: File, path: String): File {
        val f = File(root, safe(path))
        // The canonical path resolves links, so a name that looks nested but leads out of root is
        // refused; appending the separator stops a sibling such as "rootX" from matching and
        // rejects root itself.
        require(f.canonicalPath.startsWith(root.canonicalPath + File.separator))
        return f
    }

    /**
     * Produces lowercase hex, 64 characters, the same form the manifest regexes require, so
     * results compare directly with manifest values.
     */
    private fun hash(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                // Called per 64 KiB block so hashing a large file can be stopped part way.
                check()
                val read = input.read(buffer)
                if (read < 0) break
                d.update(buffer, 0, read)
            }
        }
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Redirects are followed by hand, at most six hops, so every hop is checked again for HTTPS
     * and absence of user info. Reading responseCode sends the request; a non-redirect response is
     * returned still open, and the caller must disconnect it and call connection(null).
     */
    private fun connect(url: String, offset: Long = 0): HttpURLConnection {
        var current = url
        repeat(6) {
            check()
            val parsed = URL(current)
            require(parsed.protocol == "https" && parsed.userInfo == null) { "Default downloads require HTTPS" }
            val c = parsed.openConnection() as HttpURLConnection
            connection(c)
            c.instanceFollowRedirects = false
            c.connectTimeout = 20_000
            c.readTimeout = 15_000
            // Identity encoding keeps the body byte-for-byte equal to the stored file, which the
            // length, Content-Range and resume checks depend on.
            c.setRequestProperty("Accept-Encoding", "identity")
            c.setRequestProperty("User-Agent", "TelraNia-DefaultLibrary/1")
            // The Range header is sent again on each hop, so a resumed request keeps its offset
            // across redirects.
            if (offset > 0) c.setRequestProperty("Range", "bytes=$offset-")
            if (c.responseCode !in setOf(301, 302, 303, 307, 308)) return c
            val location = c.getHeaderField("Location")
            checkNotNull(location) { "Missing download redirect" }
            // Location may be relative; it is resolved against the URL that produced the redirect.
            current = URL(parsed, location).toExternalForm()
            c.disconnect()
            connection(null)
        }
        error("Too many download redirects")
    }

    /**
     * Returns the envelope itself after validate passes, not the inner manifest; the body is read
     * with a limit of 1,048,576 bytes.
     */
    fun fetch(): JSONObject {
        progress("Checking library", "Checking signed distribution manifest…", 0, 0)
        val c = connect(
            "https://activation.karaoke-host.example/manifests/catalog.json",
        )
        val bytes = try {
            require(c.responseCode == 200) {
                "Library manifest HTTP ${c.responseCode}"
            }
            c.inputStream.use { it.readNBytesBounded(1_048_576) }
        } finally {
            c.disconnect()
            connection(null)
        }
        return validate(JSONObject(String(bytes, Charsets.UTF_8)))
    }

    /**
     * Every rule is a require, so the first violation throws IllegalArgumentException (or a
     * JSONException for a missing or mistyped key). The returned value is the envelope as passed
     * in, which lets callers keep handing the signed form to prepare.
     */
    fun validate(envelope: JSONObject): JSONObject {
        val m = ProtectedCrypto.verify(envelope)
        require(
            m.getString("format") == "VBPD1" &&
                m.getInt("minimum_app_protocol") <= 1 &&
                m.getBoolean("activation_required") &&
                m.getBoolean("protected_reader_required") &&
                m.getString("catalog_id") == "52b8ef9e-5caa-4efe-9a81-264a24092666",
        ) { "Unsupported default library manifest" }
        require(m.has("activation")) {
            "The published library manifest needs its activation update. " +
                "Existing library is preserved."
        }
        val activation = m.getJSONObject("activation")
        require(
            activation.getInt("protocol") == 1 &&
                activation.getString("url") == "https://activation.karaoke-host.example",
        )
        require(
            activation.getString("keyset_id").matches(Regex("[0-9a-f]{64}")),
        )
        val release = m.getLong("release")
        require(release in 1..Int.MAX_VALUE)
        val songCount = m.getLong("song_count")
        require(songCount in 0..100_000)
        val archives = m.getJSONArray("archives")
        require(archives.length() in 1..128)
        val paths = mutableSetOf<String>()
        val archiveFiles = mutableSetOf<String>()
        var payloadBytes = 0L
        for (index in 0 until archives.length()) {
            val a = archives.getJSONObject(index)
            val archiveFile = a.getString("file")
            // safe plus the set insertion rejects duplicate archive names; the next line limits
            // names to a single segment.
            require(archiveFiles.add(safe(archiveFile)))
            require(!archiveFile.contains('/'))
            val archiveBytes = a.getLong("bytes")
            require(
                archiveBytes in 1L..299_999_999L,
            )
            val expanded = a.getLong("expanded_bytes")
            require(
                expanded in 1L..2_147_483_648L,
            )
            require(a.getString("sha256").matches(Regex("[0-9a-f]{64}")))
            val urls = a.getJSONArray("urls")
            require(urls.length() in 1..8)
            for (u in 0 until urls.length()) {
                val url = URL(urls.getString(u))
                require(url.protocol == "https" && url.userInfo == null)
            }
            val entries = a.getJSONArray("entries")
            require(entries.length() in 1..1024)
            var total = 0L
            for (j in 0 until entries.length()) {
                val e = entries.getJSONObject(j)
                val path = safe(e.getString("path"))
                // Paths are unique across all archives, not only within one, so each staged file
                // has exactly one source.
                require(paths.add(path)) { "Duplicate distribution path" }
                require(
                    path.startsWith("protected/") ||
                        path.startsWith("soundfont-parts/"),
                )
                val b = e.getLong("bytes")
                require(b in 1..300_000_000)
                require(e.getString("sha256").matches(Regex("[0-9a-f]{64}")))
                total += b
            }
            // The entry sizes must add up to expanded_bytes, e.g. entries of 100 and 200 bytes
            // need expanded_bytes 300.
            require(total == expanded)
            payloadBytes += total + archiveBytes
        }
        // The sum covers both compressed archives and their expanded entries and must stay under 8
        // GiB.
        require(payloadBytes < 8_589_934_592L)
        val fonts = m.getJSONArray("soundfonts")
        require(fonts.length() in 1..8)
        val fontPaths = mutableSetOf<String>()
        for (index in 0 until fonts.length()) {
            val s = fonts.getJSONObject(index)
            val path = safe(s.getString("path"))
            require(
                path.startsWith("sf2/") && path.endsWith(".sf2") &&
                    fontPaths.add(path),
            )
            val bytes = s.getLong("bytes")
            require(bytes in 12L..671_088_640L)
            val parts = s.getJSONArray("parts")
            require(parts.length() in 1..32)
            var offset = 0L
            for (j in 0 until parts.length()) {
                val part = parts.getJSONObject(j)
                // Parts must be contiguous and in order: parts of 10 and 20 bytes need offsets 0
                // and 10, and the font's bytes must then be 30.
                require(part.getLong("offset") == offset)
                val archiveName = part.getString("archive")
                require(archiveName in archiveFiles)
                val partPath = safe(part.getString("path"))
                require(partPath.startsWith("soundfont-parts/") && partPath in paths)
                // The part must name an entry of the named archive with the same size and hash, so
                // a rebuilt font consists only of verified extracted files.
                var matched = false
                for (k in 0 until archives.length()) {
                    val archive = archives.getJSONObject(k)
                    if (archive.getString("file") != archiveName) continue
                    val entries = archive.getJSONArray("entries")
                    for (x in 0 until entries.length()) {
                        val e = entries.getJSONObject(x)
                        if (e.getString("path") != partPath) continue
                        require(
                            e.getLong("bytes") == part.getLong("bytes") &&
                                e.getString("sha256") == part.getString("sha256"),
                        )
                        matched = true
                    }
                }
                require(matched)
                offset += part.getLong("bytes")
            }
            require(offset == bytes)
            require(
                s.getString("sha256").matches(Regex("[0-9a-f]{64}")),
            )
        }
        require(m.getString("default_soundfont") in fontPaths)
        return envelope
    }

    /**
     * Fast path: when the installed marker equals the token and every non-part entry and every
     * font still matches its size and hash, the installed directory is returned untouched.
     * Otherwise everything is staged under a token-named directory and that staging directory is
     * returned; the installed directory is not written here. redownload skips the fast path and
     * discards earlier staging and archive downloads.
     */
    fun prepare(
        envelope: JSONObject,
        redownload: Boolean = false,
    ): Prepared {
        validate(envelope)
        // validate returns the envelope, so verify is called again to obtain the manifest fields.
        val manifest = ProtectedCrypto.verify(envelope)
        val manifestBytes =
            ProtectedCrypto.canonical(envelope).toByteArray(Charsets.UTF_8)
        // Any change to the envelope gives a new token, so a new release never matches the old
        // marker or reuses another release's staging directory.
        val token = ProtectedCrypto.sha256(manifestBytes)
        val target = File(
            context.getExternalFilesDir(null),
            "TelraNia/ProtectedDefaultLibrary",
        )
        if (!redownload) {
            val marker = File(target, ".installed-token").takeIf { it.isFile }
            if (marker?.readText() == token) {
                // The installed path uses offline activation and reports no progress, unlike the
                // full path, which calls activate before downloading.
                InstallationActivation(context).offline(
                    manifest.getString("catalog_id"),
                    manifest.getJSONObject("activation")
                        .getString("keyset_id"),
                )
                val archives = manifest.getJSONArray("archives")
                for (i in 0 until archives.length()) {
                    val entries = archives.getJSONObject(i)
                        .getJSONArray("entries")
                    for (j in 0 until entries.length()) {
                        val e = entries.getJSONObject(j)
                        val path = e.getString("path")
                        // Parts are skipped because finish deletes the installed soundfont-parts
                        // directory; the rebuilt fonts are verified below instead.
                        if (path.startsWith("soundfont-parts/")) continue
                        val f = file(target, path)
                        progress("Verifying installed library", f.name, 0, 0)
                        // A mismatch throws instead of falling through to re-staging; calling with
                        // redownload set is the route that bypasses this check.
                        require(
                            f.isFile &&
                                f.length() == e.getLong("bytes") &&
                                hash(f) == e.getString("sha256"),
                        ) { "Installed protected library is damaged; existing files preserved" }
                    }
                }
                val fonts = manifest.getJSONArray("soundfonts")
                for (i in 0 until fonts.length()) {
                    val font = fonts.getJSONObject(i)
                    val f = file(target, font.getString("path"))
                    progress("Verifying installed library", f.name, 0, 0)
                    require(
                        f.isFile &&
                            f.length() == font.getLong("bytes") &&
                            hash(f) == font.getString("sha256"),
                    )
                }
                return Prepared(
                    target,
                    token,
                    file(target, manifest.getString("default_soundfont")).name,
                    manifest,
                )
            }
        }
        val staging = File(context.getExternalFilesDir(null), ".protected-library-staging/$token")
        val archives = manifest.getJSONArray("archives")
        val fonts = manifest.getJSONArray("soundfonts")
        if (redownload) {
            // Clearing staging and every cached archive download makes a redownload start from
            // nothing; the installed directory is also withheld from the reuse step below.
            require(!staging.exists() || staging.deleteRecursively()) {
                "Cannot clear previous redownload staging; installed library preserved"
            }
            for (i in 0 until archives.length()) {
                check()
                val zip = File(downloads, archives.getJSONObject(i).getString("sha256") + ".zip.part")
                require(!zip.exists() || zip.delete())
            }
        }
        require(staging.isDirectory || staging.mkdirs())
        // Returns the set of entry paths already placed in staging; archiveNeeded and the entry
        // loops treat these as done.
        val reusable = VerifiedDistributionReuse.stage(
            manifest,
            if (redownload) null else target,
            staging,
            check,
        ) { progress("Reusing verified files", it, 0, 0) }
        // Estimate: 256 MiB headroom, plus each needed archive, each entry not reused and every
        // font, minus bytes already downloaded and fonts already complete. Example: a 100 MiB
        // archive with 40 MiB downloaded, 150 MiB of unreused entries and an unbuilt 60 MiB font
        // need 256+100+150+60-40 = 526 MiB.
        var required = 256L * 1024 * 1024
        for (i in 0 until archives.length()) {
            val archive = archives.getJSONObject(i)
            if (archiveNeeded(reusable, archive)) {
                required += archive.getLong("bytes")
            }
            val entries = archive.getJSONArray("entries")
            for (j in 0 until entries.length()) {
                val entry = entries.getJSONObject(j)
                if (entry.getString("path") !in reusable) {
                    required += entry.getLong("bytes")
                }
            }
        }
        for (i in 0 until fonts.length()) {
            required += fonts.getJSONObject(i).getLong("bytes")
        }
        for (i in 0 until archives.length()) {
            val archive = archives.getJSONObject(i)
            if (archiveNeeded(reusable, archive)) {
                val part = File(downloads, archive.getString("sha256") + ".zip.part")
                // Already downloaded bytes are capped at the archive size, so an oversized
                // leftover file cannot lower the estimate by more than the archive.
                required -= minOf(part.length(), archive.getLong("bytes"))
            }
        }
        for (i in 0 until fonts.length()) {
            val font = fonts.getJSONObject(i)
            val current = file(staging, font.getString("path"))
            if (
                current.isFile &&
                    current.length() == font.getLong("bytes") &&
                    hash(current) == font.getString("sha256")
            ) required -= current.length()
        }
        // The message rounds up to whole MiB: one byte over 526 MiB is reported as 527.
        require(staging.usableSpace > required) {
            "Not enough storage. Free at least ${(required + 1_048_575) / 1_048_576} MiB, then retry."
        }

        // Activation happens after the space check and before any archive is fetched.
        InstallationActivation(context).activate(
            manifest.getString("catalog_id"),
            manifest.getJSONObject("activation").getString("keyset_id"),
        ) { progress("Activating this device", it, 0, 0) }
        var completed = 0L
        var totalArchiveBytes = 0L
        // Only archives that will be fetched count toward the total, and completed advances after
        // each one, so the download progress spans all needed archives.
        for (i in 0 until archives.length()) {
            val archive = archives.getJSONObject(i)
            if (archiveNeeded(reusable, archive)) totalArchiveBytes += archive.getLong("bytes")
        }
        for (i in 0 until archives.length()) {
            check()
            val a = archives.getJSONObject(i)
            if (!archiveNeeded(reusable, a)) continue
            val zip = File(downloads, a.getString("sha256") + ".zip.part")
            download(a, zip, completed, totalArchiveBytes)
            progress("Verifying", a.getString("file"), completed, totalArchiveBytes)
            // Entries already reused are skipped during extraction but still checked against the
            // archive listing.
            extract(a, zip, staging, reusable)
            completed += a.getLong("bytes")
        }
        progress("Reassembling SoundFonts", "Reconstructing verified SoundFonts…", 0, 0)
        for (i in 0 until fonts.length()) {
            val spec = fonts.getJSONObject(i)
            val out = file(staging, spec.getString("path"))
            out.parentFile.mkdirs()
            // A font already complete in staging, for example from an interrupted earlier run, is
            // kept.
            if (out.isFile && out.length() == spec.getLong("bytes") && hash(out) == spec.getString("sha256")) continue
            val partial = File(out.parentFile, "${out.name}.part")
            var offset = 0L
            try {
                partial.outputStream().use { output ->
                    val parts = spec.getJSONArray("parts")
                    for (j in 0 until parts.length()) {
                        check()
                        val p = parts.getJSONObject(j)
                        // offset counts bytes actually written, so this confirms each part begins
                        // exactly where the previous one ended.
                        require(p.getLong("offset") == offset)
                        val part = file(staging, p.getString("path"))
                        // Each part is checked again for size and hash before its bytes are
                        // copied.
                        require(
                            part.length() == p.getLong("bytes") &&
                                hash(part) == p.getString("sha256"),
                        )
                        part.inputStream().use { input ->
                            val b = ByteArray(65_536)
                            while (true) {
                                check()
                                val n = input.read(b)
                                if (n < 0) break
                                output.write(b, 0, n)
                                offset += n
                                progress("Reassembling SoundFonts", out.name, offset, spec.getLong("bytes"))
                            }
                        }
                    }
                    // The data is synced before hashing and renaming so the checked bytes are the
                    // ones on storage.
                    output.fd.sync()
                }
                require(offset == spec.getLong("bytes") && hash(partial) == spec.getString("sha256"))
                // A SoundFont 2 file is a RIFF container whose form type is "sfbk".
                val header = ByteArray(12)
                DataInputStream(partial.inputStream()).use { it.readFully(header) }
                require(
                    String(header, 0, 4) == "RIFF" && String(header, 8, 4) == "sfbk",
                ) { "Invalid reconstructed SoundFont" }
                // The old file is removed first because File.renameTo's handling of an existing
                // target is platform dependent.
                require(!out.exists() || out.delete())
                require(partial.renameTo(out))
            } finally {
                // After a successful rename the partial file no longer exists; on any failure this
                // removes the incomplete output.
                partial.delete()
            }
        }
        // The logical manifest must sit at exactly this path, match the hash given in the
        // distribution manifest and itself pass signature verification.
        val logicalManifestPath = manifest.getString("catalog_manifest_path")
        require(
            logicalManifestPath == "protected/manifest.json" &&
                hash(file(staging, logicalManifestPath)) == manifest.getString("catalog_manifest_sha256"),
        )
        ProtectedCrypto.verify(JSONObject(file(staging, logicalManifestPath).readText()))
        // The canonical envelope is stored alongside the files, and an empty songs directory is
        // created in staging.
        file(staging, "distribution.json").writeText(ProtectedCrypto.canonical(envelope))
        File(staging, "songs").mkdirs()
        return Prepared(staging, token, file(staging, manifest.getString("default_soundfont")).name, manifest)
    }

    /**
     * An archive is needed when any of its entries is missing from the satisfied set; one whose
     * entries were all reused is neither counted nor fetched.
     */
    private fun archiveNeeded(
        satisfied: Set<String>,
        spec: JSONObject,
    ): Boolean {
        val entries = spec.getJSONArray("entries")
        for (i in 0 until entries.length()) {
            if (
                entries.getJSONObject(i).getString("path") !in satisfied
            ) return true
        }
        return false
    }

    /**
     * Deletes every archive download named in the manifest and the installed soundfont-parts
     * directory, leaving only the rebuilt fonts.
     */
    fun finish(p: Prepared) {
        val archives = p.manifest.getJSONArray("archives")
        for (i in 0 until archives.length()) {
            File(downloads, archives.getJSONObject(i).getString("sha256") + ".zip.part").delete()
        }
        File(File(context.getExternalFilesDir(null), "TelraNia/ProtectedDefaultLibrary"), "soundfont-parts")
            .deleteRecursively()
    }

    private fun download(spec: JSONObject, target: File, completed: Long, total: Long) {
        val size = spec.getLong("bytes")
        val digest = spec.getString("sha256")
        // A complete, matching download is reported as finished without any network request.
        if (target.length() == size && hash(target) == digest) {
            progress("Downloading", spec.getString("file"), completed + size, total)
            return
        }
        // A file at or beyond the expected size that failed the hash check cannot be resumed, so
        // it is removed and the download restarts at zero.
        if (target.length() > size || target.length() == size) target.delete()
        val urls = spec.getJSONArray("urls")
        var lastError: Exception? = null
        // URLs are tried in order; each attempt resumes from the current file length, which may
        // include bytes written by a previous URL's failed attempt.
        repeat(urls.length()) { index ->
            try {
                val start = target.length()
                val c = connect(urls.getString(index), start)
                try {
                    require(c.responseCode in setOf(200, 206)) { "Archive HTTP ${c.responseCode}" }
                    val type = c.contentType
                    require(type == null || !type.contains("text/html", true)) { "Download returned a login/HTML page" }
                    var existing = start
                    // A 206 response must cover exactly the remaining range, e.g. start 40 and
                    // size 100 need "bytes 40-99/100". A 200 response carries the whole file, so
                    // writing restarts at zero and the file is truncated rather than appended.
                    if (c.responseCode == 206) {
                        require("bytes $start-${size - 1}/$size" == c.getHeaderField("Content-Range")) {
                            "Archive range mismatch"
                        }
                    } else {
                        existing = 0
                    }
                    // When the server states a length, it must equal the remaining bytes; an
                    // unknown length (-1) is accepted.
                    require(
                        c.contentLengthLong < 0 ||
                            c.contentLengthLong == size - existing,
                    )
                    c.inputStream.use { input ->
                        FileOutputStream(target, existing > 0).use { output ->
                            val b = ByteArray(65_536)
                            var current = existing
                            while (true) {
                                check()
                                val n = input.read(b)
                                if (n < 0) break
                                current += n
                                // Writing stops before the file can grow past the declared size.
                                require(current <= size)
                                output.write(b, 0, n)
                                progress("Downloading", spec.getString("file"), completed + current, total)
                            }
                            output.fd.sync()
                        }
                    }
                } finally {
                    c.disconnect()
                    connection(null)
                }
                // A short transfer keeps the file so a later attempt resumes; a full-size file
                // with the wrong hash is deleted so the next attempt starts over.
                require(target.length() == size) { "Incomplete archive; retry resumes verified progress" }
                if (hash(target) != digest) {
                    target.delete()
                    throw IllegalStateException("Archive checksum mismatch")
                }
                return
            } catch (e: Exception) {
                lastError = e
                check()
            }
        }
        // The last failure is rethrown; with an empty URL list an IOException is thrown instead.
        throw lastError ?: IOException("No archive URL available")
    }

    /**
     * The zip listing must match the manifest exactly: every file entry expected, each seen once
     * and with the declared size, and every expected entry present. Directory entries are accepted
     * only as prefixes of expected paths. Satisfied entries and outputs already matching their
     * hash are left alone; others are written to a ".part" file, synced, verified and renamed into
     * place.
     */
    private fun extract(
        spec: JSONObject,
        zip: File,
        root: File,
        satisfied: Set<String> = emptySet(),
    ) {
        val expected = spec.getJSONArray("entries").let { entries ->
            LinkedHashMap<String, JSONObject>().also { map ->
                for (i in 0 until entries.length()) {
                    val entry = entries.getJSONObject(i)
                    map[entry.getString("path")] = entry
                }
            }
        }
        ZipFile(zip).use { archive ->
            val seen = mutableSetOf<String>()
            val ordered = Collections.list(archive.entries())
            // Caps the listing at 2,048 entries before any work is done.
            require(ordered.size <= 2_048)
            for (z in ordered) {
                check()
                // The trailing slash of a directory entry is removed first because safe rejects
                // the empty final segment it would produce.
                val key = safe(z.name.removeSuffix("/"))
                if (z.isDirectory) {
                    require(expected.keys.any { it.startsWith("$key/") })
                    continue
                }
                val spec = expected[key]
                checkNotNull(spec) { "Unexpected archive entry" }
                // z.size is the uncompressed size from the zip directory; the copy loop also
                // refuses to write beyond it.
                require(seen.add(key) && z.size == spec.getLong("bytes"))
                if (key in satisfied) continue
                val out = file(root, key)
                if (
                    out.isFile &&
                        out.length() == z.size &&
                        hash(out) == spec.getString("sha256")
                ) continue
                // A stale or mismatched file is removed before the new copy is renamed over it.
                require(!out.exists() || out.delete())
                out.parentFile.mkdirs()
                val partial = File(out.parentFile, "${out.name}.part")
                var copied = 0L
                try {
                    archive.getInputStream(z).use { input ->
                        partial.outputStream().use { output ->
                            val b = ByteArray(65_536)
                            while (true) {
                                check()
                                val n = input.read(b)
                                if (n < 0) break
                                copied += n
                                require(copied <= z.size)
                                output.write(b, 0, n)
                            }
                            output.fd.sync()
                        }
                    }
                    require(
                        copied == z.size &&
                            hash(partial) == spec.getString("sha256"),
                    ) { "Extracted file integrity mismatch" }
                    require(partial.renameTo(out))
                } finally {
                    partial.delete()
                }
            }
            // Reused entries count as seen, so the archive must still list every expected path.
            require(seen == expected.keys) { "Missing archive entries" }
        }
    }
}
