/*
 * Wraps Material icon vectors in AppIconToken, so screens refer to AppIcons entries and draw them
 * through AppIcon. AppIcon passes the token's vector, description, modifier and tint straight to
 * Material's Icon.
 */
package com.tortenex.client.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * An icon the app draws, kept apart from where its image comes from.
 */
data class AppIconToken(val imageVector: ImageVector)

/**
 * A fixed set of tokens, each built once when the object is first used.
 */
object AppIcons {
    val musicNote = AppIconToken(Icons.Filled.MusicNote)
    val sync = AppIconToken(Icons.Filled.Sync)
    val cloudQueue = AppIconToken(Icons.Filled.CloudQueue)
    val cloudDone = AppIconToken(Icons.Filled.CloudDone)
    val cloudOff = AppIconToken(Icons.Filled.CloudOff)
}

/**
 * tint has no default, so every caller picks the colour; a null contentDescription marks the icon
 * as decorative for accessibility services.
 */
@Composable
fun AppIcon(
    icon: AppIconToken,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color,
) {
    Icon(imageVector = icon.imageVector, contentDescription = contentDescription, modifier = modifier, tint = tint)
}
