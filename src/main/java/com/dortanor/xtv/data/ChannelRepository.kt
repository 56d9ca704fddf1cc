/*
 * Keeps a local copy of the live channel catalog and serves it back in pages. syncChannels fetches
 * the list through ContentRepository and passes it to the DAO's replaceCatalog, while
 * getChannelsPaged reads only from the DAO, so the pages show whatever was last synced.
 */
package com.dortanor.xtv.data

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.dortanor.xtv.data.local.ChannelDao
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.repository.ContentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Repositorio central para gestionar canales usando Paging 3 y Room.
 *
 * - [ContentRepository.getLiveChannels] obtiene el catálogo.
 * - [syncChannels] escribe el catálogo en Room.
 * - [getChannelsPaged] emite un [PagingData] reactivo desde la base local.
 */
class ChannelRepository(
    private val contentRepository: ContentRepository,
    private val channelDao: ChannelDao
) {

    /**
     * Descarga el catálogo y lo reemplaza en Room.
     */
    suspend fun syncChannels(): Unit = withContext(Dispatchers.IO) {
        // This runs on the IO dispatcher. If the fetch throws, replaceCatalog is never called and
        // the stored catalog stays as it was.
        val channels = contentRepository.getLiveChannels()
        channelDao.replaceCatalog(channels)
    }

    /**
     * Obtiene un flujo de canales paginado desde Room usando Paging 3.
     * Sin categoría (nula o en blanco) se listan todos los canales.
     */
    fun getChannelsPaged(categoryId: String? = null, initialKey: Int? = null): Flow<PagingData<ChannelEntity>> {
        // Pages hold 20 items and at most 100 items stay loaded, so older pages are dropped while
        // scrolling.
        val pagingConfig = PagingConfig(
            pageSize = 20,
            enablePlaceholders = false,
            maxSize = 100
        )
        
        val pager = Pager(
            config = pagingConfig,
            initialKey = initialKey,
            pagingSourceFactory = {
                if (categoryId.isNullOrBlank()) {
                    channelDao.getAllChannels()
                } else {
                    channelDao.getChannelsByCategory(categoryId)
                }
            }
        )
        
        return pager.flow
    }
}
