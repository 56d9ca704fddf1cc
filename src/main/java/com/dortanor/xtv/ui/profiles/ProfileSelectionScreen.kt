/*
 * "¿Quién está viendo?": loads the account's profiles (bootstrapping an empty list), shows them as
 * a row of cards with an add card at the end, and activates the chosen one, through the PIN dialog
 * when the profile asks for it. A new profile is created after the Titular's PIN is verified. Every
 * path that ends with an active profile calls onProfileReady; an expired session calls
 * onAuthExpired.
 */
package com.dortanor.xtv.ui.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.profiles.ProfilesRepository
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvError
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ProfileSelectionScreen(
    repository: ProfilesRepository,
    onAuthExpired: () -> Unit,
    onProfileReady: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val profiles = remember { mutableStateOf<List<ProfileDto>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val pinDialogProfile = remember { mutableStateOf<ProfileDto?>(null) }
    val pinErrorMessage = remember { mutableStateOf<String?>(null) }
    val isPinVerifying = remember { mutableStateOf(false) }
    val createOpen = remember { mutableStateOf(false) }
    val createBusy = remember { mutableStateOf(false) }
    val createError = remember { mutableStateOf<String?>(null) }
    val createPinError = remember { mutableStateOf<String?>(null) }
    val pendingCreate = remember { mutableStateOf<Pair<String, NewProfileKind>?>(null) }
    // Bumped by the retry button; each change reloads the list.
    var loadSeq by remember { mutableIntStateOf(0) }
    val initialFocus = remember { FocusRequester() }

    // Both the chosen profile and the default fallback end the selection.
    val onProfileSelected: (ProfileDto) -> Unit = remember(onProfileReady) { { _: ProfileDto -> onProfileReady() } }

    LaunchedEffect(loadSeq) {
        LoadProfilesLambda(repository, onProfileSelected, isLoading, errorMessage, profiles)(this)
    }
    val sessionExpired by repository.sessionExpired.collectAsState()
    LaunchedEffect(sessionExpired) {
        if (sessionExpired) {
            // Lowered first, so a later expiry is seen as a new event.
            repository.clearSessionExpiredFlag()
            onAuthExpired()
        }
    }
    // Focus goes to the first card once the list is shown.
    LaunchedEffect(isLoading.value, profiles.value) {
        if (!isLoading.value && profiles.value.isNotEmpty()) {
            withFrameNanos { }
            runCatching { initialFocus.requestFocus() }
        }
    }
    // Closing the form drops any creation waiting for the PIN and its last error.
    LaunchedEffect(createOpen.value) {
        if (!createOpen.value) {
            pendingCreate.value = null
            createError.value = null
        }
    }

    val createProfileAction = remember {
        ProfileSelectionCreateLambda(
            scope, repository, createError, createOpen, createBusy, profiles, errorMessage, createPinError,
        )
    }
    val listContent = ProfileSelectionLazyListLambda(
        text = "Cargando perfiles…",
        isLoading = isLoading,
        focusRequester = initialFocus,
        onBack = { loadSeq++ },
        scope = scope,
        repository = repository,
        onProfileSelected = onProfileSelected,
        onProfileAction = onProfileSelected,
        profiles = profiles,
        errorMessage = errorMessage,
        pinErrorMessage = pinErrorMessage,
        pinDialogProfile = pinDialogProfile,
        createOpen = createOpen,
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(XtvBackground)
            .padding(horizontal = 56.dp, vertical = 40.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            Text(
                text = "¿Quién está viendo?",
                color = XtvTextPrimary,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "Elige tu perfil para continuar",
                color = XtvTextSecondary,
                fontSize = 18.sp,
            )
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                content = listContent,
            )
            errorMessage.value?.let { message ->
                Text(text = message, color = XtvError, fontSize = 16.sp)
            }
        }
    }

    pinDialogProfile.value?.let { profile ->
        ProfilePinDialog(
            profileName = profile.name,
            isLoading = isPinVerifying.value,
            errorMessage = pinErrorMessage.value,
            onConfirm = { pin ->
                scope.launch {
                    activateProfileWithPin(
                        repository, profile, pin, onProfileSelected, onProfileSelected,
                        isPinVerifying, pinErrorMessage, pinDialogProfile,
                    )
                }
            },
            onDismiss = { pinDialogProfile.value = null },
        )
    }

    if (createOpen.value) {
        val pending = pendingCreate.value
        if (pending == null) {
            ProfileCreateDialog(
                isBusy = createBusy.value,
                errorMessage = createError.value,
                pinWillBeRequested = true,
                onConfirm = { name, kind ->
                    createPinError.value = null
                    pendingCreate.value = name to kind
                },
                onDismiss = { createOpen.value = false },
            )
        } else {
            // Creating a profile needs the Titular's PIN; its grant goes with the request.
            ProfilePinDialog(
                profileName = pending.first,
                isLoading = createBusy.value,
                errorMessage = createPinError.value,
                subtitle = "Escribe el PIN del Titular para crear este perfil.",
                onConfirm = { pin ->
                    scope.launch {
                        verifyPinAndCreateProfile(
                            repository, pin, createProfileAction, pending.first, pending.second,
                            createBusy, createPinError,
                        )
                    }
                },
                onDismiss = { pendingCreate.value = null },
            )
        }
    }
}

