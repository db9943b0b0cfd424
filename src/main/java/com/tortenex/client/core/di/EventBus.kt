package com.tortenex.client.core.di

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * App-wide events over one shared flow; an event posted with no subscriber is dropped.
 */
class EventBus {
    private val events = MutableSharedFlow<Any>(extraBufferCapacity = 64)

    fun subscribe(): Flow<Any> = events

    fun post(event: Any) {
        events.tryEmit(event)
    }
}
