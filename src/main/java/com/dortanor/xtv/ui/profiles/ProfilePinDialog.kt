/*
 * Shows a four-digit PIN prompt for a protected profile, built for TV remotes, hardware keys and
 * the soft keyboard. ProfilePinDialog puts ProfilePinDialogContent inside a Dialog and sends back
 * presses to onDismiss. The content holds the only PIN state, a digit string capped at four
 * characters. Three input paths edit it: key events caught on the outer column, a hidden numeric
 * text field, and an on-screen keypad of ProfilePinKeypadButton. Focus moves between the "1" key
 * and the OK key depending on whether the PIN is complete. onConfirm gets the PIN only when it has
 * four digits and isLoading is false, and the caller's isLoading and errorMessage drive the status
 * line and disable input.
 */
package com.dortanor.xtv.ui.profiles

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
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
import com.dortanor.xtv.ui.theme.xtvBackground
import com.dortanor.xtv.ui.theme.xtvFocusBorder
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary

/**
 * Modal entry point. It adds only back handling and the Dialog window around the content, and
 * passes every argument through unchanged.
 */
@Composable
fun ProfilePinDialog(
    profileName: String,
    isLoading: Boolean,
    errorMessage: String?,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    subtitle: String? = null,
) {
    // Back always calls onDismiss, even while isLoading is true, although the Cancel button is
    // disabled then.
    BackHandler(enabled = true) { onDismiss() }

    // Dismiss requests from the Dialog window also go to onDismiss, so the caller is told of every
    // way the dialog can close.
    Dialog(onDismissRequest = onDismiss) {
        ProfilePinDialogContent(
            profileName = profileName,
            isLoading = isLoading,
            errorMessage = errorMessage,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
            subtitle = subtitle,
        )
    }
}

/**
 * Draws the dialog body without a window, so it can also be hosted inline. The typed digits live
 * in remembered local state, so the caller sees them only through onConfirm, and they reset only
 * when this composable leaves composition.
 */