/**
 * The selection row: while loading, only the loading text; otherwise one card per profile (the
 * first takes the initial focus), the add card and, when nothing could be loaded, a retry button.
 */
internal fun buildProfileList(
    text: String,
    isLoading: MutableState<Boolean>,
    focusRequester: FocusRequester,
    onBack: () -> Unit,
    scope: CoroutineScope,
    repository: ProfilesRepository,
    onProfileSelected: (ProfileDto) -> Unit,
    onProfileAction: (ProfileDto) -> Unit,
    profiles: MutableState<List<ProfileDto>>,
    errorMessage: MutableState<String?>,
    pinErrorMessage: MutableState<String?>,
    pinDialogProfile: MutableState<ProfileDto?>,
    createOpen: MutableState<Boolean>,
    listScope: LazyListScope,
) {
    if (isLoading.value) {
        listScope.item { Text(text = text, color = XtvTextSecondary, fontSize = 18.sp) }
        return
    }
    val items = profiles.value
    // The PIN dialog matters unless the account is known to have no parental PIN.
    val cardItem = ProfileCardItem(
        items, 0, focusRequester, { repository.pinConfigured != false }, scope, repository,
        onProfileAction, onProfileSelected, pinErrorMessage, pinDialogProfile, errorMessage,
    )
    listScope.items(
        count = items.size,
        key = ProfileItemKey({ _, item -> (item as ProfileDto).id }, items),
        contentType = ProfileItemContentType(items),
    ) { index -> cardItem(this, index) }
    if (items.isEmpty() && errorMessage.value != null) {
        listScope.item {
            XtvButton(onClick = onBack) { Text("Reintentar") }
        }
    } else {
        val createItem = ProfileSelectionCreateItem(errorMessage, createOpen)
        listScope.item { createItem(this) }
    }
}

/**
 * Submits the new-profile form with the Titular's grant. It runs only from the PIN step, so any
 * failure is shown in that dialog; the screen's general error is cleared first.
 */
internal fun onCreateProfile(
    scope: CoroutineScope,
    repository: ProfilesRepository,
    createError: MutableState<String?>,
    createOpen: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    profiles: MutableState<List<ProfileDto>>,
    errorMessage: MutableState<String?>,
    pinErrorMessage: MutableState<String?>,
    name: String,
    kind: NewProfileKind,
    grant: String,
) {
    errorMessage.value = null
    scope.launch {
        createProfileFromForm(
            repository = repository,
            name = name,
            kind = kind,
            grant = grant,
            createBusy = isLoading,
            createError = createError,
            createPinError = pinErrorMessage,
            profiles = profiles,
            createOpen = createOpen,
            pendingCreate = mutableStateOf<Pair<String, NewProfileKind>?>(name to kind),
        )
    }
}
