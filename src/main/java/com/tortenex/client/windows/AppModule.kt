/*
 * Declares the Koin module that main starts; each dependency is one shared instance, and get()
 * resolves constructor arguments by type.
 */
package com.tortenex.client.windows

import com.tortenex.client.core.di.EventBus
import com.tortenex.client.core.time.ServerTimeCorrectionCenter
import com.tortenex.client.core.time.ServerTimeSynchronizer
import com.tortenex.client.core.time.WindowsServerTimeSynchronizer
import com.tortenex.client.data.remote.ServerApi
import com.tortenex.client.data.repository.UserProfileRepository
import com.tortenex.client.data.repository.UserSessionRepository
import com.tortenex.client.data.websocket.StompSessionManager
import com.tortenex.client.feature.ensemble.application.EnsembleInvitationCoordinator
import com.tortenex.client.feature.keysettings.ui.KeySettingsScreenModel
import com.tortenex.client.feature.settings.ui.SettingsScreenModel
import com.tortenex.client.ui.theme.ThemeManager
import org.koin.dsl.module

/**
 * Every class the app injects, one instance each. The session lives in the same folder as the
 * single-instance lock; the program's version is the jar's Implementation-Version.
 */
internal val appModule = module {
    single { ServerApi() }
    single { EventBus() }
    single { ThemeManager() }
    single { UserSessionRepository(get(), WindowsSingleInstanceGuard.singleInstanceDir()) }
    single { UserProfileRepository(get()) }
    single { StompSessionManager(get()) }
    single { ServerTimeCorrectionCenter(get()) }
    // Bound as the ServerTimeSynchronizer interface, so code that injects the interface receives
    // the Windows implementation.
    single<ServerTimeSynchronizer> { WindowsServerTimeSynchronizer(get()) }
    single { EnsembleInvitationCoordinator(get(), get(), get()) }
    // The version is read from the manifest of the package holding this class; without that
    // attribute it is null and becomes "0", so any server version with a non-zero part counts as
    // newer.
    single { SettingsScreenModel(get(), SettingsScreenModel::class.java.`package`?.implementationVersion ?: "0") }
    // The model subscribes to the EventBus in its constructor, so creating this single also starts
    // that subscription.
    single { KeySettingsScreenModel(get()) }
}
