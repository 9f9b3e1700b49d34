/*
 * Describes one shared file; folder, extension and media kind are recomputed from path and name on
 * each read.
 */
package com.sylefen.juwanghulian

// 本机分享的一个文件条目。path 为以 / 分隔的相对路径。
data class FileItem(val path: String, val name: String, val size: Long, val mtime: Double) {
    /**
     * "a/b/c.jpg" gives "a/b"; no slash gives "".
     */
    val folder: String get() = path.substringBeforeLast('/', "")
    val ext: String get() = name.substringAfterLast('.', "").lowercase()
    val isImage: Boolean get() = ext in setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "bmp")
    val isVideo: Boolean get() = ext in setOf("mp4", "mov", "m4v", "webm", "mkv", "avi")
}
