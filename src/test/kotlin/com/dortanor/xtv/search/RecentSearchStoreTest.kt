/*
 * Checks RecentSearchStore against Robolectric's shared preferences: what is kept, in which order,
 * and that a fresh store on the same context reads the same list.
 */
package com.dortanor.xtv.search

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dortanor.xtv.ui.search.RecentSearchStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecentSearchStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun keepsSixCleanQueriesNewestFirstWithoutCaseDuplicates() {
        val store = RecentSearchStore(context)
        listOf("uno", "dos", "tres", "cuatro", "cinco").forEach(store::remember)
        // Leading, trailing and repeated inner spaces are trimmed, leaving "star wars".
        store.remember("  star   wars ")
        // A one-letter query is not kept.
        store.remember("x")
        // "Uno" replaces the stored "uno" and moves to the front with its new casing, keeping six
        // entries.
        assertEquals(listOf("Uno", "star wars", "cinco", "cuatro", "tres", "dos"), store.remember("Uno"))
        assertEquals(store.read(), RecentSearchStore(context).read())
    }

    @Test
    fun malformedStoredDataReadsAsEmpty() {
        // A non-JSON value under "recent" in "xtv_search".
        context.getSharedPreferences("xtv_search", Context.MODE_PRIVATE).edit().putString("recent", "{roto").commit()
        assertEquals(emptyList<String>(), RecentSearchStore(context).read())
        // Remembering after bad data starts a new list.
        assertEquals(listOf("matrix"), RecentSearchStore(context).remember("matrix"))
    }
}
