/*
 * Shows a four-digit PIN prompt for restricted content, either inside a Compose Dialog or as bare
 * content, and hands the entered PIN to onConfirm. The PIN lives only as local state in
 * AdultPinDialogContent and can be filled three ways: hardware number keys caught by the card's
 * preview key handler, a hidden text field that takes IME input, and an on-screen keypad built
 * from PinKeypadButton. Every path caps the PIN at four digits and ignores input while isLoading
 * is true. Checking the PIN, and producing isLoading and errorMessage, is left to the caller.
 */
package com.dortanor.xtv.ui.epg

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.components.XtvActionSize
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.XtvLocalFocusMaterial
import com.dortanor.xtv.ui.theme.CinemaVisuals
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvFocusBorder
import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary

/**
 * Wraps AdultPinDialogContent in a platform dialog window and sends every way of leaving it to
 * onDismiss.
 */
@Composable
fun AdultPinDialog(
    isLoading: Boolean,
    errorMessage: String?,
    onConfirm: (pin: String) -> Unit,
    onDismiss: () -> Unit,
    title: String = "Desbloquear contenido"
) {
    // Back is always routed to onDismiss, even while isLoading is true, unlike the Cancel button,
    // which is disabled then.
    BackHandler(enabled = true, onBack = onDismiss)

    // With default dialog properties, pressing back or tapping outside the window raises this
    // dismiss request, which also goes to onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        AdultPinDialogContent(
            isLoading = isLoading,
            errorMessage = errorMessage,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
            title = title
        )
    }
}

/**
 * Lays out the prompt without a window of its own, so it can be used directly or through
 * AdultPinDialog; all PIN editing happens on the pin state below.
 */
