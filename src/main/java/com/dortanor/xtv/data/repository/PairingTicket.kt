/*
 * Carries a pairing code, its id, optional expiry, QR URL and polling interval.
 */
package com.dortanor.xtv.data.repository

data class PairingTicket(
    val code: String,
    val pairingId: String,
    val expiresAt: String?,
    val pollIntervalSeconds: Int,
    val qrUrl: String? = null,
)
