package com.telrania.storage

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.provider.DocumentsContract
import com.telrania.playback.ProtectedDefaultSetup
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/** Reads songs, lyrics and SoundFonts from document trees (personal folders and the default library). */
class LibrarySource(private val context: Context) {
    /**
     * Read on every use, so no resolver is held beyond the context.
     */
    private val resolver get() = context.contentResolver

    /** Every file under a tree URI, subfolders included, in the provider's order. */
    fun files(tree: Uri, parent: String = DocumentsContract.getTreeDocumentId(tree)): List<Document> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent)
        val columns = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        val found = mutableListOf<Document>()
        val folders = mutableListOf<String>()
        resolver.query(children, columns, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Column indexes follow the projection below: 0 is the ID, 1 the display name and
                // 2 the MIME type.
                if (c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) folders += c.getString(0)
                else found += Document(DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)), c.getString(1))
            }
        }
        // A folder's own files come before any subfolder's, and each subfolder costs one more
        // query and one more level of recursion.
        return found + folders.flatMap { files(tree, it) }
    }

    /**
     * Decodes as UTF-8 and throws if the provider gives no stream.
     */
    fun readText(uri: Uri): String = resolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }

    /** Copies a SoundFont document into the app's cache once, so the engine can open it by path. */
    fun cachedFont(font: Document, progress: (Long) -> Unit): File {
        // The cache name depends only on the URI string: the first 32 hex characters (128 bits) of
        // its SHA-256.
        val key = MessageDigest.getInstance("SHA-256").digest(font.uri.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
        val file = File(context.cacheDir, "fonts/$key.sf2")
        // A cached copy is returned without opening the document.
        if (file.isFile) return file
        file.parentFile!!.mkdirs()
        // Copying to ".part" and renaming keeps an interrupted copy from ever sitting at the path
        // that the check above returns.
        val partial = File(file.path + ".part")
        resolver.openInputStream(font.uri)!!.use { input ->
            partial.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                var done = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    // Reports running totals, one per chunk: a 150 000-byte font reports 65 536,
                    // 131 072, then 150 000.
                    progress(done)
                }
            }
        }
        // A failed rename throws IllegalStateException and leaves the ".part" file behind.
        check(partial.renameTo(file)) { "Cannot cache SoundFont" }
        return file
    }

    /**
     * Opens a song's file: a user song is its own document; a packed song is read from its volume
     * in the default library, at the offsets its payload gives.
     */
    fun <R> songDescriptor(song: JSONObject, block: (AssetFileDescriptor) -> R): R {
        // A user song's "path" is a full URI; a packed song is addressed by its volume name under
        // the default library root.
        val uri = if (song.optBoolean("user_added")) Uri.parse(song.getString("path"))
        else DocumentsContract.buildDocumentUriUsingTree(
            ProtectedDefaultSetup.root(context),
            "root/ProtectedDefaultLibrary/" + song.getJSONObject("payload").getString("volume"),
        )
        // A null descriptor throws with the title; the descriptor is closed once the block
        // returns, so it must not escape the block.
        return checkNotNull(resolver.openAssetFileDescriptor(uri, "r")) { "Cannot open ${song.optString("title")}" }
            .use(block)
    }
}
