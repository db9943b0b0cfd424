/*
 * Shows a small round, always-on-top window docked just left of an embedded window inside a native
 * parent window, and lets the user click it to show or hide that content or drag it to move
 * things. The composable collects profile, session and theme state through Koin and computes a
 * starting position once per embedding session. It then installs three effects on the orb window:
 * attaching and placing it, following the embedded window while content is visible, and handling
 * mouse input. All placement goes through a few Rectangle and Point helpers. They keep the content
 * inside the parent's client area with room for the orb on its left, and they dock the orb one
 * orb-width left of the content's top-left corner. When the parent's client bounds cannot be read,
 * the union of all screen bounds stands in for them.
 */
package com.tortenex.client.windows

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.tortenex.client.core.platform.WindowsWindowParenting
import com.tortenex.client.data.repository.UserProfileRepository
import com.tortenex.client.data.repository.UserSessionRepository
import com.tortenex.client.data.websocket.SessionState
import com.tortenex.client.data.websocket.StompSessionManager
import com.tortenex.client.ui.components.AppIcon
import com.tortenex.client.ui.components.AppIcons
import com.tortenex.client.ui.components.Base64Avatar
import com.tortenex.client.ui.theme.AutoplayTheme
import com.tortenex.client.ui.theme.ThemeManager
import com.tortenex.client.ui.theme.readableThemeContentColorFor
import java.awt.Cursor
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Ellipse2D
import javax.swing.JComponent
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import kotlin.math.abs
import org.koin.compose.koinInject

/**
 * Window and drawn orb are both 40 units square, so the circular window shape set in
 * configureEmbeddedOrbWindowTransparency matches the painted circle exactly.
 */
private const val EMBEDDED_ORB_WINDOW_SIZE = 40
/**
 * Vertical offset between the content's top edge and the orb; at 0 the orb's top lines up with the
 * content's top, and every addition or subtraction of it below changes nothing.
 */
private const val EMBEDDED_ORB_WINDOW_OFFSET = 0
private const val EMBEDDED_ORB_SIZE = 40
/**
 * Tied to the window size, so the docked orb's right edge touches the content's left edge; the
 * same amount is reserved at the client area's left edge so the orb always has room there.
 */
private const val EMBEDDED_ORB_EXTERNAL_LEFT_OFFSET = EMBEDDED_ORB_WINDOW_SIZE

/**
 * Shows nothing unless visible, the embedded window exists and the parent handle is positive;
 * embeddingSessionKey reruns the initial position and attach effect for a new embedding even when
 * the window and handle are unchanged.
 */
