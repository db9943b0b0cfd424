package com.tortenex.client.feature.settings.ui

import com.tortenex.client.data.remote.ServerApi
import kotlinx.coroutines.flow.StateFlow

sealed interface UpdateState {
    data object None : UpdateState

    data class Available(val version: String, val downloadUrl: String) : UpdateState

    data class Downloading(val version: String, val progress: Float) : UpdateState

    data class Started(val installerPath: String) : UpdateState

    data class Failed(val reason: String) : UpdateState
}

class SettingsScreenModel(private val api: ServerApi, private val currentVersion: String) {
    val state: StateFlow<UpdateState> get() = TODO()

    fun onCheckUpdatesOnStartup(): Unit = TODO()

    fun onDownloadAndInstallUpdate(): Unit = TODO()

    fun resetUpdateState(): Unit = TODO()
}