@Composable
fun AdultPinDialogContent(
    isLoading: Boolean,
    errorMessage: String?,
    onConfirm: (pin: String) -> Unit,
    onDismiss: () -> Unit,
    title: String = "Desbloquear contenido"
) {
    // The PIN starts empty each time this enters composition and nothing here resets it when
    // errorMessage changes, so a rejected PIN keeps its digits until the user erases them.
    var pin by remember { mutableStateOf("") }
    val initialFocus = remember { FocusRequester() }
    val confirmFocus = remember { FocusRequester() }
    val imeFocus = remember { FocusRequester() }
    // Keying the focus effect on this flag rather than on pin means focus moves only when the PIN
    // crosses the four-digit mark, not on every digit.
    val isPinComplete = pin.length == 4

    // Foco al montar y cuando el PIN queda completo.
    LaunchedEffect(isPinComplete) {
        // Waits one frame so the buttons carrying the focus requesters are composed and attached
        // before requestFocus is called.
        withFrameNanos { }
        // Once the PIN is full every digit button is disabled, so focus goes to OK; when a
        // backspace drops it to three digits, focus returns to key 1. On first composition the PIN
        // is empty, so key 1 gets focus.
        val target = if (pin.length == 4) confirmFocus else initialFocus
        target.requestFocus()
    }

    BoxWithConstraints(
        modifier = Modifier
            .widthIn(max = 480.dp)
            .fillMaxWidth()
    ) {
        // Areas shorter than 600dp get tighter padding and spacing, a compact Cancel button and no
        // extra spacer.
        val isCompact = maxHeight < 600.dp
        // Leaves 24dp of room around the card; for example, a 540dp-high area gives a 516dp cap,
        // and the 1dp floor keeps the cap positive when the area is tiny.
        val scrollableMaxHeight = (maxHeight - 24.dp).coerceAtLeast(1.dp)

        // Modifier order matters: heightIn precedes verticalScroll so the scroll has a bounded
        // height, background and border precede it so they stay fixed while content scrolls, and
        // padding follows it so the padding scrolls with the content.
        Column(
            modifier = Modifier
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown || isLoading) return@onPreviewKeyEvent false
                    // Preview handlers run before the focused child sees the key, so number keys
                    // from a remote or keyboard are handled here and never reach a focused button
                    // or the hidden field. Key-up events, and every key while loading, pass
                    // through untouched.
                    when {
                        // On an empty PIN this leaves it empty, since dropLast(1) of an empty
                        // string is empty.
                        keyEvent.key == Key.Backspace -> {
                            pin = pin.dropLast(1)
                            true
                        }
                        // Enter is left unconsumed so the focused control handles it, such as OK
                        // submitting the PIN or a digit button adding its digit.
                        keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter -> false
                        // A digit is consumed even when the PIN is full, so extra presses are
                        // swallowed rather than passed on; for example, "123" plus 4 gives "1234",
                        // and a further 5 leaves "1234".
                        keyEvent.utf16CodePoint == '0'.code -> { if (pin.length < 4) pin += "0"; true }
                        keyEvent.utf16CodePoint == '1'.code -> { if (pin.length < 4) pin += "1"; true }
                        keyEvent.utf16CodePoint == '2'.code -> { if (pin.length < 4) pin += "2"; true }
                        keyEvent.utf16CodePoint == '3'.code -> { if (pin.length < 4) pin += "3"; true }
                        keyEvent.utf16CodePoint == '4'.code -> { if (pin.length < 4) pin += "4"; true }
                        keyEvent.utf16CodePoint == '5'.code -> { if (pin.length < 4) pin += "5"; true }
                        keyEvent.utf16CodePoint == '6'.code -> { if (pin.length < 4) pin += "6"; true }
                        keyEvent.utf16CodePoint == '7'.code -> { if (pin.length < 4) pin += "7"; true }
                        keyEvent.utf16CodePoint == '8'.code -> { if (pin.length < 4) pin += "8"; true }
                        keyEvent.utf16CodePoint == '9'.code -> { if (pin.length < 4) pin += "9"; true }
                        else -> false
                    }
                }
                .fillMaxWidth()
                .heightIn(max = scrollableMaxHeight)
                .background(XtvSurface, RoundedCornerShape(18.dp))
                .border(1.dp, XtvTextSecondary.copy(alpha = 0.2f), RoundedCornerShape(18.dp))
                .verticalScroll(rememberScrollState())
                .focusGroup()
                .padding(horizontal = 24.dp, vertical = if (isCompact) 16.dp else 24.dp),
            verticalArrangement = Arrangement.spacedBy(if (isCompact) 8.dp else 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "CONTENIDO RESTRINGIDO",
                color = XtvPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp
            )

            Text(
                text = title,
                color = XtvTextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Text(
                text = "Introduce el PIN de 4 dígitos para autorizar el acceso.",
                color = XtvTextSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )

            // Campo oculto que recoge la entrada del teclado (solo admite dígitos).
            Box(
                modifier = Modifier
                    .size(1.dp)
                    .alpha(0f)
            ) {
                // Kept at 1dp and fully transparent so it can take IME text without being seen.
                // Its value mirrors pin, so edits from keys or the keypad show up here too. The
                // IME Done action submits only a full PIN while not loading.
                BasicTextField(
                    value = pin,
                    onValueChange = { input ->
                        if (!isLoading) {
                            // Strips non-digits and then truncates, so pasted "12a345" becomes
                            // "1234".
                            pin = input.filter { it.isDigit() }.take(4)
                        }
                    },
                    modifier = Modifier
                        .focusRequester(imeFocus)
                        .testTag("adultPinInput"),
                    enabled = !isLoading,
                    textStyle = TextStyle(color = Color.Transparent),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (pin.length == 4 && !isLoading) onConfirm(pin)
                        }
                    ),
                    cursorBrush = SolidColor(Color.Transparent)
                )
            }

            // Dígitos visibles
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Draws the four slots from the PIN length alone; the digits themselves are never
                // shown.
                repeat(4) { index ->
                    val filled = index < pin.length
                    // The cursor slot is the first empty one. With "12", slots 0 and 1 show dots,
                    // slot 2 gets the 2dp accent border and slot 3 stays plain. A full PIN has no
                    // cursor slot.
                    val isCursor = index == pin.length
                    Box(
                        modifier = Modifier
                            .size(52.dp, 56.dp)
                            .background(
                                if (filled) XtvBackground else XtvBackground.copy(alpha = 0.6f),
                                RoundedCornerShape(10.dp)
                            )
                            .border(
                                width = if (isCursor) 2.dp else 1.dp,
                                color = when {
                                    isCursor -> XtvPrimary
                                    filled -> XtvTextPrimary.copy(alpha = 0.4f)
                                    else -> XtvTextSecondary.copy(alpha = 0.2f)
                                },
                                shape = RoundedCornerShape(10.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        if (filled) {
                            Text(
                                text = "●",
                                color = XtvTextPrimary,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold
                            )
                        } else {
                            Text(
                                text = "—",
                                color = XtvTextSecondary.copy(alpha = 0.35f),
                                fontSize = 16.sp
                            )
                        }
                    }
                }
            }

            // An error takes precedence over the loading line, so when both are set only the error
            // shows; a blank message counts as none.
            if (!errorMessage.isNullOrBlank()) {
                Text(
                    text = errorMessage,
                    color = Color(0xFFFF5252),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("adultPinError")
                )
            } else if (isLoading) {
                Text(
                    text = "Verificando PIN…",
                    color = XtvPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }

            // Teclado numérico en pantalla.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Key 1 carries initialFocus, the default focus target. Every digit button is
                    // disabled once four digits are entered, and each click checks the length
                    // again before appending.
                    PinKeypadButton(
                        label = "1",
                        enabled = !isLoading && pin.length < 4,
                        modifier = Modifier.focusRequester(initialFocus),
                        onClick = { if (pin.length < 4) pin += "1" }
                    )
                    PinKeypadButton(
                        label = "2",
                        enabled = !isLoading && pin.length < 4,
                        onClick = { if (pin.length < 4) pin += "2" }
                    )
                    PinKeypadButton(
                        label = "3",
                        enabled = !isLoading && pin.length < 4,
                        onClick = { if (pin.length < 4) pin += "3" }
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PinKeypadButton(
                        label = "4",
                        enabled = !isLoading && pin.length < 4,
                        onClick = { if (pin.length < 4) pin += "4" }
                    )
                    PinKeypadButton(
                        label = "5",
                        enabled = !isLoading && pin.length < 4,
                        onClick = { if (pin.length < 4) pin += "5" }
                    )
                    PinKeypadButton(
                        label = "6",
                        enabled = !isLoading && pin.length < 4,
                        onClick = { if (pin.length < 4) pin += "6" }
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PinKeypadButton(
                        label = "7",
                        enabled = !isLoading && pin.length < 4,
                        onClick = { if (pin.length < 4) pin += "7" }
                    )
                    PinKeypadButton(
                        label = "8",
                        enabled = !isLoading && pin.length < 4,
                        onClick = { if (pin.length < 4) pin += "8" }
                    )
                    PinKeypadButton(
                        label = "9",
                        enabled = !isLoading && pin.length < 4,
                        onClick = { if (pin.length < 4) pin += "9" }
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Stays enabled while any digit is entered, so together with OK it is one of
                    // the two keys still usable on a full PIN.
                    PinKeypadButton(
                        label = "⌫",
                        enabled = !isLoading && pin.isNotEmpty(),
                        modifier = Modifier.width(76.dp),
                        onClick = { if (pin.isNotEmpty()) pin = pin.dropLast(1) }
                    )
                    PinKeypadButton(
                        label = "0",
                        enabled = !isLoading && pin.length < 4,
                        onClick = { if (pin.length < 4) pin += "0" }
                    )
                    // OK and the IME Done action both call onConfirm, each only with exactly four
                    // digits while not loading. Highlight tints this key once the PIN is complete,
                    // and confirmFocus lets the focus effect move here at that moment.
                    PinKeypadButton(
                        label = "OK",
                        enabled = !isLoading && pin.length == 4,
                        highlight = pin.length == 4,
                        modifier = Modifier
                            .width(76.dp)
                            .focusRequester(confirmFocus)
                            .testTag("adultPinSubmit"),
                        onClick = {
                            if (pin.length == 4 && !isLoading) onConfirm(pin)
                        }
                    )
                }
            }

            // Adds 4dp on top of the column's 14dp spacing before Cancel on taller areas.
            if (!isCompact) {
                Spacer(modifier = Modifier.height(4.dp))
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Disabled while loading, so in that state the content itself offers no way to
                // close the prompt.
                XtvButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("adultPinCancel"),
                    enabled = !isLoading,
                    style = XtvActionStyle.Quiet,
                    size = if (isCompact) XtvActionSize.Compact else XtvActionSize.Standard
                ) {
                    Text(text = "Cancelar")
                }
            }
        }
    }
}

