/*
 * Requests a UPI payment for an amount the user enters and opens the returned payment page in an
 * embedded WebView. On a button press, an empty amount brings up a warning dialog. Otherwise the
 * form is swapped for a progress bar, and the saved credentials are posted with the amount. A
 * "true" status loads result.payment_url into webView. Any other status, a parse failure or a
 * network error restores the form. The back key walks the WebView history before it leaves the
 * activity.
 */
package com.dranovo.amr

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

class Upi : AppCompatActivity() {
    /**
     * Assigned in onCreate, so onBackPressed can use it once the activity is running.
     */
    private lateinit var webView: WebView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_upi)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        val amt = findViewById<TextInputEditText>(R.id.edit_amount)
        val btn = findViewById<Button>(R.id.btn_UPIProceed)
        val round = findViewById<LinearLayout>(R.id.progress_bar)
        webView = findViewById(R.id.webView)
        val layout1 = findViewById<NestedScrollView>(R.id.layout)
        val pre= getSharedPreferences("data", MODE_PRIVATE)
        val username = pre.getString("username", "")
        val password = pre.getString("password", "")
        val queue = Volley.newRequestQueue(this@Upi)
        btn.setOnClickListener {
            // Only exactly empty text is rejected. For example, " " or "abc" passes and is posted
            // unchanged.
            if (amt.text.toString().equals("")){
                val pDialog = SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                pDialog.setTitleText("Oops...")
                pDialog.setContentText("Please Enter Amount")
                pDialog.show()
            } else {
                // Hides the form and shows the progress bar while the request runs. Every failure
                // path below reverses this.
                round.visibility = View.VISIBLE
                layout1.visibility = View.GONE
                // Each press builds a new request on the same queue, so repeated presses can send
                // several payment requests.
                val url = "https://payments.example/android_api/tez_upi.php"
                val sr: StringRequest = object : StringRequest(
                    Request.Method.POST, url,
                    object : Response.Listener<String?> {
                        override fun onResponse(response: String?) {
                            try {
                                val json = JSONObject(response)
                                // Only the string value "true" counts as success. Anything else
                                // falls through to restoring the form.
                                if (json.getString("status") == "true") {
                                    // On success the form stays hidden and the payment page shows
                                    // in webView.
                                    round.visibility = View.GONE
                                    // With a WebViewClient set, pages and redirects load inside
                                    // this WebView rather than in an external browser.
                                    webView.webViewClient = WebViewClient()
                                    val res = json.getJSONObject("result")
                                    webView.loadUrl(res.getString("payment_url"))
                                    webView.settings.javaScriptEnabled = true
                                    webView.settings.setSupportZoom(true)
                                } else {
                                    round.visibility = View.GONE
                                    layout1.visibility = View.VISIBLE
                                }
                            } catch (e: Exception) {
                                // Covers a non-JSON body, a missing "status", "result" or
                                // "payment_url", and a null response.
                                round.visibility = View.GONE
                                layout1.visibility = View.VISIBLE
                            }
                        }
                    }, object : Response.ErrorListener {
                        override fun onErrorResponse(error: VolleyError?) {
                            // A network failure or an HTTP error status also lets the user edit
                            // the amount and try again.
                            round.visibility = View.GONE
                            layout1.visibility = View.VISIBLE
                        }
                    }) {
                    // Volley calls this while building the body, so the amount sent is whatever
                    // the field holds at that moment.
                    override fun getParams(): MutableMap<String, String> {
                        val paramV: MutableMap<String, String> = HashMap()
                        paramV.put("username", username.toString())
                        paramV.put("password", password.toString())
                        // The amount is sent as raw text with no numeric check. For example,
                        // "12.50" is posted as "12.50".
                        paramV.put("request_money", amt.text.toString())
                        return paramV
                    }
                }
                queue.add(sr)
                // A retry count of zero means a failed payment request is never resent.
                val policy: RetryPolicy = DefaultRetryPolicy(
                    0,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                sr.setRetryPolicy(policy)
            }
        }
    }

    override fun onBackPressed() {
        // Back first steps through pages visited inside the payment flow. Only when the WebView
        // has no history does the default behaviour close the activity.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
