/*
 * Describes one listed file with a mutable selection flag, classifying it by extension and
 * formatting its size in binary units.
 */
package com.example.devicecmd

data class FileItem(
    val name: String,
    val sizeBytes: Long,
    var isSelected: Boolean = false
) {
    val isImage: Boolean
        get() {
            val ext = name.substringAfterLast('.', "").lowercase()
            return ext in listOf("bmp", "png", "jpg", "jpeg", "bin")
        }

    fun formatSize(): String = when {
        // Binary thresholds: 1536 bytes prints 1.5 KB, while 1023 prints 1023 B.
        sizeBytes >= 1024 * 1024 -> String.format("%.2f MB", sizeBytes / (1024.0 * 1024.0))
        sizeBytes >= 1024 -> String.format("%.1f KB", sizeBytes / 1024.0)
        else -> "$sizeBytes B"
    }
}
