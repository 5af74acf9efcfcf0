/*
 * Renders a sign-in screen for TV and phone, checks the entered credentials against a remote
 * player API, and keeps an optional stored session in shared preferences. LoginScreen holds all
 * form state in saveable Compose state and passes it to the top-level submitLogin and moveTvFocus
 * helpers. Both submitLogin and the auto-login effect call validateXtreamLogin, which builds the
 * request with buildLoginUrl and reads the reply through readStreamSafely. On success the screen
 * calls onLoginSuccess, and saveLoginLocalState either writes or clears the session that
 * loadSavedSession reads at the next start. Status text doubles as the error channel: its colour
 * and the auto-login retry rule both depend on the exact message strings that validateXtreamLogin
 * returns.
 */
package com.norteno.tv.ui

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norteno.tv.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stops of the vertical background gradient behind the whole screen, listed top to bottom in the
 * order the brush receives them.
 */
private val NortenoBgTop = Color(0xFF030B16)
private val NortenoBgCenter = Color(0xFF07182C)
private val NortenoBgBottom = Color(0xFF020511)

/**
 * Fill of the login panel Surface; the alpha byte at the front leaves it translucent, so the
 * blurred background shapes show through.
 */
private val NortenoPanel = Color(0xCC08162A)
val NortenoPanelSoft = Color(0xAA0B1D34)
private val NortenoBorder = Color(0x775D78FF)

/**
 * Accent colours: the button gradients combine all three, and CinematicBackground uses each one
 * for a single blurred circle.
 */
val NortenoAccent = Color(0xFF19D9FF)
val NortenoAccent2 = Color(0xFF7B4DFF)
private val NortenoAccent3 = Color(0xFF2563FF)

val NortenoText = Color(0xFFF7FAFF)
val NortenoMuted = Color(0xFFAAB8CE)

/**
 * Text field container fills. NortenoField is used when idle, NortenoFieldFocused when the field
 * has input focus, and NortenoTvFocus when only the TV focus index points at it.
 */
private val NortenoField = Color(0x9910213B)
private val NortenoFieldFocused = Color(0xCC112A4A)
val NortenoTvFocus = Color(0xFF173A62)
val NortenoError = Color(0xFFFFA8A8)
val NortenoSuccess = Color(0xFF35E8FF)

/**
 * Preferences file and keys for the stored session. loadSavedSession returns a session only when
 * the remember flag is true and both strings are non-blank.
 */
private const val PREFS_NAME = "norteno_session"
private const val KEY_USERNAME = "username"
private const val KEY_PASSWORD = "password"
private const val KEY_REMEMBER = "remember_password"

/**
 * Indices of the TV focus order, top to bottom. The Down and Up handlers add or subtract one and
 * then clamp, so these values must stay consecutive from FOCUS_USERNAME to FOCUS_LOGIN.
 */
const val FOCUS_USERNAME = 0
const val FOCUS_PASSWORD = 1
const val FOCUS_REMEMBER = 2
const val FOCUS_LOGIN = 3

/**
 * Hosts the whole sign-in flow. onLoginSuccess receives the credentials exactly as validated:
 * trimmed when typed by hand, and as stored when auto-login succeeds.
 */
