/*
 * Generic cache lookup result pairing a CacheFreshness with a nullable value and etag.
 */
package com.dortanor.xtv.data.network

class CacheRead<T>(
    val freshness: CacheFreshness,
    val value: T?,
    val etag: String?,
)
