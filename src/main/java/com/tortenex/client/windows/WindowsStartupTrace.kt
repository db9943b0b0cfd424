/*
 * Times startup stages. start() takes a nanoTime origin and opens the native splash. Each mark
 * prints that stage's milliseconds and the total, then passes the stage name to the splash when
 * one exists. closeNativeSplash ends the splash.
 */
package com.tortenex.client.windows

class WindowsStartupTrace private constructor(
    private val startedAtNanos: Long,
    private val nativeSplashController: WindowsNativeSplashController?,
) {
    private var lastMarkNanos: Long = startedAtNanos

    fun mark(stage: String) {
        val nowNanos = System.nanoTime()
        // Integer division truncates, so 1,999,999 ns is logged as 1ms.
        val deltaMillis = (nowNanos - lastMarkNanos) / 1_000_000L
        val totalMillis = (nowNanos - startedAtNanos) / 1_000_000L
        lastMarkNanos = nowNanos
        println("Play-Go 启动阶段：$stage，阶段耗时=${deltaMillis}ms，总耗时=${totalMillis}ms")
        nativeSplashController?.update(stage)
    }

    fun closeNativeSplash() {
        nativeSplashController?.close()
    }

    companion object {
        fun start(): WindowsStartupTrace {
            val startedAtNanos = System.nanoTime()
            return WindowsStartupTrace(
                startedAtNanos = startedAtNanos,
                nativeSplashController = WindowsNativeSplashController.open(startedAtNanos),
            )
        }
    }
}
