/*
 * Launches the app through the package's launcher intent and checks the splash shows only its
 * title. After six seconds of main-looper time it must start the access-code screen with a fade-in
 * and finish itself. The access-code screen's texts and hint are then checked as well. The second
 * test checks that destroying the splash early means no activity is ever started.
 */
package com.priratra.arcadastral

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        // The launcher class is read from the launch intent, so the test checks whichever activity
        // the manifest actually makes the launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(launcher, intent).setup().get()
    }

    /** Also the README's start command: it prints what each screen shows. */
    @Test
    fun launcherShowsTheSplashThenTheAccessCodeScreenAfterSixSeconds() {
        val splash = launch()
        assertTrue(splash is SplashActivity)
        val splashText = screenText(splash.window.decorView)
        println("SPLASH SCREEN: $splashText")
        assertEquals(listOf("NR Mapper"), splashText)

        // At 5.5 s nothing has started, and the further 500 ms reaches the six-second switch.
        idle(5_500)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        idle(500)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        assertEquals(android.R.anim.fade_in, shadowOf(splash).pendingTransitionEnterAnimationResourceId)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        val loginText = screenText(login.window.decorView)
        println("ACCESS CODE SCREEN: $loginText")
        assertEquals(listOf("[ACCESS CODE]", "ENTER", "GET AN ACCESS CODE"), loginText)
    }

    @Test
    fun leavingTheSplashEarlyCancelsTheSwitch() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The activity is destroyed after 3 s. Then 6 s more passes the moment the switch would
        // have fired, and still no start is recorded.
        idle(3_000)
        controller.pause().stop().destroy()
        idle(6_000)
        assertNull(shadowOf(controller.get()).peekNextStartedActivity())
    }
}
