/*
 * Checks a signed update manifest and turns the running app's release entry into an AppOffer. The
 * envelope is first verified through ProtectedCrypto with the pin argument. Then the header
 * fields, the sequence number and both platform entries are checked with require, so any mismatch
 * throws instead of returning null. Null comes back only when every check passes but this app's
 * version code is not above the installed one.
 */
package com.telrania.ui

import com.telrania.storage.protectedcatalog.ProtectedCrypto
import java.net.URL
import org.json.JSONObject

internal object AppUpdateManifest {
  fun parse(envelope: JSONObject, packageId: String, installed: Long, minimumSequence: Int, pin: String = "a6T8CmMcXRozGIX/g/dAPg7nVEyb3FGvrP+cNnNJCVY="): AppOffer? {
    val manifest = ProtectedCrypto.verify(envelope, pin)
    require(manifest.getString("format") == "VBAPP1" && manifest.getInt("schema_version") == 1 &&
      manifest.getString("product") == "TelraNia" && manifest.getString("channel") == "stable") { "Unsupported app update manifest" }
    val sequence = manifest.getLong("sequence")
    // Sequences below minimumSequence are rejected so an older manifest cannot be replayed; for
    // example, minimumSequence 5 with sequence 4 throws, while 5 passes.
    require(sequence in 1..Int.MAX_VALUE && sequence >= minimumSequence) { "App manifest is older than a previously verified release" }
    val releases = manifest.getJSONObject("releases")
    require(releases.length() == 2 && releases.has("mobile") && releases.has("tv"))
    // Any other package id throws before the loop, so only the two production ids are ever parsed.
    val own = when (packageId) { "com.telrania.mobile" -> "mobile"; "com.telrania.tv" -> "tv"; else -> error("Test builds do not use production app updates") }
    var offer: AppOffer? = null
    // Both releases are validated; only the one for this app is offered when newer than the installed version.
    for (platform in listOf("mobile", "tv")) {
      val value = releases.getJSONObject(platform)
      require(value.getString("application_id") == "com.telrania.$platform")
      val code = value.getLong("version_code")
      val bytes = value.getLong("bytes")
      val version = value.getString("version_name")
      val minSdk = value.getInt("min_sdk")
      require(code in 1..Int.MAX_VALUE && bytes in 1..300000000L && version.length in 1..120 && minSdk >= 26)
      val hash = value.getString("sha256"); val signer = value.getString("signer_sha256")
      require(hash.matches(Regex("[a-f0-9]{64}")) && signer.matches(Regex("[a-f0-9]{64}")))
      val urls = value.strings("urls"); require(urls.size in 1..8)
      // Each URL must use https, have a host and carry no user info; a malformed URL throws from
      // the URL constructor.
      urls.forEach { require(URL(it).protocol == "https" && URL(it).host.isNotBlank() && URL(it).userInfo == null) }
      val notes = value.strings("release_notes"); require(notes.size in 1..30 && notes.all { it.length in 1..1000 })
      val abis = value.strings("abis"); require(abis.isNotEmpty() && abis.all { it in listOf("arm64-v8a", "armeabi-v7a", "x86_64") })
      if (own == platform && code > installed) offer = AppOffer(sequence.toInt(), packageId, code, version, notes, bytes, hash, signer, urls, minSdk, abis, value.getString("released_at"))
    }
    return offer
  }

  /**
   * Copies a JSON array into a List by index; a missing key throws.
   */
  private fun JSONObject.strings(name: String) = getJSONArray(name).let { value -> List(value.length()) { index -> value.getString(index) } }
}
