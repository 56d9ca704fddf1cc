/*
 * Serializable provider access credentials; every field lacks a default, so a payload missing any
 * key fails to decode.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
class ProviderAccessConfiguration(
    val providerAccountId: String,
    val revision: String,
    val baseUrl: String,
    val username: String,
    val password: String
)
