/*
 * Holds the published check result and maps each status code to a Spanish message for the user;
 * checking is true only while a check is running.
 */
package com.dortanor.xtv.data.repository

data class ProviderConnectionState(
    val status: String = "PENDING",
    val checking: Boolean = false
) {
    /**
     * Unknown codes, including the default PENDING, fall through to the generic message.
     */
    val message: String
        get() = when (status) {
            "VALID" -> "La cuenta se conectó correctamente desde esta TV."
            "INVALID" -> "El proveedor rechazó el acceso. Revisa la cuenta en XTV Control."
            "EXPIRED" -> "El proveedor informa que la cuenta está vencida."
            "FORCED_COUNTRY" -> "El proveedor bloqueó esta región. La lista guardada sigue disponible."
            "UNREACHABLE" -> "No se pudo comprobar la cuenta desde esta conexión. Puedes volver a intentarlo."
            "HTML" -> "El proveedor no respondió con datos de la cuenta."
            "REDIRECT" -> "El proveedor redirigió fuera de su dominio. No se siguió esa dirección."
            else -> "La cuenta se comprueba desde esta TV."
        }

    /** Etapa que muestra Ajustes: un check en curso prima sobre el último estado. */
    val phase: Phase
        get() = when {
            checking -> Phase.Authentication
            status == "VALID" -> Phase.Connected
            status == "UNREACHABLE" -> Phase.Offline
            status == "PENDING" -> Phase.Loading
            status in setOf("INVALID", "EXPIRED", "FORCED_COUNTRY", "HTML", "REDIRECT") -> Phase.VerificationRequired
            else -> Phase.SetupRequired
        }

    enum class Phase { Connected, VerificationRequired, Offline, Authentication, Loading, SetupRequired }
}
