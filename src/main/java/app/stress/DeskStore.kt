package app.stress

import com.c0x12c.client.stresstest.StressDesk
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds Stress test desks by the key [keySupplier] returns. Reading when no desk was
 * set for the key, or when there is no key, yields an empty one.
 */
class DeskStore(private val keySupplier: () -> String?) {

    /**
     * One desk per key; setting again for the same key replaces it.
     */
    private val desks = ConcurrentHashMap<String, StressDesk>()

    /** Keeps [desk] under the current key; does nothing when there is no key. */
    fun setDesk(desk: StressDesk) {
        keySupplier()?.let { desks[it] = desk }
    }

    /** The desk kept under the current key, empty when nothing was set. */
    fun getDesk(): StressDesk {
        // The empty desk is not stored, so reading never adds a key.
        val key = keySupplier() ?: return StressDesk()
        return desks[key] ?: StressDesk()
    }
}
