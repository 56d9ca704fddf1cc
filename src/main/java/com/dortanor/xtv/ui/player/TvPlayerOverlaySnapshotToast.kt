/*
 * Sends the given player state through HandoffSendBridge.sendCurrent, suspending until it returns,
 * then shows whatever it returned as a long toast.
 */
package com.dortanor.xtv.ui.player

import android.content.Context
import android.widget.Toast
import com.dortanor.xtv.data.profiles.HandoffSendBridge
import com.dortanor.xtv.player.PlayerUiState

internal suspend fun showSnapshotToast(snapshot: PlayerUiState, context: Context) {
    val result = HandoffSendBridge.sendCurrent(snapshot)
    Toast.makeText(context, result, Toast.LENGTH_LONG).show()
}
