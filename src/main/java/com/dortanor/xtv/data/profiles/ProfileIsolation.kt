/*
 * Runs on each profile activation to keep local data per profile. It compares the requested id
 * with the owner id stored in SharedPreferences, and wipes Room progress and favorites only when
 * they differ. It then records the new owner and binds and rehydrates the continuity repository.
 * One mutex shared by all instances runs the whole sequence, so the caller must be in a coroutine,
 * and concurrent activations run one after another.
 */
package com.dortanor.xtv.data.profiles

import android.content.Context
import com.dortanor.xtv.data.local.AppDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Aislamiento al activar un perfil: si el perfil dueño del estado persistido es
 * otro, se borran progreso y favoritos locales en Room y se rehidrata la
 * continuidad para el nuevo perfil.
 */
class ProfileIsolation(
    private val context: Context,
    private val db: AppDatabase,
    private val continuity: ContinuityRepository
) {
    /**
     * Activación de perfil. Solo al cambiar de perfil (el persistido existe y es
     * distinto) se borran progreso y favoritos en Room. El primer ingreso
     * (persistido `null`) no borra nada.
     */
    suspend fun onProfileActivated(profileId: String) {
        gate.withLock {
            val prefs = context.getSharedPreferences("xtv_continuity", Context.MODE_PRIVATE)
            val owner = prefs.getString("profileId", null)
            // Example: stored "a" and activating "b" clears both tables; stored "a" again, or
            // nothing stored yet, keeps them.
            if (owner != null && owner != profileId) {
                db.progressDao().clearAll()
                db.favoritesDao().clearAll()
            }
            // Se persiste el id activo (síncrono) antes de rebindear la continuidad.
            prefs.edit().putString("profileId", profileId).commit()
            // Binding only after the commit means continuity works with the same owner id that is
            // already stored.
            continuity.bindProfile(profileId)
            try {
                continuity.hydrate(db.progressDao())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Si la rehidratación falla, la activación procede igual.
            }
        }
    }

    private companion object {
        /** Serializa las activaciones: dos entradas rápidas no intercalan
         *  borrado, escritura y rehidratación. */
        val gate = Mutex()
    }
}
