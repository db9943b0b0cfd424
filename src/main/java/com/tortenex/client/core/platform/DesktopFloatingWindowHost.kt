package com.tortenex.client.core.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Desktop host of the floating calibration overlay: the window itself belongs to main, which
 * installs the handlers that show and hide it.
 */
object DesktopFloatingWindowHost {
    private var showHandler: (() -> Unit)? = null
    private var hideHandler: (() -> Unit)? = null
    private val runningState = MutableStateFlow(false)
    val running: StateFlow<Boolean> = runningState.asStateFlow()

    fun install(onShow: () -> Unit, onHide: () -> Unit) {
        showHandler = onShow
        hideHandler = onHide
    }

    fun uninstall() {
        showHandler = null
        hideHandler = null
    }

    fun show() {
        showHandler?.invoke()
    }

    fun hide() {
        hideHandler?.invoke()
    }

    fun setRunning(running: Boolean) {
        runningState.value = running
    }
}
