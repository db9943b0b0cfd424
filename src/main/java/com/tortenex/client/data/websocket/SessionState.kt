/*
 * Connection stages that StompSessionManager publishes through its sessionState flow.
 */
package com.tortenex.client.data.websocket

enum class SessionState {
    IDLE,
    CONNECTING,
    CONNECTED,
    ENCRYPTING,
    SUBSCRIBED,
    DISCONNECTED,
    ERROR,
}
