// Stand-in for androidx.core.content.FileProvider (androidx.core): content:// uris for files under the
// roots named in the provider's FILE_PROVIDER_PATHS xml (files-path, cache-path, external-files-path),
// and openFile for such a uri.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    companion object {
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No FileProvider for $authority")
            val xml = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No android.support.FILE_PROVIDER_PATHS for $authority")
            val roots = mutableMapOf<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                // The library also accepts root-path, external-path and external-cache-path; this
                // stub ignores them.
                val base = when (xml.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-files-path" -> context.getExternalFilesDir(null)
                    else -> null
                } ?: continue
                roots[xml.getAttributeValue(null, "name")] = File(base, xml.getAttributeValue(null, "path") ?: "").canonicalFile
            }
            return roots
        }

        @JvmStatic fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            // The first matching root wins here; the library chooses the longest, most specific
            // one.
            val (name, root) = roots(context, authority).entries.firstOrNull { path == it.value.path || path.startsWith(it.value.path + "/") }
                ?.let { it.key to it.value } ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority).encodedPath("/" + Uri.encode(name))
                .appendEncodedPath(path.removePrefix(root.path).trimStart('/').split('/').joinToString("/") { Uri.encode(it) }).build()
        }
    }

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        val root = roots(context!!, uri.authority!!)[segments.first()] ?: throw IllegalArgumentException("Unknown root in $uri")
        val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
        require(file.path.startsWith(root.path + "/")) { "Outside of its root: $uri" }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * The library derives the type from the file extension, answers query with name and size, and
     * deletes files; this stub does none of these.
     */
    override fun getType(uri: Uri): String = "application/octet-stream"
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}