@Composable
fun LoginScreen(onLoginSuccess: (String, String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    // Evaluated once per composition lifetime. It decides whether the panel handles key events and
    // whether TV highlights are drawn.
    val isTv = remember { context.isTelevisionDevice() }

    val usernameFocusRequester = remember { FocusRequester() }
    val passwordFocusRequester = remember { FocusRequester() }

    // Read from preferences once when the screen enters composition; it seeds the saveable fields
    // and keys the auto-login effect. After recreation it is read again, but restored saveable
    // values take precedence over the initial values it provides.
    val savedSession = remember { loadSavedSession(context) }

    // Each field is kept as a MutableState object, not only as a delegate, so that submitLogin and
    // moveTvFocus can read and write it from outside this function.
    val usernameState = rememberSaveable {
        mutableStateOf(savedSession?.username.orEmpty())
    }
    var username by usernameState
    val passwordState = rememberSaveable {
        mutableStateOf(savedSession?.password.orEmpty())
    }
    var password by passwordState
    val rememberPasswordState = rememberSaveable {
        // A loaded session implies the box was ticked when it was saved, so the checkbox starts
        // ticked.
        mutableStateOf(savedSession != null)
    }
    var rememberPassword by rememberPasswordState
    // Starts with the auto-login text when a session exists, so the first frame already matches
    // what the effect is about to show.
    val statusState = rememberSaveable {
        mutableStateOf(
            if (savedSession != null) {
                "Ingresando automáticamente..."
            } else {
                "Usá el usuario y contraseña de tu cuenta"
            }
        )
    }
    var status by statusState
    val isLoadingState = rememberSaveable {
        mutableStateOf(false)
    }
    var isLoading by isLoadingState
    // Saveable so that a recreated composition, which restarts the effect, restores this as true
    // and does not send the stored credentials again.
    var autoLoginTried by rememberSaveable {
        mutableStateOf(false)
    }
    // Starts on the username field, which matches the initial requestFocus call below.
    val tvFocusIndexState = rememberSaveable {
        mutableIntStateOf(FOCUS_USERNAME)
    }
    var tvFocusIndex by tvFocusIndexState

    // Local wrappers bind this screen's state. The inner calls pass more arguments than the
    // wrappers accept, so they resolve to the top-level functions of the same name rather than to
    // themselves.
    fun moveTvFocus(newIndex: Int) =
        moveTvFocus(usernameFocusRequester, passwordFocusRequester, tvFocusIndexState, newIndex)

    fun submitLogin() = submitLogin(
        scope, usernameState, passwordState, statusState, isLoadingState, context, onLoginSuccess, rememberPasswordState
    )

    // Keyed on Unit, so it runs once per entry into composition and puts input focus on the
    // username field.
    LaunchedEffect(Unit) {
        usernameFocusRequester.requestFocus()
    }

    // Tries the stored credentials once; when the server refuses them, the stored session is dropped.
    LaunchedEffect(savedSession) {
        // The flag is set before the suspend call, so the attempt is marked as made even while the
        // request is still running.
        if (savedSession != null && !autoLoginTried) {
            autoLoginTried = true
            isLoading = true
            status = "Ingresando automáticamente..."

            val result = validateXtreamLogin(
                username = savedSession.username,
                password = savedSession.password
            )

            isLoading = false

            // The two messages compared below must match, character for character, the strings
            // returned by validateXtreamLogin's catch blocks. If they drift apart, a network
            // failure falls into the clearing branch instead.
            if (result.success) {
                status = "Acceso correcto"
                onLoginSuccess(savedSession.username, savedSession.password)
            } else if (result.message == "No se pudo conectar" || result.message == "Tiempo de espera agotado") {
                // The server was not reached, so the stored session stays for the next try.
                status = result.message
            } else {
                // Every other failure, including a wrong-password reply or an "Error HTTP" status,
                // wipes the preferences file and empties the form so the user types fresh
                // credentials.
                clearSavedSession(context)
                username = ""
                password = ""
                rememberPassword = false
                status = "La sesión guardada falló. Ingresá de nuevo."
                usernameFocusRequester.requestFocus()
            }
        }
    }

    // BoxWithConstraints supplies maxHeight, measured inside the orientation padding, for the
    // compact-landscape test below.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        NortenoBgTop,
                        NortenoBgCenter,
                        NortenoBgBottom
                    )
                )
            )
            .padding(
                if (
                    configuration.orientation ==
                    Configuration.ORIENTATION_PORTRAIT
                ) {
                    20.dp
                } else {
                    8.dp
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // For example, a landscape height of 400 dp selects the compact sizes, while 600 dp
        // selects the wide-landscape ones. Portrait never counts as compact.
        val isCompactLandscape = !isPortrait && maxHeight < 520.dp

        // Each when block below picks one value per layout case, always in the same order:
        // portrait, compact landscape, then wide landscape.
        val loginPanelFraction = when {
            isPortrait -> 0.94f
            isCompactLandscape -> 0.54f
            else -> 0.46f
        }

        val logoMaxWidth = when {
            isPortrait -> 300.dp
            isCompactLandscape -> 280.dp
            else -> 430.dp
        }

        val logoMaxHeight = when {
            isPortrait -> 120.dp
            isCompactLandscape -> 62.dp
            else -> 112.dp
        }

        val headerBottomSpacer = when {
            isPortrait -> 10.dp
            isCompactLandscape -> 0.dp
            else -> 4.dp
        }

        val sloganSpacing = when {
            isPortrait -> 22.dp
            isCompactLandscape -> 8.dp
            else -> 18.dp
        }

        // Compact landscape shrinks fields from 62 to 48 dp and the button to 50 dp so the panel
        // fits the shorter height.
        val fieldHeight = if (isCompactLandscape) 48.dp else 62.dp
        val buttonHeight = if (isCompactLandscape) 50.dp else 62.dp
        val panelHorizontalPadding = when {
            isPortrait -> 22.dp
            isCompactLandscape -> 28.dp
            else -> 34.dp
        }
        val panelVerticalPadding = when {
            isPortrait -> 24.dp
            isCompactLandscape -> 16.dp
            else -> 30.dp
        }

        // Drawn first inside the box, so it sits behind the Column that follows.
        CinematicBackground()

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = if (isPortrait) 560.dp else 760.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Takes a fraction of the column width, capped by logoMaxWidth, at a fixed height;
            // ContentScale.Fit keeps the drawable's aspect ratio inside that box.
            Image(
                painter = painterResource(id = R.drawable.norteno_logo),
                contentDescription = "NORTENO Play",
                modifier = Modifier
                    .fillMaxWidth(
                        when {
                            isPortrait -> 0.86f
                            isCompactLandscape -> 0.46f
                            else -> 0.58f
                        }
                    )
                    .widthIn(max = logoMaxWidth)
                    .height(logoMaxHeight),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(headerBottomSpacer))

            Text(
                text = "TV EN VIVO  •  PELÍCULAS  •  SERIES",
                color = NortenoMuted,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = if (isCompactLandscape) {
                    MaterialTheme.typography.bodySmall
                } else {
                    MaterialTheme.typography.bodyMedium
                }
            )

            Spacer(modifier = Modifier.height(sloganSpacing))

            // The panel takes loginPanelFraction of the column width, capped at 650 dp. For
            // example, in portrait with a 500 dp column it is 0.94 × 500 = 470 dp wide.
            Surface(
                modifier = Modifier
                    .fillMaxWidth(loginPanelFraction)
                    .widthIn(max = 650.dp)
                    // D-pad navigation between the form elements on TV devices
                    .onPreviewKeyEvent { event ->
                        if (!isTv || event.type != KeyEventType.KeyUp) {
                            return@onPreviewKeyEvent false
                        }

                        when (event.key) {
                            Key.DirectionDown -> {
                                // At FOCUS_LOGIN (3), Down computes 4, which is clamped back to 3,
                                // so focus stays on the button. Likewise, Up from FOCUS_USERNAME
                                // clamps 0 − 1 to 0.
                                val next = (tvFocusIndex + 1).coerceAtMost(FOCUS_LOGIN)
                                moveTvFocus(next)
                                true
                            }

                            Key.DirectionUp -> {
                                val previous = (tvFocusIndex - 1).coerceAtLeast(FOCUS_USERNAME)
                                moveTvFocus(previous)
                                true
                            }

                            Key.DirectionLeft -> {
                                // Left and Right toggle the checkbox only while it holds the TV
                                // focus. Elsewhere they are not consumed, so a text field still
                                // receives them.
                                if (tvFocusIndex == FOCUS_REMEMBER) {
                                    rememberPassword = !rememberPassword
                                    true
                                } else {
                                    false
                                }
                            }

                            Key.DirectionRight -> {
                                if (tvFocusIndex == FOCUS_REMEMBER) {
                                    rememberPassword = !rememberPassword
                                    true
                                } else {
                                    false
                                }
                            }

                            // Centre or Enter moves from a field to the next control, toggles the
                            // checkbox, or submits from the button. The isLoading check stops a
                            // second request while one is running.
                            Key.Enter,
                            Key.DirectionCenter,
                            Key.NumPadEnter -> {
                                when (tvFocusIndex) {
                                    FOCUS_USERNAME -> {
                                        moveTvFocus(FOCUS_PASSWORD)
                                        true
                                    }

                                    FOCUS_PASSWORD -> {
                                        moveTvFocus(FOCUS_REMEMBER)
                                        true
                                    }

                                    FOCUS_REMEMBER -> {
                                        rememberPassword = !rememberPassword
                                        true
                                    }

                                    FOCUS_LOGIN -> {
                                        if (!isLoading) {
                                            submitLogin()
                                        }
                                        true
                                    }

                                    else -> false
                                }
                            }

                            else -> false
                        }
                    },
                shape = RoundedCornerShape(30.dp),
                color = NortenoPanel,
                shadowElevation = 18.dp
            ) {
                Column(
                    modifier = Modifier.padding(
                        horizontal = panelHorizontalPadding,
                        vertical = panelVerticalPadding
                    ),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Entrada",
                        color = NortenoText,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )

                    Spacer(modifier = Modifier.height(if (isCompactLandscape) 4.dp else 6.dp))

                    Text(
                        text = "Ingresá con tu cuenta activa",
                        color = NortenoMuted,
                        textAlign = TextAlign.Center,
                        style = if (isCompactLandscape) {
                            MaterialTheme.typography.bodySmall
                        } else {
                            MaterialTheme.typography.bodyMedium
                        }
                    )

                    Spacer(modifier = Modifier.height(if (isCompactLandscape) 16.dp else 26.dp))

                    // The focusRequester links this field to moveTvFocus and to the initial focus
                    // effect; isFocusedByTv only changes its colours.
                    PremiumTextField(
                        value = username,
                        onValueChange = { username = it },
                        placeholder = "Usuario",
                        isPassword = false,
                        height = fieldHeight,
                        modifier = Modifier.focusRequester(usernameFocusRequester),
                        isFocusedByTv = isTv && tvFocusIndex == FOCUS_USERNAME
                    )

                    Spacer(modifier = Modifier.height(if (isCompactLandscape) 12.dp else 18.dp))

                    PremiumTextField(
                        value = password,
                        onValueChange = { password = it },
                        placeholder = "Contraseña",
                        isPassword = true,
                        height = fieldHeight,
                        modifier = Modifier.focusRequester(passwordFocusRequester),
                        isFocusedByTv = isTv && tvFocusIndex == FOCUS_PASSWORD
                    )

                    Spacer(modifier = Modifier.height(if (isCompactLandscape) 12.dp else 16.dp))

                    // The remember row has no focus requester, so its TV highlight comes from the
                    // index alone.
                    val rememberFocused = isTv && tvFocusIndex == FOCUS_REMEMBER

                    // A click anywhere on the row toggles the flag, and the checkbox inside also
                    // sets it through onCheckedChange. The flag is read only after a successful
                    // login, in saveLoginLocalState.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(18.dp))
                            .background(
                                if (rememberFocused) {
                                    NortenoTvFocus.copy(alpha = 0.22f)
                                } else {
                                    Color.Transparent
                                }
                            )
                            .border(
                                width = if (rememberFocused) 2.dp else 0.dp,
                                color = if (rememberFocused) {
                                    NortenoTvFocus
                                } else {
                                    Color.Transparent
                                },
                                shape = RoundedCornerShape(18.dp)
                            )
                            .clickable {
                                rememberPassword = !rememberPassword
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = rememberPassword,
                            onCheckedChange = {
                                rememberPassword = it
                            },
                            colors = CheckboxDefaults.colors(
                                checkedColor = NortenoAccent,
                                uncheckedColor = NortenoMuted,
                                checkmarkColor = Color.White
                            )
                        )

                        Spacer(modifier = Modifier.width(4.dp))

                        Text(
                            text = "Recordar contraseña",
                            color = NortenoText,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    Spacer(modifier = Modifier.height(if (isCompactLandscape) 14.dp else 20.dp))

                    // Disabled while a request runs, and onClick checks isLoading again before
                    // calling submitLogin.
                    PremiumLoginButton(
                        text = "Entrar",
                        isLoading = isLoading,
                        isFocusedByTv = isTv && tvFocusIndex == FOCUS_LOGIN,
                        enabled = !isLoading,
                        height = buttonHeight,
                        onClick = {
                            if (!isLoading) {
                                submitLogin()
                            }
                        }
                    )

                    Spacer(modifier = Modifier.height(if (isCompactLandscape) 14.dp else 20.dp))

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Color.White.copy(alpha = 0.10f))
                    )

                    Spacer(modifier = Modifier.height(if (isCompactLandscape) 12.dp else 18.dp))

                    Text(
                        text = status,
                        color = when {
                            // The colour is chosen by substring, and the first match wins.
                            // "Usuario o contraseña incorrectos" matches "incorrect" and gets the
                            // error colour even though it also contains "correcto". "Acceso
                            // correcto" matches only the success test. "Validando acceso..."
                            // matches neither and stays muted.
                            status.contains("incorrect", ignoreCase = true) ||
                                status.contains("Complet", ignoreCase = true) ||
                                status.contains("HTTP", ignoreCase = true) ||
                                status.contains("conectar", ignoreCase = true) ||
                                status.contains("tiempo", ignoreCase = true) ->
                                NortenoError

                            status.contains("correcto", ignoreCase = true) ->
                                NortenoSuccess

                            else -> NortenoMuted
                        },
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = if (isCompactLandscape) {
                            18.sp
                        } else {
                            MaterialTheme.typography.bodyMedium.lineHeight
                        },
                        style = if (isCompactLandscape) {
                            MaterialTheme.typography.bodySmall
                        } else {
                            MaterialTheme.typography.bodyMedium
                        }
                    )
                }
            }

            // Footer pills appear only in wide landscape, where there is vertical room left for
            // them.
            if (!isPortrait && !isCompactLandscape) {
                Spacer(modifier = Modifier.height(22.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    FooterPill("Conexión estable")
                    Spacer(modifier = Modifier.width(14.dp))
                    FooterPill("Acceso rápido")
                    Spacer(modifier = Modifier.width(14.dp))
                    FooterPill("Compatible con TV")
                }
            }
        }
    }
}

