/*
 * Robolectric tests drive the Support and Upi screens against a local Backend HTTP server built
 * fresh for each test and stopped after it. Every screen is launched through start, which first
 * stores a username and password in the "data" preferences. The test then polls with answered
 * until the progress bar is hidden, and reads views, dialogs or the WebView's loaded page.
 */
package com.dranovo.amr

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import cn.pedant.SweetAlert.SweetAlertDialog
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Backend
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Only the password "secret" matches this account, so start's default succeeds and any other
     * password is refused.
     */
    private val backend = Backend(mapOf("asha" to "secret"), mapOf("mobile" to "98765", "email" to "help@x.in", "address" to "4 Park St"))

    @After
    fun stop() = backend.stop()

    /**
     * commit writes synchronously, so the credentials are stored before setup runs the activity's
     * onCreate.
     */
    private fun <T : Activity> start(screen: Class<T>, password: String = "secret"): T {
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit()
            .putString("username", "asha").putString("password", password).commit()
        return Robolectric.buildActivity(screen).setup().get()
    }

    // Idles the main looper until the progress bar is gone (true), or gives up (false).
    private fun Activity.answered(): Boolean {
        // Up to 300 rounds of 10 ms. Each sleep lets the server thread reply, then idle runs
        // whatever that reply posted to the main looper.
        repeat(300) {
            if (!shown(R.id.progress_bar)) return true
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return false
    }

    /**
     * isShown is true only when the view and all its ancestors are visible.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).isShown

    private fun pay(amount: String) = start(Upi::class.java).apply {
        findViewById<EditText>(R.id.edit_amount).setText(amount)
        findViewById<View>(R.id.btn_UPIProceed).performClick()
    }

    @Test
    fun supportShowsTheBackendContact() {
        val support = start(Support::class.java)
        assertTrue(support.answered() && support.shown(R.id.layout))
        assertEquals(listOf("98765", "98765", "help@x.in", "4 Park St"),
            listOf(R.id.mobnumber, R.id.whatssap, R.id.email, R.id.address).map { support.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun supportStaysLoadingOnAWrongPassword() {
        // Backend answers 403 to the wrong password, so the bar never hides and answered runs out
        // its 300 rounds.
        assertFalse(start(Support::class.java, "wrong").answered())
    }

    @Test
    fun upiWarnsOnAnEmptyAmountAndSendsNothing() {
        val upi = pay("")
        val dialog = ShadowDialog.getLatestDialog() as SweetAlertDialog
        assertEquals(listOf(SweetAlertDialog.WARNING_TYPE, "Oops...", "Please Enter Amount"), listOf(dialog.alertType, dialog.titleText, dialog.contentText))
        assertTrue(upi.answered() && upi.shown(R.id.layout))
    }

    @Test
    fun upiOpensThePaymentPageForTheAmount() {
        val upi = pay("250")
        assertTrue(upi.answered())
        // lastLoadedUrl holds the payment_url that Backend returned; reading it asks Backend for
        // the order page.
        assertTrue(URL(shadowOf(upi.findViewById<WebView>(R.id.webView)).lastLoadedUrl).readText().contains("Amount: 250, unpaid"))
    }

    @Test
    fun upiBringsTheFormBackWhenTheAmountIsRefused() {
        // Backend replies status false for an amount of 0 or below.
        val upi = pay("0")
        assertTrue(upi.answered() && upi.shown(R.id.layout))
        // After stop, the second pay cannot connect at all, so this checks that a failed request
        // also brings the form back.
        backend.stop()
        assertTrue(pay("250").run { answered() && shown(R.id.layout) })
    }

    @Test
    fun upiBackStepsBackInThePageThenCloses() {
        val upi = start(Upi::class.java)
        val webView = upi.findViewById<WebView>(R.id.webView)
        // Two entries make "b" current with "a" behind it, so the first back steps to "a" and the
        // second has no history left.
        shadowOf(webView).pushEntryToHistory("a")
        shadowOf(webView).pushEntryToHistory("b")
        upi.onBackPressed()
        assertEquals("a", webView.url)
        assertFalse(upi.isFinishing)
        upi.onBackPressed()
        assertTrue(upi.isFinishing)
    }
}
