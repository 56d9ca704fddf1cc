/*
 * Turns a collection-summaries payload that may arrive in either of two JSON shapes into one
 * decoded list, throwing SerializationException for any other shape.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Unknown keys are skipped, so extra server fields never fail summary decoding.
 */
private val collectionWireJson = Json { ignoreUnknownKeys = true }

// Accepts either a bare array or an object wrapping it under "collections".
internal fun decodeCollectionSummaries(payload: JsonElement): List<CollectionSummaryDto> {
    // A wrapper object whose "collections" entry is missing or not an array throws rather than
    // yielding an empty list.
    val elements = when (payload) {
        is JsonArray -> payload
        is JsonObject -> payload["collections"] as? JsonArray
            ?: throw SerializationException("Collection envelope lacks a collection array")
        else -> throw SerializationException("Invalid collection payload type")
    }
    return collectionWireJson.decodeFromJsonElement<List<CollectionSummaryDto>>(elements)
}
