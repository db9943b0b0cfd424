package com.tortenex.client.data.repository

import com.tortenex.client.data.remote.ServerApi
import java.net.URLEncoder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class UserProfileRepository(private val api: ServerApi) {
    // Avatars by user id; once full, the least recently used one goes first.
    private val cache = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>) = size > CACHE_SIZE
    }

    /** Base64 PNG of the user's avatar, null when the user has none. */
    suspend fun loadAvatar(userId: String, forceRefresh: Boolean): String? {
        if (!forceRefresh) synchronized(cache) { cache[userId] }?.let { return it }
        val path = "api/users/${URLEncoder.encode(userId, Charsets.UTF_8).replace("+", "%20")}/avatar"
        val avatar = try {
            api.get(path)["avatarBase64"]?.jsonPrimitive?.contentOrNull
        } catch (e: ServerApi.ServerException) {
            if (e.status != 404) throw e
            null
        }
        synchronized(cache) { if (avatar == null) cache.remove(userId) else cache[userId] = avatar }
        return avatar
    }

    private companion object {
        const val CACHE_SIZE = 32
    }
}
