/*
 * Tests WindowsSingleInstanceGuard and its signal protocol. The first test takes the lock and sees
 * a second acquire report AlreadyRunning. It then checks that an activation with a random token is
 * ignored while activateExistingInstance fires the handler once. The second test round-trips a
 * descriptor and an envelope and checks that each malformed variant decodes to null.
 */
package com.tortenex.client.windows

import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class WindowsSingleInstanceGuardTest {
    @Test
    fun secondLaunchIsAlreadyRunningAndActivatesTheHolderButNotWithAWrongToken() {
        assertEquals(WindowsSingleInstanceGuard.AcquireResult.Acquired, WindowsSingleInstanceGuard.acquire())
        assertEquals(WindowsSingleInstanceGuard.AcquireResult.AlreadyRunning, WindowsSingleInstanceGuard.acquire())
        val activations = LinkedBlockingQueue<String>()
        WindowsSingleInstanceGuard.installActivationHandler { activations.add("activate") }
        try {
            val signalFile = File(WindowsSingleInstanceGuard.singleInstanceDir(), "play-go-single-instance.signal")
            // Decoding the file the guard wrote gives the port of the running listener. The !!
            // fails the test if the file holds no valid descriptor.
            val descriptor = WindowsSingleInstanceSignalProtocol.decodeDescriptor(signalFile.readLines())!!
            // The server handles one connection at a time, so the forged message is handled first.
            Socket(InetAddress.getLoopbackAddress(), descriptor.port).use { socket ->
                socket.getOutputStream().write("activate:${UUID.randomUUID()}\n".toByteArray())
            }
            WindowsSingleInstanceGuard.activateExistingInstance()
            assertEquals("activate", activations.poll(5, TimeUnit.SECONDS))
            // This short extra wait shows the forged message caused no second activation.
            assertNull(activations.poll(300, TimeUnit.MILLISECONDS))
        } finally {
            // Kept in finally so the release steps run even when an assertion above fails.
            SingleInstanceGuardDisposable().dispose()
            WindowsSingleInstanceGuard.release()
        }
    }

    @Test
    fun signalFileRoundTripsAndRejectsBadFields() {
        val descriptor = WindowsSingleInstanceSignalProtocol.createDescriptor(port = 4711, pid = 42L)
        val lines = WindowsSingleInstanceSignalProtocol.encodeDescriptor(descriptor).lines()
        assertEquals(descriptor, WindowsSingleInstanceSignalProtocol.decodeDescriptor(lines))
        val token = "token=${descriptor.token}"
        // Each case breaks one field: port 0 and 70000 lie outside the TCP port range, pid 0, a
        // too-short token, a token with one extra character, and a missing pid line.
        listOf(
            listOf("port=0", "pid=42", token),
            listOf("port=70000", "pid=42", token),
            listOf("port=4711", "pid=0", token),
            listOf("port=4711", "pid=42", "token=short"),
            listOf("port=4711", "pid=42", "token=${descriptor.token}!"),
            listOf("port=4711", token),
        ).forEach { assertNull(WindowsSingleInstanceSignalProtocol.decodeDescriptor(it), it.toString()) }

        val envelope = WindowsSingleInstanceSignalProtocol.encodeEnvelope(WindowsSingleInstanceSignalAction.Terminate, descriptor.token)
        assertEquals(
            WindowsSingleInstanceSignalAction.Terminate,
            WindowsSingleInstanceSignalProtocol.decodeEnvelope(message = envelope, expectedToken = descriptor.token),
        )
        // Rejected in turn: a capitalised action, an empty action, the bare token with no action,
        // and a lowercase action carrying a random token.
        listOf("Terminate:${descriptor.token}", ":${descriptor.token}", descriptor.token, "terminate:${UUID.randomUUID()}")
            .forEach { assertNull(WindowsSingleInstanceSignalProtocol.decodeEnvelope(message = it, expectedToken = descriptor.token), it) }
    }
}
