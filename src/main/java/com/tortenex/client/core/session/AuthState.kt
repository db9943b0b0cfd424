package com.tortenex.client.core.session

/**
 * Sign-in state of the app: Unknown while a saved session is being restored.
 */
sealed interface AuthState {
    data object Unknown : AuthState

    data object Authenticated : AuthState

    data object Unauthenticated : AuthState
}
