package com.tortenex.client.feature.keysettings.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun KeySettingsContent(
    state: KeySettingsUiState,
    primaryColor: Color,
    screenModel: KeySettingsScreenModel,
    onClose: () -> Unit,
    showHeader: Boolean,
    opaqueBackground: Boolean,
    onDebugText: ((String) -> Unit)?,
) {
    TODO()
}
