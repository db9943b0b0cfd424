/*
 * Renders an avatar from a Base64-encoded image string, decoding it once per distinct string with
 * Skia and falling back to a letter on a tinted circle.
 */
package com.tortenex.client.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import java.util.Base64
import org.jetbrains.skia.Image as SkiaImage

/**
 * Shows the decoded image clipped to a circle; when it can't be decoded, the display name's first
 * letter (or the fallback description's) stands in.
 */
@Composable
fun Base64Avatar(
    base64: String,
    size: Dp,
    displayName: String?,
    fallbackDescription: String,
) {
    // Keyed on the string, so recomposition doesn't decode again; the string is trimmed first.
    // Invalid Base64 and bytes Skia can't decode both end up as null and take the letter path.
    val bitmap = remember(base64) {
        runCatching { SkiaImage.makeFromEncoded(Base64.getDecoder().decode(base64.trim())).toComposeImageBitmap() }
            .getOrNull()
    }
    if (bitmap != null) {
        // Crop fills the square before the circle clip, so non-square images are cut rather than
        // stretched.
        Image(
            bitmap = bitmap,
            contentDescription = displayName ?: fallbackDescription,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(size).clip(CircleShape),
        )
    } else {
        Box(
            modifier = Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // A null or blank display name falls back to the description; take(1) keeps the first
            // UTF-16 char, e.g. "Alice" gives "A".
            Text(
                text = (displayName?.takeIf { it.isNotBlank() } ?: fallbackDescription).take(1),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
}
