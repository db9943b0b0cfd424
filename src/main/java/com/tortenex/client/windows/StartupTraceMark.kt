/*
 * Wraps the startup trace as a callback that forwards each message to mark.
 */
package com.tortenex.client.windows

class StartupTraceMark(
    private val startupTrace: WindowsStartupTrace,
) : (String) -> Unit {
    override fun invoke(message: String) = startupTrace.mark(message)
}