@Composable
fun EmbeddedFloatingOrbWindow(
    visible: Boolean,
    embeddedWindow: Window?,
    parentWindowHandle: Long,
    embeddingSessionKey: Int,
    embeddedContentVisible: Boolean,
    onToggleEmbeddedContent: () -> Unit
) {
    // Without an embedded window or a positive native handle there is nothing to dock to, so the
    // orb window is not created at all.
    if (!visible || embeddedWindow == null || parentWindowHandle <= 0L) return

    val sessionRepository = koinInject<UserSessionRepository>()
    val userProfileRepository = koinInject<UserProfileRepository>()
    val sessionManager = koinInject<StompSessionManager>()
    val themeManager = koinInject<ThemeManager>()

    val userProfile by sessionRepository.userProfile.collectAsState()
    val sessionState by sessionManager.sessionState.collectAsState()
    val isEncrypted by sessionManager.isEncrypted.collectAsState()
    val currentTheme by themeManager.currentTheme.collectAsState()
    val themeConfig = currentTheme.toConfig()

    // The user id falls back to the username; it keys the avatar producer and is the id passed to
    // loadAvatar.
    val userId = userProfile?.userId ?: userProfile?.username
    val profileAvatarBase64 = userProfile?.avatarBase64
    // The producer restarts when the user, the profile avatar or updatedAt changes, so a profile
    // edit reloads the avatar, while the initial value shows the profile's avatar at once.
    val avatarBase64 by produceState(
        initialValue = profileAvatarBase64,
        key1 = userId,
        key2 = profileAvatarBase64,
        key3 = userProfile?.updatedAt
    ) {
        // Reset first so that a restart replaces any avatar loaded earlier with the profile's
        // current one.
        value = profileAvatarBase64
        // Fall back to loading the avatar when the profile carries none.
        if (value.isNullOrBlank() && !userId.isNullOrBlank()) {
            // Any exception from the repository turns into null, which leaves the orb on its
            // note-icon fallback.
            value = runCatching { userProfileRepository.loadAvatar(userId, true) }.getOrNull()
        }
    }

    // Keyed on window, handle and session only; rememberWindowState uses this position just once,
    // so later moves come from the effects and not from recomposition.
    val initialPosition = remember(embeddedWindow, parentWindowHandle, embeddingSessionKey) {
        embeddedWindow.resolveEmbeddedOrbInitialPosition(parentWindowHandle)
    }
    // The integer coordinates from the client-area geometry are reused directly as dp values for
    // the first placement; the attach effect repositions the window right after it opens.
    val windowState = rememberWindowState(
        position = WindowPosition(
            x = initialPosition.x.dp,
            y = initialPosition.y.dp
        ),
        size = DpSize(EMBEDDED_ORB_WINDOW_SIZE.dp, EMBEDDED_ORB_WINDOW_SIZE.dp)
    )

    // The close request is ignored, so the orb leaves only when this composable leaves composition
    // or fails the early check.
    Window(
        onCloseRequest = {},
        state = windowState,
        title = "Play-Go 内嵌悬浮球",
        undecorated = true,
        transparent = true,
        resizable = false,
        alwaysOnTop = true
    ) {
        // Transparency is applied both before and after attaching. Placement runs now and again on
        // the next event-dispatch turn, so shape and position are reapplied after the attach and
        // after any pending window events.
        DisposableEffect(window, embeddedWindow, parentWindowHandle, embeddingSessionKey) {
            window.configureEmbeddedOrbWindowTransparency()
            window.isAlwaysOnTop = true
            // Not focusable, so pressing the orb does not take focus away from the parent or the
            // embedded window.
            window.focusableWindowState = false
            val parentingResult = WindowsWindowParenting.attachToParent(window, parentWindowHandle)
            // A failed attach is only logged. Placement still runs, and the helpers fall back to
            // screen bounds or plain setBounds.
            if (!parentingResult.ok) {
                val errorCode = parentingResult.errorCode ?: "unknown"
                println("警告：内嵌悬浮球绑定父窗口失败，errorCode=$errorCode")
            }
            window.configureEmbeddedOrbWindowTransparency()
            embeddedWindow.placeEmbeddedOrbOutsideEmbeddedTopLeft(window, parentWindowHandle)
            SwingUtilities.invokeLater {
                embeddedWindow.placeEmbeddedOrbOutsideEmbeddedTopLeft(window, parentWindowHandle)
            }
            onDispose { }
        }

        // Keyed on embeddedContentVisible, so the follow listeners exist only while content is
        // shown; once it is hidden they are removed and the orb stays where it was dragged.
        DisposableEffect(window, embeddedWindow, parentWindowHandle, embeddedContentVisible, embeddingSessionKey) {
            val disposeFollow = window.installEmbeddedOrbWindowFollow(
                embeddedWindow = embeddedWindow,
                parentWindowHandle = parentWindowHandle,
                embeddedContentVisible = embeddedContentVisible
            )
            onDispose { disposeFollow() }
        }

        // The input listener captures visibility and the toggle callback by value, so it is
        // reinstalled whenever either changes; a stale value would pick the wrong drag and click
        // branch.
        DisposableEffect(
            window,
            embeddedWindow,
            parentWindowHandle,
            embeddedContentVisible,
            onToggleEmbeddedContent
        ) {
            val disposeInput = window.installEmbeddedOrbWindowInput(
                embeddedWindow = embeddedWindow,
                parentWindowHandle = parentWindowHandle,
                embeddedContentVisible = embeddedContentVisible,
                onToggle = onToggleEmbeddedContent
            )
            onDispose { disposeInput() }
        }

        AutoplayTheme(themeConfig, false) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // The display name prefers the nickname, then the username, and is handed to the
                // avatar along with the image data.
                EmbeddedFloatingOrb(
                    avatarBase64 = avatarBase64,
                    displayName = userProfile?.nickname ?: userProfile?.username,
                    primaryColor = themeConfig.primaryColor,
                    sessionState = sessionState,
                    isEncrypted = isEncrypted,
                    embeddedContentVisible = embeddedContentVisible
                )
            }
        }
    }
}