/**
 * Credentials read back by loadSavedSession, which builds one only when both strings are
 * non-blank.
 */
private data class SavedSession(val username: String, val password: String)

/** TV when the UI mode is television or the device has the leanback feature. */
fun Context.isTelevisionDevice(): Boolean =
    (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

/**
 * Reports whether the active network advertises internet capability. It returns false when the
 * connectivity service, the active network's capabilities, or the capability itself is missing.
 * The flag describes the network, not the outcome of an actual request.
 */
fun hasInternetConnection(context: Context): Boolean {
    val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Clamps the requested index into the focus range, stores it, and requests real input focus only
 * for the two text fields. The checkbox row and the button have no requester, so for them only the
 * stored index and the drawn highlight change.
 */
fun moveTvFocus(
    usernameFocusRequester: FocusRequester,
    passwordFocusRequester: FocusRequester,
    tvFocusIndex: MutableIntState,
    nextIndex: Int
) {
    // Out-of-range values are clamped, so -1 becomes 0 and 4 becomes 3.
    tvFocusIndex.intValue = nextIndex.coerceIn(FOCUS_USERNAME, FOCUS_LOGIN)

    when (tvFocusIndex.intValue) {
        FOCUS_USERNAME -> usernameFocusRequester.requestFocus()
        FOCUS_PASSWORD -> passwordFocusRequester.requestFocus()
    }
}

/**
 * Checks the input, then sends one login request on scope. The blank check uses the untrimmed
 * values, so whitespace-only input is rejected here. The values actually sent are trimmed, so "
 * ana " becomes "ana". isLoading is set before launching and cleared once a result arrives.
 */
fun submitLogin(
    scope: CoroutineScope,
    username: MutableState<String>,
    password: MutableState<String>,
    status: MutableState<String>,
    isLoading: MutableState<Boolean>,
    context: Context,
    onLoginSuccess: (String, String) -> Unit,
    rememberPassword: MutableState<Boolean>
) {
    if (username.value.isBlank() || password.value.isBlank()) {
        status.value = "Completá usuario y contraseña"
        return
    }

    isLoading.value = true
    status.value = "Validando acceso..."

    // This is the screen's composition scope. If the screen leaves composition, the coroutine is
    // cancelled and nothing after the validateXtreamLogin call runs.
    scope.launch {
        // Read inside the coroutine, so the values used are those present when it starts, just
        // after the blank check.
        val cleanUser = username.value.trim()
        val cleanPass = password.value.trim()

        val result = validateXtreamLogin(
            username = cleanUser,
            password = cleanPass
        )

        // Cleared before branching, so the button is re-enabled on both success and failure.
        isLoading.value = false

        if (result.success) {
            // The session is stored or cleared before control passes to onLoginSuccess, so the
            // preference write is already queued if the callback navigates away. The trimmed
            // values are what gets stored.
            saveLoginLocalState(context, cleanUser, cleanPass, rememberPassword.value)

            status.value = "Acceso correcto"
            onLoginSuccess(cleanUser, cleanPass)
        } else {
            status.value = result.message
        }
    }
}

/** Keeps the session when "remember" is ticked; otherwise drops any stored one. */
fun saveLoginLocalState(context: Context, username: String, password: String, remember: Boolean) {
    // An unticked box clears the whole preferences file, so the username is forgotten as well as
    // the password.
    if (remember) {
        saveSession(
            context = context,
            username = username,
            password = password
        )
    } else {
        clearSavedSession(context)
    }
}

/**
 * Draws three blurred, translucent circles anchored at bottom-left, bottom-right and top-centre. A
 * full-size radial gradient, from a transparent centre to dark edges, is drawn last and darkens
 * the circles near the borders.
 */
@Composable
private fun CinematicBackground() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier
                .size(360.dp)
                .align(Alignment.BottomStart)
                .blur(70.dp)
                .background(NortenoAccent3.copy(alpha = 0.34f), CircleShape)
        )

        Box(
            modifier = Modifier
                .size(420.dp)
                .align(Alignment.BottomEnd)
                .blur(80.dp)
                .background(NortenoAccent2.copy(alpha = 0.36f), CircleShape)
        )

        Box(
            modifier = Modifier
                .size(260.dp)
                .align(Alignment.TopCenter)
                .blur(90.dp)
                .background(NortenoAccent.copy(alpha = 0.12f), CircleShape)
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.28f),
                            Color.Black.copy(alpha = 0.72f)
                        )
                    )
                )
        )
    }
}

