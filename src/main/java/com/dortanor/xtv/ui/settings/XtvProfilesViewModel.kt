/*
 * Drives the profiles and parental-PIN settings screen. It keeps the profile list, the active
 * profile, a busy flag, status text and the PIN-dialog state as StateFlows, and calls the profiles
 * gateway in viewModelScope coroutines. An action that may need authorization is stored as a
 * Pending value while the PIN dialog shows. submitPin trades the PIN for a grant and passes it to
 * perform, which runs the action and reloads server state; runDirect calls perform with a null
 * grant. Each coroutine sets busy and clears it in finally, and most entry points return early
 * while it is true, so requests do not overlap.
 */
package com.dortanor.xtv.ui.settings

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dortanor.xtv.data.network.ParentalLockRequest
import com.dortanor.xtv.data.network.ParentalPinChangeRequest
import com.dortanor.xtv.data.network.ParentalPinSetupRequest
import com.dortanor.xtv.data.network.ParentalTargetDto
import com.dortanor.xtv.data.network.ParentalUnlockRequest
import com.dortanor.xtv.data.network.ProfileActivateRequest
import com.dortanor.xtv.data.network.ProfileCreateRequest
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.network.ProfilePersonalizationRequest
import com.dortanor.xtv.data.network.ProfilesGatewayV2
import com.dortanor.xtv.data.security.XtvParentalAccessSession

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import retrofit2.HttpException

@HiltViewModel
class XtvProfilesViewModel @Inject constructor(private val gateway: ProfilesGatewayV2) : ViewModel() {

    private val _profiles = MutableStateFlow<List<ProfileDto>>(emptyList())
    val profiles = _profiles.asStateFlow()
    private val _active = MutableStateFlow<ProfileDto?>(null)
    val active = _active.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    /**
     * Starting text, shown until the first operation replaces it; every later operation writes its
     * own result or error message here.
     */
    private val _status = MutableStateFlow("Consulta tus perfiles de XTV.")
    val status = _status.asStateFlow()
    private val _pinVisible = MutableStateFlow(false)
    val pinVisible = _pinVisible.asStateFlow()
    private val _pinError = MutableStateFlow<String?>(null)
    val pinError = _pinError.asStateFlow()
    private val _pinTitle = MutableStateFlow("Confirmar PIN parental")
    val pinTitle = _pinTitle.asStateFlow()
    /**
     * Non-null while the lock editor for a content target is open; openLock sets it, and
     * requestLock or dismissLock clears it.
     */
    private val _lockEditor = MutableStateFlow<XtvProtectTarget?>(null)
    val lockEditor = _lockEditor.asStateFlow()
    /**
     * Null until a reload succeeds; only an explicit false means the account has no PIN, and
     * manageNeedsPin treats null like true.
     */
    private val _pinConfigured = MutableStateFlow<Boolean?>(null)
    val pinConfigured = _pinConfigured.asStateFlow()

    /**
     * One variant per action that may wait behind the PIN dialog, each holding everything perform
     * needs to run it later.
     */
    private sealed interface Pending {
        data class Activate(val id: String) : Pending
        data class Create(val name: String, val role: String, val avatar: String, val age: Int) : Pending
        data class Edit(
            val id: String,
            val body: com.dortanor.xtv.data.network.ProfileEditRequest,
        ) : Pending
        data class Delete(val id: String) : Pending
        data class Lock(val target: XtvProtectTarget, val profiles: List<String>, val mode: String) : Pending
        data class ContentUnlock(val target: XtvProtectTarget) : Pending
    }

    /**
     * Set when the PIN dialog opens, cleared by dismissPin or after a successful submitPin; a
     * failed submit keeps it so the user can retry.
     */
    private var pending: Pending? = null

    /**
     * Loads profiles as soon as the view model is created.
     */
    init { refresh() }

    /**
     * Exceptions that are not HttpException give a null code and fall through to the generic
     * connection message.
     */
    private fun message(error: Exception): String = when ((error as? HttpException)?.code()) {
        401 -> "Tu sesión expiró. Vuelve a vincular o iniciar sesión."
        403 -> "Se requiere el PIN parental o no tienes permiso."
        404 -> "El perfil ya no está disponible."
        409 -> "Se alcanzó el límite o el perfil cambió en otra TV. Actualiza la lista."
        429 -> "Demasiados intentos. Vuelve a intentar más tarde."
        503 -> "El servicio de perfiles no está disponible por ahora."
        else -> "No se pudo completar la operación. Revisa la conexión."
    }

