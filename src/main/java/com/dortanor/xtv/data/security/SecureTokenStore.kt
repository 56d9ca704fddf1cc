/*
 * Declares a Context extension giving one Preferences DataStore named xtv_secure_store per
 * process.
 */
package com.dortanor.xtv.data.security

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.secureStore: DataStore<Preferences> by preferencesDataStore(name = "xtv_secure_store")
