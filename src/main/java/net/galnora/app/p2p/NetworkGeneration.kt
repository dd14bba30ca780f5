package net.galnora.app.p2p

import java.util.concurrent.atomic.AtomicLong

/**
 * Monotonic network generation counter. A snapshot taken from [current] stops being current
 * once [changed] is called.
 */
class NetworkGeneration {
    private val generation = AtomicLong(0)
    fun current(): Long = generation.get()
    fun changed(): Long = generation.incrementAndGet()
    /**
     * Any changed() call after the snapshot makes this false permanently.
     */
    fun isCurrent(snapshot: Long): Boolean = generation.get() == snapshot
}
