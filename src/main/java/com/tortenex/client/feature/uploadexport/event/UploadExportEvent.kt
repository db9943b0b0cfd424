package com.tortenex.client.feature.uploadexport.event

/**
 * Requests to the platform's file dialogs and their replies, carried on the EventBus.
 */
sealed interface UploadExportEvent {
    data class RequestFilePicker(val type: String) : UploadExportEvent

    data class FileSelected(val type: String, val absolutePath: String, val fileName: String) : UploadExportEvent

    data class FileSelectionCancelled(val type: String) : UploadExportEvent

    class RequestSaveFileBytes(val suggestedFileName: String, val bytes: ByteArray) : UploadExportEvent

    data class FileSaved(val success: Boolean, val absolutePath: String?, val reason: String? = null) : UploadExportEvent
}