/**
 * Draws the orb: a breathing background in the theme's primary color, a border and a top-right
 * badge tinted by connection state, and either the avatar or a note icon in the centre, all dimmed
 * while the embedded content is hidden.
 */
@Composable
private fun EmbeddedFloatingOrb(
    avatarBase64: String?,
    displayName: String?,
    primaryColor: Color,
    sessionState: SessionState,
    isEncrypted: Boolean,
    embeddedContentVisible: Boolean
) {
    val transition = rememberInfiniteTransition(label = "embedded-orb-breathe")
    // Alpha swings from 0.8 to 1 and back, 1500 ms each way.
    val alpha by transition.animateFloat(
        initialValue = 0.8f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "embedded-orb-alpha"
    )
    val stateBadge = resolveEmbeddedOrbBadge(sessionState, isEncrypted)
    // Dimming multiplies the breathing alpha; with content hidden the background alpha runs from
    // 0.8 × 0.56 = 0.448 up to 1 × 0.56 = 0.56.
    val contentOpacity = if (embeddedContentVisible) 1f else 0.56f

    Box(
        modifier = Modifier
            .size(EMBEDDED_ORB_SIZE.dp)
            .clip(CircleShape)
            .background(primaryColor.copy(alpha = alpha * contentOpacity), CircleShape)
            .border(2.dp, stateBadge.tint, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The inner circular clip keeps the 34-unit avatar round inside the 40-unit orb, leaving 3
        // units on each side for the 2-unit border.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (!avatarBase64.isNullOrBlank()) {
                Base64Avatar(
                    base64 = avatarBase64,
                    size = 34.dp,
                    displayName = displayName,
                    fallbackDescription = "用户头像"
                )
            } else {
                AppIcon(
                    icon = AppIcons.musicNote,
                    contentDescription = "显示或隐藏内嵌窗口",
                    modifier = Modifier.size(20.dp),
                    tint = readableThemeContentColorFor(primaryColor).copy(alpha = contentOpacity)
                )
            }
        }

        // Badge inset 4 units from the top-right corner, 11 units across, with a translucent
        // surface disc and 2 units of inner padding behind the icon.
        AppIcon(
            icon = stateBadge.icon,
            contentDescription = "连接状态",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(11.dp)
                .background(
                    MaterialTheme.colorScheme.surfaceContainerHighest.copy(alpha = 0.78f),
                    CircleShape
                )
                .padding(2.dp),
            tint = stateBadge.tint
        )
    }
}

/**
 * Makes the window, root pane and content pane fully transparent, then cuts the window to a circle
 * of the orb's size, so only the painted orb shows and receives mouse events.
 */
private fun Window.configureEmbeddedOrbWindowTransparency() {
    background = java.awt.Color(0, 0, 0, 0)
    (this as? RootPaneContainer)?.rootPane?.background = java.awt.Color(0, 0, 0, 0)
    (this as? RootPaneContainer)?.rootPane?.isOpaque = false
    (this as? RootPaneContainer)?.contentPane?.background = java.awt.Color(0, 0, 0, 0)
    ((this as? RootPaneContainer)?.contentPane as? JComponent)?.isOpaque = false
    shape = Ellipse2D.Float(0f, 0f, EMBEDDED_ORB_WINDOW_SIZE.toFloat(), EMBEDDED_ORB_WINDOW_SIZE.toFloat())
}

/**
 * Only a subscribed and encrypted session gets the secondary-tinted done icon. Connecting,
 * connected, encrypting and subscribed-but-unencrypted sessions use tertiary tints, and idle,
 * disconnected and error share the error tint.
 */
