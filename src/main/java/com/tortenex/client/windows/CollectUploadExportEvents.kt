/*
 * Runs on the IO dispatcher, listening on the event bus for file-picker and save requests and
 * answering each with a result event posted back to the same bus. A pick request yields either a
 * selection event or a cancellation event. A save request yields exactly one save-result event,
 * whether the user cancels, the write succeeds or the write throws.
 */
package com.tortenex.client.windows

import com.tortenex.client.core.di.EventBus
import com.tortenex.client.feature.uploadexport.event.UploadExportEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun collectUploadExportEvents(
    eventBus: EventBus,
) = withContext(Dispatchers.IO) {
    // The enclosing call stays suspended for as long as this collection runs.
    eventBus.subscribe().collect { event ->
        when (event) {
            is UploadExportEvent.RequestFilePicker -> {
                val selected = openFilePicker(event.type)
                if (selected != null) {
                    eventBus.post(
                        UploadExportEvent.FileSelected(
                            type = event.type,
                            absolutePath = selected.absolutePath,
                            fileName = selected.name
                        )
                    )
                } else {
                    // A null selection is reported with the requesting type, so listeners can
                    // match it to their request.
                    eventBus.post(UploadExportEvent.FileSelectionCancelled(event.type))
                }
            }
            is UploadExportEvent.RequestSaveFileBytes -> {
                val selected = openSaveFilePicker(event.suggestedFileName)
                if (selected == null) {
                    eventBus.post(
                        UploadExportEvent.FileSaved(
                            success = false,
                            absolutePath = null,
                            reason = "取消保存"
                        )
                    )
                } else {
                    try {
                        // A write failure is caught and reported as an unsuccessful save carrying
                        // the exception message, which may itself be null.
                        selected.writeBytes(event.bytes)
                        eventBus.post(
                            UploadExportEvent.FileSaved(
                                success = true,
                                absolutePath = selected.absolutePath
                            )
                        )
                    } catch (error: Exception) {
                        eventBus.post(
                            UploadExportEvent.FileSaved(
                                success = false,
                                absolutePath = null,
                                reason = error.message
                            )
                        )
                    }
                }
            }
            else -> Unit
        }
    }
}
