package com.telrania.remote

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * The remote's pairing secrets, kept as one JSON file in the app's no-backup directory so that
 * they never leave the device in a backup. A missing file reads as an empty object.
 */
class PrivateRemoteStore(context: Context) {
    private val file = File(context.noBackupFilesDir, "remote.json")

    fun read(): JSONObject = synchronized(PrivateRemoteStore::class.java) { if (file.exists()) JSONObject(file.readText()) else JSONObject() }

    fun write(value: JSONObject) = synchronized(PrivateRemoteStore::class.java) { file.writeText(value.toString()) }
}