@Composable
private fun resolveEmbeddedOrbBadge(
    sessionState: SessionState,
    isEncrypted: Boolean
): EmbeddedOrbBadge {
    val colorScheme = MaterialTheme.colorScheme
    return when (sessionState) {
        SessionState.CONNECTING -> EmbeddedOrbBadge(
            icon = AppIcons.sync,
            tint = colorScheme.tertiary
        )
        SessionState.CONNECTED,
        SessionState.ENCRYPTING -> EmbeddedOrbBadge(
            icon = AppIcons.cloudQueue,
            tint = colorScheme.tertiary
        )
        SessionState.SUBSCRIBED -> {
            if (isEncrypted) {
                EmbeddedOrbBadge(icon = AppIcons.cloudDone, tint = colorScheme.secondary)
            } else {
                EmbeddedOrbBadge(icon = AppIcons.cloudQueue, tint = colorScheme.tertiary)
            }
        }
        SessionState.IDLE,
        SessionState.DISCONNECTED,
        SessionState.ERROR -> EmbeddedOrbBadge(
            icon = AppIcons.cloudOff,
            tint = colorScheme.error
        )
    }
}

/**
 * One adapter serves both button and motion events, and the returned function removes it from both
 * lists. A press records the pointer and the start bounds of both windows. Each drag positions
 * from those starts, and a release without movement counts as a click. The four vars below are
 * shared by the callbacks through the closure.
 */
private fun Window.installEmbeddedOrbWindowInput(
    embeddedWindow: Window,
    parentWindowHandle: Long,
    embeddedContentVisible: Boolean,
    onToggle: () -> Unit
): () -> Unit {
    var pressPoint = Point()
    var embeddedWindowStart = Rectangle()
    var orbWindowStart = Rectangle()
    // Set once the pointer has moved more than 3 units in total from the press; it decides click
    // versus drag on release and keeps the hand cursor when the pointer leaves mid-drag.
    var moved = false

    val listener = object : MouseAdapter() {
        override fun mouseEntered(event: MouseEvent) {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }

        override fun mouseExited(event: MouseEvent) {
            if (!moved) {
                cursor = Cursor.getDefaultCursor()
            }
        }

        override fun mousePressed(event: MouseEvent) {
            pressPoint = event.locationOnScreen
            // Bounds in the parent's client area are preferred, with screen bounds used when they
            // cannot be read.
            embeddedWindowStart = WindowsWindowParenting.getBoundsInParentClient(embeddedWindow, parentWindowHandle)
                ?: WindowsWindowParenting.getScreenBounds(embeddedWindow)
            orbWindowStart = WindowsWindowParenting.getBoundsInParentClient(this@installEmbeddedOrbWindowInput, parentWindowHandle)
                ?: WindowsWindowParenting.getScreenBounds(this@installEmbeddedOrbWindowInput)
            moved = false
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }

        override fun mouseDragged(event: MouseEvent) {
            val start = pressPoint
            val embeddedStart = embeddedWindowStart
            val orbStart = orbWindowStart
            val point = event.locationOnScreen
            // Deltas run from the press point, not the last event, so each drag event sets an
            // absolute position instead of adding up rounding or clamping errors.
            val deltaX = point.x - start.x
            val deltaY = point.y - start.y
            // Movements beyond a few pixels count as a drag rather than a click.
            if (abs(deltaX) + abs(deltaY) > 3) {
                moved = true
            }
            // While content is shown, the drag moves the content and the orb follows it. For
            // example, content starting at (300,120,400,300), dragged by (+50,-20) in a 1000×700
            // client area at the origin, goes to (350,100), and the orb goes to (310,100).
            if (embeddedContentVisible) {
                val targetBounds = Rectangle(
                    embeddedStart.x + deltaX,
                    embeddedStart.y + deltaY,
                    embeddedStart.width.coerceAtLeast(1),
                    embeddedStart.height.coerceAtLeast(1)
                ).fitEmbeddedContentClientBoundsForExpandedState(parentWindowHandle)
                WindowsWindowParenting.setBoundsInParentClient(embeddedWindow, parentWindowHandle, targetBounds)
                this@installEmbeddedOrbWindowInput.setEmbeddedOrbWindowClientBounds(
                    parentWindowHandle,
                    targetBounds.resolveEmbeddedOrbClientBounds()
                )
            } else {
                // With content hidden only the orb moves, clamped so the whole 40-unit box stays
                // inside the client area.
                this@installEmbeddedOrbWindowInput.setEmbeddedOrbWindowClientBounds(
                    parentWindowHandle,
                    Point(orbStart.x + deltaX, orbStart.y + deltaY).clampEmbeddedOrbClientBounds(
                        width = EMBEDDED_ORB_WINDOW_SIZE,
                        height = EMBEDDED_ORB_WINDOW_SIZE,
                        parentWindowHandle = parentWindowHandle
                    )
                )
            }
            // Raised on every drag event so the orb stays above the embedded window it may now
            // overlap.
            this@installEmbeddedOrbWindowInput.bringOrbToFront()
        }

        override fun mouseReleased(event: MouseEvent) {
            // A click without a drag. If content is hidden, it is first moved so its left edge
            // touches the orb's right edge, then the toggle shows it. The orb is raised again on
            // the next event turn so the newly shown content does not cover it.
            if (!moved) {
                if (!embeddedContentVisible) {
                    embeddedWindow.placeEmbeddedContentForExpand(this@installEmbeddedOrbWindowInput, parentWindowHandle)
                }
                onToggle()
                if (!embeddedContentVisible) {
                    SwingUtilities.invokeLater {
                        this@installEmbeddedOrbWindowInput.bringOrbToFront()
                    }
                }
            }
            // Reset so the next press starts out as a click.
            moved = false
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }
    }
    addMouseListener(listener)
    addMouseMotionListener(listener)
    return {
        removeMouseListener(listener)
        removeMouseMotionListener(listener)
    }
}

