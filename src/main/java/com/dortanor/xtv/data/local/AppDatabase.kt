/*
 * Room database holding five entity tables at schema version 6, with one DAO accessor per table
 * and a single shared instance per process. getInstance builds that instance lazily with
 * double-checked locking and write-ahead logging. It also registers the migrations that step an
 * existing database from version 3 to 4, 4 to 5 and 5 to 6 in order.
 */
package com.dortanor.xtv.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [ChannelEntity::class, EpgEventEntity::class, ProgressEntity::class, FavoriteEntity::class, HomeMediaEntity::class],
    version = 6,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun channelDao(): ChannelDao
    abstract fun epgDao(): EpgDao
    abstract fun progressDao(): ProgressDao
    abstract fun favoritesDao(): FavoritesDao
    abstract fun homeMediaDao(): HomeMediaDao

    companion object {
        /**
         * Volatile so that a thread reading INSTANCE outside the lock sees an instance fully
         * published by another thread.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Only adds indexes and leaves the data alone; IF NOT EXISTS lets the statement succeed if
         * an index of that name is already present.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Índices para EPG
                db.execSQL("CREATE INDEX IF NOT EXISTS index_epg_events_channelId_startTime ON epg_events (channelId, startTime)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_epg_events_endTime ON epg_events (endTime)")
            }
        }

        /**
         * Existing progress rows get kind '' because the column is NOT NULL. The favorites update
         * then prefixes each contentId with its kind and '::', so kind "movie" with id "42"
         * becomes "movie::42".
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Agregar las columnas `kind` y `seriesId`
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN kind TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE watch_progress ADD COLUMN seriesId TEXT DEFAULT NULL")

                // Nueva entidad HomeMediaEntity
                db.execSQL("CREATE TABLE IF NOT EXISTS home_media (mediaKey TEXT NOT NULL, titleJson TEXT NOT NULL, hidden INTEGER NOT NULL, watched INTEGER NOT NULL, lastUsed INTEGER NOT NULL, PRIMARY KEY(mediaKey))")

                // Migrar favorites: plegar el kind al frente del id
                db.execSQL("UPDATE favorites SET contentId = kind || '::' || contentId")
            }
        }

        /**
         * Existing channels get Int.MAX_VALUE so they sort after every channel that replaceCatalog
         * numbers from 0. The composite index matches the editorialOrder, streamId ordering used
         * throughout ChannelDao.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Orden editorial de los canales. Default = cola (Int.MAX_VALUE).
                db.execSQL("ALTER TABLE channels ADD COLUMN editorialOrder INTEGER NOT NULL DEFAULT ${Int.MAX_VALUE}")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_channels_editorialOrder_streamId ON channels (editorialOrder, streamId)")
            }
        }

        /**
         * The fast path returns without locking once the database is built. The second null check
         * inside the lock stops two threads that both saw null from building two databases. Using
         * applicationContext keeps the instance from holding on to a shorter-lived context.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "xtv_database"
                    )
                        .setJournalMode(androidx.room.RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                        .addMigrations(MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                        .build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
