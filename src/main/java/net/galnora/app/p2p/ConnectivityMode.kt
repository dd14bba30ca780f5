/*
 * Four connectivity modes, each carrying the lowercase hyphenated string held in wireValue.
 */
package net.galnora.app.p2p

enum class ConnectivityMode(val wireValue: String) {
    PUBLIC_ADVERTISED("public-advertised"),
    INBOUND_OBSERVED("inbound-observed"),
    OUTBOUND_RELAY_FALLBACK("outbound-relay-fallback"),
    LOCAL_ONLY("local-only"),
}