/**
 * While content is visible, re-docks the orb whenever the embedded window moves, resizes or is
 * shown, and once on the next event turn; returns the remover. With content hidden it installs
 * nothing and returns a no-op.
 */
private fun Window.installEmbeddedOrbWindowFollow(
    embeddedWindow: Window,
    parentWindowHandle: Long,
    embeddedContentVisible: Boolean
): () -> Unit {
    if (!embeddedContentVisible) return { }

    val listener = object : ComponentAdapter() {
        override fun componentMoved(event: ComponentEvent) {
            embeddedWindow.placeEmbeddedOrbOutsideEmbeddedTopLeft(this@installEmbeddedOrbWindowFollow, parentWindowHandle)
        }

        override fun componentResized(event: ComponentEvent) {
            embeddedWindow.placeEmbeddedOrbOutsideEmbeddedTopLeft(this@installEmbeddedOrbWindowFollow, parentWindowHandle)
        }

        override fun componentShown(event: ComponentEvent) {
            embeddedWindow.placeEmbeddedOrbOutsideEmbeddedTopLeft(this@installEmbeddedOrbWindowFollow, parentWindowHandle)
        }
    }
    embeddedWindow.addComponentListener(listener)
    SwingUtilities.invokeLater {
        embeddedWindow.placeEmbeddedOrbOutsideEmbeddedTopLeft(this@installEmbeddedOrbWindowFollow, parentWindowHandle)
    }
    return {
        embeddedWindow.removeComponentListener(listener)
    }
}

/**
 * Reads the content bounds and clamps them into the client area with room for the orb. It writes
 * them back only when the clamp changed something, which avoids a redundant bounds call from
 * within the content's own move and resize listeners. Then it docks the orb to the clamped bounds
 * and raises it.
 */
private fun Window.placeEmbeddedOrbOutsideEmbeddedTopLeft(orbWindow: Window, parentWindowHandle: Long) {
    val embeddedBounds = WindowsWindowParenting.getBoundsInParentClient(this, parentWindowHandle)
        ?: WindowsWindowParenting.getScreenBounds(this)
    val correctedEmbeddedBounds = embeddedBounds.fitEmbeddedContentClientBoundsForExpandedState(parentWindowHandle)
    if (
        embeddedBounds.x != correctedEmbeddedBounds.x ||
        embeddedBounds.y != correctedEmbeddedBounds.y ||
        embeddedBounds.width != correctedEmbeddedBounds.width ||
        embeddedBounds.height != correctedEmbeddedBounds.height
    ) {
        WindowsWindowParenting.setBoundsInParentClient(this, parentWindowHandle, correctedEmbeddedBounds)
    }
    orbWindow.setEmbeddedOrbWindowClientBounds(
        parentWindowHandle,
        correctedEmbeddedBounds.resolveEmbeddedOrbClientBounds()
    )
    orbWindow.bringOrbToFront()
}