/**
 * Single-line outlined field; with isPassword set, it adds a tap target that flips masking. The
 * visibility flag uses plain remember, so it resets to masked when the composition is recreated.
 * isFocusedByTv changes only the unfocused container and border colours; once the field holds real
 * input focus, the focused colours apply instead.
 */
@Composable
fun PremiumTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    isFocusedByTv: Boolean = false,
    height: Dp = 62.dp
) {
    var visible by remember {
        mutableStateOf(false)
    }

    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        placeholder = {
            Text(
                text = placeholder,
                color = NortenoMuted.copy(alpha = 0.80f)
            )
        },
        trailingIcon = if (isPassword) {
            {
                Text(
                    text = if (visible) "🙈" else "👁",
                    modifier = Modifier
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { visible = !visible }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = NortenoMuted
                )
            }
        } else {
            null
        },
        visualTransformation = if (isPassword && !visible) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        singleLine = true,
        shape = RoundedCornerShape(17.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = NortenoText,
            unfocusedTextColor = NortenoText,
            focusedContainerColor = NortenoFieldFocused,
            unfocusedContainerColor = if (isFocusedByTv) {
                NortenoTvFocus
            } else {
                NortenoField
            },
            cursorColor = NortenoAccent,
            focusedBorderColor = NortenoAccent,
            unfocusedBorderColor = if (isFocusedByTv) {
                NortenoAccent
            } else {
                Color.White.copy(alpha = 0.18f)
            }
        )
    )
}

