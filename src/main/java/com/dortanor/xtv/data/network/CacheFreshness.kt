/*
 * Three freshness outcomes a cache lookup can report: MISS, HIT, STALE.
 */
package com.dortanor.xtv.data.network

enum class CacheFreshness {
    MISS,
    HIT,
    STALE,
}
