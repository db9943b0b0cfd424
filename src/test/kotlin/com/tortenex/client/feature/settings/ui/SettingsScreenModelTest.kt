/*
 * Checks the update path with the server offering 1.10.0 and the client at 1.9.3. This catches
 * plain string comparison, which would rank 1.9.3 higher. The startup check must reach Available,
 * and download-and-install must end in Started with a real installer file on disk.
 */
package com.tortenex.client.feature.settings.ui

import com.tortenex.client.awaitValue
import com.tortenex.client.data.remote.ServerApi
import com.tortenex.client.withStandIn
import java.io.File
import kotlin.test.Test
import kotlin.test.assertTrue

class SettingsScreenModelTest {
    @Test
    fun newerVersionIsAvailableAndItsInstallerStarts() = withStandIn(latestVersion = "1.10.0") { _, baseUrl ->
        val model = SettingsScreenModel(ServerApi(baseUrl), currentVersion = "1.9.3")
        model.onCheckUpdatesOnStartup()
        model.state.awaitValue { it is UpdateState.Available }

        model.onDownloadAndInstallUpdate()
        // The wait also stops on Failed, so a failure shows up in the assertion message instead of
        // as a timeout.
        val done = model.state.awaitValue { it is UpdateState.Started || it is UpdateState.Failed }
        assertTrue(done is UpdateState.Started, done.toString())
        assertTrue(File(done.installerPath).isFile)
    }
}
