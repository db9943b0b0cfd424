/*
 * Starts the Windows desktop client. It parses an optional parent window handle, enforces a single
 * running instance, starts Koin, then runs a Compose application with up to three kinds of window.
 * Without a parent handle the undecorated main window shows the app content; with one, an embedded
 * window attached to the parent and a floating orb window are shown instead, sharing the same
 * appContent. A full-screen transparent calibration overlay exists while the floating window host
 * reports it shown, and lets clicks pass through during tests. Window visibility lives in
 * remembered state, and the effects wire single-instance signals, event collectors, startup checks
 * and time corrections into that state.
 */
package com.tortenex.client.windows

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.tortenex.client.core.di.EventBus
import com.tortenex.client.core.platform.DesktopFloatingWindowHost
import com.tortenex.client.core.platform.WindowsWindowParenting
import com.tortenex.client.core.platform.WindowsWindowPassthrough
import com.tortenex.client.core.session.AuthState
import com.tortenex.client.core.time.ServerTimeCorrectionCenter
import com.tortenex.client.core.time.ServerTimeCorrectionRequest
import com.tortenex.client.core.time.ServerTimeSynchronizer
import com.tortenex.client.data.repository.UserSessionRepository
import com.tortenex.client.feature.ensemble.application.EnsembleInvitationCoordinator
import com.tortenex.client.feature.settings.ui.SettingsScreenModel
import com.tortenex.client.ui.theme.AutoplayTheme
import com.tortenex.client.ui.theme.ThemeManager
import java.awt.Frame
import java.awt.GraphicsEnvironment
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.MutableSharedFlow
import org.koin.compose.koinInject
import org.koin.core.context.startKoin

/**
 * `--parent-hwnd=N` (decimal or 0x-hex) starts embedded mode inside that window.
 */
internal fun parseParentWindowHandle(args: Array<String>): Long? {
    // Only the first --parent-hwnd argument counts: =0x1A gives 26, =42 gives 42, and an
    // unparseable value gives null, which means normal, non-embedded mode.
    val value = args.firstOrNull { it.startsWith("--parent-hwnd=") }?.substringAfter('=')?.trim() ?: return null
    return if (value.startsWith("0x", ignoreCase = true)) value.substring(2).toLongOrNull(16) else value.toLongOrNull()
}

