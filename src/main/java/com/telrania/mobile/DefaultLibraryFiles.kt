/*
 * Installs a fixed default library from ZIP archives in stages. download resumes a partial file
 * with an HTTP Range request and enforces the exact expected byte count. verifyArchive compares a
 * SHA-256 digest and deletes a mismatching file, extract writes each expected entry through a
 * temporary .part file with size and CRC32 checks, and commitStagedDirectory renames the staging
 * folder into place. verifyInstalled rechecks every installed file, and every long loop calls the
 * caller's check lambda before each read so the caller can abort by throwing.
 */
package com.telrania.mobile

import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.ZipFile

/** Downloads, verifies and installs the default library archives. */
internal object DefaultLibraryFiles {
    const val defaultFont=""
    const val marker=".telrania-default-v1"

    val archives=listOf(
        LibraryArchive("catalog", "", 560_217_688L, "", 608_625_596L),
        LibraryArchive("", "", 510_532_920L, "", 667_466_280L),
    )

    // Expected installed files: relative path to (size, CRC32).
    val expected=linkedMapOf(
        "" to (1_797_052L to 2_921_058_975L),
        "" to (606_828_544L to 1_219_192_747L),
        "" to (141_454_402L to 2_984_615_330L),
        "" to (526_011_878L to 3_429_082_420L),
    )

    /**
     * Reads the file in 64 KiB blocks into SHA-256, calling check before each read so a long hash
     * can be interrupted; the joined string is compared directly with spec.sha256 in
     * verifyArchive.
     */
    fun digest(file:File,check:()->Unit)=MessageDigest.getInstance("SHA-256").let{d->file.inputStream().use{s->val b=ByteArray(1 shl 16);while(true){check();val n=s.read(b);if(n<0)break;d.update(b,0,n)}};d.digest().joinToString(""){"".format(it)}}

    fun download(spec:LibraryArchive,file:File,check:()->Unit,progress:(Long,Long)->Unit,connection:(HttpURLConnection?)->Unit,url:String=spec.url)
    {
        file.parentFile!!.mkdirs()
        // An existing file is treated as a partial download to resume; one longer than expected
        // cannot be a prefix, so it is discarded and fetching restarts from zero.
        var offset=if(file.exists())file.length() else 0L
        if(offset>spec.bytes){file.delete();offset=0L}
        // A file already at exactly spec.bytes opens no connection and only passes the final
        // length check.
        if(offset<spec.bytes){
            val c=URL(url).openConnection() as HttpURLConnection
            // The caller receives the live connection before any network I/O and null in finally,
            // so it can disconnect it from elsewhere to cancel.
            connection(c)
            try{
                c.connectTimeout=30_000;c.readTimeout=15_000
                // Identity encoding keeps Content-Length and byte offsets in terms of the raw
                // archive, which the range and size checks below depend on.
                c.setRequestProperty("Accept-Encoding","identity")
                if(offset>0)c.setRequestProperty("Range","bytes=$offset-")
                check()
                val code=c.responseCode
                // Plain HTTP is accepted only for the listed local hosts.
                if(c.url.protocol!="https" && c.url.host !in listOf("","10.0.2.2"))throw IllegalArgumentException("Insecure download redirect")
                if(code!=HttpURLConnection.HTTP_OK && code!=HttpURLConnection.HTTP_PARTIAL)throw IllegalArgumentException("Download unavailable (HTTP $code). Retry when connected.")
                if(c.contentType?.contains("text/html",true)==true)throw IllegalArgumentException("Google Drive did not return the archive. Check sharing/download access.")
                // A 206 must cover exactly offset to the last byte: offset 100 of a 1000-byte
                // archive needs "bytes 100-999/1000". A 200 carries the whole file, so offset
                // resets and the file is overwritten instead of appended.
                if(code==HttpURLConnection.HTTP_PARTIAL){if(c.getHeaderField("Content-Range")!="bytes $offset-${spec.bytes-1}/${spec.bytes}")throw IllegalArgumentException("Unexpected download range; retry")}else offset=0L
                if(c.contentLengthLong>=0&&c.contentLengthLong!=spec.bytes-offset)throw IllegalArgumentException("Download does not match the expected default library. Please try again after the corrected archive is available.")
                // got starts at the resumed offset so progress and the overflow check count the
                // whole file; sync flushes data to disk before the length check.
                c.inputStream.use{s->FileOutputStream(file,offset>0).use{o->val b=ByteArray(1 shl 16);var got=offset;progress(got,spec.bytes);while(true){check();val n=s.read(b);if(n<0)break;got+=n;if(got>spec.bytes)throw IllegalArgumentException("Download exceeded expected size");o.write(b,0,n);progress(got,spec.bytes)};o.fd.sync()}}
            }finally{c.disconnect();connection(null)}
        }
        // The length is checked instead of trusting end of stream, because a dropped connection
        // leaves a short file that the next call resumes.
        check();if(file.length()!=spec.bytes)throw IllegalArgumentException("Incomplete download; Retry will continue it");progress(spec.bytes,spec.bytes)
    }

