/*
 * Validates the provider account from this device when the gateway asks and publishes the result
 * as a state flow. Every check call runs under one mutex, so the remembered revision, request
 * time, check time, unreachable streak and unsent report are used by one caller at a time. A call
 * first resends any unaccepted report. It then reads the gateway's status command and stops if
 * that request was already handled within the retry delay. Otherwise it loads the configuration,
 * checks it directly, updates the state and reports; any failure other than cancellation publishes
 * UNREACHABLE.
 */
package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.network.DeviceValidatedProvider
import com.dortanor.xtv.data.network.ProviderAccessGateway
import com.dortanor.xtv.data.network.ProviderAccessReport
import com.dortanor.xtv.data.network.ProviderCheckPolicy
import com.dortanor.xtv.data.network.ProviderDirectClient

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProviderConnectionRepository(
    private val gateway: ProviderAccessGateway,
    private val direct: ProviderDirectClient
) {
    /**
     * Together with lastRequest, this identifies the request handled by the last completed check.
     */
    private var lastRevision: String? = null
    private var lastRequest: String? = null
    private var lastCheck = 0L
    private var pendingReport: ProviderAccessReport? = null
    /**
     * Consecutive UNREACHABLE results, fed to the retry policy; any other status resets it to 0.
     */
    private var unreachableStreak = 0
        private val mutable = MutableStateFlow(ProviderConnectionState())
    val state: StateFlow<ProviderConnectionState> = mutable.asStateFlow()
    private val lock = Mutex()

    suspend fun check(force: Boolean = false): Unit = lock.withLock {
        try {
            pendingReport?.let {
                try {
                    if (gateway.report(it).accepted) pendingReport = null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The report stays pending and is sent again on the next check.
                }
            }
            val command = gateway.status()
            val attemptDelay = ProviderCheckPolicy.retryMs(mutable.value.status, unreachableStreak)
            val sameAttempt = command.revision == lastRevision && command.requestedAt == lastRequest
            // The same request was already handled within the retry delay.
            if (!force && sameAttempt && System.currentTimeMillis() - lastCheck in 0 until attemptDelay) return@withLock
            mutable.value = mutable.value.copy(checking = true)
            val configuration = gateway.configuration()
            val validated = direct.check(configuration)
            DeviceValidatedProvider.remember(configuration, validated.status)
            unreachableStreak = if (validated.status == "UNREACHABLE") unreachableStreak + 1 else 0
            val report = ProviderAccessReport(
                configuration.revision,
                UUID.randomUUID().toString(),
                validated.status,
                validated.expirationDate,
                validated.maxConnections
            )
            // Replacing the whole state also clears the checking flag.
            mutable.value = ProviderConnectionState(status = validated.status)
            lastRevision = configuration.revision
            lastRequest = command.requestedAt
            lastCheck = System.currentTimeMillis()
            // The report is stored before it is sent, so a failed or rejected send leaves it for
            // the retry at the top of the next call; it replaces any older unsent report.
            pendingReport = report
            try {
                if (gateway.report(report).accepted) pendingReport = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The report stays pending and is sent again on the next check.
            }
        } catch (e: CancellationException) {
            // Only the busy flag is cleared, so a cancelled check keeps the last status.
            mutable.value = mutable.value.copy(checking = false)
            throw e
        } catch (e: Exception) {
            mutable.value = ProviderConnectionState(status = "UNREACHABLE")
        }
    }
}
