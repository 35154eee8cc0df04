/*
 * Controls access to MainActivity with an access code. The trimmed input is first hashed and
 * compared with a stored SHA-256 digest for an immediate local grant. Otherwise it is normalized,
 * checked against a pattern, and looked up remotely on a background thread by requesting a
 * per-code text file. The HTTP status becomes an AuthResult, which the UI thread shows as a
 * coloured message; on GRANTED it also saves the code to private preferences and opens the main
 * screen. The saved code is put back into the field on each onCreate, and system bars are hidden
 * in both onCreate and onResume.
 */
package com.priratra.arcadastral

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

/**
 * Access code screen shown before the main screen.
 */
class LoginActivity : AppCompatActivity() {
    companion object {
        private const val PREFS_NAME = "nr_mapper_auth"
        private const val KEY_SAVED_ACCESS_CODE = "saved_access_code"
        /**
         * Lowercase hex digest, compared case-insensitively with the hash of the trimmed input in
         * authenticate().
         */
        private const val GOD_MODE_SHA256 = "ee29fcba0e22ed85b408e602c5bd3721b00d1c03fee31205dc4813d63b14a72a"
        private const val GET_CODE_URL = "https://codes-portal.example/acode.php"
        private const val AUTH_BASE_URL = "https://www.codes-portal.example/appscode/"
        /**
         * Allows 1 to 80 letters, digits, dots, underscores or hyphens; authenticate() separately
         * rejects "..", so "a..b" fails even though it matches.
         */
        private val ACCESS_CODE_PATTERN = Regex("^[A-Za-z0-9._-]{1,80}$")
    }

    private enum class AuthResult {
        GRANTED,
        DENIED,
        NETWORK_ERROR,
        SERVER_ERROR
    }

    private lateinit var accessCodeInput: EditText
    private lateinit var authenticateButton: Button
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Repeated in onResume so the bars are hidden again each time the screen returns to the
        // foreground.
        hideSystemNavigation()
        setContentView(R.layout.activity_login)

        accessCodeInput = findViewById(R.id.accessCodeInput)
        authenticateButton = findViewById(R.id.authenticateButton)
        statusText = findViewById(R.id.loginStatusText)
        val getCodeLink = findViewById<TextView>(R.id.getCodeLink)

        // Must come after the view lookups, because it writes into accessCodeInput.
        restoreSavedAccessCode()

        authenticateButton.setOnClickListener {
            authenticate()
        }

        getCodeLink.setOnClickListener {
            openGetCodePage()
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemNavigation()
    }

