/*
 * Lets any code ask for a profile switch without holding a reference to whoever handles it;
 * collectors of requests receive a Unit signal.
 */
package com.dortanor.xtv.data.profiles

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Bus en memoria para pedir un cambio de perfil desde acciones globales.
 *
 * `tryEmit` con descarte del más antiguo: los pedidos no se acumulan y una
 * ráfaga de pulsaciones no se encola.
 */
object ProfileSwitchBus {
    /**
     * With no replay, a request sent while nobody collects is lost, not delivered later.
     */
    private val _requests = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val requests: SharedFlow<Unit> = _requests.asSharedFlow()

    fun request() {
        _requests.tryEmit(Unit)
    }
}
