/*
 * Reads the device's network interfaces to list its own IPv4 addresses and the addresses Discovery
 * sends broadcasts to. Both functions re-enumerate interfaces on every call and keep no state.
 */
package com.sylefen.juwanghulian

import java.net.NetworkInterface

// 主机信息：枚举非回环 IPv4；广播目标列表（受限广播 + 回环 + 各接口定向广播）。
object HostInfo {
    fun ipv4Addresses(): List<String> {
        val out = mutableListOf<String>()
        try {
            for (ni in NetworkInterface.getNetworkInterfaces()) {
                for (addr in ni.inetAddresses) {
                    if (addr.isLoopbackAddress) continue
                    // A 4-byte address is IPv4; IPv6 is skipped.
                    if (addr.address.size != 4) continue
                    val ip = addr.hostAddress ?: continue
                    // Link-local 169.254.x.x addresses are left out.
                    if (ip.startsWith("169.254") || ip == "127.0.0.1") continue
                    out.add(ip)
                }
            }
        } catch (e: Exception) {}
        return out
    }

    // 广播目标：始终含 255.255.255.255 与 127.0.0.1，另加各 IPv4 接口的定向广播地址。
    // 设置 juwanghulian.broadcast（逗号分隔）时以它取代整张表。
    fun broadcastTargets(): List<String> {
        // The property replaces the whole list: "a, b" becomes ["a", "b"].
        System.getProperty("juwanghulian.broadcast")?.let { return it.split(',').map { s -> s.trim() }.filter { s -> s.isNotEmpty() } }
        // A set, so interfaces sharing a broadcast address add it once.
        val set = mutableSetOf<String>()
        set.add("255.255.255.255")
        set.add("127.0.0.1")
        try {
            for (ni in NetworkInterface.getNetworkInterfaces()) {
                for (ifa in ni.interfaceAddresses) {
                    val a = ifa.address ?: continue
                    val ip = a.hostAddress ?: continue
                    // IPv6 addresses contain ':' and have no broadcast address.
                    if (ip.contains(':')) continue
                    val b = ifa.broadcast ?: continue
                    val bs = b.hostAddress ?: continue
                    if (bs == "0.0.0.0" || bs == "255.255.255.255") continue
                    set.add(bs)
                }
            }
        } catch (e: Exception) {}
        return set.toList()
    }
}