@Composable
fun ProfilePinDialogContent(
    profileName: String,
    isLoading: Boolean,
    errorMessage: String?,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    subtitle: String? = null,
) {
    // Single state holder
    var digits by remember { mutableStateOf("") }

    // Attached to the "1" key; it receives focus whenever fewer than four digits are entered.
    val initialFocus = remember { FocusRequester() }
    // Attached to the OK key; it receives focus once the PIN reaches four digits.
    val confirmFocus = remember { FocusRequester() }
    // Attached to the hidden text field that carries soft-keyboard input.
    val imeFocus = remember { FocusRequester() }

    // The key is a Boolean, so the effect restarts only when the PIN crosses the four-digit mark,
    // not on every digit. Typing the 1st to 3rd digits keeps the key false. The 4th flips it to
    // true and focus goes to OK. A backspace from 4 to 3 flips it back, and focus returns to "1".
    // On first composition the key is false, so "1" gets initial focus.
    LaunchedEffect(digits.length == 4) {
        // Waits one frame so the target keys are placed, and OK is recomposed as enabled, before
        // focus is requested; asking earlier can fail.
        withFrameNanos { }

        // Digit keys turn disabled at four digits, so focus has to leave them for OK instead of
        // staying on a disabled key.
        if (digits.length != 4) {
            initialFocus.requestFocus()
        } else {
            confirmFocus.requestFocus()
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .widthIn(max = 480.dp)
            .fillMaxWidth(),
    ) {
        // Heights under 600dp switch to compact mode, which tightens padding, spacing and the
        // Cancel button size.
        val compact = maxHeight < 600.dp
        // Keeps a 24dp margin from the available height, for example 500dp gives 476dp. The floor
        // of 1dp stops the cap from reaching zero or going negative when the space is 24dp or
        // less.
        val maxDialogHeight = (maxHeight - 24.dp).coerceAtLeast(1.dp)

        // Shared enabled flag for the ten digit keys: false while loading or once four digits
        // exist.
        val canType = !isLoading && digits.length < 4

        // The preview handler runs before focused children see the key, so number keys on a remote
        // edit the PIN whichever button has focus. heightIn comes before verticalScroll to cap the
        // viewport. Padding comes after the scroll, so it scrolls with the content.
        Column(
            modifier = Modifier
                .onPreviewKeyEvent { event ->
                    // Hardware digit and backspace keys edit the PIN directly
                    if (isLoading || event.type != KeyEventType.KeyDown) {
                        // Key-up events and everything during loading are passed on, so D-pad
                        // navigation and clicks still reach the keypad.
                        false
                    } else if (event.key == Key.Backspace) {
                        // Backspace is consumed even on an empty PIN, so it never reaches the
                        // hidden field or other handlers.
                        if (digits.isNotEmpty()) {
                            digits = digits.dropLast(1)
                        }
                        true
                    } else {
                        // Keys with no printable character, such as D-pad arrows, map to a
                        // non-digit char and fall through to the last branch. isDigit also accepts
                        // non-ASCII decimal digits.
                        val typed = event.utf16CodePoint.toChar()
                        if (typed.isDigit()) {
                            if (digits.length < 4) {
                                // A fifth digit is consumed but dropped, keeping the four-digit
                                // cap.
                                digits += typed
                            }
                            // Consuming the digit here stops the hidden text field from also
                            // receiving it, so one press never adds two digits.
                            true
                        } else {
                            false
                        }
                    }
                }
                .fillMaxWidth()
                .heightIn(max = maxDialogHeight)
                .background(xtvSurface, RoundedCornerShape(18.dp))
                .border(
                    width = 1.dp,
                    color = xtvTextSecondary.copy(alpha = 0.20F),
                    shape = RoundedCornerShape(18.dp),
                )
                .verticalScroll(rememberScrollState())
                .focusGroup()
                .padding(
                    horizontal = 24.dp,
                    vertical = if (compact) 16.dp else 24.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "PERFIL PROTEGIDO",
                color = xtvPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp,
            )

            Text(
                text = "Introduce el PIN de $profileName",
                color = xtvTextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )

            // A null subtitle falls back to the standard four-digit instruction.
            Text(
                text = subtitle ?: "Introduce el PIN de 4 dígitos para acceder al perfil.",
                color = xtvTextSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            // Invisible text field that takes numeric IME input.
            Box(modifier = Modifier.size(1.dp).alpha(0f)) {
                // The 1dp, fully transparent box keeps the field in layout and focusable, so the
                // soft keyboard can feed it. Its value is the same digits state used by the
                // keypad.
                BasicTextField(
                    value = digits,
                    onValueChange = { incoming ->
                        if (!isLoading) {
                            // Non-digits are stripped before the cap: pasting "12a345" gives
                            // "1234". While loading the change is ignored, and the field snaps
                            // back to the current digits.
                            digits = incoming.filter(Char::isDigit).take(4)
                        }
                    },
                    modifier = Modifier.focusRequester(imeFocus),
                    textStyle = TextStyle(color = Color.Transparent),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (digits.length == 4 && !isLoading) {
                                // The keyboard's Done action submits only a complete PIN, under
                                // the same rule as the OK key.
                                onConfirm(digits)
                            }
                        },
                    ),
                    cursorBrush = SolidColor(Color.Transparent),
                )
            }

            // PIN cells
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each cell derives its look from the PIN length alone. With 2 digits, cells 0 and
                // 1 are filled, cell 2 is active and cell 3 is empty. With 4 digits no cell is
                // active.
                repeat(4) { idx ->
                    val filled = idx < digits.length
                    val active = idx == digits.length

                    Box(
                        modifier = Modifier
                            .size(52.dp, 56.dp)
                            .background(
                                if (filled) {
                                    xtvBackground
                                } else {
                                    xtvBackground.copy(alpha = 0.60F)
                                },
                                RoundedCornerShape(10.dp),
                            )
                            .border(
                                width = if (active) 2.dp else 1.dp,
                                color = when {
                                    active -> xtvPrimary
                                    filled -> xtvTextPrimary.copy(alpha = 0.40F)
                                    else -> xtvTextSecondary.copy(alpha = 0.20F)
                                },
                                shape = RoundedCornerShape(10.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Filled cells show a bullet and never the digit itself.
                        if (filled) {
                            Text(
                                "●",
                                color = xtvTextPrimary,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        } else {
                            Text(
                                "—",
                                color = xtvTextSecondary.copy(alpha = 0.35F),
                                fontSize = 16.sp,
                            )
                        }
                    }
                }
            }

            // Status line
            when {
                // A non-blank error takes precedence over the loading text; a blank or null error
                // counts as none.
                !errorMessage.isNullOrBlank() -> {
                    Text(
                        text = errorMessage,
                        color = Color(0xFFFF5252),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // The loading line appears only when there is no error to show.
                isLoading -> {
                    Text(
                        text = "Verificando acceso…",
                        color = xtvPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // Keypad laid out in phone order, with 0 between backspace and OK on the last row.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The "1" key carries initialFocus, the target of the effect above while the
                    // PIN is incomplete. Each digit onClick checks the length cap again on its
                    // own, separate from enabled.
                    ProfilePinKeypadButton(
                        label = "1",
                        enabled = canType,
                        modifier = Modifier.focusRequester(initialFocus),
                        onClick = { if (digits.length < 4) digits = digits + "1" },
                    )
                    ProfilePinKeypadButton(
                        label = "2",
                        enabled = canType,
                        onClick = { if (digits.length < 4) digits = digits + "2" },
                    )
                    ProfilePinKeypadButton(
                        label = "3",
                        enabled = canType,
                        onClick = { if (digits.length < 4) digits = digits + "3" },
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ProfilePinKeypadButton(
                        label = "4",
                        enabled = canType,
                        onClick = { if (digits.length < 4) digits = digits + "4" },
                    )
                    ProfilePinKeypadButton(
                        label = "5",
                        enabled = canType,
                        onClick = { if (digits.length < 4) digits = digits + "5" },
                    )
                    ProfilePinKeypadButton(
                        label = "6",
                        enabled = canType,
                        onClick = { if (digits.length < 4) digits = digits + "6" },
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ProfilePinKeypadButton(
                        label = "7",
                        enabled = canType,
                        onClick = { if (digits.length < 4) digits = digits + "7" },
                    )
                    ProfilePinKeypadButton(
                        label = "8",
                        enabled = canType,
                        onClick = { if (digits.length < 4) digits = digits + "8" },
                    )
                    ProfilePinKeypadButton(
                        label = "9",
                        enabled = canType,
                        onClick = { if (digits.length < 4) digits = digits + "9" },
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Backspace is wider, 76dp like OK, and enabled only when there is a digit to
                    // delete and no check is running.
                    ProfilePinKeypadButton(
                        label = "⌫",
                        enabled = !isLoading && digits.isNotEmpty(),
                        modifier = Modifier.width(76.dp),
                        onClick = {
                            if (digits.isNotEmpty()) {
                                digits = digits.dropLast(1)
                            }
                        },
                    )
                    ProfilePinKeypadButton(
                        label = "0",
                        enabled = canType,
                        onClick = { if (digits.length < 4) digits = digits + "0" },
                    )
                    // OK is enabled and highlighted only at exactly four digits, and holds
                    // confirmFocus so the effect can move focus here.
                    ProfilePinKeypadButton(
                        label = "OK",
                        enabled = !isLoading && digits.length == 4,
                        highlight = digits.length == 4,
                        modifier = Modifier
                            .width(76.dp)
                            .focusRequester(confirmFocus),
                        onClick = {
                            if (digits.length == 4 && !isLoading) {
                                // The length and loading check is repeated in the handler, so
                                // onConfirm never gets a partial PIN.
                                onConfirm(digits)
                            }
                        },
                    )
                }
            }

            // The extra 4dp adds to the column's 14dp spacing only in the roomier layout.
            if (!compact) Spacer(Modifier.height(4.dp))

            // Cancel
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel is disabled while a check runs, though back still dismisses.
                XtvButton(
                    onClick = onDismiss,
                    enabled = !isLoading,
                    style = XtvActionStyle.Quiet,
                    size = if (compact) {
                        XtvActionSize.Compact
                    } else {
                        XtvActionSize.Standard
                    },
                ) {
                    Text("Cancelar")
                }
            }
        }
    }
}

/**
 * A single keypad key whose look depends on enabled, highlight and its own focus state. The
 * caller's modifier comes first in the chain, so a width set there, such as 76dp for backspace and
 * OK, overrides the default 64dp width.
 */
@Composable
fun ProfilePinKeypadButton(
    label: String,
    enabled: Boolean = true,
    highlight: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // The button owns its interaction source so the label color below can follow focus.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()

    Surface(
        onClick = onClick,
        modifier = modifier
            .size(64.dp, 46.dp)
            .clip(shape),
        enabled = enabled,
        shape = ClickableSurfaceDefaults.shape(
            shape = RoundedCornerShape(10.dp),
        ),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (highlight) {
                xtvPrimary.copy(alpha = 0.22F)
            } else {
                CinemaVisuals.button
            },
            focusedContainerColor = if (highlight) {
                xtvPrimary
            } else {
                XtvLocalFocusMaterial.fill
            },
            pressedContainerColor = xtvPrimary.copy(alpha = 0.80F),
            disabledContainerColor = CinemaVisuals.button.copy(alpha = 0.35F),
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border(
                border = BorderStroke(
                    1.dp,
                    if (highlight) {
                        xtvPrimary.copy(alpha = 0.50F)
                    } else {
                        Color.White.copy(alpha = 0.10F)
                    },
                ),
                shape = RoundedCornerShape(10.dp),
            ),
            focusedBorder = Border(
                border = BorderStroke(
                    2.dp,
                    if (highlight) Color.White else xtvFocusBorder,
                ),
                shape = RoundedCornerShape(10.dp),
            ),
        ),
        interactionSource = interactionSource,
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Color rules are checked in order: disabled wins, then focused with highlight gives
            // black on the primary fill, then plain focus, then highlight. Labels longer than two
            // characters drop to 14sp. "OK", "⌫" and the digits all stay at 18sp.
            Text(
                text = label,
                color = when {
                    !enabled -> xtvTextSecondary.copy(alpha = 0.35F)
                    focused && highlight -> Color.Black
                    focused -> XtvLocalFocusMaterial.onFill
                    highlight -> xtvPrimary
                    else -> xtvTextPrimary
                },
                fontSize = if (label.length > 2) 14.sp else 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
