/*
 * Describes a peer endpoint; isUsable requires non-blank nodeId and host and a port within
 * 1..65535.
 */
package net.galnora.app.p2p

data class PeerEndpoint(
    val nodeId: String,
    val host: String,
    val port: Int,
    val publicKey: String = "",
    val keyFingerprint: String = "",
    val connectivityMode: String = "",
    val relayCapable: Boolean = false,
) {
    val isUsable: Boolean
        get() = nodeId.isNotBlank() && host.isNotBlank() && port in 1..65535
}
