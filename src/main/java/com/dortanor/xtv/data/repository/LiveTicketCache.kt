/*
 * Caches one ticket resolution per stream id, so that concurrent and repeated callers share a
 * single fetch until it ages out or fails. Every path goes through slotFor, which first trims the
 * map and then, inside one atomic compute, either keeps the current slot for the id or replaces it
 * with a new coroutine launched in the injected scope. take awaits that shared result and removes
 * its own slot, while prefetch only creates slots, whose fetch waits on the semaphore. Errors are
 * stored as Result values instead of being thrown, which lets hasFailed spot them and force a new
 * fetch.
 */
package com.dortanor.xtv.data.repository

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Cache de [LiveTicket] por stream-id logico. Una entrada vale [ttlMs] desde su
 * creacion; mientras tanto las llamadas reutilizan la resolucion en curso o ya
 * hecha, y [take] la consume y la retira del cache. Dos garantias extra:
 *
 *  - Fallos nunca se reutilizan: si el ticket de un slot resulta fallido, la
 *    siguiente llamada lo descarta y vuelve a resolver.
 *  - Maximo [maxEntries] slots: al llenarse se barren los vencidos y fallidos y,
 *    si sigue lleno, se evicta el mas viejo.
 *
 * El prefetch resuelve a traves de un semaforo de [prefetchConcurrency]
 * permisos, de modo que una fila completa nunca desata decenas de resoluciones
 * paralelas.
 *
 * [fetch] y [clock] se inyectan, lo que deja el cache libre de conocimiento de red.
 */
class LiveTicketCache(
    private val scope: CoroutineScope,
    private val ttlMs: Long = DEFAULT_TTL_MS,
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val prefetchConcurrency: Int = 2,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val fetch: suspend (String) -> LiveTicket,
) {
    // The TTL counts from createdAt, not from completion: with a 90 s TTL, a fetch that takes 30 s
    // leaves 60 s of reuse.
    private class Slot(
        val deferred: Deferred<Result<LiveTicket>>,
        val createdAt: Long,
    )

    private val slots = ConcurrentHashMap<String, Slot>()

    // Un prefetch usa un permiso durante toda la resolucion del manifiesto.
    private val prefetchGate = Semaphore(prefetchConcurrency)

    /**
     * Devuelve el ticket de [id]: reutiliza el slot si esta fresco y sin fallo,
     * o lo resuelve de nuevo si no. El slot se retira al terminar, tenga exito o
     * no; un fallo se relanza.
     */
    suspend fun take(id: String): LiveTicket {
        val slot = slotFor(id, useGate = false)
        /**
         * remove(id, slot) removes the entry only while it is still this exact instance, so a
         * newer slot created after an invalidate is kept; removal happens before getOrThrow, so
         * failed slots are dropped too.
         */
        return slot.deferred.await()
            .also { slots.remove(id, slot) }
            .getOrThrow()
    }

    /**
     * Calienta el cache con [ids] sin suspender a quien llama: cada id no vacio
     * y distinto obtiene un slot cuya resolucion pasa por el semaforo de
     * [prefetchConcurrency] permisos.
     */
    fun prefetch(ids: Collection<String>) {
        // Each call returns without waiting, because the permit is taken inside the launched
        // coroutine and not here.
        ids.asSequence().filter { it.isNotBlank() }.distinct().forEach { id ->
            slotFor(id, useGate = true)
        }
    }

    /** Evicta [id]: fuerza una resolucion completa la proxima vez. */
    fun invalidate(id: String) {
        // The running deferred is not cancelled, so a take already awaiting it still receives its
        // result.
        slots.remove(id)
    }

    /** Vacia el cache. */
    fun clear() {
        slots.clear()
    }

    internal fun sizeForTest(): Int = slots.size

    private fun slotFor(id: String, useGate: Boolean): Slot {
        // One timestamp serves both trim and the freshness check: with ttlMs 90000, a slot created
        // at 1000 is reused at 90999 and replaced at 91000.
        val now = clock()
        trim(now)
        // compute is atomic per key, so two callers asking for the same id at once share one slot
        // and one fetch; the lambda always returns a slot, which makes the !! hold.
        return slots.compute(id) { _, existing ->
            if (existing != null && now - existing.createdAt < ttlMs && !existing.hasFailed()) {
                existing
            } else {
                Slot(
                    scope.async<Result<LiveTicket>> {
                        // La cancelacion se propaga; cualquier otro error queda en el Result.
                        try {
                            Result.success(
                                if (useGate) {
                                    // If take finds a slot that prefetch created, it still waits
                                    // behind this gate, because take reuses the existing deferred.
                                    prefetchGate.withPermit { fetch(id) }
                                } else {
                                    fetch(id)
                                }
                            )
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that cancelling the scope cancels the
                            // deferred, instead of storing the cancellation as a failed Result.
                            throw e
                        } catch (e: Throwable) {
                            Result.failure(e)
                        }
                    },
                    createdAt = now,
                )
            }
        }!!
    }

    // Un slot completado con excepcion (no solo con Result fallido) tambien
    // cuenta como fallido; uno en vuelo no.
    private fun Slot.hasFailed(): Boolean =
        deferred.isCompleted &&
            runCatching { deferred.getCompleted().isFailure }.getOrDefault(true)

    /**
     * El mapa no crece mas alla de [maxEntries]: al alcanzarlo, `trim` barre los
     * slots vencidos y los fallidos, y si sigue lleno solo con vigentes evicta
     * al mas viejo.
     */
    private fun trim(now: Long) {
        // Below capacity nothing is swept, so stale slots stay until the map fills or the same id
        // is asked for again.
        if (slots.size < maxEntries) return
        slots.entries.removeAll { (_, slot) ->
            (now - slot.createdAt) >= ttlMs || slot.hasFailed()
        }
        // With maxEntries 8 and eight fresh slots, the oldest is evicted, which leaves 7 entries
        // before compute adds the new one.
        while (slots.size >= maxEntries) {
            val oldest = slots.entries.minByOrNull { it.value.createdAt } ?: break
            slots.remove(oldest.key, oldest.value)
        }
    }

    companion object {
        const val DEFAULT_TTL_MS = 90_000L
        const val DEFAULT_MAX_ENTRIES = 8
    }
}