/**
 * Raises the window both through the native helper and through AWT's toFront.
 */
private fun Window.bringOrbToFront() {
    WindowsWindowParenting.bringToFront(this)
    toFront()
}

private fun Window.setEmbeddedOrbWindowBounds(location: Point) {
    val setResult = WindowsWindowParenting.setBoundsFromScreen(
        window = this,
        bounds = Rectangle(location.x, location.y, EMBEDDED_ORB_WINDOW_SIZE, EMBEDDED_ORB_WINDOW_SIZE)
    )
    if (!setResult.ok) {
        setBounds(
            location.x,
            location.y,
            EMBEDDED_ORB_WINDOW_SIZE,
            EMBEDDED_ORB_WINDOW_SIZE
        )
    }
}

/**
 * Places the window in the parent's client area; when the native call reports failure, the same
 * numbers go to AWT setBounds.
 */
private fun Window.setEmbeddedOrbWindowClientBounds(parentWindowHandle: Long, bounds: Rectangle) {
    val setResult = WindowsWindowParenting.setBoundsInParentClient(this, parentWindowHandle, bounds)
    if (!setResult.ok) {
        setBounds(bounds.x, bounds.y, bounds.width, bounds.height)
    }
}

/**
 * With usable content bounds of positive size, the start is where docking would put the orb after
 * clamping the content. Otherwise the orb goes to the top-left of the client area, or of all
 * screens, clamped to fit. For example, content at (10,50,400,300) in a 1000×700 client area at
 * the origin is pulled to x=40, giving the orb (0,50).
 */
private fun Window.resolveEmbeddedOrbInitialPosition(parentWindowHandle: Long): Point {
    val embeddedBounds = WindowsWindowParenting.getBoundsInParentClient(this, parentWindowHandle)
        ?.takeIf { it.width > 0 && it.height > 0 }
    val anchorBounds = embeddedBounds
        ?: WindowsWindowParenting.getClientBounds(parentWindowHandle)
        ?: computeEmbeddedOrbVirtualBounds()
    return if (embeddedBounds != null) {
        val correctedBounds = embeddedBounds.fitEmbeddedContentClientBoundsForExpandedState(parentWindowHandle)
        correctedBounds.resolveEmbeddedOrbClientBounds().let { Point(it.x, it.y) }
    } else {
        val preferred = Point(
            anchorBounds.x,
            anchorBounds.y - EMBEDDED_ORB_WINDOW_OFFSET
        )
        preferred.clampEmbeddedOrbClientLocation(
            width = EMBEDDED_ORB_WINDOW_SIZE,
            height = EMBEDDED_ORB_WINDOW_SIZE,
            parentWindowHandle = parentWindowHandle
        )
    }
}

/**
 * Overload that takes a top-left point and applies the fixed orb size.
 */
private fun Window.setEmbeddedOrbWindowClientBounds(parentWindowHandle: Long, location: Point) {
    setEmbeddedOrbWindowClientBounds(
        parentWindowHandle,
        Rectangle(location.x, location.y, EMBEDDED_ORB_WINDOW_SIZE, EMBEDDED_ORB_WINDOW_SIZE)
    )
}

/**
 * Keeps a width×height box inside the client area. When the area is smaller than the box, each
 * maximum is raised to its minimum so the box pins to the top-left instead of making coerceIn
 * throw. For example, (980,-5) in a 1000×700 area at the origin becomes (960,0).
 */
private fun Point.clampEmbeddedOrbClientLocation(
    width: Int,
    height: Int,
    parentWindowHandle: Long
): Point {
    val bounds = WindowsWindowParenting.getClientBounds(parentWindowHandle)
        ?: computeEmbeddedOrbVirtualBounds()
    val minY = bounds.y - EMBEDDED_ORB_WINDOW_OFFSET
    val maxX = (bounds.x + bounds.width - width).coerceAtLeast(bounds.x)
    val maxY = (bounds.y + bounds.height - height).coerceAtLeast(minY)
    return Point(
        x.coerceIn(bounds.x, maxX),
        y.coerceIn(minY, maxY)
    )
}

/**
 * Same clamp, returned as a rectangle of the given size.
 */
