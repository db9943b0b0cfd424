/*
 * Draws an animated status panel over the native launch splash and keeps it in step with startup
 * stages. Every render runs on one daemon thread: once at construction, every 750 ms after that
 * with a frame counter cycling 0–3, and again after each update. The closed flag is set once,
 * either by close or by stop, and after that render does nothing. close queues release and
 * shutdown behind work already pending, while stop disposes the graphics without closing the
 * splash and shuts down at once. The companion open method is the entry point and returns null
 * when there is no visible splash.
 */
package com.tortenex.client.windows

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.SplashScreen
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class WindowsNativeSplashController(
    private val splash: SplashScreen,
    private val graphics: Graphics2D,
    private val startedAtNanos: Long,
) {
    /**
     * update replaces the whole snapshot, and each render reads the latest snapshot.
     */
    private val state = AtomicReference(WindowsNativeSplashState(stage = "准备启动"))
    /**
     * close and stop both flip this flag with compareAndSet, so only the first of them releases
     * resources.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Animation step from 0 to 3, which drives the dot count and the position of the progress bar.
     */
    private val frame = AtomicInteger(0)
    /**
     * A single thread keeps render calls from overlapping on the shared graphics object; the
     * daemon flag stops it from keeping the JVM alive.
     */
    private val renderExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "Play-Go-Native-Splash").apply {
                isDaemon = true
            }
        }

    init {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        // Paints immediately instead of waiting for the first 750 ms tick.
        renderExecutor.execute(::render)
        // With a fixed delay, each tick starts 750 ms after the previous one finishes, so the
        // frame goes 0, 1, 2, 3, 0 and so on.
        renderExecutor.scheduleWithFixedDelay(
            {
                if (!closed.get()) {
                    frame.updateAndGet { value -> (value + 1) % 4 }
                    render()
                }
            },
            750L,
            750L,
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * Ignored after closing. runCatching absorbs the rejection that execute throws if the executor
     * shuts down between the check and the submit.
     */
    fun update(stage: String) {
        if (closed.get()) {
            return
        }
        state.set(WindowsNativeSplashState(stage = stage))
        runCatching {
            renderExecutor.execute(::render)
        }
    }

    /**
     * Repeated calls are no-ops. Renders that are already queued return early because closed is
     * now true, and then the queued task closes the splash. If submission fails, the release runs
     * on the caller's thread instead.
     */
    fun close() {
        if (!closed.compareAndSet(false, true)) {
            return
        }
        val submitted = runCatching {
            renderExecutor.execute {
                release(closeSplash = true)
                renderExecutor.shutdown()
            }
            true
        }.getOrDefault(false)
        if (!submitted) {
            release(closeSplash = true)
            renderExecutor.shutdownNow()
        }
    }

    /**
     * A splash that is no longer visible, or any drawing error, calls stop, which halts rendering
     * without closing the splash. The return inside the inline runCatching exits render itself.
     */
    private fun render() {
        if (closed.get()) {
            return
        }
        runCatching {
            if (!splash.isVisible) {
                stop(closeSplash = false)
                return
            }
            val size = splash.size
            clearOverlay(size.width, size.height)
            drawStatusPanel(
                width = size.width,
                height = size.height,
                state = state.get(),
                frame = frame.get(),
            )
            splash.update()
        }.onFailure {
            stop(closeSplash = false)
        }
    }

    /**
     * The Clear composite wipes the previous frame to transparent so the splash image shows
     * through again. Restoring the old composite lets the later fills blend normally.
     */
    private fun clearOverlay(width: Int, height: Int) {
        val composite = graphics.composite
        graphics.composite = AlphaComposite.Clear
        graphics.fillRect(0, 0, width, height)
        graphics.composite = composite
    }

    private fun drawStatusPanel(
        width: Int,
        height: Int,
        state: WindowsNativeSplashState,
        frame: Int,
    ) {
        // Example: a width of 800 gives a panel width of 272, padding of 28 and x of 500; a height
        // of 450 gives y of 24.
        val panelWidth = (width * 0.34f).toInt().coerceIn(248, 330)
        val panelHeight = 104
        val padding = (width * 0.035f).toInt().coerceIn(24, 36)
        val x = width - panelWidth - padding
        val y = (height * 0.055f).toInt().coerceIn(18, 30)
        val contentX = x + 18
        val contentWidth = panelWidth - 36
        // Assumes that startedAtNanos came from System.nanoTime, because only differences between
        // those values are meaningful.
        val elapsedMillis = (System.nanoTime() - startedAtNanos) / 1_000_000L
        val dots = ".".repeat(frame)

        // The shadow is offset by (3, 4) and drawn first, so the panel covers all of it except one
        // edge strip.
        graphics.color = Color(0, 0, 0, 32)
        graphics.fillRoundRect(x + 3, y + 4, panelWidth, panelHeight, 22, 22)
        graphics.color = Color(255, 255, 255, 218)
        graphics.fillRoundRect(x, y, panelWidth, panelHeight, 22, 22)
        graphics.color = Color(40, 146, 194, 168)
        graphics.drawRoundRect(x, y, panelWidth, panelHeight, 22, 22)

        graphics.color = Color(236, 78, 154, 230)
        graphics.fillOval(contentX, y + 18, 9, 9)

        graphics.font = Font("Microsoft YaHei UI", Font.BOLD, 15)
        graphics.color = Color(22, 91, 134, 245)
        drawFittedText("正在启动 Play-Go", contentX + 17, y + 27, contentWidth - 17)

        graphics.font = Font("Microsoft YaHei UI", Font.PLAIN, 13)
        graphics.color = Color(43, 55, 72, 240)
        drawFittedText("阶段：${state.stage}$dots", contentX, y + 56, contentWidth)

        graphics.font = Font("Microsoft YaHei UI", Font.PLAIN, 11)
        graphics.color = Color(102, 113, 128, 235)
        // Tenths are truncated, not rounded: 12345 ms shows as 12.3s.
        drawFittedText(
            text = "已用时 ${elapsedMillis / 1000}.${(elapsedMillis % 1000) / 100}s",
            x = contentX,
            y = y + 77,
            maxWidth = contentWidth,
        )

        val progressY = y + panelHeight - 16
        // Example: a content width of 236 gives a bar width of 59; at frame 2, barX is contentX +
        // 177 * 2 / 3, which is contentX + 118, and frame 3 reaches the right edge.
        val barWidth = (contentWidth / 4).coerceAtLeast(42)
        val barX = contentX + ((contentWidth - barWidth) * frame / 3)
        graphics.color = Color(40, 146, 194, 48)
        graphics.fillRoundRect(contentX, progressY, contentWidth, 4, 4, 4)
        graphics.color = Color(40, 146, 194, 185)
        graphics.fillRoundRect(barX, progressY, barWidth, 4, 4, 4)
    }

    private fun drawFittedText(text: String, x: Int, y: Int, maxWidth: Int) {
        graphics.drawString(fitText(text, maxWidth), x, y)
    }

    /**
     * Measures with the current font, so the font must be set before the call. Characters are
     * dropped from the end until the text plus an ellipsis fits; if nothing fits, only the
     * ellipsis is returned.
     */
    private fun fitText(text: String, maxWidth: Int): String {
        if (graphics.fontMetrics.stringWidth(text) <= maxWidth) {
            return text
        }
        var candidate = text
        while (candidate.isNotEmpty() && graphics.fontMetrics.stringWidth("$candidate…") > maxWidth) {
            candidate = candidate.dropLast(1)
        }
        return "$candidate…"
    }

    /**
     * Called from the render thread, so shutdownNow interrupts that same thread and discards any
     * queued ticks or updates.
     */
    private fun stop(closeSplash: Boolean) {
        if (!closed.compareAndSet(false, true)) {
            return
        }
        release(closeSplash)
        renderExecutor.shutdownNow()
    }

    /**
     * Errors from dispose are ignored. The splash is closed only when asked to and only if it is
     * still visible.
     */
    private fun release(closeSplash: Boolean) {
        runCatching { graphics.dispose() }
        if (closeSplash) {
            runCatching {
                if (splash.isVisible) {
                    splash.close()
                }
            }
        }
    }

    companion object {
        /**
         * Returns null when no splash is configured, when it is already hidden, or when any step
         * throws; the returns inside the inline runCatching exit open directly.
         */
        fun open(startedAtNanos: Long): WindowsNativeSplashController? {
            return runCatching {
                val splash = SplashScreen.getSplashScreen() ?: return null
                if (!splash.isVisible) {
                    return null
                }
                WindowsNativeSplashController(
                    splash = splash,
                    graphics = splash.createGraphics(),
                    startedAtNanos = startedAtNanos,
                )
            }.getOrNull()
        }
    }
}
