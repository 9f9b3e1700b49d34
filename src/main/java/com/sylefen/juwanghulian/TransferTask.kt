/*
 * Tracks one file sent to a peer, with its byte source given as a stream factory and an optional
 * close hook; progress, speed, cancel flag and state are volatile so other threads see updates.
 */
package com.sylefen.juwanghulian

import java.io.InputStream

class TransferTask(
    val displayName: String,
    val relPath: String,
    var totalSize: Long,
    val openStream: () -> InputStream,
    val closeSource: (() -> Unit)? = null,
    val target: Peer
) {
    @Volatile var sent = 0L
    @Volatile var speed = 0.0
    @Volatile var cancelled = false
    @Volatile var state = "等待中"
    /**
     * Only the waiting, transferring and merging states count as active; any other state string
     * counts as finished.
     */
    val isActive get() = state in setOf("等待中", "传输中", "合并中")
}
