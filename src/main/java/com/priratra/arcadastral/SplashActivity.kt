/*
 * Shows the splash layout full screen for six seconds, then replaces itself with LoginActivity
 * using a fade.
 */
package com.priratra.arcadastral

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * finish takes the splash off the back stack. The transition is set right after so the fade
     * applies to this switch.
     */
    private val openMain = Runnable {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemNavigation()
        setContentView(R.layout.activity_splash)

        // The Runnable is kept in a field so that onDestroy can cancel this exact post.
        handler.postDelayed(openMain, 6000L)
    }

    override fun onResume() {
        super.onResume()
        // Hides the bars again whenever the activity returns to the foreground.
        hideSystemNavigation()
    }

    override fun onDestroy() {
        // Cancels the pending switch, so leaving the splash early does not start LoginActivity
        // afterwards.
        handler.removeCallbacks(openMain)
        super.onDestroy()
    }

    private fun hideSystemNavigation() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
