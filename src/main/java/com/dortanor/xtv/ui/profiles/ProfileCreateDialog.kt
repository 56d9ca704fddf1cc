/*
 * Shows a modal dialog for creating a profile: it collects a name of at most 30 characters and one
 * entry of NEW_PROFILE_KINDS, then passes the trimmed name and the chosen kind to onConfirm. The
 * caller owns the busy flag, the error text and the PIN notice, and while isBusy is true every
 * input, the back key and outside dismissal are blocked so a running request can't be interrupted.
 * The name and the selected index live in saveable state, so they survive recreation.
 */
package com.dortanor.xtv.ui.profiles

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary

/**
 * The dialog never closes itself after confirming; the caller must set isBusy and later remove the
 * dialog or supply errorMessage.
 */
@Composable
fun ProfileCreateDialog(
    isBusy: Boolean,
    errorMessage: String?,
    pinWillBeRequested: Boolean,
    onConfirm: (name: String, kind: NewProfileKind) -> Unit,
    onDismiss: () -> Unit
) {
    // Saveable state keeps the typed name across configuration changes, starting empty.
    var name by rememberSaveable { mutableStateOf("") }
    val nameFocus = remember { FocusRequester() }
    // Pone foco en el campo nombre al abrirse, tras el primer frame.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        // runCatching swallows the exception requestFocus throws when the requester is not yet
        // attached to a focusable node, so a missed focus never crashes the dialog.
        runCatching { nameFocus.requestFocus() }
    }

    // The role is stored as an index, a plain saveable Int, and defaults to 0, the first kind
    // (ADULT).
    var roleIndex by rememberSaveable { mutableStateOf(0) }
    // Clamping keeps the lookup in range if a restored index is too large; for example, 5 with
    // three kinds becomes 2 (KIDS).
    val selectedKind = NEW_PROFILE_KINDS[roleIndex.coerceIn(0, NEW_PROFILE_KINDS.lastIndex)]

    // isNotBlank rejects whitespace-only names, so "   " leaves the create button disabled.
    val canSubmit = !isBusy && name.isNotBlank()

    // The handler is always enabled, so the back key never reaches the screen behind; while busy
    // it is consumed and does nothing.
    BackHandler(enabled = true) {
        if (!isBusy) onDismiss()
    }

    // Dismissal from outside the dialog uses the same busy guard as the back key.
    Dialog(onDismissRequest = { if (!isBusy) onDismiss() }) {
        Column(
            modifier = Modifier
                .width(520.dp)
                // Agrupa el foco dentro del diálogo.
                .focusGroup()
                .background(XtvSurface, RoundedCornerShape(20.dp))
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = "Nuevo perfil",
                color = XtvTextPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Cada perfil tiene su propio «Seguir viendo», favoritos y recomendaciones.",
                color = XtvTextSecondary,
                fontSize = 13.sp
            )

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(text = "Nombre", color = XtvTextSecondary, fontSize = 12.sp)
                BasicTextField(
                    value = name,
                    onValueChange = { name = it.take(30) },
                    singleLine = true,
                    textStyle = TextStyle(color = XtvTextPrimary, fontSize = 18.sp),
                    cursorBrush = SolidColor(XtvPrimary),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(nameFocus)
                        .border(1.dp, XtvTextSecondary.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                        .background(XtvBackground, RoundedCornerShape(10.dp))
                        .padding(14.dp),
                    enabled = !isBusy
                )
            }

            Text(
                text = "¿Para quién es?",
                color = XtvTextSecondary,
                fontSize = 12.sp
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One equal-width button is drawn per kind, in list order; clicking only updates
                // roleIndex, which re-selects the button and updates the rating text.
                NEW_PROFILE_KINDS.forEachIndexed { index, kind ->
                    XtvButton(
                        onClick = { roleIndex = index },
                        modifier = Modifier.weight(1f),
                        enabled = !isBusy,
                        selected = index == roleIndex
                    ) { Text(kind.label, fontSize = 13.sp) }
                }
            }
            // The text is built from the selected kind; KIDS yields "Clasificación máxima: 7+ ·
            // Solo contenido apto para niños.", while other roles yield only the age line, for
            // example 16+.
            Text(
                text = "Clasificación máxima: ${selectedKind.maxMaturityAge}+" +
                    if (selectedKind.role == "KIDS") " · Solo contenido apto para niños." else "",
                color = XtvTextSecondary,
                fontSize = 12.sp
            )

            // This notice only informs the user; asking for the PIN is left to the caller.
            if (pinWillBeRequested) {
                Text(
                    text = "Te pediremos tu PIN para autorizar el perfil.",
                    color = XtvTextSecondary,
                    fontSize = 12.sp
                )
            }

            // Any non-null error is shown in red under the options.
            errorMessage?.let {
                Text(text = it, color = Color(0xFFFF5252), fontSize = 13.sp)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                XtvButton(
                    onClick = { onConfirm(name.trim(), selectedKind) },
                    modifier = Modifier.weight(1f),
                    enabled = canSubmit,
                    style = XtvActionStyle.Primary
                ) { Text(if (isBusy) "Creando…" else "Crear perfil") }
                // Cancel calls onDismiss directly, with no extra guard, because the button itself
                // is disabled while busy.
                XtvButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    enabled = !isBusy
                ) { Text("Cancelar") }
            }
        }
    }
}

/**
 * List order sets the button order and the default selection at index 0; role strings are compared
 * by value, as in the "KIDS" check above.
 */
val NEW_PROFILE_KINDS = listOf(
    NewProfileKind(role = "ADULT", label = "Adulto", maxMaturityAge = 18),
    NewProfileKind(role = "TEEN", label = "Joven", maxMaturityAge = 16),
    NewProfileKind(role = "KIDS", label = "Infantil", maxMaturityAge = 7)
)
