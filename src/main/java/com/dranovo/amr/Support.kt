/*
 * Loads support contact details from the server and shows them once they arrive. On creation it
 * reads the saved username and password from the "data" preferences and posts them to the support
 * endpoint through a Volley queue. A successful JSON reply fills the mobile, WhatsApp, email and
 * address fields, then swaps the progress bar for the scrolling content. Any failure leaves the
 * progress bar showing.
 */
package com.dranovo.amr

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

class Support : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_support)
        // Pads the root by the system bar insets, because enableEdgeToEdge draws content under the
        // status and navigation bars. The insets are returned so child views receive them too.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        val mob = findViewById<TextView>(R.id.mobnumber)
        val wa = findViewById<TextView>(R.id.whatssap)
        val email = findViewById<TextView>(R.id.email)
        val address = findViewById<TextView>(R.id.address)
        val layout1 = findViewById<NestedScrollView>(R.id.layout)
        val bar = findViewById<LinearLayout>(R.id.progress_bar)
        val pre= getSharedPreferences("data", MODE_PRIVATE)
        // Missing keys default to empty strings, so a user with no saved login posts empty
        // username and password fields.
        val username = pre.getString("username", "")
        val password = pre.getString("password", "")
        val queue = Volley.newRequestQueue(this@Support)

        val url = "https://payments.example/android_api/get_support.php"
        // A POST StringRequest sends the map from getParams as form fields. The response is
        // delivered as raw text and parsed in onResponse.
        val sr: StringRequest = object : StringRequest(Request.Method.POST, url,
            object : Response.Listener<String?> {
                override fun onResponse(response: String?) {
                    try {
                        // JSONObject throws on a null or malformed body, and getString throws on a
                        // missing key. Either way the catch leaves every view unchanged.
                        val json = JSONObject(response)
                        mob.setText(json.getString("mobile"))
                        // The WhatsApp field shows the same "mobile" value as the phone field.
                        wa.setText(json.getString("mobile"))
                        email.setText(json.getString("email"))
                        address.setText(json.getString("address"))
                        // Reached only when all four keys were read, so the content never appears
                        // half filled.
                        bar.setVisibility(View.GONE)
                        layout1.setVisibility(View.VISIBLE)
                    } catch (e: Exception) {
                    }
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                }
            }) {
            // Volley calls this when it builds the request body. It uses the credentials read once
            // in onCreate.
            override fun getParams(): MutableMap<String, String> {
                val paramV: MutableMap<String, String> = HashMap()
                paramV.put("username", username.toString())
                paramV.put("password", password.toString())
                return paramV
            }
        }
        queue.add(sr)
        // A retry count of zero means a failed request is not resent.
        val policy: RetryPolicy = DefaultRetryPolicy(
            0,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        sr.setRetryPolicy(policy)
    }
}
