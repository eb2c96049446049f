/*
 * Sends a contact message from the user. The send button reads name, email, phone and message,
 * requires all four to be non-empty and the email to match the platform's address pattern, then
 * posts them as one JSON object through the API client. The request runs on the IO scheduler, and
 * its result is handled on the main thread, where a success clears the four fields and shows a
 * confirmation toast. Any other failure shows an error message instead, and the live subscription
 * is kept in disposable.
 */
package com.norlafen.appTam_driver.activites.contact

import android.os.Bundle
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.utils.APIClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import retrofit2.HttpException

class ContactUsActivity : BaseActivity() {

    /**
     * Built lazily, so the API client is created only when the first message that passes
     * validation is actually sent.
     */
    private val client by lazy {
        APIClient.create(applicationContext)
    }
    /**
     * Holds the subscription of the most recent send request.
     */
    var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        setup()
    }

    fun setup() {
        findViewById<Button>(R.id.menu_btn).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.contactUs)
        buttons()
    }

    fun buttons() {
        findViewById<Button>(R.id.sendBtn).setOnClickListener {
            sendContactUs()
        }
    }

    private fun sendContactUs() {
        val name = findViewById<TextInputEditText>(R.id.nameTxt).text.toString()
        val email = findViewById<TextInputEditText>(R.id.emailTxt).text.toString()
        val phone = findViewById<TextInputEditText>(R.id.phoneTxt).text.toString()
        val message = findViewById<EditText>(R.id.msgTxt).text.toString()
        // Any blank field goes to the else branch with the all-fields-required toast, and the
        // email check runs only once all four are non-empty; for example, an email of "abc" passes
        // this test but stops at the pattern check with the valid-email toast.
        if (name.isNotEmpty() && email.isNotEmpty() && phone.isNotEmpty() && message.isNotEmpty()) {
            if (!email.isValidEmail()) {
                Toast.makeText(applicationContext, getString(R.string.validemail), Toast.LENGTH_LONG).show()
                return
            }
            // The keys name, phone, email and message form the request body, and each value is
            // sent exactly as typed, without trimming.
            val jsonObject = JsonObject()
            jsonObject.addProperty("name", name)
            jsonObject.addProperty("phone", phone)
            jsonObject.addProperty("email", email)
            jsonObject.addProperty("message", message)
            // Network work is subscribed on the IO scheduler and results are observed on the main
            // thread, so both callbacks below can update views directly.
            disposable = client.sendContactUS(jsonObject).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t ->
                    findViewById<EditText>(R.id.nameTxt).setText("")
                    findViewById<EditText>(R.id.emailTxt).setText("")
                    findViewById<EditText>(R.id.phoneTxt).setText("")
                    findViewById<EditText>(R.id.msgTxt).setText("")
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.sendedSuccessfully_),
                        Toast.LENGTH_LONG
                    ).show()
                    findViewById<Button>(R.id.sendBtn).isEnabled = true
                }, { err ->
                    try {
                        // A NullPointerException here is treated as a successful send
                        if (err is NullPointerException) {
                            findViewById<EditText>(R.id.nameTxt).setText("")
                            findViewById<EditText>(R.id.emailTxt).setText("")
                            findViewById<EditText>(R.id.phoneTxt).setText("")
                            findViewById<EditText>(R.id.msgTxt).setText("")
                            Toast.makeText(
                                applicationContext,
                                getString(R.string.sendedSuccessfully_),
                                Toast.LENGTH_LONG
                            ).show()
                        } else Toast.makeText(
                            applicationContext,
                            // A refusal shows the server's first "errors" message, any other
                            // failure (or an unreadable body) its own.
                            (err as? HttpException)?.let { runCatching { JSONObject(it.response()!!.errorBody()!!.string())
                                .getJSONArray("errors").getJSONObject(0).getString("message") }.getOrNull() } ?: err.localizedMessage,
                            Toast.LENGTH_LONG
                        ).show()
                    } catch (e:Exception)
                    {
                        // An exception thrown while building the error toast is only printed to
                        // standard output, so the user sees no message in that case.
                        println("EX => $e")
                    }
                })
        } else {
            Toast.makeText(applicationContext, getString(R.string.AllFieldsarerequired), Toast.LENGTH_LONG)
                .show()
        }

    }

    /**
     * Returns false for an empty string before matching, and matches() requires the whole string
     * to fit the address pattern, so a leading or trailing space makes the check fail.
     */
    private fun String.isValidEmail(): Boolean {
        return isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
    }

}
