/*
 * Draws the key calibration screen: one draggable round marker per key in the state, a bottom card
 * with the last message and the test and finish buttons, and an onboarding card on top when the
 * state asks for it. It only reads KeySettingsUiState and sends every change back through the
 * screen model (selectKey, moveKey, startTest, dismissOnboarding). The markers move only when the
 * caller recomposes with the model's new state. Marker positions are screen pixels taken straight
 * from the state, and drags are turned into whole-pixel moves here before they reach the model.
 */
package com.tortenex.client.feature.keysettings.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.tortenex.client.ui.theme.readableThemeContentColorFor
import kotlin.math.roundToInt

/**
 * Diameter of each marker; half of it in pixels is subtracted from the key point so the circle's
 * centre lands on that point.
 */
private val KEY_MARKER_SIZE = 36.dp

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
    // The drag handlers outlive recompositions; they read the latest debug sink through this.
    val currentOnDebugText by rememberUpdatedState(onDebugText)
    // Label and selection ring are black or white against the primary colour, so the number stays
    // readable whatever primary the theme uses.
    val markerColor = readableThemeContentColorFor(primaryColor)
    // Integer division: at 2.5x density 36dp is 90px and the half is 45, while at 1.75x it is 63px
    // and the half is 31, leaving the centre less than a pixel off.
    val halfMarkerPx = with(LocalDensity.current) { KEY_MARKER_SIZE.roundToPx() } / 2

    // The root fills the window; when it is not opaque it stays transparent, so whatever lies
    // under the window shows around the markers.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (opaqueBackground) MaterialTheme.colorScheme.surface else Color.Transparent),
    ) {
        if (showHeader) {
            Text("按键校准", modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
        }

        // key(marker.id) ties each marker's composition, and with it its pointerInput coroutine
        // and pending remainder, to the id rather than to the list position, so a replaced or
        // reordered list doesn't hand a running drag to another key.
        state.keys.forEach { marker ->
            key(marker.id) {
                // The selected marker is drawn fully opaque with a ring, and the others at 70%
                // alpha.
                val selected = marker.id == state.selectedKeyId
                Box(
                    modifier = Modifier
                        // Key positions are screen pixels; the marker is centred on its point.
                        .offset { IntOffset(marker.x - halfMarkerPx, marker.y - halfMarkerPx) }
                        .size(KEY_MARKER_SIZE)
                        .clip(CircleShape)
                        .background(primaryColor.copy(alpha = if (selected) 1f else 0.7f))
                        .then(if (selected) Modifier.border(3.dp, markerColor, CircleShape) else Modifier)
                        .clickable { screenModel.selectKey(marker.id) }
                        .pointerInput(marker.id, screenModel) {
                            // Sub-pixel drag amounts are carried over, so slow drags still move the key.
                            var pending = Offset.Zero
                            // Dragging also selects the marker, so the ring follows the key being
                            // moved without a separate click; pending is reset so a remainder left
                            // from an earlier drag is not applied.
                            detectDragGestures(
                                onDragStart = {
                                    pending = Offset.Zero
                                    screenModel.selectKey(marker.id)
                                },
                            ) { change, dragAmount ->
                                change.consume()
                                // Example: two events of 0.4px each give pending 0.4, so dx is 0
                                // and 0.4 is kept; then 0.8, so dx is 1 and -0.2 is carried into
                                // the next event.
                                pending += dragAmount
                                val dx = pending.x.roundToInt()
                                val dy = pending.y.roundToInt()
                                pending -= Offset(dx.toFloat(), dy.toFloat())
                                // moveKey clamps to the screen inside the model, so at an edge the
                                // key stops while pending keeps draining. The read-back below
                                // takes the clamped position from the model, because marker here
                                // is the value captured when this gesture block started.
                                screenModel.moveKey(marker.id, dx, dy)
                                screenModel.state.value.keys.firstOrNull { it.id == marker.id }?.let {
                                    currentOnDebugText?.invoke("按键 ${it.id}: x=${it.x}, y=${it.y}")
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(marker.id, color = markerColor, style = MaterialTheme.typography.labelLarge)
                }
            }
        }

        // The card is drawn after the markers, so it covers any marker placed under it; its
        // container is 90% opaque.
        Card(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.9f),
            ),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Nothing is shown until the model stores a message.
                state.message?.let { Text(it, color = MaterialTheme.colorScheme.onSurface) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Disabled while a test runs, and startTest also returns at once during a run,
                    // so a repeated tap doesn't start a second click run.
                    Button(onClick = screenModel::startTest, enabled = !state.isTesting) { Text("测试") }
                    // Finishing only calls onClose; key positions already live in the model, and
                    // nothing is saved here.
                    OutlinedButton(onClick = onClose) { Text("完成") }
                }
            }
        }

        // Drawn last, above the markers and the bottom card, until dismissOnboarding clears the
        // flag.
        if (state.showOnboarding) {
            Card(
                modifier = Modifier
                    .align(Alignment.Center)
                    .widthIn(max = 360.dp),
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("把每个带数字的圆点拖到游戏里对应的按键上，然后点“测试”按编号依次点击核对。")
                    TextButton(
                        onClick = screenModel::dismissOnboarding,
                        modifier = Modifier.align(Alignment.End),
                    ) {
                        Text("知道了")
                    }
                }
            }
        }
    }
}
