package com.tortenex.client.data.repository

import com.tortenex.client.data.remote.ServerApi

class UserProfileRepository(private val api: ServerApi) {
    suspend fun loadAvatar(userId: String, forceRefresh: Boolean): String? = TODO()
}
