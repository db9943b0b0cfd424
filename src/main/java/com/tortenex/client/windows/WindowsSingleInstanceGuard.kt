/*
 * Keeps a single running copy of the client per user by holding an OS file lock in a per-user
 * directory, and gives later launches a loopback control channel to the holder. A successful
 * acquire keeps the lock open, starts a daemon listener on an ephemeral loopback port, and writes
 * that port, its pid and a token to a signal file. A later launch that finds the lock taken reads
 * that file and sends one token-checked line asking the holder to activate or to shut down.
 * Replacement sends Terminate, polls acquire, and kills the recorded pid only if the lock stays
 * held. The fields are shared between acquire, release and the listener thread, and release acts
 * only once.
 */
package com.tortenex.client.windows

import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess

object WindowsSingleInstanceGuard {
    private const val LOCK_FILE_NAME = "play-go.lock"
    private const val SIGNAL_FILE_NAME = "play-go-single-instance.signal"
    private const val CONNECT_TIMEOUT_MS = 300
    /**
     * Bounds the second polling phase of terminateExistingInstanceAndAcquire, after a kill
     * attempt; the first, graceful phase waits 2500 ms.
     */
    private const val REPLACE_WAIT_TIMEOUT_MS = 5000L
    /**
     * Pause between attempts in waitForAcquire; a 5000 ms window therefore allows at most about 42
     * attempts.
     */
    private const val REPLACE_RETRY_DELAY_MS = 120L

    sealed class AcquireResult {
        data object Acquired : AcquireResult()

        data object AlreadyRunning : AcquireResult()

        data class Failed(val reason: String) : AcquireResult()
    }

    /**
     * Non-null only while this process owns the lock; closeQuietly clears them, and the listener
     * thread reads signalServer through its own captured reference.
     */
    private var randomAccessFile: RandomAccessFile? = null
    private var fileLock: FileLock? = null
    private var signalServer: ServerSocket? = null
    private val released = AtomicBoolean(false)
    /**
     * Records an Activate that arrived before any handler existed, so installActivationHandler can
     * replay it once.
     */
    private val pendingActivation = AtomicBoolean(false)
    private val activationHandler = AtomicReference<(() -> Unit)?>(null)
    private val shutdownHandler = AtomicReference<(() -> Unit)?>(null)

    fun acquire(): AcquireResult {
        val dir = singleInstanceDir()
        return try {
            dir.mkdirs()
            val lockFile = File(dir, LOCK_FILE_NAME)
            val raf = RandomAccessFile(lockFile, "rw")
            val lock =
                try {
                    // tryLock returns null when another process holds the lock and throws
                    // OverlappingFileLockException when this JVM already holds it; both cases
                    // count as already running.
                    raf.channel.tryLock()
                } catch (_: OverlappingFileLockException) {
                    null
                }

            if (lock == null || !lock.isValid) {
                // Closing here keeps repeated failed attempts from waitForAcquire from leaking
                // file handles.
                raf.close()
                return AcquireResult.AlreadyRunning
            }

            randomAccessFile = raf
            fileLock = lock
            // Removes any descriptor left by an earlier holder, so senders never connect to a dead
            // port while the new one is being written.
            File(dir, SIGNAL_FILE_NAME).delete()
            runCatching { startSignalServer(dir) }
                .onFailure { error ->
                    File(dir, SIGNAL_FILE_NAME).delete()
                    println("警告：Play-Go 单实例激活服务启动失败：${error.message ?: error.javaClass.simpleName}")
                }

            // Frees the lock and removes the signal file on normal JVM exit; the released flag
            // makes this a no-op if a Terminate already released.
            Runtime.getRuntime().addShutdownHook(
                Thread {
                    release()
                },
            )
            AcquireResult.Acquired
        } catch (error: Throwable) {
            // A failure after the lock was taken would otherwise leave the lock and file handle
            // held with no owner.
            closeQuietly()
            AcquireResult.Failed(error.message ?: error.javaClass.simpleName)
        }
    }

    fun installActivationHandler(handler: () -> Unit) {
        activationHandler.set(handler)
        // getAndSet clears the flag atomically, so an activation that raced with
        // dispatchActivation runs exactly once.
        if (pendingActivation.getAndSet(false)) {
            handler()
        }
    }