fun main(args: Array<String>) {
    val startupTrace = WindowsStartupTrace.start()
    val parentWindowHandle = parseParentWindowHandle(args)
    // Acquired continues. AlreadyRunning either hands over to the running window and exits, for a
    // normal launch, or takes over, for an embedded launch. A failed check only warns, and startup
    // goes on.
    when (val result = WindowsSingleInstanceGuard.acquire()) {
        WindowsSingleInstanceGuard.AcquireResult.Acquired -> Unit
        WindowsSingleInstanceGuard.AcquireResult.AlreadyRunning -> if (parentWindowHandle == null) {
            WindowsSingleInstanceGuard.activateExistingInstance()
            println("Play-Go 已在运行，已切换到正在运行的窗口")
            exitProcess(0)
        } else {
            // An embedded launch takes over: the running instance exits through its shutdown handler.
            val replaced = WindowsSingleInstanceGuard.terminateExistingInstanceAndAcquire()
            // Startup continues even when the takeover fails; only the warning is printed.
            if (replaced != WindowsSingleInstanceGuard.AcquireResult.Acquired) {
                println("警告：无法接管正在运行的 Play-Go：$replaced")
            }
        }
        is WindowsSingleInstanceGuard.AcquireResult.Failed -> println("警告：Play-Go 单实例检查失败：${result.reason}")
    }
    startupTrace.mark("单实例检查完成")
    // Koin must be started before application, because the composables below resolve their
    // dependencies with koinInject.
    startKoin { modules(appModule) }
    startupTrace.mark("依赖注入完成")

    application {
        // The launch mode is set by the argument: the main window is visible without a parent
        // handle, and the embedded window is active with one.
        val mainWindowVisible = remember { mutableStateOf(parentWindowHandle == null) }
        val embeddedWindowActive = remember { mutableStateOf(parentWindowHandle != null) }
        val embeddedParentWindowHandle = remember { mutableStateOf(parentWindowHandle) }
        val embeddedContentVisible = remember { mutableStateOf(true) }
        val embeddedAwtWindow = remember { mutableStateOf<java.awt.Window?>(null) }
        val embeddingSessionKey = remember { mutableStateOf(0) }
        val mainAwtWindow = remember { mutableStateOf<java.awt.Window?>(null) }
        val overlayVisible = remember { mutableStateOf(false) }
        val pendingTimeCorrection = remember { mutableStateOf<ServerTimeCorrectionRequest?>(null) }
        val timeCorrectionMessage = remember { mutableStateOf<String?>(null) }
        // The requests the user confirmed in the time dialog, collected through MainCollector.
        val confirmedTimeCorrections = remember { MutableSharedFlow<ServerTimeCorrectionRequest>(extraBufferCapacity = 1) }

        val sessionRepository = koinInject<UserSessionRepository>()
        val settingsModel = koinInject<SettingsScreenModel>()
        val coordinator = koinInject<EnsembleInvitationCoordinator>()
        val eventBus = koinInject<EventBus>()
        val serverTimeCorrectionCenter = koinInject<ServerTimeCorrectionCenter>()
        val synchronizer = koinInject<ServerTimeSynchronizer>()
        val themeManager = koinInject<ThemeManager>()
        val authState by sessionRepository.authState.collectAsState()
        val currentTheme by themeManager.currentTheme.collectAsState()
        val themeConfig = currentTheme.toConfig()

        // remember keeps each handler object the same across recompositions, so the windows and
        // content that receive them aren't handed new callbacks each time.
        val exitAction = remember { MainWindowExitAction(this) }
        val startupStageReporter = remember { StartupTraceMark(startupTrace) }
        val acceptInvitation = remember { AcceptInvitation(coordinator) }
        val declineInvitation = remember { DeclineInvitation(coordinator) }
        val dismissInviteFeedback = remember { DismissInviteFeedback(coordinator) }
        val dismissStatusUpdate = remember { DismissStatusUpdate(coordinator) }
        val downloadAndInstallUpdate = remember { DownloadAndInstallUpdate(settingsModel) }
        val resetUpdateState = remember { ResetUpdateState(settingsModel) }
        val toggleEmbeddedContent = remember { { embeddedContentVisible.value = !embeddedContentVisible.value } }
        // One content lambda shared by the main and embedded windows. Confirmed time corrections
        // go out with tryEmit, which doesn't suspend; with one extra buffer slot, a confirmation
        // made while the slot is still full is dropped.
        val appContent = @Composable {
            PlayGoAppContent(
                onAcceptInvitation = acceptInvitation,
                onDeclineInvitation = declineInvitation,
                onDismissInviteFeedback = dismissInviteFeedback,
                onDismissStatusUpdate = dismissStatusUpdate,
                onDownloadAndInstallUpdate = downloadAndInstallUpdate,
                onResetUpdateState = resetUpdateState,
                pendingTimeCorrection = pendingTimeCorrection,
                timeCorrectionMessage = timeCorrectionMessage,
                onConfirmTimeCorrection = { request -> confirmedTimeCorrections.tryEmit(request) },
            )
        }

        // Both handlers run on the signal thread, so the work is handed to the AWT thread.
        DisposableEffect(Unit) {
            // A second launch's activation shows the embedded content in embedded mode; otherwise
            // it makes the main window visible, un-minimises it, brings it to the front and
            // requests focus.
            WindowsSingleInstanceGuard.installActivationHandler {
                SwingUtilities.invokeLater {
                    if (embeddedWindowActive.value) {
                        embeddedContentVisible.value = true
                    } else {
                        mainWindowVisible.value = true
                        (mainAwtWindow.value as? Frame)?.extendedState = Frame.NORMAL
                        mainAwtWindow.value?.toFront()
                        mainAwtWindow.value?.requestFocus()
                    }
                }
            }
            // A shutdown request runs the same exit as the main window's close button.
            WindowsSingleInstanceGuard.installShutdownHandler { SwingUtilities.invokeLater { exitAction() } }
            SingleInstanceGuardDisposable()
        }
        DisposableEffect(Unit) {
            // The floating window host only flips overlayVisible; the overlay window below is
            // created and removed by that flag.
            DesktopFloatingWindowHost.install(
                onShow = { overlayVisible.value = true },
                onHide = { overlayVisible.value = false },
            )
            DesktopFloatingWindowDisposable()
        }
        // Restarted on every show or hide of the overlay.
        LaunchedEffect(overlayVisible.value) { syncOverlayRunning(overlayVisible) }
        LaunchedEffect(Unit) { sessionRepository.restoreSession() }
        // Restarted on each auth state change, so the startup checks run again after sign-in and
        // learn whether the user is now authenticated.
        LaunchedEffect(authState) {
            reportStartupStage(startupStageReporter, authState)
            runStartupChecks(authState is AuthState.Authenticated, settingsModel, coordinator)
        }
        LaunchedEffect(Unit) { collectUploadExportEvents(eventBus) }
        LaunchedEffect(Unit) { collectTimeCorrections(serverTimeCorrectionCenter, pendingTimeCorrection, timeCorrectionMessage) }
        // Confirmed requests from the shared flow are collected here, with the synchronizer and
        // the message state handed to MainCollector.
        LaunchedEffect(Unit) { MainCollector(synchronizer, timeCorrectionMessage).collect(confirmedTimeCorrections) }
        // Keyed on the parent handle, so it runs at start and again whenever the handle changes.
        LaunchedEffect(embeddedParentWindowHandle.value) {
            resetEmbeddedWindow(embeddedParentWindowHandle.value, embeddedWindowActive, embeddedParentWindowHandle, mainWindowVisible)
        }

        // Closing runs exitAction, the same path as the title-bar close button and the shutdown
        // handler.
        Window(
            onCloseRequest = exitAction,
            visible = mainWindowVisible.value,
            title = "Play-Go",
            undecorated = true,
            state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(960.dp, 640.dp)),
        ) {
            // Stores the AWT window once it exists, so the activation handler can restore and
            // focus it, and marks the first frame in the startup trace.
            LaunchedEffect(Unit) {
                mainAwtWindow.value = window
                markFirstFrameShown(startupTrace)
            }
            // The false argument always selects the light colour scheme.
            AutoplayTheme(themeConfig, false) {
                Surface {
                    Column {
                        // The window is undecorated, so this custom title row is the drag handle.
                        WindowDraggableArea {
                            Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("Play-Go", style = MaterialTheme.typography.titleSmall)
                                Spacer(Modifier.weight(1f))
                                WindowControlButtonType.entries.forEach { type ->
                                    TextButton(
                                        onClick = {
                                            when (type) {
                                                // Minimize only iconifies the window; Close goes
                                                // through exitAction.
                                                WindowControlButtonType.Minimize -> window.isMinimized = true
                                                WindowControlButtonType.Close -> exitAction()
                                            }
                                        },
                                    ) {
                                        Text(if (type == WindowControlButtonType.Minimize) "—" else "✕")
                                    }
                                }
                            }
                        }
                        appContent()
                    }
                }
            }
        }

        if (overlayVisible.value) {
            // The default screen's bounds are read once each time the overlay appears, because
            // hiding it removes this block and its remembered value.
            val screenBounds = remember {
                GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
            }
            // Transparent, undecorated, always on top and not resizable, so the markers sit over
            // the whole default screen.
            Window(
                onCloseRequest = DesktopFloatingWindowHost::hide,
                state = rememberWindowState(
                    position = WindowPosition(screenBounds.x.dp, screenBounds.y.dp),
                    size = DpSize(screenBounds.width.dp, screenBounds.height.dp),
                ),
                title = "Play-Go 按键校准",
                undecorated = true,
                transparent = true,
                resizable = false,
                alwaysOnTop = true,
            ) {
                // Set by the overlay content through onTestingChanged; the passthrough effect
                // below reacts to each change.
                val testing = remember { mutableStateOf(false) }
                // Keyed on the AWT window, so the bounds listener is added once per window and
                // handed to the disposable along with it.
                DisposableEffect(window) {
                    val listener = WindowBoundsListener(this@Window, screenBounds)
                    window.addComponentListener(listener)
                    WindowListenerDisposable(this@Window, listener)
                }
                LaunchedEffect(window) { applyTransparentWindow(this@Window, screenBounds) }
                // While the test clicks the keys, clicks pass through to the game below.
                DisposableEffect(testing.value) {
                    // Runs again on every change of testing, turning passthrough on at the start
                    // of a test and off when it ends.
                    WindowsWindowPassthrough.setMousePassthrough(window, testing.value)
                    WindowMousePassthroughDisposable(this@Window)
                }
                AutoplayTheme(themeConfig, false) {
                    CalibrationOverlayWindowContent(
                        screenWidthPx = screenBounds.width,
                        screenHeightPx = screenBounds.height,
                        onClose = DesktopFloatingWindowHost::hide,
                        onTestingChanged = { testing.value = it },
                    )
                }
            }
        }

        // Embedded mode: a window attached to the parent window, plus the floating orb that
        // toggles it.
        if (embeddedWindowActive.value) {
            val parentHandle = embeddedParentWindowHandle.value
            // Visibility follows embeddedContentVisible, which the orb's toggle flips and
            // activation sets to true.
            Window(
                onCloseRequest = remember { EmbeddedWindowExitAction(this) },
                visible = embeddedContentVisible.value,
                title = "Play-Go 内嵌窗口",
                undecorated = true,
                state = rememberWindowState(size = DpSize(420.dp, 600.dp)),
            ) {
                DisposableEffect(window) {
                    embeddedAwtWindow.value = window
                    // A new embedded window is a new embedding: the orb recomputes its start point.
                    EmbeddedAwtWindowDisposable({ embeddingSessionKey.value++ }, this@Window, embeddedAwtWindow)
                }
                // Runs again when the AWT window or the parent handle changes; a failed attach
                // only prints the error code, and the window stays open.
                DisposableEffect(window, parentHandle) {
                    if (parentHandle != null) {
                        val result = WindowsWindowParenting.attachToParent(window, parentHandle)
                        if (!result.ok) {
                            println("警告：内嵌窗口绑定父窗口失败，errorCode=${result.errorCode ?: "unknown"}")
                        }
                    }
                    WindowParentingDisposable(parentHandle, this@Window)
                }
                AutoplayTheme(themeConfig, false) {
                    Surface { appContent() }
                }
            }
            // embeddedWindow is null until the embedded window's effect stores it, and a null
            // parent handle is passed as 0L.
            EmbeddedFloatingOrbWindow(
                visible = true,
                embeddedWindow = embeddedAwtWindow.value,
                parentWindowHandle = parentHandle ?: 0L,
                embeddingSessionKey = embeddingSessionKey.value,
                embeddedContentVisible = embeddedContentVisible.value,
                onToggleEmbeddedContent = toggleEmbeddedContent,
            )
        }
    }
}
