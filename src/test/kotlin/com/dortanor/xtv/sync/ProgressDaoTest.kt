package com.dortanor.xtv.sync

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

/** Local resume: writers store "kind::id" and callers look up by kind and the bare id. */
@RunWith(RobolectricTestRunner::class)
class ProgressDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.progressDao()

    @After
    fun close() = db.close()

    @Test
    fun progressIsFoundByKindAndBareIdOnly() = runBlocking {
        dao.saveProgress(ProgressEntity("movie::42", 90_000, 600_000, 10, "movie"))
        dao.saveProgress(ProgressEntity("movie::420", 5_000, 600_000, 20, "movie"))
        dao.saveProgress(ProgressEntity("episode::42", 7_000, 600_000, 30, "episode", "s1"))

        assertEquals(90_000L, dao.getProgressFor("movie", "42")?.progressMs)
        assertEquals(7_000L, dao.getProgressFor("episode", "42")?.progressMs)
        assertNull(dao.getProgressFor("movie", "4"))
        assertNull(dao.getProgressFor("movie", "4%"))
    }
}
