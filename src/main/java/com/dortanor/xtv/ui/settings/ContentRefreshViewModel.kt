/*
 * Runs a settings screen that asks the server to refresh content or reports its refresh status. It
 * exposes the provider connection state, a Spanish user-facing message and a busy flag as flows.
 * refresh and checkStatus share the busy flag: each sets it for the length of its gateway call,
 * and each checks it before starting. Each action turns the returned state into a message through
 * its own mapping function.
 */
package com.dortanor.xtv.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortanor.xtv.data.network.ContentGatewayV2
import com.dortanor.xtv.data.network.ContentRefreshStatusDto
import com.dortanor.xtv.data.repository.ProviderConnectionRepository
import com.dortanor.xtv.data.repository.ProviderConnectionState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ContentRefreshViewModel @Inject constructor(
    private val gateway: ContentGatewayV2,
    private val providerConnection: ProviderConnectionRepository,
) : ViewModel() {
    val connection: StateFlow<ProviderConnectionState> = providerConnection.state
    /**
     * Holds the latest text shown to the user and starts with a prompt to check the content.
     */
    private val _message = MutableStateFlow("Consulta si tu contenido está listo.")
    val message: StateFlow<String> = _message.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    fun checkConnection() {
        // Returns early while the repository already reports a check in progress, so repeated taps
        // do not stack checks.
        if (connection.value.checking) return
        viewModelScope.launch {
            providerConnection.check(true)
        }
    }

    fun refresh() {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _message.value = "Consultando estado del contenido…"
            try {
                // The inner try turns any gateway failure into a fallback message, and the finally
                // clears busy on every exit.
                _message.value = try {
                    gateway.requestContentRefresh().toRefreshRequestMessage()
                } catch (e: Exception) {
                    "No se pudo consultar el contenido. Comprueba la conexión y vuelve a intentar."
                }
            } finally {
                _busy.value = false
            }
        }
    }

    fun checkStatus() {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            try {
                _message.value = try {
                    gateway.getContentRefreshStatus().toRefreshMessage()
                } catch (e: Exception) {
                    "No se pudo consultar el estado del contenido."
                }
            } finally {
                _busy.value = false
            }
        }
    }
}

/**
 * Maps the state returned by a refresh request to a message; any state not listed gets the generic
 * could-not-confirm text.
 */
private fun ContentRefreshStatusDto.toRefreshRequestMessage(): String {
    return when (state) {
        "NO_PROVIDER" -> "Esta cuenta aún no tiene un proveedor de contenido activo."
        "PENDING" -> "El servidor aún está preparando tu contenido. Vuelve a consultar más tarde."
        "ERROR" -> "El contenido no está disponible por ahora. Contacta a soporte si continúa."
        "READY" -> "Tu contenido está disponible."
        else -> "No pudimos confirmar el estado del contenido."
    }
}

/**
 * Unlike the request mapping, this treats an unknown state as still preparing. ERROR is refined by
 * reason, so TRANSPORT_FAILED gives the could-not-connect text and any other reason gives the
 * generic retry text.
 */
private fun ContentRefreshStatusDto.toRefreshMessage(): String {
    return when (state) {
        "READY" -> "Tus canales, películas y series están actualizados."
        "NO_PROVIDER" -> "Esta cuenta aún no tiene un proveedor de contenido activo."
        "ERROR" -> when (reason) {
            "PROVIDER_REJECTED" -> "No pudimos acceder a tu contenido. Contacta a soporte."
            "TRANSPORT_FAILED" -> "No pudimos conectar con el servicio. Inténtalo más tarde."
            else -> "No pudimos completar la actualización. Inténtalo más tarde."
        }
        else -> "Tu contenido se está preparando. Vuelve a consultar en unos minutos."
    }
}
