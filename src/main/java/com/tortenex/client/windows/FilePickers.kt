package com.tortenex.client.windows

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * Native open dialog for a file of the given type; null when cancelled. Blocks until closed.
 */
fun openFilePicker(type: String): File? = showFileDialog("选择文件（$type）", FileDialog.LOAD, null)

/**
 * Native save dialog offering the suggested name; null when cancelled. Blocks until closed.
 */
fun openSaveFilePicker(suggestedFileName: String): File? = showFileDialog("保存文件", FileDialog.SAVE, suggestedFileName)

private fun showFileDialog(title: String, mode: Int, fileName: String?): File? {
    val dialog = FileDialog(null as Frame?, title, mode)
    dialog.file = fileName
    dialog.isVisible = true
    val file = dialog.file ?: return null
    return File(dialog.directory, file)
}
