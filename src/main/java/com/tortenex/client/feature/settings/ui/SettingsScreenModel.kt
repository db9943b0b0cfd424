/*
 * Checks the server for a newer client and downloads and launches its installer, publishing each
 * step as an UpdateState on one state flow. The startup check sets Available only when the
 * server's version is newer. onDownloadAndInstallUpdate acts only from Available, then moves
 * through Downloading to Started or Failed, and resetUpdateState returns to None. Work runs on an
 * IO-dispatched scope, and cancellation is rethrown rather than reported as a failure.
 */
package com.tortenex.client.feature.settings.ui

import com.tortenex.client.data.remote.ServerApi
import java.io.File
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive

sealed interface UpdateState {
    data object None : UpdateState

    data class Available(val version: String, val downloadUrl: String) : UpdateState

    /**
     * progress is whatever value the download callback reports; it starts at 0.
     */
    data class Downloading(val version: String, val progress: Float) : UpdateState

    data class Started(val installerPath: String) : UpdateState

    data class Failed(val reason: String) : UpdateState
}

class SettingsScreenModel(private val api: ServerApi, private val currentVersion: String) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val stateFlow = MutableStateFlow<UpdateState>(UpdateState.None)

    val state: StateFlow<UpdateState> get() = stateFlow

    fun onCheckUpdatesOnStartup() {
        scope.launch {
            try {
                // A reply missing version or downloadUrl makes getValue throw, which ends in the
                // quiet catch below.
                val latest = api.get("api/client/latest")
                val version = latest.getValue("version").jsonPrimitive.content
                val downloadUrl = latest.getValue("downloadUrl").jsonPrimitive.content
                val newer = isNewer(version, currentVersion)
                stateFlow.value = if (newer) UpdateState.Available(version, downloadUrl) else UpdateState.None
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A startup check should not nag: the state stays None.
                println("警告：检查更新失败：${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    fun onDownloadAndInstallUpdate() {
        // Downloading is set before the coroutine starts, so a second tap no longer sees Available
        // and returns.
        val update = stateFlow.value as? UpdateState.Available ?: return
        stateFlow.value = UpdateState.Downloading(update.version, 0f)
        scope.launch {
            stateFlow.value = try {
                // The file name is the last path segment of the URL, e.g. /files/setup.exe gives
                // setup.exe; a path ending in / uses the fixed name. The file goes into the JVM
                // temp directory.
                val name = URI.create(update.downloadUrl).path.substringAfterLast('/').ifEmpty { "play-go-installer" }
                val installer = File(System.getProperty("java.io.tmpdir"), name)
                api.download(update.downloadUrl, installer) { stateFlow.value = UpdateState.Downloading(update.version, it) }
                installer.setExecutable(true)
                // start() returns without waiting for the installer, so Started means only that
                // the process was launched.
                ProcessBuilder(installer.absolutePath).inheritIO().start()
                UpdateState.Started(installer.absolutePath)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UpdateState.Failed("下载或启动安装程序失败：${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    fun resetUpdateState() {
        stateFlow.value = UpdateState.None
    }

    /** Compares dotted version numbers part by part; a missing part counts as 0. */
    private fun isNewer(candidate: String, current: String): Boolean {
        // Each part keeps only its leading digits: 1.10.0-beta gives [1, 10, 0], so suffixes are
        // ignored, and a part that starts with a non-digit counts as 0.
        fun parts(version: String) = version.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val a = parts(candidate)
        val b = parts(current)
        // Example: for 1.2 against 1.2.1, index 2 compares 0 with 1 and returns false; equal
        // versions fall through to false.
        for (i in 0 until maxOf(a.size, b.size)) {
            val order = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
            if (order != 0) return order > 0
        }
        return false
    }
}
