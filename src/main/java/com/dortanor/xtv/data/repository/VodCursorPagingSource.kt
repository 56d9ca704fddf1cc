/*
 * Loads VOD titles page by page through an opaque string cursor. It serves a cached Fresh page
 * when that page decodes, and otherwise calls the injected fetch. A valid response is re-encoded
 * with the injected serializer, written to VodPageCache, and mapped to a Page of Title with
 * duplicates dropped by idOf. Validation runs on both network responses and decoded cache
 * payloads, so an invalid page is never returned as success. Other failures fall back to the cache
 * read made before the fetch, while an HTTP 409 invalidates the whole prefix and returns Invalid.
 */
package com.dortanor.xtv.data.repository

import androidx.paging.PagingSource
import androidx.paging.PagingState

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.cache.VodPageCache
import com.dortanor.xtv.data.network.PagedResponse

import java.util.concurrent.CancellationException

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

import retrofit2.HttpException

const val TV_VOD_PAGE_SIZE = 36

/**
 * Paging3 source de VOD para la TV, paginada por cursor y respaldada por [VodPageCache].
 *
 * Reglas: cursor opaco (`hasMore` exige `nextCursor` no vacío), dedupe por clave
 * lógica del ítem, stale al fallar la red, y en un 409 se invalida la caché del
 * [prefix] y se devuelve [PagingSource.LoadResult.Invalid] para que Paging rehaga el stream.
 *
 * La fuente inyecta serializer, clave por ítem, mapeo a [Title] y la llamada de red.
 */
@Suppress("TooGenericExceptionCaught")
class VodCursorPagingSource<D : Any>(
    private val cache: VodPageCache,
    private val prefix: String,
    private val serializer: KSerializer<PagedResponse<D>>,
    private val idOf: (D) -> String,
    private val toTitle: (D) -> Title,
    private val fetch: suspend (cursor: String?) -> PagedResponse<D>,
) : PagingSource<String, Title>() {

    /** Página inválida pese a HTTP 200: no se cachea ni se sirve como success. */
    private class InvalidPage : Exception("VOD_PAGE_INVALID")

    // Codec tolerante: ignora claves desconocidas del payload.
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The cache is read once, before any fetch, and that read result is what every failure path
     * falls back on. A page written later in the same call is never used as the last good page.
     */
    override suspend fun load(params: LoadParams<String>): LoadResult<String, Title> {
        val cursor = params.key
        val cKey = VodPageCache.keyOf(prefix, cursor)
        val before = cache.read(cKey)
        if (before is VodPageCache.Read.Fresh) {
            // Una página que no decodifica NO es fresh: cae al fetch (nunca se sirve corrupta).
            decode(before.entry.payload)?.let { return page(it) }
        }
        // Every exception thrown inside this block lands in the catches below, including
        // InvalidPage from a 200 response that fails validation.
        return try {
            val response = fetch(cursor)
            // hasMore=true con nextCursor vacío nunca puede convertirse en success;
            // tampoco un ítem sin clave. Una página inválida lanza y cae al último bueno.
            if (!valid(response)) throw InvalidPage()
            // firstPage is true only for the first page, where the key is null.
            cache.write(
                prefix = prefix,
                key = cKey,
                payload = json.encodeToString(serializer, response),
                catalogVersion = response.catalogVersion,
                firstPage = cursor == null,
            )
            page(response)
        } catch (e: CancellationException) {
            // La cancelación se relanza: si no, la tragaría el catch genérico.
            throw e
        } catch (e: HttpException) {
            // 409: se invalida la caché del prefijo y Paging rehace el stream.
            if (e.code() == 409) {
                // The prefix is invalidated before returning Invalid, so the rebuilt stream does
                // not start again from this prefix's cached pages.
                cache.invalidate(prefix)
                return LoadResult.Invalid()
            }
            lastGood(before, e)
        } catch (e: Exception) {
            // Cualquier otro fallo sirve el último bueno (stale-on-failure).
            lastGood(before, e)
        }
    }

    // Último bueno: la entrada fresh o stale cacheada, si decodifica; si no, el error.
    private fun lastGood(before: VodPageCache.Read, error: Exception): LoadResult<String, Title> {
        // A Fresh entry only reaches here when it already failed to decode in load, so it yields
        // LoadResult.Error again. Stale entries are the fallback that actually produces a page.
        val entry = when (before) {
            is VodPageCache.Read.Fresh -> before.entry
            is VodPageCache.Read.Stale -> before.entry
            VodPageCache.Read.Miss -> null
        }
        // A missing entry, an undecodable payload or a payload that fails valid all end in Error,
        // carrying the original exception.
        return entry?.let { decode(it.payload) }?.let { page(it) } ?: LoadResult.Error(error)
    }

    // hasMore=true exige nextCursor no vacío, y todo ítem necesita clave no vacía.
    private fun valid(r: PagedResponse<D>): Boolean =
        (!r.hasMore || !r.nextCursor.isNullOrBlank()) && r.items.all { idOf(it).isNotBlank() }

    /**
     * Returns null both for parse failures and for payloads that parse but fail valid. For
     * example, hasMore true with a nextCursor of " " is treated the same as corrupt data.
     */
    private fun decode(payload: String): PagedResponse<D>? =
        try {
            json.decodeFromString(serializer, payload)
                .takeIf { valid(it) } // defensa en profundidad: jamás se sirve una página inválida
        } catch (e: Exception) {
            null
        }

    /**
     * Paging only moves forward, so prevKey is always null. nextKey is null whenever hasMore is
     * false, even if a cursor was sent, and that ends the stream. Items with ids a, b, a become
     * two titles, a and b, keeping the first occurrence.
     */
    private fun page(r: PagedResponse<D>) = LoadResult.Page(
        data = r.items.distinctBy(idOf).map(toTitle),
        prevKey = null,
        nextKey = r.nextCursor.takeIf { r.hasMore },
    )

    /**
     * A null refresh key makes every refresh, including the one after Invalid, restart from the
     * first page.
     */
    override fun getRefreshKey(state: PagingState<String, Title>): String? = null
}