    private fun openGetCodePage() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(GET_CODE_URL))
        startActivity(intent)
    }

    private fun authenticate() {
        var code = accessCodeInput.text.toString().trim()

        // The code is already trimmed, so input made only of spaces stops here.
        if (code.isBlank()) {
            setStatus("ENTER YOUR CODE", false)
            return
        }

        // Local master shortcut. The raw master code is never shipped inside the APK;
        // only its SHA-256 hash is used for local recognition.
        if (sha256(code).equals(GOD_MODE_SHA256, true)) {
            setStatus("ACCESS GRANTED", true)
            // This path skips the pattern check, the network call and saveAccessCode, so nothing
            // is stored.
            openMain()
            return
        }

        // Defensive cleanup: if the user pastes a downloaded file name, still
        // validate the code portion and strip the extension from the visible
        // input field.
        if (code.lowercase(Locale.US).endsWith(".txt")) {
            // Example: "ABC123.TXT" becomes "ABC123", because the suffix test runs on a lowercased
            // copy.
            code = code.dropLast(4)
            accessCodeInput.setText(code)
            accessCodeInput.setSelection(code.length)
        }

        // The ".." check matters because the code becomes a path segment of the request URL in
        // checkRemoteAccessCode().
        if (!ACCESS_CODE_PATTERN.matches(code) || code.contains("..")) {
            setStatus("INVALID ACCESS CODE", false)
            return
        }

        // Keeps the button and field disabled until the worker reports back, so a second tap
        // cannot start another request.
        setLoginBusy(true)
        setStatus("AUTHENTICATING…", null)

        // Android does not allow network I/O on the main thread, and views may only be touched
        // there, hence the thread plus runOnUiThread.
        Thread {
            val result = checkRemoteAccessCode(code)
            runOnUiThread {
                setLoginBusy(false)
                when (result) {
                    AuthResult.GRANTED -> {
                        // Only the remote path stores the code, and it stores the stripped form,
                        // e.g. "ABC123" rather than "ABC123.txt".
                        saveAccessCode(code)
                        setStatus("ACCESS GRANTED", true)
                        openMain()
                    }
                    AuthResult.DENIED -> setStatus("ACCESS CODE NOT FOUND", false)
                    AuthResult.NETWORK_ERROR -> setStatus("NETWORK ERROR • CHECK INTERNET CONNECTION", false)
                    AuthResult.SERVER_ERROR -> setStatus("AUTHENTICATION SERVER UNAVAILABLE", false)
                }
            }
        }.start()
    }

    /**
     * Blocking, so it must run off the main thread. Any 2xx response grants access and 404 or 410
     * denies it. Any other status, such as 403 or 500, is SERVER_ERROR, and any thrown exception
     * is NETWORK_ERROR.
     */
    private fun checkRemoteAccessCode(code: String): AuthResult {
        var connection: HttpURLConnection? = null
        return try {
            // Form encoding turns spaces into "+", and the replace makes them "%20" for a path.
            // Codes that pass ACCESS_CODE_PATTERN are left unchanged by encoding.
            val encoded = URLEncoder.encode(code, StandardCharsets.UTF_8.toString())
                .replace("+", "%20")
            val url = URL("$AUTH_BASE_URL$encoded.txt")

            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // A connect or read longer than 8 s throws SocketTimeoutException, which is
                // reported as NETWORK_ERROR.
                connectTimeout = 8000
                readTimeout = 8000
                instanceFollowRedirects = true
                // Together with the no-cache header, this makes each check reach the server
                // instead of using a stored response.
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("User-Agent", "NR-Mapper-Android/0.1.29")
            }

            // Reading responseCode sends the request; redirects are followed first, so the final
            // status decides the result.
            when (connection.responseCode) {
                in 200..299 -> AuthResult.GRANTED
                404, 410 -> AuthResult.DENIED
                else -> AuthResult.SERVER_ERROR
            }
        } catch (_: SocketTimeoutException) {
            AuthResult.NETWORK_ERROR
        } catch (_: Exception) {
            AuthResult.NETWORK_ERROR
        } finally {
            // Runs on every path. connection is null only if the failure came before
            // openConnection returned.
            connection?.disconnect()
        }
    }

    private fun restoreSavedAccessCode() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // orEmpty covers a null from getString, and trimming means a stored value made only of
        // spaces restores nothing.
        val savedCode = prefs.getString(KEY_SAVED_ACCESS_CODE, "").orEmpty().trim()
        if (savedCode.isNotEmpty()) {
            accessCodeInput.setText(savedCode)
            accessCodeInput.setSelection(savedCode.length)
        }
    }

    private fun saveAccessCode(code: String) {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SAVED_ACCESS_CODE, code)
            .apply()
    }

    /**
     * Waits 250 ms on the button's message queue so "ACCESS GRANTED" is visible before this screen
     * closes.
     */
    private fun openMain() {
        authenticateButton.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            // Removes the login screen from the back stack, so Back from MainActivity does not
            // return here.
            finish()
            // Called after startActivity and finish so the fade applies to this transition.
            @Suppress("DEPRECATION")
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }, 250)
    }

    private fun setLoginBusy(busy: Boolean) {
        authenticateButton.isEnabled = !busy
        accessCodeInput.isEnabled = !busy
    }

    /**
     * Colour follows success: true is green, false is red, and null is a neutral tone for the
     * in-progress state.
     */
    private fun setStatus(message: String, success: Boolean?) {
        statusText.text = message
        statusText.setTextColor(
            when (success) {
                true -> Color.rgb(166, 224, 147)
                false -> Color.rgb(255, 150, 130)
                null -> Color.rgb(232, 224, 212)
            }
        )
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(value.toByteArray(StandardCharsets.UTF_8))
        // Each byte becomes two lowercase hex digits, 64 characters in all. A negative byte is
        // formatted unsigned, e.g. -1 becomes "ff".
        return bytes.joinToString("") { byte -> "%02x".format(byte) }
    }

    private fun hideSystemNavigation() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe from an edge shows the bars only briefly, and they hide again on their own.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
