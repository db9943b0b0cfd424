package com.tortenex.client.windows

import com.tortenex.client.core.session.AuthState
import kotlin.test.Test
import kotlin.test.assertEquals

class StartupStageTest {
    @Test
    fun eachAuthStateReportsItsStage() {
        val stages = mutableListOf<String>()
        listOf(AuthState.Unknown, AuthState.Authenticated, AuthState.Unauthenticated).forEach { reportStartupStage(stages::add, it) }
        assertEquals(listOf("正在恢复登录状态", "登录状态恢复完成", "进入登录界面"), stages)
    }
}
