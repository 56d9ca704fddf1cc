/*
 * Checks ProgressDao lookups and the migration of AppDatabase. The first test uses an in-memory
 * Room database and shows that getProgressFor matches "kind::id" exactly: a longer id sharing a
 * prefix does not match, and neither does a LIKE wildcard. The second writes a version 3 schema
 * with raw SQLite at the app's database path, then opens it through AppDatabase.getInstance.
 * Migrations keep the rows, progress stays readable by the bare id, and the bare favourite id
 * becomes "movie::42".
 */
package com.dortanor.xtv.sync

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.local.ProgressEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Local resume: writers store "kind::id" and callers look up by kind and the bare id; a database
 * left by an older version opens through its migrations with its rows.
 */
@RunWith(RobolectricTestRunner::class)
class ProgressDaoTest {
    /**
     * allowMainThreadQueries lets the DAO run on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.progressDao()

    @After
    fun close() = db.close()

    @Test
    fun progressIsFoundByKindAndBareIdOnly() = runBlocking {
        // The bare id 42 is stored under two kinds, along with 420, which shares its prefix.
        dao.saveProgress(ProgressEntity("movie::42", 90_000, 600_000, 10, "movie"))
        dao.saveProgress(ProgressEntity("movie::420", 5_000, 600_000, 20, "movie"))
        dao.saveProgress(ProgressEntity("episode::42", 7_000, 600_000, 30, "episode", "s1"))

        // The kind selects between the movie row and the episode row of id 42.
        assertEquals(90_000L, dao.getProgressFor("movie", "42")?.progressMs)
        assertEquals(7_000L, dao.getProgressFor("episode", "42")?.progressMs)
        // "4" is a prefix of both ids and finds nothing; "4%" would match both under LIKE, so the
        // id is matched literally.
        assertNull(dao.getProgressFor("movie", "4"))
        assertNull(dao.getProgressFor("movie", "4%"))
    }

    @Test
    @Config(application = Application::class)
    fun aVersion3DatabaseOpensThroughItsMigrationsWithItsRows() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // mkdirs creates the parent directory so openOrCreateDatabase can create the file.
        val file = context.getDatabasePath("xtv_database").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v3 ->
            v3.execSQL("CREATE TABLE channels (streamId TEXT NOT NULL, name TEXT NOT NULL, logoUrl TEXT, categoryId TEXT, dominantColorHex TEXT, PRIMARY KEY(streamId))")
            v3.execSQL("CREATE TABLE epg_events (eventId TEXT NOT NULL, channelId TEXT NOT NULL, title TEXT NOT NULL, description TEXT, startTime INTEGER NOT NULL, endTime INTEGER NOT NULL, PRIMARY KEY(eventId))")
            v3.execSQL("CREATE TABLE watch_progress (contentId TEXT NOT NULL, progressMs INTEGER NOT NULL, durationMs INTEGER NOT NULL, lastUpdated INTEGER NOT NULL, PRIMARY KEY(contentId))")
            v3.execSQL("CREATE TABLE favorites (contentId TEXT NOT NULL, kind TEXT NOT NULL, title TEXT NOT NULL, poster TEXT NOT NULL, addedAt INTEGER NOT NULL, PRIMARY KEY(contentId))")
            // The values are positional, in the order of the table's columns.
            v3.execSQL("INSERT INTO watch_progress VALUES (?, ?, ?, ?)", arrayOf("42", 90_000, 600_000, 10))
            v3.execSQL("INSERT INTO favorites VALUES (?, ?, ?, ?, ?)", arrayOf("42", "movie", "Río Rojo", "", 10))
            // Setting the file's version to 3 makes Room migrate it upwards from 3 when
            // getInstance opens it.
            v3.version = 3
        }
        val upgraded = AppDatabase.getInstance(context)
        // After the upgrade, progress is still found by the bare id "42" through getProgress.
        assertEquals(90_000L, upgraded.progressDao().getProgress("42")?.progressMs)
        assertEquals("movie", upgraded.favoritesDao().getFavorite("movie::42")?.kind)
        upgraded.close()
    }
}