    /**
     * The mismatched file is deleted because download would otherwise accept a full-length file as
     * complete and never fetch it again.
     */
    fun verifyArchive(spec:LibraryArchive,file:File,check:()->Unit){if(digest(file,check)!=spec.sha256){file.delete();throw IllegalStateException("${spec.name} download failed integrity verification; Retry will download it again")}}

    fun safePath(name:String):String?{
        // Absolute paths, backslashes, drive-style colons and dot segments are rejected so every
        // name stays relative to the library folder.
        require(!name.startsWith('/')&&'\\' !in name&&':' !in name){"Unsafe archive path"}
        val parts=name.split('/')
        require(parts.none{it==".."||it=="."}){"Unsafe archive path"}
        // macOS-generated ZIPs include these metadata sidecars; they are not library content.
        if(parts.any{it=="__MACOSX"||it.startsWith("._")||it==".DS_Store"})return null
        return name
    }

    fun extract(spec:LibraryArchive,zip:File,target:File,check:()->Unit,progress:(Long,Long)->Unit)
    {
        val entries=expected.filterKeys{it.startsWith(spec.name+"/")}
        val total=entries.values.sumOf{it.first}
        ZipFile(zip).use{z->
            val seen=HashSet<String>();var done=0L
            val present=z.entries().asSequence().filterNot{it.isDirectory}.mapNotNull{entry->safePath(entry.name)?.let{it to entry}}.toList()
            // The count match, the per-name lookup and the seen set together require each expected
            // entry to appear exactly once.
            require(present.size==entries.size){"Unexpected ${spec.name} archive contents"}
            // Size and CRC from the ZIP directory are checked before extracting; the canonical
            // path must lie strictly inside target, and any stale .part file is removed first.
            for((name,entry) in present){check();val want=entries[name] ?: throw IllegalStateException("Unexpected archive file: $name");require(seen.add(name)&&entry.size==want.first&&entry.crc==want.second){"Archive entry differs from verified defaults"};val out=File(target,name);require(out.canonicalPath.startsWith(target.canonicalPath+File.separator)){"Archive path outside library"};out.parentFile!!.mkdirs();val part=File(out.parentFile,".${out.name}.part");part.delete()
                var n=0L
                // Size is checked per chunk, so an entry that expands past its expected size stops
                // as soon as it exceeds it.
                try{val crc=CRC32();z.getInputStream(entry).use{s->FileOutputStream(part).use{o->val b=ByteArray(1 shl 16);while(true){check();val r=s.read(b);if(r<0)break;n+=r;require(n<=want.first){"Expanded file exceeds expected size"}
                            crc.update(b,0,r);o.write(b,0,r);progress(done+n,total)}}
                    };require(n==want.first&&crc.value==want.second){"Archive file failed CRC verification"}
                    if(name.startsWith("")){val h=ByteArray(12);DataInputStream(part.inputStream()).use{it.readFully(h)};require(String(h,0,4)=="RIFF"&&String(h,8,4)==""){"Invalid SoundFont"}}
                    // Renaming only when out is absent means an existing library file is never
                    // replaced.
                    require(!out.exists()&&part.renameTo(out)){"Refusing to overwrite an existing library file"}
                }catch(e:Throwable){part.delete();throw e}
                // done advances by the entry's byte count so progress continues across entries
                // toward total.
                part.delete();done+=n
            }
        }
    }

    fun commitStagedDirectory(staging:File,target:File){
        require(staging.isDirectory){"Verified staging folder is unavailable. Retry setup."}
        require(!target.exists()){"Default library destination already exists; existing files preserved"}
        val parent=target.parentFile ?: error("Default library destination has no parent")
        // The parent must already be a directory or be created now; target is rechecked just
        // before the single rename that publishes the staged folder.
        require(parent.isDirectory||!parent.exists()&&parent.mkdirs()){"Cannot create default library parent folder; existing files preserved"}
        require(!target.exists()&&staging.renameTo(target)){"Cannot move verified library into app data. Extracted files are retained; Retry setup."}
    }

    fun verifyInstalled(target:File,check:()->Unit,progress:(Long,Long)->Unit){
        val total=expected.values.sumOf{it.first};var done=0L
        // The size is checked before reading so a truncated or missing file fails without hashing;
        // progress counts bytes across all expected files.
        for((name,spec) in expected){val f=File(target,name);require(f.isFile&&f.length()==spec.first){"Default library file is missing or changed: $name"};val crc=CRC32();f.inputStream().use{s->val b=ByteArray(1 shl 16);while(true){check();val n=s.read(b);if(n<0)break;crc.update(b,0,n);done+=n;progress(done,total)}};require(crc.value==spec.second){"Default library file was modified: $name. Existing files preserved."}}
    }
}
