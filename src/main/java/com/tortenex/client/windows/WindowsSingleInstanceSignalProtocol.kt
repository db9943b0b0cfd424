/*
 * Defines the text formats for a single-instance signal. A descriptor holds a port, a pid and a
 * random token, and is written as key=value lines. A message is a single "action:token" line.
 * createDescriptor makes the token, and encodeDescriptor and decodeDescriptor write and read the
 * descriptor. decodeEnvelope accepts a message only when its token matches the descriptor's token.
 */
package com.tortenex.client.windows

import java.util.UUID

internal object WindowsSingleInstanceSignalProtocol {
    fun createDescriptor(
        port: Int,
        pid: Long,
    ): WindowsSingleInstanceSignalDescriptor = WindowsSingleInstanceSignalDescriptor(
        port = port,
        pid = pid,
        token = UUID.randomUUID().toString(),
    )

    fun encodeDescriptor(descriptor: WindowsSingleInstanceSignalDescriptor): String = buildString {
        append("port=${descriptor.port}").append(System.lineSeparator())
        append("pid=${descriptor.pid}").append(System.lineSeparator())
        append("token=${descriptor.token}").append(System.lineSeparator())
    }

    fun decodeDescriptor(lines: List<String>): WindowsSingleInstanceSignalDescriptor? {
        val values = lines
            .mapNotNull { line ->
                val separator = line.indexOf('=')
                // A separator at 0 or -1 drops the line, because it has an empty key or no '='.
                // When a key appears more than once, toMap keeps the last value.
                if (separator <= 0) {
                    null
                } else {
                    line.substring(0, separator).trim() to line.substring(separator + 1).trim()
                }
            }
            .toMap()

        // Every field must be present and valid, or the whole decode returns null. For example,
        // port=0 or port=70000 is rejected.
        val port = values["port"]?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        val pid = values["pid"]?.toLongOrNull()?.takeIf { it > 0L } ?: return null
        val token = values["token"]?.takeIf { isValidToken(it) } ?: return null
        return WindowsSingleInstanceSignalDescriptor(port = port, pid = pid, token = token)
    }

    fun encodeEnvelope(
        action: WindowsSingleInstanceSignalAction,
        token: String,
    ): String = "${action.wireName}:$token"

    fun decodeEnvelope(
        message: String,
        expectedToken: String,
    ): WindowsSingleInstanceSignalAction? {
        val normalized = message.trim()
        val separator = normalized.indexOf(':')
        if (separator <= 0) {
            return null
        }

        val action = WindowsSingleInstanceSignalAction.fromWireName(normalized.substring(0, separator).trim()) ?: return null
        val token = normalized.substring(separator + 1).trim()
        // The parsed action is returned only when the token passes the format check and exactly
        // equals expectedToken; otherwise the result is null.
        return action.takeIf { isValidToken(token) && token == expectedToken }
    }

    /**
     * A UUID string is 36 characters of hex digits and hyphens, so generated tokens pass this
     * check.
     */
    private fun isValidToken(value: String): Boolean =
        value.length in 16..128 && value.all { it.isLetterOrDigit() || it == '-' || it == '_' }
}