/**
 * A clickable box painted with a gradient. TV focus swaps in a three-stop gradient and a thicker,
 * brighter border, while a disabled button gets a faded two-stop gradient. With isLoading set, a
 * spinner sits before the label.
 */
@Composable
fun PremiumLoginButton(
    text: String,
    isLoading: Boolean,
    isFocusedByTv: Boolean,
    enabled: Boolean,
    height: Dp = 62.dp,
    onClick: () -> Unit
) {
    val gradient = if (isFocusedByTv) {
        Brush.horizontalGradient(
            colors = listOf(
                NortenoAccent,
                NortenoAccent3,
                NortenoAccent2
            )
        )
    } else {
        Brush.horizontalGradient(
            colors = listOf(
                NortenoAccent2,
                NortenoAccent3
            )
        )
    }

    // The indication is null, so there is no ripple: the gradient and border are the only visual
    // feedback. Clicks pass through only while enabled is true.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(18.dp))
            .background(
                if (enabled) {
                    gradient
                } else {
                    Brush.horizontalGradient(
                        colors = listOf(
                            NortenoAccent2.copy(alpha = 0.45f),
                            NortenoAccent3.copy(alpha = 0.45f)
                        )
                    )
                }
            )
            .border(
                width = if (isFocusedByTv) 2.dp else 1.dp,
                color = Color.White.copy(
                    alpha = if (isFocusedByTv) 0.65f else 0.12f
                ),
                shape = RoundedCornerShape(18.dp)
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.5.dp
                )

                Spacer(modifier = Modifier.width(10.dp))
            }

            Text(
                text = text,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

@Composable
private fun FooterPill(text: String) {
    // The 999 dp corner radius is larger than half the pill's height, so both ends render fully
    // rounded.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(999.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = NortenoMuted,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Both values are form-encoded as UTF-8 before going into the query string, so reserved characters
 * cannot split the parameters; for example, "a b&c" becomes "a+b%26c". validateXtreamLogin catches
 * any exception thrown here.
 */
@Throws(UnsupportedEncodingException::class)
fun buildLoginUrl(username: String, password: String): String {
    val encodedUsername =
        URLEncoder.encode(username, "UTF-8")

    val encodedPassword =
        URLEncoder.encode(password, "UTF-8")

    return "http://iptv.example:2095/player_api.php?username=$encodedUsername&password=$encodedPassword"
}

@Throws(IOException::class)
private fun readStreamSafely(stream: InputStream?): String {
    // Returns "" for a null stream, which happens when an error response has no body. Otherwise it
    // reads everything as text in the platform default charset, and use closes the reader and the
    // stream with it.
    if (stream == null) return ""

    return BufferedReader(InputStreamReader(stream)).use { reader ->
        reader.readText()
    }
}

/**
 * Runs the blocking HTTP call on the IO dispatcher and reports failures as a LoginResult instead
 * of throwing. A non-2xx code gives "Error HTTP <code>". A 2xx body containing "user_info", in any
 * case, counts as success, and any other 2xx body is reported as wrong credentials. The body is
 * not parsed beyond that substring test.
 */
suspend fun validateXtreamLogin(
    username: String,
    password: String
): LoginResult =
    withContext(Dispatchers.IO) {
        try {
            val url = URL(
                buildLoginUrl(
                    username = username,
                    password = password
                )
            )

            val connection = url.openConnection() as HttpURLConnection

            connection.apply {
                requestMethod = "GET"
                // Both timeouts are 15000 ms, so a silent server can hold the request for up to 15
                // s to connect, plus 15 s per blocked read, before a SocketTimeoutException.
                connectTimeout = 15000
                readTimeout = 15000
                instanceFollowRedirects = true

                setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Android) AppleWebKit/537.36 Chrome/122.0 Mobile Safari/537.36"
                )

                setRequestProperty(
                    "Connection",
                    "close"
                )
            }

            connection.connect()

            val responseCode = connection.responseCode

            // The body is read from inputStream on success and from errorStream otherwise, because
            // inputStream throws for error codes. disconnect runs in finally whether or not
            // reading fails.
            val responseText = try {
                readStreamSafely(
                    if (responseCode in 200..299) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }
                )
            } finally {
                connection.disconnect()
            }

            // Checked after the read, when the connection is already closed. A 404 returns "Error
            // HTTP 404" without looking at the body.
            if (responseCode !in 200..299) {
                return@withContext LoginResult(
                    success = false,
                    message = "Error HTTP $responseCode"
                )
            }

            if (responseText.contains("user_info", ignoreCase = true)) {
                LoginResult(
                    success = true,
                    message = "Acceso correcto"
                )
            } else {
                LoginResult(
                    success = false,
                    message = "Usuario o contraseña incorrectos"
                )
            }
        } catch (e: SocketTimeoutException) {
            // Timeouts are caught before the general Exception, so they keep their own message.
            // LoginScreen's auto-login keeps the stored session only for this message and for "No
            // se pudo conectar".
            LoginResult(
                success = false,
                message = "Tiempo de espera agotado"
            )
        } catch (e: Exception) {
            // Every other failure maps to "No se pudo conectar", including an unresolvable host, a
            // refused connection or a malformed URL.
            LoginResult(
                success = false,
                message = "No se pudo conectar"
            )
        }
    }

/**
 * Writes both strings and sets the remember flag in one editor. apply writes asynchronously, so
 * the call returns before the data reaches disk.
 */
private fun saveSession(
    context: Context,
    username: String,
    password: String
) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_USERNAME, username)
        .putString(KEY_PASSWORD, password)
        .putBoolean(KEY_REMEMBER, true)
        .apply()
}

/**
 * Missing keys read as null and become "" through orEmpty. A fresh install, a cleared file or a
 * false flag therefore all return null.
 */
private fun loadSavedSession(
    context: Context
): SavedSession? {
    val prefs = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    val remember = prefs.getBoolean(
        KEY_REMEMBER,
        false
    )

    val savedUsername = prefs.getString(
        KEY_USERNAME,
        null
    ).orEmpty()

    val savedPassword = prefs.getString(
        KEY_PASSWORD,
        null
    ).orEmpty()

    return if (remember && savedUsername.isNotBlank() && savedPassword.isNotBlank()) {
        SavedSession(savedUsername, savedPassword)
    } else {
        null
    }
}

/**
 * Clears every key in the session file, including the remember flag, so loadSavedSession returns
 * null afterwards. The change is written asynchronously through apply.
 */
fun clearSavedSession(context: Context) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .clear()
        .apply()
}