    fun uninstallActivationHandler() {
        activationHandler.set(null)
    }

    fun installShutdownHandler(handler: () -> Unit) {
        shutdownHandler.set(handler)
    }

    fun uninstallShutdownHandler() {
        shutdownHandler.set(null)
    }

    fun activateExistingInstance() {
        sendSignal(singleInstanceDir(), WindowsSingleInstanceSignalAction.Activate)
    }

    fun terminateExistingInstanceAndAcquire(): AcquireResult {
        val signalDir = singleInstanceDir()
        sendSignal(signalDir, WindowsSingleInstanceSignalAction.Terminate)
        // A result other than AlreadyRunning, whether Acquired or Failed, ends the graceful phase
        // at once.
        val gracefulResult = waitForAcquire(2500L)
        if (gracefulResult !is AcquireResult.AlreadyRunning) {
            return gracefulResult
        }

        // Null when the old instance has already deleted its signal file during release or the
        // file cannot be parsed; no kill is attempted then.
        val existingPid = readSignalPid(signalDir)
        if (existingPid != null) {
            terminateProcess(existingPid)
        }
        return waitForAcquire(REPLACE_WAIT_TIMEOUT_MS)
    }

    fun release() {
        // release can be reached from the shutdown hook and from requestGracefulShutdown;
        // compareAndSet lets only the first caller close anything.
        if (!released.compareAndSet(false, true)) {
            return
        }
        // Closing the server makes the blocked accept throw, which ends the listener loop through
        // the break.
        runCatching { signalServer?.close() }
        runCatching { File(singleInstanceDir(), SIGNAL_FILE_NAME).delete() }
        closeQuietly()
    }

    private fun startSignalServer(dir: File) {
        // Port 0 asks for a free ephemeral port, backlog 1 queues a single pending connection, and
        // the loopback bind keeps the port off the network.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        signalServer = server
        val descriptor = WindowsSingleInstanceSignalProtocol.createDescriptor(
            port = server.localPort,
            pid = ProcessHandle.current().pid(),
        )
        writeSignalFile(dir, descriptor)

        Thread(
            {
                // One line per connection; only messages carrying this instance's token are acted on.
                while (!server.isClosed) {
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    socket.use { client ->
                        val line = runCatching {
                            client.getInputStream().bufferedReader().readLine()
                        }.getOrNull()
                        // decodeEnvelope returns null for a wrong token or a malformed line; only
                        // a non-null line with a null action is logged, and a connection closed
                        // without sending anything is ignored.
                        val action = line?.trim()?.let { message ->
                            WindowsSingleInstanceSignalProtocol.decodeEnvelope(
                                message = message,
                                expectedToken = descriptor.token,
                            )
                        }
                        when (action) {
                            WindowsSingleInstanceSignalAction.Activate -> dispatchActivation()
                            WindowsSingleInstanceSignalAction.Terminate -> requestGracefulShutdown()
                            null -> {
                                if (line != null) {
                                    println("警告：忽略未通过校验的 Play-Go 单实例控制消息")
                                }
                            }
                        }
                    }
                }
            },
            "Play-Go-SingleInstance-Signal",
        ).apply {
            isDaemon = true
        }.start()
    }

    private fun dispatchActivation() {
        val handler = activationHandler.get()
        if (handler != null) {
            handler()
        } else {
            pendingActivation.set(true)
            // A handler installed after the read above may already have checked the flag; whichever
            // side clears the flag first runs the activation.
            activationHandler.get()?.let { if (pendingActivation.getAndSet(false)) it() }
        }
    }

    private fun requestGracefulShutdown() {
        // Releasing first lets a replacing launch polling acquire take the lock while the handler
        // shuts the application down.
        release()
        val handler = shutdownHandler.get()
        if (handler != null) {
            handler()
            return
        }
        // With no handler installed, the process exits; the shutdown hook's release is then a
        // no-op.
        exitProcess(0)
    }

