package app.net

import java.net.InetAddress
import java.net.NetworkInterface

object LocalAddressProvider {
    /** The addresses of this device's network interfaces; empty when they can't be read. */
    @JvmStatic
    fun localAddresses(): Iterable<InetAddress> = try {
        NetworkInterface.getNetworkInterfaces()?.toList()?.flatMap { it.inetAddresses.toList() } ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }
}
