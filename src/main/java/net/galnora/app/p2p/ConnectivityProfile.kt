/*
 * Stores a node's reachability facts and derives its connectivity mode and relay need from them.
 */
package net.galnora.app.p2p

data class ConnectivityProfile(
    val advertisedHost: String = "",
    val advertisedPort: Int = 0,
    val inboundObserved: Boolean = false,
    val relayCapable: Boolean = false,
    val connectedPeers: Int = 0,
) {
    val mode: ConnectivityMode
        get() = when {
            // Checks run in order: a non-blank host wins even with zero peers, and advertisedPort
            // and relayCapable never affect the mode.
            advertisedHost.isNotBlank() -> ConnectivityMode.PUBLIC_ADVERTISED
            inboundObserved -> ConnectivityMode.INBOUND_OBSERVED
            connectedPeers > 0 -> ConnectivityMode.OUTBOUND_RELAY_FALLBACK
            else -> ConnectivityMode.LOCAL_ONLY
        }

    val relayRequired: Boolean
        get() = mode == ConnectivityMode.OUTBOUND_RELAY_FALLBACK || mode == ConnectivityMode.LOCAL_ONLY
}