    private fun sendSignal(
        dir: File,
        action: WindowsSingleInstanceSignalAction,
    ): Boolean {
        // Returns false if the descriptor is missing or unreadable, or if connecting within 300 ms
        // or writing fails; activateExistingInstance ignores the result.
        val descriptor = readSignalDescriptor(dir) ?: return false
        val message = WindowsSingleInstanceSignalProtocol.encodeEnvelope(
            action = action,
            token = descriptor.token,
        )
        return runCatching {
            Socket().use { socket ->
                socket.connect(
                    InetSocketAddress(InetAddress.getLoopbackAddress(), descriptor.port),
                    CONNECT_TIMEOUT_MS,
                )
                socket.getOutputStream().bufferedWriter().use { writer ->
                    writer.write(message)
                    writer.newLine()
                    writer.flush()
                }
            }
        }.isSuccess
    }

    private fun writeSignalFile(
        dir: File,
        descriptor: WindowsSingleInstanceSignalDescriptor,
    ) {
        File(dir, SIGNAL_FILE_NAME).writeText(
            WindowsSingleInstanceSignalProtocol.encodeDescriptor(descriptor),
        )
    }

    private fun readSignalDescriptor(dir: File): WindowsSingleInstanceSignalDescriptor? {
        val file = File(dir, SIGNAL_FILE_NAME)
        if (!file.isFile) {
            return null
        }
        return runCatching {
            WindowsSingleInstanceSignalProtocol.decodeDescriptor(file.readLines())
        }.getOrNull()
    }

    private fun readSignalPid(dir: File): Long? {
        return readSignalDescriptor(dir)?.pid
    }

    private fun waitForAcquire(timeoutMs: Long): AcquireResult {
        // For example, 2500 ms becomes 2_500_000_000 ns added to the current nanoTime.
        val deadlineNanos = System.nanoTime() + timeoutMs * 1_000_000L
        // Starts as AlreadyRunning, so a zero timeout returns that result without trying.
        var lastResult: AcquireResult = AcquireResult.AlreadyRunning
        while (System.nanoTime() < deadlineNanos) {
            val result = acquire()
            lastResult = result
            if (result !is AcquireResult.AlreadyRunning) {
                return result
            }
            Thread.sleep(REPLACE_RETRY_DELAY_MS)
        }
        return lastResult
    }

    private fun terminateProcess(pid: Long) {
        // A descriptor carrying this process's own pid must never kill the caller.
        if (pid == ProcessHandle.current().pid()) {
            return
        }
        val process = ProcessHandle.of(pid).orElse(null) ?: return
        // A recorded pid that now belongs to an unrelated program is left alone; when the OS
        // withholds command information, both strings are empty and the check fails.
        if (!isLikelyPlayGoProcess(process)) {
            return
        }
        runCatching { process.destroy() }
        // Allows 1.5 s for a normal exit, polled every 80 ms, before a forced kill.
        val deadlineNanos = System.nanoTime() + 1_500_000_000L
        while (process.isAlive && System.nanoTime() < deadlineNanos) {
            Thread.sleep(80L)
        }
        if (process.isAlive) {
            runCatching { process.destroyForcibly() }
        }
    }

    private fun isLikelyPlayGoProcess(process: ProcessHandle): Boolean {
        val info = process.info()
        val command = info.command().orElse("")
        val commandLine = info.commandLine().orElse("")
        return when {
            command.contains("Play-Go", ignoreCase = true) -> true
            commandLine.contains("Play-Go", ignoreCase = true) -> true
            commandLine.contains("com.tortenex.client.windows.MainKt", ignoreCase = true) -> true
            else -> false
        }
    }

    internal fun singleInstanceDir(): File {
        // A blank LOCALAPPDATA is treated as unset; lock holders and senders must resolve the same
        // directory to find each other.
        val localAppData = System.getenv("LOCALAPPDATA")
            ?.trim()
            .orEmpty()
        return if (localAppData.isNotEmpty()) {
            File(localAppData, "Play-Go")
        } else {
            File(System.getProperty("java.io.tmpdir"), "Play-Go")
        }
    }

    /**
     * Only drops the server reference; release closes the server before calling this.
     */
    private fun closeQuietly() {
        runCatching { fileLock?.release() }
        runCatching { randomAccessFile?.close() }
        fileLock = null
        randomAccessFile = null
        signalServer = null
    }
}
