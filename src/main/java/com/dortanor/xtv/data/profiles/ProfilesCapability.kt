/*
 * Process-wide flags that gate remote profile features: a timed pause of the remote channel, and
 * feature checks derived from the contract version, with a clock that tests can replace.
 */
package com.dortanor.xtv.data.profiles

/**
 * Capacidades de perfiles remotos: suspensión temporal del canal remoto y
 * versión del contrato soportada.
 */
object ProfilesCapability {
    const val SUSPEND_COOLDOWN_MS: Long = 600_000L

    @Volatile
    var contractVersion: Int = 0

    @Volatile
    private var suspendedUntilMs: Long = 0L

    @Volatile
    private var clock: () -> Long = { System.currentTimeMillis() }

    /** Verdadero salvo durante la pausa iniciada por [suspendRemote]. */
    val remoteEnabled: Boolean
        get() = clock() >= suspendedUntilMs

    fun suspendRemote() {
        // Each call restarts the window from now: at t=1000 remote stays disabled until t=601000.
        suspendedUntilMs = clock() + SUSPEND_COOLDOWN_MS
    }

    /**
     * Version 2 or higher enables sync fields; version 3 or higher also enables op ids.
     */
    val supportsSyncFields: Boolean
        get() = contractVersion >= 2

    val supportsOpId: Boolean
        get() = contractVersion >= 3

    fun resetForTest(now: () -> Long = { System.currentTimeMillis() }) {
        suspendedUntilMs = 0L
        contractVersion = 0
        clock = now
    }
}
