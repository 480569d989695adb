/*
 * Renders a Compose settings section for adding, rescanning and removing personal song and
 * SoundFont folders held by a BossRepository. Adding a folder opens the system tree-document
 * picker, and its result callback hands the chosen URI and grant flags to the repository, using
 * the saved kind to pick songs or fonts. If no usable picker resolves, or launching fails, a
 * dialog offers an app-owned folder under external files storage instead, exposed as a tree URI on
 * the app's ".library" authority. Editing buttons are disabled while the repository is not ready,
 * scanning or preparing, or while protected default setup is active.
 */
package com.telrania.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telrania.playback.BossRepository
import com.telrania.playback.BossState
import com.telrania.playback.ProtectedDefaultSetup
import java.io.File

@Composable
fun PersonalLibrarySettings(state: BossState, repo: BossRepository, notify: () -> Unit) {
    val context = LocalContext.current
    // Saveable because the picker result arrives after another activity, and the callback reads
    // kind to route the URI; only "songs" is checked, so any other value such as "sf2" goes to the
    // font path.
    var kind by rememberSaveable { mutableStateOf("songs") }
    var showDirectoryHelp by rememberSaveable { mutableStateOf(false) }
    // Holds the error text from the fallback dialog; it is not saveable, so it is lost if the
    // activity is recreated.
    var message by remember { mutableStateOf<String?>(null) }
    val setupState by ProtectedDefaultSetup.state.collectAsState()
    val controlsEnabled = state.ready && !state.scanning && !state.preparing && !setupState.active

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data ?: return@rememberLauncherForActivityResult
        notify()
        if (kind == "songs") repo.addSongFolder(uri, result.data!!.flags) else repo.addFontFolder(uri, result.data!!.flags)
    }

    // Sets kind before launching so the shared callback knows the target, and clears any earlier
    // error.
    fun choose(target: String) {
        kind = target
        message = null
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
        )
        // A picker resolved to the TV framework stubs package counts as no picker.
        val supported = context.packageManager.resolveActivity(intent, 0)
            ?.takeUnless { it.activityInfo.packageName == "com.android.tv.frameworkpackagestubs" } != null
        // An unsupported device skips the launch and goes straight to the help dialog; an
        // ActivityNotFoundException reaches the same dialog.
        if (supported) {
            try {
                launcher.launch(intent)
                // Returning here keeps the help dialog hidden after a successful launch.
                return
            } catch (e: ActivityNotFoundException) {
                // Fall back to the explanation dialog below.
            }
        }
        showDirectoryHelp = true
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Your songs and SoundFonts", fontWeight = FontWeight.Bold)
        Text(
            "Add your own music and favorite .sf2 files. These folders supplement the default library. Files stay in their original folders.",
            style = MaterialTheme.typography.bodySmall,
        )
        Button(onClick = { choose("songs") }, enabled = controlsEnabled) { Text("Add songs folder") }
        Text(
            "MIDI, karaoke and all previously supported recorded-audio formats; subfolders and matching .lrc lyrics are included.",
            style = MaterialTheme.typography.bodySmall,
        )
        for (folder in state.songFolders) {
            Text(folderLabel(folder), style = MaterialTheme.typography.bodySmall)
            Row {
                // Calls notify first, as adding a folder does.
                TextButton(onClick = { notify(); repo.rescanSongFolder(folder) }, enabled = controlsEnabled) {
                    Text("Rescan")
                }
                // The false flag marks a song folder; the SoundFont removal below passes true.
                TextButton(onClick = { repo.removePersonalFolder(folder, false) }, enabled = controlsEnabled) {
                    Text("Remove catalog")
                }
            }
        }
        Button(onClick = { choose("sf2") }, enabled = controlsEnabled) { Text("Add SoundFont folder") }
        for (folder in state.fontFolders) {
            Text(folderLabel(folder), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { repo.removePersonalFolder(folder, true) }, enabled = controlsEnabled) {
                Text("Remove SoundFont folder")
            }
        }
        TextButton(onClick = { repo.refreshPersonalFonts() }, enabled = controlsEnabled) {
            Text("Refresh personal SoundFonts")
        }
        // Cancel scan has no enabled gate, so it stays usable while controlsEnabled is false
        // during a scan.
        if (state.scanning) {
            Text(state.message, style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { repo.cancelScan() }) { Text("Cancel scan") }
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    if (showDirectoryHelp) {
        // Title and path use kind verbatim, so the SoundFont case names a Personal/sf2 folder.
        AlertDialog(
            onDismissRequest = { showDirectoryHelp = false },
            title = { Text("Personal $kind folder") },
            text = {
                Text(
                    "This device has no folder picker. Copy your files into " +
                        "Android/data/${context.packageName}/files/TelraNia/Personal/$kind " +
                        "using USB or adb, then use that folder. Uninstalling removes this app-owned folder.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    try {
                        val folder = File(
                            context.getExternalFilesDir(null),
                            "TelraNia/Personal/$kind",
                        )
                        // A folder that exists or is created passes; otherwise check throws, and
                        // the catch below shows its message.
                        check(folder.isDirectory || folder.mkdirs())
                        // The document id mirrors the on-disk path under the external files
                        // directory, and only the read grant is passed, since no picker supplied
                        // flags.
                        val uri = DocumentsContract.buildTreeDocumentUri(
                            "${context.packageName}.library",
                            "root/Personal/$kind",
                        )
                        notify()
                        if (kind == "songs") repo.addSongFolder(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        else repo.addFontFolder(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        showDirectoryHelp = false
                    } catch (e: Exception) {
                        // A null exception message shows no error text, though the dialog still
                        // closes.
                        message = e.message
                        showDirectoryHelp = false
                    }
                }) { Text("Use this folder") }
            },
            dismissButton = { TextButton(onClick = { showDirectoryHelp = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Uses the decoded last path segment, e.g. a tree URI with document id "root/Personal/songs" is
 * labelled "root/Personal/songs"; a URI with no path segments gets the fixed fallback.
 */
private fun folderLabel(uri: String): String = Uri.parse(uri).lastPathSegment ?: "Personal folder"
