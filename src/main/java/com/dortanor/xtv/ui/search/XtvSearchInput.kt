/*
 * A single-line search field built for both remote and touch input, where activation happens in
 * two steps. With a D-pad or Enter key, the first full press-and-release focuses the field and
 * raises the soft keyboard, and a second press-and-release submits. Three remembered values drive
 * this: inputFocused (keyboard-ready state), activationInProgress (a press was armed) and
 * activationRequested (a counter whose changes restart the focus effect). Text edits are forwarded
 * to onValueChange through a snapshot flow instead of a value callback.
 */
package com.dortanor.xtv.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp

import com.dortanor.xtv.ui.theme.XtvPrimary
import com.dortanor.xtv.ui.theme.XtvTextPrimary

import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun XtvSearchInput(
    state: TextFieldState,
    onValueChange: (String) -> Unit,
    focusRequester: FocusRequester,
    keyboardRequest: Int,
    onSubmit: () -> Unit,
    onMoveDown: () -> Unit,
    onFocused: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Nombre de una película, serie o canal",
) {
    // Wrapping the callback lets the long-running collector below always call the latest lambda
    // without restarting.
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    val keyboardController = LocalSoftwareKeyboardController.current
    var inputFocused by remember { mutableStateOf(false) }
    var activationInProgress by remember { mutableStateOf(false) }
    var activationRequested by remember { mutableIntStateOf(0) }

    // The flow emits the current text as soon as collection starts, so onValueChange also receives
    // the initial contents, not just later edits.
    LaunchedEffect(state) {
        snapshotFlow { state.text.toString() }
            .distinctUntilChanged()
            .collect { text -> currentOnValueChange.value(text) }
    }

    // Restarts whenever either counter changes, and skips while both are still zero. For example,
    // activationRequested going from 0 to 1 after a first center press focuses the field. Waiting
    // one frame lets the focus change apply before the keyboard is shown.
    LaunchedEffect(keyboardRequest, activationRequested) {
        if (keyboardRequest > 0 || activationRequested > 0) {
            focusRequester.requestFocus()
            inputFocused = true
            withFrameNanos {}
            keyboardController?.show()
        }
    }

    // Clearing both flags means the next center press starts the two-step flow from the beginning
    // again.
    fun submit() {
        inputFocused = false
        activationInProgress = false
        keyboardController?.hide()
        onSubmit()
    }

    // Caps the text at 80 characters. A paste that would produce 85 characters keeps only the
    // first 80.
    val inputTransformation = remember {
        InputTransformation {
            if (length > 80) {
                replace(80, length, "")
            }
        }
    }
    val textStyle = TextStyle(
        color = XtvTextPrimary,
        fontSize = 18.sp,
    )
    val cursorBrush = SolidColor(XtvPrimary)
    // Linking keyboard display to inputFocused stops plain D-pad focus traversal from popping up
    // the keyboard.
    val keyboardOptions = KeyboardOptions(
        imeAction = ImeAction.Search,
        showKeyboardOnFocus = inputFocused,
    )
    val keyboardActions = KeyboardActionHandler { submit() }

    BasicTextField(
        state = state,
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged { focusState ->
                onFocused(focusState.isFocused)
                // Losing focus resets the two-step state, so returning later again needs a first
                // activation.
                if (!focusState.isFocused) {
                    inputFocused = false
                    activationInProgress = false
                }
            }
            .onPreviewKeyEvent { event ->
                val isActivateKey = event.key == Key.DirectionCenter ||
                    event.key == Key.Enter ||
                    event.key == Key.NumPadEnter
                when {
                    // Both down and up events for Down are consumed so the field does not handle
                    // them itself. Leaving the field happens only on KeyDown.
                    event.key == Key.DirectionDown -> {
                        if (event.type == KeyEventType.KeyDown) {
                            inputFocused = false
                            keyboardController?.hide()
                            onMoveDown()
                        }
                        true
                    }
                    // Only a fresh press arms the activation; it fires on key release.
                    isActivateKey && event.type == KeyEventType.KeyDown -> {
                        // Auto-repeat events from a held key do not re-arm, so holding the key
                        // cannot trigger extra activations.
                        if (event.nativeKeyEvent.repeatCount == 0) {
                            activationInProgress = true
                        }
                        true
                    }
                    isActivateKey && event.type == KeyEventType.KeyUp -> {
                        // A release without an armed press is swallowed. On an armed release, the
                        // first one with inputFocused false bumps the counter so the effect
                        // focuses the field and shows the keyboard. A later one with inputFocused
                        // true submits.
                        if (activationInProgress) {
                            activationInProgress = false
                            if (inputFocused) {
                                submit()
                            } else {
                                activationRequested += 1
                            }
                        }
                        true
                    }
                    else -> false
                }
            }
            .pointerInput(Unit) {
                // The Initial pass sees pointer events before the field's own handlers, and since
                // nothing is consumed, the field still handles the tap. Every event that arrives
                // while any pointer is down bumps the counter.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(
                            pass = PointerEventPass.Initial,
                        )
                        if (event.changes.any { it.pressed }) {
                            activationRequested += 1
                        }
                    }
                }
            },
        inputTransformation = inputTransformation,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        onKeyboardAction = keyboardActions,
        lineLimits = TextFieldLineLimits.SingleLine,
        cursorBrush = cursorBrush,
        decorator = TextFieldDecorator { innerTextField ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn in the same Box beneath the inner text field, and only
                // while the text is empty.
                if (state.text.isEmpty()) {
                    BasicText(
                        text = placeholder,
                        style = TextStyle(
                            color = XtvTextPrimary,
                            fontSize = 18.sp,
                        ),
                    )
                }
                innerTextField()
            }
        },
    )
}
