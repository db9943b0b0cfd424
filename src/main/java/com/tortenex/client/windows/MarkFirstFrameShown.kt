/*
 * Records a first-frame trace mark, then closes the native splash.
 */
package com.tortenex.client.windows

suspend fun markFirstFrameShown(
    startupTrace: WindowsStartupTrace,
) {
    startupTrace.mark("主窗口首帧已显示")
    startupTrace.closeNativeSplash()
}
