/*
 * Holds the fixed text of the default library terms, fingerprints it with SHA-256, and records
 * acceptance in private shared preferences. A stored agreement counts only while both its saved
 * version and saved hash equal the current VERSION and HASH, so editing the title, any paragraph
 * or VERSION voids earlier acceptance.
 */
package com.telrania.playback

import android.content.Context
import android.content.SharedPreferences

import java.security.MessageDigest

object DefaultLibraryTerms {
    const val VERSION = "2026-10-09-v1"
    const val TITLE = "Default Library — Terms and Conditions and Disclaimer"

    /**
     * Pairs of heading and body; an empty heading marks a paragraph rendered with no heading
     * prefix.
     */
    val paragraphs = listOf(
        "" to "The MIDI files and SoundFonts in this library were compiled from online sources, including websites, online groups, and social media. TelraNia’s role is limited to compiling and organizing these files. We do not claim ownership of the MIDI files, SoundFonts, underlying musical works, or sound samples. All applicable rights remain with their respective rights holders. Availability online does not imply permission to redistribute or use the files.",
        "Personal use only." to "This library is intended solely for personal, non-commercial use. It is not intended for resale, redistribution, public performance, or commercial use. These terms do not grant copyright permission or replace any licenses applicable to individual MIDI files or SoundFonts. You are responsible for obtaining any permissions required for your use.",
        "Provided as is." to "The MIDI files and SoundFonts are provided “as is” and “as available,” without guarantees concerning accuracy, completeness, compatibility, reliability, or suitability for your device.",
        "Download and use at your own risk." to "Downloading, installing, and using this library on your phone or other device is voluntary and at your own risk. You are responsible for backing up your data and ensuring that your use complies with applicable laws and licenses.",
        "Limitation of liability." to "To the fullest extent permitted by applicable law, TelraNia and its developers are not liable for damage, data loss, device problems, interruptions, costs, or other consequences arising from downloading, installing, or using the MIDI files, SoundFonts, or library. Nothing in these terms excludes liability or rights that cannot legally be excluded.",
        "" to "By selecting Agree and download, you confirm that you have read, understood, and accepted these Terms and Conditions and Disclaimer.",
    )

    /**
     * Title, a blank line, then paragraphs separated by blank lines; a headed paragraph becomes
     * heading, space, body, e.g. "Provided as is. The MIDI files…".
     */
    val TEXT = TITLE + "\n\n" + paragraphs.joinToString("\n\n") { (heading, body) ->
        if (heading.isEmpty()) body else "$heading $body"
    }

    /**
     * Lowercase hex of the SHA-256 of TEXT's UTF-8 bytes, 64 characters since each of the 32 bytes
     * formats as two digits.
     */
    val HASH = MessageDigest.getInstance("SHA-256").digest(TEXT.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * False when either stored value is null, as when nothing was ever accepted.
     */
    fun matches(version: String?, hash: String?) = version == VERSION && hash == HASH

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("default-library-terms", Context.MODE_PRIVATE)
    fun accepted(c: Context) = prefs(c).let { matches(it.getString("version", null), it.getString("sha256", null)) }
    /**
     * commit writes synchronously and reports success, so a failed write surfaces as an exception
     * instead of a silently missing agreement.
     */
    fun accept(c: Context) {
        val saved = prefs(c).edit()
            .putString("version", VERSION)
            .putString("sha256", HASH)
            .putLong("accepted_at", System.currentTimeMillis())
            .commit()
        if (!saved) throw IllegalStateException("Could not save agreement. Please try again.")
    }
    /**
     * Throws unless the stored agreement matches the current terms.
     */
    fun requireAccepted(c: Context) {
        if (!accepted(c)) throw IllegalStateException("Read and agree to the default library terms before downloading.")
    }
}