private fun Point.clampEmbeddedOrbClientBounds(
    width: Int,
    height: Int,
    parentWindowHandle: Long
): Rectangle {
    val clamped = clampEmbeddedOrbClientLocation(width, height, parentWindowHandle)
    return Rectangle(clamped.x, clamped.y, width, height)
}

// The orb sits just outside the embedded window, to the left of its top edge.
private fun Rectangle.resolveEmbeddedOrbClientBounds(): Rectangle {
    // For example, content at (300,120) puts the orb at (260,120,40,40).
    return Rectangle(
        x - EMBEDDED_ORB_EXTERNAL_LEFT_OFFSET,
        y - EMBEDDED_ORB_WINDOW_OFFSET,
        EMBEDDED_ORB_WINDOW_SIZE,
        EMBEDDED_ORB_WINDOW_SIZE
    )
}

/**
 * Puts the content one orb-width right of the orb, keeps its current size and clamps it. It then
 * re-docks the orb to the clamped content so the two stay adjacent even when the clamp moved the
 * content. For example, an orb at (960,0) with 400-wide content in a 1000-wide client gives a
 * target x of 1000, clamped to 600, and the orb moves to 560.
 */
private fun Window.placeEmbeddedContentForExpand(orbWindow: Window, parentWindowHandle: Long) {
    val orbBounds = WindowsWindowParenting.getBoundsInParentClient(orbWindow, parentWindowHandle)
        ?: WindowsWindowParenting.getScreenBounds(orbWindow)
    val embeddedBounds = WindowsWindowParenting.getBoundsInParentClient(this, parentWindowHandle)
        ?: WindowsWindowParenting.getScreenBounds(this)
    val targetBounds = Rectangle(
        orbBounds.x + EMBEDDED_ORB_EXTERNAL_LEFT_OFFSET,
        orbBounds.y + EMBEDDED_ORB_WINDOW_OFFSET,
        embeddedBounds.width.coerceAtLeast(1),
        embeddedBounds.height.coerceAtLeast(1)
    ).fitEmbeddedContentClientBoundsForExpandedState(parentWindowHandle)
    WindowsWindowParenting.setBoundsInParentClient(this, parentWindowHandle, targetBounds)
    orbWindow.setEmbeddedOrbWindowClientBounds(
        parentWindowHandle,
        targetBounds.resolveEmbeddedOrbClientBounds()
    )
    orbWindow.bringOrbToFront()
}

// Keeps the embedded content inside the parent client area, leaving room for the orb on its left.
private fun Rectangle.fitEmbeddedContentClientBoundsForExpandedState(
    parentWindowHandle: Long
): Rectangle {
    // The minimum x is the client's left edge plus the orb offset. The maxima are raised to the
    // minima for oversized content, so coerceIn cannot throw. For example, (10,650,400,300) in
    // (0,0,1000,700) becomes (40,400,400,300).
    val bounds = WindowsWindowParenting.getClientBounds(parentWindowHandle)
        ?: computeEmbeddedOrbVirtualBounds()
    val minX = bounds.x + EMBEDDED_ORB_EXTERNAL_LEFT_OFFSET
    val maxX = (bounds.x + bounds.width - width).coerceAtLeast(minX)
    val maxY = (bounds.y + bounds.height - height).coerceAtLeast(bounds.y)
    return Rectangle(
        x.coerceIn(minX, maxX),
        y.coerceIn(bounds.y, maxY),
        width,
        height
    )
}

/**
 * Union of all screen device bounds, which always includes the origin because the extremes start
 * at 0. For example, screens (0,0,1920,1080) and (-1280,0,1280,1024) give (-1280,0,3200,1080).
 * With no devices the result is (0,0,1,1).
 */
private fun computeEmbeddedOrbVirtualBounds(): Rectangle {
    val screenDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
    var minX = 0
    var minY = 0
    var maxX = 0
    var maxY = 0
    screenDevices.forEach { device ->
        val bounds = device.defaultConfiguration.bounds
        minX = minOf(minX, bounds.x)
        minY = minOf(minY, bounds.y)
        maxX = maxOf(maxX, bounds.x + bounds.width)
        maxY = maxOf(maxY, bounds.y + bounds.height)
    }
    return Rectangle(minX, minY, (maxX - minX).coerceAtLeast(1), (maxY - minY).coerceAtLeast(1))
}
