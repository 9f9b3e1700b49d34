package com.sylefen.juwanghulian

// 共享常量与配置。
object Cfg {
    val VERSION = "2.13.12"
    const val HTTP_PORT0 = 8899          // HTTP 起始候选端口
    const val DISCOVERY_PORT = 8898      // UDP 局域网发现端口
    const val CHUNK_SIZE = 4 * 1024 * 1024 // 4MB 分块
}
