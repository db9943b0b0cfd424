/*
 * Turns the current auth state into a fixed stage label and hands it to the supplied reporter.
 */
package com.tortenex.client.windows

import com.tortenex.client.core.session.AuthState

internal fun reportStartupStage(startupStageReporter: (String) -> Unit, authState: AuthState) {
    val stage = when (authState) {
        is AuthState.Unknown -> "正在恢复登录状态"
        is AuthState.Authenticated -> "登录状态恢复完成"
        is AuthState.Unauthenticated -> "进入登录界面"
    }

    startupStageReporter(stage)
}
