/*
 * Value holder for a signal's port, process id and token; equality compares all three.
 */
package com.tortenex.client.windows

public data class WindowsSingleInstanceSignalDescriptor(
    public val port: Int,
    public val pid: Long,
    public val token: String,
)
