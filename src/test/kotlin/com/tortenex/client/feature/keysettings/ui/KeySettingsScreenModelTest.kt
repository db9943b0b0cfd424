/*
 * Tests KeySettingsScreenModel's key layout: the default positions computed from the screen size,
 * moves clamped to the screen, and a JSON export/import round trip through the EventBus. Export
 * and import run as an event exchange: the model posts a save or picker request, and the test
 * answers with file bytes or a selected file.
 */
package com.tortenex.client.feature.keysettings.ui

import com.tortenex.client.core.di.EventBus
import com.tortenex.client.feature.uploadexport.event.UploadExportEvent
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test

class KeySettingsScreenModelTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own bus and model.
     */
    private val eventBus = EventBus()
    private val model = KeySettingsScreenModel(eventBus)

    private fun tempFile(bytes: ByteArray) =
        File.createTempFile("keys", ".json").apply {
            deleteOnExit()
            writeBytes(bytes)
        }

    // Catches the model's picker request, so the reply carries whatever type the model asked for.
    private suspend fun selectForImport(file: File) = coroutineScope {
        // UNDISPATCHED registers the subscription before importLayout runs, so the picker request
        // cannot be posted before anyone is listening.
        val request = async(start = CoroutineStart.UNDISPATCHED) {
            eventBus.subscribe().filterIsInstance<UploadExportEvent.RequestFilePicker>().first()
        }
        model.importLayout()
        val type = withTimeout(5_000) { request.await() }.type
        eventBus.post(UploadExportEvent.FileSelected(type, file.absolutePath, file.name))
    }

    @Test
    fun defaultLayoutFillsLowerMiddleOfScreen() {
        model.setScreenDimensions(1920, 1080)
        val keys = model.state.value.keys
        // The default layout has 15 keys with ids "1" to "15" in 3 rows of 5. At 1920x1080 they
        // must lie within x 480..1440 and y 540..1079.
        assertEquals((1..15).map { "$it" }, keys.map { it.id })
        assertEquals(3, keys.map { it.y }.distinct().size)
        assertEquals(5, keys.map { it.x }.distinct().size)
        assertTrue(keys.all { it.x in 1920 / 4..1920 * 3 / 4 && it.y in 1080 / 2 until 1080 })
    }

    @Test
    fun moveAndSelectKeepKeyOnScreen() {
        model.setScreenDimensions(800, 600)
        val start = model.state.value.keys.first { it.id == "3" }
        model.selectKey("3")
        model.moveKey("3", 10, -20)
        assertEquals("3", model.state.value.selectedKeyId)
        assertEquals(KeyMarker("3", start.x + 10, start.y - 20), model.state.value.keys.first { it.id == "3" })
        // An oversized move is clamped to the last pixel, width-1 and height-1, so at 800x600 it
        // lands at (799, 599).
        model.moveKey("3", 10_000, 10_000)
        assertEquals(KeyMarker("3", 799, 599), model.state.value.keys.first { it.id == "3" })
    }

    @Test
    fun exportThenImportRestoresPositions() = runBlocking {
        model.setScreenDimensions(1000, 800)
        model.moveKey("1", 7, 9)
        val exported = model.state.value.keys
        // Subscribed undispatched for the same reason as the picker request: exportLayout posts
        // its save request immediately.
        val saveRequest = async(start = CoroutineStart.UNDISPATCHED) {
            eventBus.subscribe().filterIsInstance<UploadExportEvent.RequestSaveFileBytes>().first()
        }
        model.exportLayout()
        val request = withTimeout(5_000) { saveRequest.await() }
        assertEquals("play-go-keys.json", request.suggestedFileName)
        val file = tempFile(request.bytes)

        // The layout is changed after export, so only a successful import can bring back the
        // exported positions.
        model.moveKey("1", 50, 50)
        model.moveKey("15", -30, 0)
        assertNotEquals(exported, model.state.value.keys)

        selectForImport(file)
        withTimeout(5_000) { model.state.first { it.keys == exported } }
        assertTrue(model.state.value.message!!.contains(file.name))
    }

    @Test
    fun invalidFileLeavesLayoutAndSaysSo() = runBlocking {
        model.setScreenDimensions(1000, 800)
        val before = model.state.value.keys
        // The inputs are: text that is not JSON, an empty key list, and a key whose coordinate has
        // the wrong type.
        for (text in listOf("not json", """{"keys": []}""", """{"keys": [{"id": "1", "x": "left"}]}""")) {
            val file = tempFile(text.toByteArray())
            selectForImport(file)
            // Each temp file has a unique name, so matching on it ignores the message left by the
            // previous iteration.
            val state = withTimeout(5_000) { model.state.first { it.message?.contains(file.name) == true } }
            assertEquals(before, state.keys)
            assertTrue(state.message!!.startsWith("导入失败"), state.message)
        }
    }
}