    // Un estado de PIN aún desconocido (null) se trata como configurado.
    private fun manageNeedsPin(): Boolean = _pinConfigured.value != false

    /**
     * Three calls in sequence: if getActiveProfile throws, the list and pinConfigured are already
     * updated while active keeps its previous value.
     */
    private suspend fun reload() {
        val response = gateway.listProfiles()
        _profiles.value = response.items
        _pinConfigured.value = response.pinConfigured
        _active.value = gateway.getActiveProfile().profile
    }

    fun refresh() {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            try {
                reload()
                _status.value = if (_profiles.value.isEmpty()) "Configura tu primer perfil." else "Tus perfiles están sincronizados con XTV."
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _status.value = message(error)
            } finally { _busy.value = false }
        }
    }

    /**
     * Has the server create the default profile, then reloads so the status can depend on the
     * freshly loaded pinConfigured.
     */
    fun bootstrap() {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            try {
                gateway.bootstrapProfiles(); reload()
                _status.value = if (manageNeedsPin()) "Perfil Principal creado. Ingresa tu PIN para activarlo." else "Perfil Principal creado. Elígelo para empezar."
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _status.value = message(error)
            } finally { _busy.value = false }
        }
    }

    fun choose(profile: ProfileDto) {
        if (_busy.value) return
        // A null active profile gives false, since null is not in the list. Example: active TEEN
        // choosing an ADULT profile asks for the PIN even when that profile's requiresPin is
        // false.
        val fromProtected = _active.value?.role in listOf("KIDS", "TEEN")
        // A profile with requiresPin true is still entered directly when pinConfigured is false.
        if ((fromProtected && profile.role == "ADULT") || (profile.requiresPin && manageNeedsPin())) {
            pending = Pending.Activate(profile.id)
            _pinError.value = null; _pinTitle.value = "Entrar al perfil ${profile.name}"; _pinVisible.value = true
        } else runDirect(Pending.Activate(profile.id))
    }

    fun create(name: String, role: String, avatar: String, age: Int) {
        if (_busy.value) return
        if (name.isBlank()) { _status.value = "Escribe un nombre para el perfil."; return }
        // The limit of four is checked against the locally loaded list only; a server 409 is
        // mapped to its own message.
        if (_profiles.value.size >= 4) { _status.value = "Máximo cuatro perfiles por cuenta."; return }
        askManage(Pending.Create(name.trim(), role, avatar, age), "Autorizar creación de perfil")
    }

    fun edit(profile: ProfileDto, name: String, avatarKey: String, maxMaturityAge: Int?, hideRestricted: Boolean?, entryPinRequired: Boolean? = null) {
        if (_busy.value) return
        val nextName = name.trim(); if (nextName.isEmpty()) { _status.value = "Escribe un nombre para el perfil."; return }
        // Each field is sent only when it differs from the profile, otherwise null. Example: name
        // "Ana " trims to "Ana"; if the profile is already called "Ana", name stays null.
        val body = com.dortanor.xtv.data.network.ProfileEditRequest(
            name = nextName.takeIf { it != profile.name },
            avatarKey = avatarKey.takeIf { it != profile.avatarKey },
            maxMaturityAge = maxMaturityAge.takeIf { it != null && it != profile.maxMaturityAge },
            hideRestricted = hideRestricted.takeIf { it != null && it != profile.hideRestricted },
            // El PIN de entrada del perfil Titular (OWNER) nunca se envía como cambio.
            entryPinRequired = entryPinRequired.takeIf {
                it != null && profile.role != "OWNER" && it != profile.entryPinRequired
            },
        )
        // Comparing against a default-constructed request detects that no field changed.
        if (body == com.dortanor.xtv.data.network.ProfileEditRequest()) {
            _status.value = "No hay cambios que guardar."; return
        }
        // Pedir PIN al entrar a un perfil requiere un PIN parental ya creado.
        if (body.entryPinRequired == true && _pinConfigured.value == false) {
            _status.value = "Primero crea un PIN en «PIN parental» para pedirlo al entrar a un perfil."
            return
        }
        askManage(Pending.Edit(profile.id, body), "Autorizar cambios en ${profile.name}")
    }

    fun delete(profile: ProfileDto) {
        // OWNER profiles are never deleted here, and the call returns without a status message.
        if (_busy.value || profile.role == "OWNER") return
        askManage(Pending.Delete(profile.id), "Confirmar eliminación: ${profile.name}")
    }

    /**
     * With the PIN known to be absent the action runs at once with a null grant; otherwise it is
     * stored and the dialog opens with the given title.
     */
    private fun askManage(action: Pending, title: String) {
        if (!manageNeedsPin()) { runDirect(action); return }
        pending = action; _pinTitle.value = title; _pinError.value = null; _pinVisible.value = true
    }

    /**
     * Refuses only when the PIN is known to be missing; null still opens the editor.
     */
    fun openLock(catalog: String, targetType: String, targetId: String, title: String) {
        if (_busy.value) return
        if (_pinConfigured.value == false) {
            _status.value = "Crea un PIN en Perfiles para proteger contenido."
            return
        }
        _lockEditor.value = XtvProtectTarget(catalog, targetType, targetId, title)
    }

    /**
     * Unlike askManage, it always opens the PIN dialog whatever pinConfigured is, and replaces any
     * action already pending.
     */
    fun requestContentUnlock(catalog: String, targetType: String, targetId: String, title: String) {
        pending = Pending.ContentUnlock(XtvProtectTarget(catalog, targetType, targetId, title))
        _pinTitle.value = "Desbloquear: $title"; _pinError.value = null; _pinVisible.value = true
    }

    fun dismissLock() { _lockEditor.value = null }

    /**
     * The editor closes before authorization, so a failed PIN leaves the user in the PIN dialog,
     * not the editor.
     */
    fun requestLock(target: XtvProtectTarget, profileIds: List<String>, mode: String) {
        if (profileIds.isEmpty()) { _status.value = "Elige al menos un perfil al que aplicar la protección."; return }
        _lockEditor.value = null
        askManage(Pending.Lock(target, profileIds, mode), "Autorizar protección de contenido")
    }

    /**
     * Ignored while a request runs, so the dialog and its pending action stay until submitPin
     * finishes.
     */
    fun dismissPin() { if (!_busy.value) { _pinVisible.value = false; _pinError.value = null; pending = null } }

    /**
     * grant is null when reached from runDirect; ContentUnlock then throws IllegalStateException,
     * which the caller shows as the generic message.
     */
    private suspend fun perform(action: Pending, grant: String?) {
        when (action) {
            is Pending.Activate -> _active.value = gateway.activateProfile(action.id, ProfileActivateRequest(grant)).profile
            is Pending.Create -> gateway.createProfile(grant, ProfileCreateRequest(action.name, action.role, action.avatar, action.age))
            is Pending.Edit -> gateway.updateProfile(grant, action.id, action.body)
            is Pending.Delete -> gateway.deleteProfile(grant, action.id)
            is Pending.Lock -> gateway.createParentalLocks(grant, ParentalLockRequest(action.target.catalog, action.target.targetType, action.target.targetId, action.profiles, action.mode))
            is Pending.ContentUnlock -> XtvParentalAccessSession.unlock(grant ?: throw IllegalStateException("PARENTAL_UNLOCK_EMPTY"), 900)
        }
        // Every action ends with a reload; after an activation the parental access session is also
        // cleared, once the reload has succeeded. A failed reload only shows its error: the server
        // has already applied the action, so it is not left pending for a retry.
        try { reload() } catch (error: CancellationException) { throw error } catch (error: Exception) { _status.value = message(error); return }
        if (action is Pending.Activate) XtvParentalAccessSession.clear()
        _status.value = when (action) {
            is Pending.Activate -> "Perfil activado."
            is Pending.Create -> "Perfil creado."
            is Pending.Edit -> "Perfil actualizado."
            is Pending.Delete -> "Perfil secundario eliminado."
            is Pending.Lock -> "Restricción sincronizada con XCE."
            is Pending.ContentUnlock -> "Acceso temporal autorizado. Vuelve a seleccionar el contenido."
        }
    }

    /**
     * Runs an action that needs no PIN; any failure only updates status, and no dialog state is
     * touched.
     */
    private fun runDirect(action: Pending) {
        viewModelScope.launch {
            _busy.value = true
            try {
                perform(action, null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _status.value = message(error)
            } finally { _busy.value = false }
        }
    }

    /**
     * Only the length is checked here; whether the characters are digits is left to the server.
     */
    fun submitPin(pin: String) {
        if (_busy.value) return
        if (pin.length != 4) { _pinError.value = "Introduce un PIN de cuatro dígitos."; return }
        // Without a pending action nothing happens, for example after dismissPin.
        val action = pending ?: return
        viewModelScope.launch {
            _busy.value = true; _pinError.value = null
            try {
                val target = (action as? Pending.ContentUnlock)?.target?.let { ParentalTargetDto(it.catalog, it.targetType, it.targetId) }
                // The purpose tells the server what the PIN authorizes: entering a profile,
                // unlocking content, or managing profiles.
                val purpose = when (action) {
                    is Pending.Activate -> "PROFILE_ENTRY"
                    is Pending.ContentUnlock -> "CONTENT"
                    else -> "MANAGE"
                }
                // For content unlocks the active profile's id is used, fetched from the server
                // when none is loaded; manage actions send none.
                val eligibleProfileId = when (action) {
                    is Pending.Activate -> action.id
                    is Pending.ContentUnlock -> _active.value?.id ?: gateway.getActiveProfile().profile?.id
                    else -> null
                }
                val response = gateway.unlockParental(ParentalUnlockRequest(pin, purpose, eligibleProfileId, target))
                // A response without effectiveGrant becomes IllegalStateException, shown in the
                // dialog as the generic message.
                perform(action, response.effectiveGrant ?: throw IllegalStateException("PARENTAL_UNLOCK_EMPTY"))
                // The dialog closes and pending clears only after perform succeeds; on any failure
                // the error goes to pinError and the action stays for retry.
                _pinVisible.value = false
                pending = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _pinError.value = message(error)
            } finally { _busy.value = false }
        }
    }

    /**
     * Both entries must match and have four characters, for example "1234" twice; "1234" and
     * "1243" are rejected before any request.
     */
    fun setupPin(pin: String, confirm: String) {
        if (_busy.value) return
        if (pin.length != 4 || pin != confirm) { _status.value = "Escribe el mismo PIN de cuatro dígitos dos veces."; return }
        viewModelScope.launch {
            _busy.value = true
            try {
                gateway.setupParentalPin(ParentalPinSetupRequest(pin))
                // Clears the parental access session before reloading, so pinConfigured becomes
                // true and later manage actions ask for the new PIN.
                XtvParentalAccessSession.clear()
                reload()
                _status.value = "PIN creado. Se pedirá para administrar perfiles y entrar al Titular."
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // 409: la cuenta ya tiene PIN; se vuelve a cargar el estado del servidor.
                if ((error as? HttpException)?.code() == 409) {
                    _status.value = "Ya existe un PIN en la cuenta. Usa «Cambiar PIN de la cuenta»."
                    // The fallback reload ignores its own failure so the 409 message stays on
                    // screen.
                    try { reload() } catch (_: Exception) { }
                } else {
                    _status.value = message(error)
                }
            } finally { _busy.value = false }
        }
    }

    /**
     * Rejects reusing the current PIN as the new one; no reload follows, since pinConfigured is
     * already true.
     */
    fun changePin(current: String, next: String) {
        if (_busy.value) return
        if (current.length != 4 || next.length != 4 || current == next) { _status.value = "Introduce dos PIN de cuatro dígitos diferentes."; return }
        viewModelScope.launch {
            _busy.value = true
            try {
                // The session is cleared right after the change succeeds, and the status then
                // tells the user that earlier authorizations no longer apply.
                gateway.changeParentalPin(ParentalPinChangeRequest(current, next)); XtvParentalAccessSession.clear()
                _status.value = "PIN actualizado. Las autorizaciones anteriores ya no son válidas."
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _status.value = message(error)
            } finally { _busy.value = false }
        }
    }

    fun personalize(tagline: String, accentKey: String?, genres: List<String>) {
        if (_busy.value) return
        val current = _active.value ?: run { _status.value = "Elige un perfil activo para personalizarlo."; return }
        // Tagline is trimmed and cut to 60 characters, then compared with the current tagline,
        // where null counts as "". Example: an empty input against a null tagline sends null.
        val body = ProfilePersonalizationRequest(
            tagline = tagline.trim().take(60).takeIf { it != (current.tagline ?: "") },
            accentKey = accentKey?.takeIf { it != current.accentKey },
            favoriteGenres = genres.takeIf { it != current.favoriteGenres },
        )
        // Nothing changed, so no request is sent.
        if (body == ProfilePersonalizationRequest()) { _status.value = "No hay cambios que guardar."; return }
        viewModelScope.launch {
            _busy.value = true
            try {
                val updated = gateway.personalizeActive(body)
                _active.value = updated
                // Patches the matching list entry with the server's response instead of reloading
                // everything.
                _profiles.value = _profiles.value.map { if (it.id == updated.id) updated else it }
                _status.value = "Personalización guardada."
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _status.value = message(error)
            } finally { _busy.value = false }
        }
    }
}
