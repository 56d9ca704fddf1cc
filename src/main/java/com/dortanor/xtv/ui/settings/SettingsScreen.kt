/*
 * Builds the TV settings screen: a fixed menu column on the left picks a section, and a list on
 * the right shows that section's rows. Appearance rows save a changed copy of the current
 * experience through XtvExperienceStore, while connection rows read the message, busy and
 * connection flows of ContentRefreshViewModel and call its refresh. System rows and the re-pairing
 * flow go through launchSystemSettings, which reports a failed launch through the shared
 * systemNotice text shown at the bottom of the list. Re-pairing always passes through a
 * confirmation dialog before AuthActivity is started.
 */
package com.dortanor.xtv.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import com.dortanor.xtv.data.repository.ProviderConnectionState
import com.dortanor.xtv.ui.AuthActivity
import com.dortanor.xtv.ui.LocalBackToTopNav
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.XtvNavigationRow
import com.dortanor.xtv.ui.theme.*
import com.dortanor.xtv.ui.theme.LocalXtvAmbientColorAnimation
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val viewModel: ContentRefreshViewModel = hiltViewModel()
    val profilesViewModel: SettingsProfilesViewModel = hiltViewModel()
    val message by viewModel.message.collectAsState()
    val busyState = viewModel.busy.collectAsState()
    val busy by busyState
    val connection by viewModel.connection.collectAsState()
    // Stays false until the "Comprobar acceso" row is pressed, so the last view-model message is
    // hidden at first. Because it uses plain remember, it resets to false whenever the screen
    // leaves composition.
    var accessCheckRequested by remember { mutableStateOf(false) }
    val catalogCheckRequested = remember { mutableStateOf(false) }
    val store = remember(context) { XtvExperienceStore(context) }
    val experience = LocalXtvExperience.current
    val backToTopNavigation = LocalBackToTopNav.current
    // Declared outside key(section), so a notice survives switching sections and appears at the
    // end of whichever section is shown next. Null means nothing is shown.
    val systemNoticeState = remember { mutableStateOf<String?>(null) }
    var systemNotice by systemNoticeState
    // While true, the confirmation dialog is composed and the screen's own back handling is turned
    // off.
    var confirmRepair by remember { mutableStateOf(false) }

    val repairActionFocus = remember { FocusRequester() }
    // Attached to the "No vincular ahora" button so that the dialog opens with the cancelling
    // choice focused.
    val repairConfirmationFocus = remember { FocusRequester() }

    // Disabled while the dialog is open, so back dismisses the dialog through its onDismissRequest
    // instead of leaving the screen.
    BackHandler(enabled = !confirmRepair) { backToTopNavigation() }

    // rememberSaveable keeps the chosen section across activity recreation; the screen first opens
    // on "appearance", not on the first menu entry.
    var section by rememberSaveable { mutableStateOf("appearance") }

    // The first value of each pair must match a branch of the when below. "device" has no branch
    // of its own and is drawn by the else branch. List order sets the order of the menu rows.
    val sections = listOf(
        "profiles" to "Perfiles",
        "appearance" to "Apariencia",
        "system" to "Imagen y sonido",
        "connection" to "Conexión y guía",
        "device" to "Acerca de esta TV"
    )

    val ambient = LocalXtvAmbientColorAnimation.current
    // Tints the theme background toward the ambient color by 12% in dark mode and 2.5% in light
    // mode; for example, a fraction of 0.12 keeps 88% of xtvBackground.
    val settingsBackground = lerp(
        xtvBackground,
        ambient.value,
        if (xtvIsDark) 0.12f else 0.025f
    )

    Row(
        Modifier
            .fillMaxSize()
            .background(settingsBackground)
            .padding(horizontal = 32.dp, vertical = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            Modifier
                .width(214.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            Text(
                "AJUSTES",
                color = xtvPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp
            )
            Text(
                "A tu manera",
                modifier = Modifier.padding(top = 5.dp, bottom = 16.dp),
                color = xtvTextPrimary,
                fontSize = 28.sp,
                style = xtvTypography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            // A row is marked selected only when its key equals the current section; clicking it
            // only changes section, which rebuilds the list through key(section).
            sections.forEach { (key, label) ->
                XtvNavigationRow(
                    label,
                    selected = section == key,
                    onClick = { section = key },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Takes the leftover height of the menu column, pushing the two footer lines to its
            // bottom edge.
            Spacer(Modifier.weight(1f))
            Text("XTV RC392", color = xtvTextSecondary, fontSize = 11.sp)
            Text("Preferencias para esta TV", color = xtvTextSecondary, fontSize = 11.sp)
        }

        // Rebuild the list for each section so it starts from the top.
        key(section) {
            // weight(1f) gives the list all the width left after the 214dp menu and the 28dp gap.
            LazyColumn(
                Modifier.weight(1f).fillMaxHeight(),
                contentPadding = PaddingValues(5.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Any section value without a matching branch, including "device", falls into the
                // else branch.
                when (section) {
                    "appearance" -> {
                        item { SettingsHeading("Apariencia", "Color, formato de reloj y texto") }
                        item {
                            // The row shows the label of the current experience; the click only
                            // saves a new copy, so the shown label changes once an updated
                            // experience reaches LocalXtvExperience.
                            PreferenceAction("Color principal", experience.palette.label, "Dorado o acento azul") {
                                store.save(experience.toggleAccent())
                            }
                        }
                        item {
                            PreferenceAction("Formato de reloj", experience.clockDisplay.label, "12 o 24 horas") {
                                store.save(experience.toggleClock())
                            }
                        }
                        item {
                            PreferenceAction("Ritmo visual", if (experience.reducedMotion) "Reducido" else "Completo", "Seleccionar cuándo se animan las imágenes") {
                                store.set("reduced_motion", !experience.reducedMotion)
                            }
                        }
                        item {
                            PreferenceAction("Tamaño del texto", experience.textSize.label, "Compacto, normal o amplio") {
                                store.save(experience.cycleText())
                            }
                        }
                        item {
                            // Only DARK counts as dark; any other theme mode shows "Apagado", and
                            // pressing the row then saves DARK.
                            val isDark = experience.themeMode == XtvThemeMode.DARK
                            PreferenceAction(
                                title = "Modo oscuro",
                                value = if (isDark) "Encendido" else "Apagado",
                                description = "Reduce el brillo en salas oscuras.",
                                checked = isDark
                            ) {
                                // copy changes only the theme field, so the other appearance
                                // choices in the experience are saved unchanged.
                                store.save(experience.copy(themeMode = if (isDark) XtvThemeMode.LIGHT else XtvThemeMode.DARK))
                            }
                        }
                    }
                    "system" -> {
                        item { SettingsHeading("Imagen y sonido", "Ajustes del televisor y de la app") }
                        item {
                            // This row and "Contraste y brillo" open the same display settings
                            // intent.
                            PreferenceAction("Elegir resolución", "Ajustes de la TV", "Resolución de la pantalla del televisor") {
                                // On success the notice is cleared; if the TV has no such screen,
                                // the notice shows the failure text instead.
                                launchSystemSettings(context, { systemNotice = it }, Intent(Settings.ACTION_DISPLAY_SETTINGS))
                            }
                        }
                        item {
                            PreferenceAction("Contraste y brillo", "Ajustes de la TV", "Se controlan desde la imagen del televisor") {
                                launchSystemSettings(context, { systemNotice = it }, Intent(Settings.ACTION_DISPLAY_SETTINGS))
                            }
                        }
                        item {
                            PreferenceAction("Sonido", "Ajustes de la TV", "Salida de audio del televisor") {
                                launchSystemSettings(context, { systemNotice = it }, Intent(Settings.ACTION_SOUND_SETTINGS))
                            }
                        }
                        item {
                            PreferenceAction("Ajustes avanzados del sistema", "Sistema Android", "Sonido, imagen y salidas conectadas") {
                                launchSystemSettings(context, { systemNotice = it }, Intent(Settings.ACTION_SETTINGS))
                            }
                        }
                    }
                    "connection" -> {
                        item { SettingsHeading("Conexión y guía", "Estado del acceso, comprobación y reconexión") }
                        item {
                            PreferenceAction("Red", "Ajustes de la TV", "Wi-Fi y cable de red") {
                                launchSystemSettings(context, { systemNotice = it }, Intent(Settings.ACTION_WIRELESS_SETTINGS))
                            }
                        }
                        item {
                            PreferenceAction("Fecha y hora", "Ajustes de la TV", "La guía usa la hora del televisor") {
                                launchSystemSettings(context, { systemNotice = it }, Intent(Settings.ACTION_DATE_SETTINGS))
                            }
                        }
                        item { SettingsHeading("Conexión", "Comprobar el estado del acceso") }
                        item {
                            // The when is used as a value, so it must cover every
                            // ProviderConnectionState; a new state fails to compile until a label
                            // is added here.
                            PreferenceAction(
                                "Conexión",
                                when (connection.phase) {
                                    ProviderConnectionState.Phase.Connected -> "Conectada"
                                    ProviderConnectionState.Phase.VerificationRequired -> "Requiere comprobación"
                                    ProviderConnectionState.Phase.Offline -> "Sin conexión"
                                    ProviderConnectionState.Phase.Authentication -> "Comprobando acceso"
                                    ProviderConnectionState.Phase.Loading -> "Conectando"
                                    ProviderConnectionState.Phase.SetupRequired -> "Por vincular"
                                },
                                "Actualizar programas y novedades"
                            ) {
                                // Refreshes without setting accessCheckRequested, so pressing this
                                // row does not reveal the "Último mensaje" row.
                                viewModel.refresh()
                            }
                        }
                        item {
                            // The value reads "Comprobando" while the view model reports busy and
                            // switches back when busy turns false.
                            PreferenceAction("Comprobar acceso", if (busy) "Comprobando" else "Probar la conexión actual", "Importa canales, películas, series y guía") {
                                // Set before refresh so the message row is added to the list in
                                // the same section and then tracks later message updates.
                                accessCheckRequested = true
                                viewModel.refresh()
                            }
                        }
                        item { CatalogCheckItem(viewModel, busyState, catalogCheckRequested) }
                        // This condition runs inside the LazyColumn builder, so the list gains or
                        // loses this item as either request flag changes.
                        if (accessCheckRequested || catalogCheckRequested.value) {
                            item { SettingsInfo("Último mensaje", message) }
                        }
                        item { SettingsInfo("Modo de acceso", "Vinculado por código") }
                    }
                    "profiles" -> {
                        item { SettingsHeading("Perfiles", "Esta versión usa un perfil local para esta TV") }
                        item { PreferenceAction("Cambiar perfil", "Elegir", "Vuelve a la pantalla de perfiles") { profilesViewModel.changeProfile() } }
                    }
                    else -> {
                        item { SettingsHeading("Acerca de esta TV", "Versión e información de soporte") }
                        item { SettingsInfo("Versión", "RC392") }
                        item { SettingsInfo("Plataforma", "Google TV") }
                        item {
                            PreferenceAction("Versión instalada", "Consultar", "Versión de la app en esta TV") {
                                // Runs in the screen's coroutine scope, so the lookup is cancelled
                                // if the screen leaves composition.
                                scope.launch {
                                    // runCatching turns a failed package lookup into null instead
                                    // of an exception.
                                    val version = runCatching {
                                        context.packageManager.getPackageInfo(context.packageName, 0).versionName
                                    }.getOrNull()
                                    // Both a failed lookup and a null versionName fall through to
                                    // the "No se pudo leer la versión." text.
                                    systemNotice = version?.let { "Versión instalada: $it" }
                                        ?: "No se pudo leer la versión."
                                }
                            }
                        }
                        item { SettingsInfo("Reproductor", "Internet Player") }
                        item {
                            PreferenceAction("Abrir ajustes de Android", "Sonido, imagen y aplicaciones", "Diagnóstico avanzado") {
                                launchSystemSettings(context, { systemNotice = it }, Intent(Settings.ACTION_SETTINGS))
                            }
                        }
                        item { UpdatesCheckItem(scope, context, systemNoticeState) }
                        item {
                            PreferenceAction(
                                "Vincular esta TV de nuevo",
                                "Usar un código nuevo",
                                "Se pedirá confirmación para no borrar el acceso por descuido",
                                modifier = Modifier.focusRequester(repairActionFocus)
                            ) {
                                // Only opens the confirmation dialog; pairing starts from the
                                // dialog's second button.
                                confirmRepair = true
                            }
                        }
                    }
                }
                // Added after the section's items, so the notice is always the last entry of the
                // list.
                systemNotice?.let {
                    item { Text(it, color = xtvTextSecondary, modifier = Modifier.padding(18.dp)) }
                }
            }
        }
    }


    if (confirmRepair) {
        // Tapping outside the dialog or pressing back closes it without starting pairing.
        Dialog(onDismissRequest = { confirmRepair = false }) {
            // Runs once each time the dialog enters composition. runCatching keeps a focus request
            // made before the button is attached from throwing.
            LaunchedEffect(Unit) { runCatching { repairConfirmationFocus.requestFocus() } }
            Column(
                Modifier
                    .widthIn(max = 540.dp)
                    .background(xtvSurface, RoundedCornerShape(20.dp))
                    .padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                Text(
                    "Vincular esta TV de nuevo",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = xtvTextPrimary
                )
                Text(
                    "Se abrirá la activación para solicitar un código nuevo. Continúa cuando tu proveedor te lo indique.",
                    fontSize = 15.sp,
                    color = xtvTextSecondary
                )
                // The cancelling button comes first and receives initial focus, so an accidental
                // confirm press does not start pairing.
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    XtvButton(
                        onClick = { confirmRepair = false },
                        modifier = Modifier.focusRequester(repairConfirmationFocus)
                    ) {
                        Text("No vincular ahora")
                    }
                    XtvButton(
                        onClick = {
                            confirmRepair = false
                            launchSystemSettings(
                                context,
                                { systemNotice = it },
                                Intent(context, AuthActivity::class.java)
                                    .putExtra("force_pairing", true)
                            )
                        },
                        style = XtvActionStyle.Quiet
                    ) {
                        Text("Vincular ahora")
                    }
                }
            }
        }
    }
}

/**
 * Section title with a smaller subtitle below it. It has no click handler, so D-pad focus passes
 * over it.
 */
@Composable
private fun SettingsHeading(title: String, subtitle: String) {
    Column(
        Modifier.padding(top = 4.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(
            title,
            color = xtvTextPrimary,
            fontSize = 21.sp,
            style = xtvTypography.titleLarge,
            fontWeight = FontWeight.SemiBold
        )
        Text(subtitle, color = xtvTextSecondary, fontSize = 13.sp)
    }
}

/**
 * Full-width quiet button for one setting, with the title and description on the left and the
 * current value on the right. When checked is non-null, a small switch is also drawn; when it is
 * null, the row shows the value alone.
 */
@Composable
internal fun PreferenceAction(
    title: String,
    value: String,
    description: String,
    modifier: Modifier = Modifier,
    checked: Boolean? = null,
    onClick: () -> Unit
) {
    // A faint divider color derived from the secondary text color at 13% opacity.
    val rowDivider = xtvTextSecondary.copy(alpha = 0.13f)
    XtvButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .drawBehind {
                // The divider is drawn along the bottom edge and inset 20dp from both sides. At a
                // density of 2, for example, a 600px-wide row gets a line from x=40 to x=560 at
                // y=height.
                val stroke = 1.dp.toPx()
                val inset = 20.dp.toPx()
                drawLine(
                    color = rowDivider,
                    start = Offset(inset, size.height),
                    end = Offset(size.width - inset, size.height),
                    strokeWidth = stroke
                )
            }
            .semantics { stateDescription = value },
        style = XtvActionStyle.Quiet,
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp)
    ) {
        // weight(1f) gives the title column all the width the value and switch do not use, keeping
        // the value pinned to the right.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The description is capped at two lines so long text cannot stretch the row beyond
            // that height.
            Text(
                description,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 18.sp,
                maxLines = 2
            )
        }
        Spacer(Modifier.width(20.dp))
        // The value stays on one line; with the weighted column beside it, a long value takes
        // space from the title column, not from the row height.
        Text(
            value,
            fontSize = 13.sp,
            maxLines = 1
        )
        // Only boolean settings pass checked; the switch is then drawn after the value text.
        checked?.let { isOn ->
            Spacer(Modifier.width(12.dp))
            // The switch takes the content color in effect at this point, so it matches the row's
            // text color instead of a fixed theme color.
            val controlColor = LocalContentColor.current
            // The track is 32×18dp, and 3dp padding leaves a 26×12dp inner area. The 12dp thumb
            // therefore moves 14dp between its off and on positions.
            Box(
                Modifier
                    .width(32.dp)
                    .height(18.dp)
                    .background(
                        controlColor.copy(alpha = if (isOn) 0.30f else 0.12f),
                        RoundedCornerShape(9.dp)
                    )
                    .padding(3.dp)
            ) {
                Box(
                    Modifier
                        .size(12.dp)
                        .align(
                            if (isOn) Alignment.CenterEnd else Alignment.CenterStart
                        )
                        .background(
                            controlColor.copy(alpha = if (isOn) 1f else 0.55f),
                            RoundedCornerShape(6.dp)
                        )
                )
            }
        }
    }
}

/**
 * Read-only label–value pair. The label sits at the left and the value at the right, and the row
 * has no click handler, so it cannot take focus.
 */
@Composable
private fun SettingsInfo(
    label: String,
    value: String
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = xtvTextSecondary)
        Text(value, color = xtvTextPrimary, fontWeight = FontWeight.SemiBold)
    }
}

// Opens a system screen and reports to the user when the TV cannot show it.
internal fun launchSystemSettings(
    context: Context,
    setNotice: (String?) -> Unit,
    intent: Intent
) = try {
    // Also used for the app's own AuthActivity intent, not only for system screens.
    context.startActivity(intent)
    // Clearing the notice on success removes an older failure text from the list.
    setNotice(null)
} catch (_: ActivityNotFoundException) {
    // Thrown when no installed activity can handle the intent, for example a settings screen this
    // TV does not provide.
    setNotice("Esta TV no ofrece esa opción del sistema.")
} catch (_: SecurityException) {
    // Thrown when the system refuses to let this app start the target activity.
    setNotice("El sistema no permite abrir esa opción en esta TV.")
}
