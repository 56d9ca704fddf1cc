/*
 * Shows a dialog that picks which profiles a protection applies to and which of three policy codes
 * to use, then passes both to the caller. Two pieces of Compose state drive it: the set of
 * selected profile ids and the chosen policy code. Profile buttons add or remove an id from that
 * set, and policy buttons overwrite the policy code. Apply sends the selected ids as a list plus
 * the policy code to onApply. While busy is true, every option button is disabled, as are Cancel
 * and Apply.
 */
package com.dortanor.xtv.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text

import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary

@Composable
fun XtvProfileProtectionDialog(
    target: XtvProtectTarget,
    profiles: List<ProfileDto>,
    busy: Boolean,
    onCancel: () -> Unit,
    onApply: (List<String>, String) -> Unit,
) {
    // Non-owner profiles are preselected; if there are none, every profile is.
    val selected = remember(target.targetId, profiles) {
        // The remember keys are target.targetId and profiles, so the selection is rebuilt when
        // either changes. For example, profiles a (OWNER) and b (KIDS) start as {b}, while a lone
        // OWNER profile a starts as {a}.
        mutableStateOf(profiles.filterNot { it.role == "OWNER" }.map { it.id }.toSet().ifEmpty { profiles.map { it.id }.toSet() })
    }
    // The policy is keyed on the whole target, so any change to target resets it to PIN_REQUIRED.
    val policy = remember(target) { mutableStateOf("PIN_REQUIRED") }

    // Dismissing the dialog calls onCancel directly, without the busy check the Cancel button has.
    Dialog(onDismissRequest = onCancel) {
        Column(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .background(XtvSurface, RoundedCornerShape(18.dp))
                .verticalScroll(rememberScrollState())
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
        ) {
            Text("PROTECCIÓN DE CONTENIDO", color = XtvPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(target.title, color = XtvTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "Elige a quién aplica esta protección. Se sincroniza en todos los dispositivos del perfil.",
                color = XtvTextSecondary,
                fontSize = 13.sp,
            )
            // With no profiles, the selection is empty too, so no options render and Apply stays
            // disabled.
            if (profiles.isEmpty()) {
                Text("Primero crea el perfil Principal en Ajustes → Perfiles.", color = XtvTextSecondary, fontSize = 13.sp)
            } else {
                // Each pass reads the current set. Clicking builds a new set with the id removed
                // or added, and assigning it to selected.value triggers recomposition.
                profiles.forEach { profile ->
                    val on = profile.id in selected.value
                    // The selected flag is what marks a selected profile visually, together with
                    // the text mark below.
                    XtvButton(
                        onClick = {
                            selected.value = if (on) selected.value - profile.id else selected.value + profile.id
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        selected = on,
                    ) {
                        val mark = if (on) "✓  " else "○  "
                        // OWNER, TEEN and KIDS get their own labels, and any other role value is
                        // shown as Adulto.
                        Text("$mark${profile.name} · ${when (profile.role) {
                            "OWNER" -> "Titular"
                            "TEEN" -> "Joven"
                            "KIDS" -> "Infantil"
                            else -> "Adulto"
                        }}", fontSize = 13.sp)
                    }
                }
                Text("Tipo de protección", color = XtvTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each pair holds a policy code and its label. The code is what reaches
                    // onApply, and weight(1f) gives the three buttons equal width.
                    listOf(
                        "PIN_REQUIRED" to "Pedir PIN",
                        "HIDDEN" to "Ocultar",
                        "DENY" to "Bloquear",
                    ).forEach { (value, label) ->
                        XtvButton(
                            onClick = { policy.value = value },
                            modifier = Modifier.weight(1f),
                            enabled = !busy,
                            selected = policy.value == value,
                        ) {
                            Text(label, fontSize = 12.sp)
                        }
                    }
                }
                Text(
                    "La modificación debe confirmarse con el PIN del Titular. Un PIN nunca añade derechos al paquete del proveedor.",
                    color = XtvTextSecondary,
                    fontSize = 12.sp,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                XtvButton(onClick = onCancel, modifier = Modifier.weight(1f), enabled = !busy) { Text("Cancelar") }
                // Continuing the a/b example, tapping a and then Apply with the default policy
                // calls onApply with both ids and "PIN_REQUIRED". Apply is disabled while the set
                // is empty.
                XtvButton(
                    onClick = { onApply(selected.value.toList(), policy.value) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy && selected.value.isNotEmpty(),
                ) { Text("Aplicar") }
            }
        }
    }
}
