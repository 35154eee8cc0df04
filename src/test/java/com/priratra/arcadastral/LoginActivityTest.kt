/*
 * Drives LoginActivity under Robolectric: each code is typed into the field and submitted with the
 * authenticate button, and the status line is read back. Codes are checked against a pattern
 * before any request is made. A well-formed code goes to the code server, which does not answer
 * here, so the tests check that the gate stays closed: nothing is saved, no activity starts and
 * the screen keeps running. The tests also cover the link to the code page and refilling a saved
 * code from shared preferences.
 */
package com.priratra.arcadastral

import android.content.Context
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Types the code, presses authenticate and returns the status line as it stands right after
     * the click.
     */
    private fun LoginActivity.submit(code: String): String {
        findViewById<EditText>(R.id.accessCodeInput).setText(code)
        click(R.id.authenticateButton)
        return textOf(R.id.loginStatusText)
    }

    /**
     * Reads the same preferences file and key that savedCodeIsPutBackInTheField writes to.
     */
    private fun savedCode() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("nr_mapper_auth", Context.MODE_PRIVATE).getString("saved_access_code", null)

    @Test
    fun accessCodeIsCheckedAndTheUnreachableServerKeepsTheGateClosed() {
        val login = open()
        assertEquals("ENTER YOUR CODE", login.submit("   "))
        assertEquals("INVALID ACCESS CODE", login.submit("a..b"))

        login.submit("ABC123.txt")
        assertEquals("ABC123", login.textOf(R.id.accessCodeInput))
        waitUntil("the code server's answer") { login.textOf(R.id.loginStatusText) != "AUTHENTICATING…" }
        assertEquals("NETWORK ERROR • CHECK INTERNET CONNECTION", login.textOf(R.id.loginStatusText))
        idle(1_000)
        assertNull(savedCode())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

    @Test
    fun codesOutsideThePatternAreRefusedBeforeAnyRequest() {
        val login = open()
        assertEquals("INVALID ACCESS CODE", login.submit("ABC 123"))
        assertEquals("INVALID ACCESS CODE", login.submit("A".repeat(81)))
        assertTrue(login.findViewById<EditText>(R.id.accessCodeInput).isEnabled)
    }

    @Test
    fun getCodeLinkOpensItsPageInABrowser() {
        val login = open()
        login.click(R.id.getCodeLink)
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https", intent.data!!.scheme)
    }

    @Test
    fun savedCodeIsPutBackInTheField() {
        RuntimeEnvironment.getApplication().getSharedPreferences("nr_mapper_auth", Context.MODE_PRIVATE)
            .edit().putString("saved_access_code", "FIELD42").commit()
        assertEquals("FIELD42", open().textOf(R.id.accessCodeInput))
    }
}
