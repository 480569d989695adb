/*
 * Holds one library archive's sizes and SHA-256, and builds its Drive download link from id.
 */
package com.telrania.mobile

internal data class LibraryArchive(
    val name: String,
    val id: String,
    val bytes: Long,
    val sha256: String,
    val expanded: Long,
) {
    val url get() = "https://drive.usercontent.google.com/download?id=$id&export=download&confirm=t"
}