/**
 * Draws a TV surface button, 64 by 46dp, with a centred label; highlight switches its palette to
 * the primary accent for the confirm key. The caller's modifier is applied first, and the earlier
 * size constraint wins, so the 76dp width given to the backspace and OK keys overrides the 64dp
 * here.
 */
@Composable
fun PinKeypadButton(
    label: String,
    enabled: Boolean = true,
    highlight: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The button keeps its own interaction source so it can read its focus state and choose the
    // label colour, which the surface colours alone do not cover.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    Surface(
        onClick = onClick,
        modifier = modifier
            .size(64.dp, 46.dp)
            .clip(RoundedCornerShape(10.dp)),
        enabled = enabled,
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (highlight) {
                // An unfocused highlighted key gets a 22% primary tint; once focused it becomes
                // solid primary, which is why its focused text turns black below.
                XtvPrimary.copy(alpha = 0.22f)
            } else {
                CinemaVisuals.button
            },
            focusedContainerColor = if (highlight) {
                XtvPrimary
            } else {
                XtvLocalFocusMaterial.fill
            },
            pressedContainerColor = XtvPrimary.copy(alpha = 0.8f),
            disabledContainerColor = CinemaVisuals.button.copy(alpha = 0.35f)
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border(
                border = BorderStroke(
                    1.dp,
                    if (highlight) XtvPrimary.copy(alpha = 0.5f) else Color.White.copy(alpha = 0.1f)
                ),
                shape = RoundedCornerShape(10.dp)
            ),
            focusedBorder = Border(
                border = BorderStroke(2.dp, if (highlight) Color.White else XtvFocusBorder),
                shape = RoundedCornerShape(10.dp)
            )
        ),
        interactionSource = interactionSource
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The cases are checked in order: disabled wins over focus, so a focused but disabled
            // key still shows the dim colour, and a focused highlighted key uses black on the
            // solid primary fill.
            val textColor = when {
                !enabled -> XtvTextSecondary.copy(alpha = 0.35f)
                isFocused -> if (highlight) Color.Black else XtvLocalFocusMaterial.onFill
                highlight -> XtvPrimary
                else -> XtvTextPrimary
            }
            // Labels longer than two characters drop to 14sp; every label used here, "OK"
            // included, is one or two characters, so all of them render at 18sp.
            Text(
                text = label,
                color = textColor,
                fontSize = if (label.length > 2) 14.sp else 18.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
