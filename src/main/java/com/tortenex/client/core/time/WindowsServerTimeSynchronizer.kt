package com.tortenex.client.core.time

import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.tortenex.client.data.remote.ServerApi
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CancellationException

/**
 * Sets the Windows system clock to a fresh reading of the server's (the request may be old by the
 * time the user confirms). Elsewhere the clock is left alone.
 */
class WindowsServerTimeSynchronizer(private val api: ServerApi) : ServerTimeSynchronizer {
    override suspend fun synchronizeToServerTime(request: ServerTimeCorrectionRequest): ServerTimeCorrectionResult {
        if (!Platform.isWindows()) {
            return ServerTimeCorrectionResult.Failure("自动校准系统时间仅支持 Windows，请手动调整系统时间。")
        }
        val serverTime = try {
            api.serverTimeMillis()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ServerTimeCorrectionResult.Failure("无法读取服务端时间：${e.message ?: e.javaClass.simpleName}")
        }
        // SetSystemTime takes UTC fields.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = serverTime }
        return if (Kernel32.INSTANCE.SetSystemTime(WinBase.SYSTEMTIME(utc))) {
            ServerTimeCorrectionResult.Success
        } else {
            val code = Native.getLastError()
            ServerTimeCorrectionResult.Failure("设置系统时间失败（错误码 $code），需要以管理员身份运行 Play-Go。")
        }
    }
}
