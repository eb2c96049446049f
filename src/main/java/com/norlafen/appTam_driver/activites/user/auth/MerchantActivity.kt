/*
 * Signs a merchant in against the backend and, on success, stores the returned profile and opens
 * the main screen. onCreate builds the view and calls setup, which asks Firebase for the
 * instance-ID token in the background and wires the login button. loginUser checks the two fields
 * in a fixed order, posts a JSON body through the lazily created API client on an IO thread, and
 * handles the reply on the main thread. The token field is the only state that setup and loginUser
 * share, and a login started before the token listener fires sends whatever the field holds at
 * that moment.
 */
package com.norlafen.appTam_driver.activites.user.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.MainActivity
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_merchant.*

import org.json.JSONObject

import retrofit2.HttpException

class MerchantActivity : BaseActivity() {
    var disposable: Disposable? = null
    /**
     * Built on first use, once the activity has an application context, rather than while the
     * activity is being constructed.
     */
    val client by lazy { APIClient.create(applicationContext) }

    var token = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchant)
        setup()
    }

    fun setup(){


        // The token arrives asynchronously, and loginUser does not wait for it; it reads the field
        // at click time.
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener { instanceIdResult -> token = instanceIdResult.token }

        toolbarTitle.text = getString(R.string.merchant_login)



            loginBtn.setOnClickListener {

                loginUser()

            }





    }


    private fun loginUser() {

        val email = emailTxt.text.toString()
        val password = passwordTxt.text.toString()

        // Only the first failing check shows a toast, so an empty email reports the missing
        // address rather than the format error, even though isValidEmail would also reject it.
        when {
            emailTxt.text.toString().isEmpty() -> Toast.makeText(this, getString(R.string.insertAccountMail), Toast.LENGTH_LONG).show()
            !emailTxt.text.toString().isValidEmail() -> Toast.makeText(this, getString(R.string.insertValidMail), Toast.LENGTH_LONG).show()
            passwordTxt.text.toString().isEmpty() -> Toast.makeText(this, getString(R.string.insertAccountPassword), Toast.LENGTH_LONG).show()
            else -> {
                hideKeyboard()

                val requestBody=JsonObject().apply {
                    addProperty("email",email)
                    addProperty("password",password)
                    addProperty("device_os","android")
                    addProperty("access_token",token)
                }
                spin_kit5.visibility=View.VISIBLE
                // The request runs on an IO thread and both callbacks run on the main thread, so
                // the views and toasts below can be touched directly.
                disposable = client.loginMerchant(requestBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // If data is null, the success callback does nothing further.
                        it.data?.apply {
                            // return@subscribe leaves only the callback lambda, which skips the
                            // profile save and the navigation.
                            if (deleted){
                                Toast.makeText(applicationContext, getString(R.string.accountDeleted), Toast.LENGTH_LONG).show()
                                finish()
                                return@subscribe
                            }
                            // An account whose role is "client" is turned away here, and nothing
                            // is saved for it.
                            if (role=="client"){
                                MyPreferenceManager.getInstance(applicationContext)

                                Toast.makeText(applicationContext, getString(R.string.you_must_account_drivers), Toast.LENGTH_LONG).show()
                                finish()
                                return@subscribe
                            }
                            // Only accounts that are neither deleted nor clients reach this save.
                            Constants.saveUserData(applicationContext, true, this.id, name, this.email, role, gender,
                                birthday, image, phone, api_token)
                            startActivity(Intent(this@MerchantActivity, MainActivity::class.java))
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                            spin_kit5.visibility=View.GONE
                            // finishAffinity finishes this activity and those below it in the
                            // task, so Back from MainActivity does not return to the login flow.
                            finishAffinity()

                        }

                    },{ e:Throwable ->
                        spin_kit5.visibility=View.GONE
                        try {
                            // Only HTTP errors are examined; the body is expected to hold an
                            // "errors" array whose first entry has a "message". Any parse failure
                            // falls to the catch below. Other failures show their own message.
                            if (e is HttpException){
                                // A missing response or error body throws here and is reported by
                                // the catch below.
                                val body = e.response()!!.errorBody()
                                val jObjError = JSONObject(body!!.string())
                                val item = jObjError.getJSONArray("errors").get(0) as JSONObject
                                val error  = item.getString("message")
                                // Server messages meaning no account matches the entered data
                                if (error.contains("الحقل الهاتف غير صحيح") || error.contains("The selected \u0627\u0644\u0647\u0627\u062a\u0641 is invalid.")
                                    || error.contains("The selected phone is invalid.")
                                    || error.contains("No User With Inserted Data")){
                                    // Known no-account messages are replaced by a localized hint,
                                    // and any other server message is shown as sent.
                                    Toast.makeText(this, getString(R.string.check_your_account_email), Toast.LENGTH_LONG).show()

                                } else Toast.makeText(this, error, Toast.LENGTH_LONG).show()

                            } else Toast.makeText(this, e.localizedMessage, Toast.LENGTH_LONG).show()

                        }catch (e:Exception){
                            println("EX => $e")
                            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                        }
                    })

            }
        }
    }


    /**
     * An empty string fails before the pattern runs; otherwise the whole string must match
     * Android's EMAIL_ADDRESS pattern.
     */
    private fun String.isValidEmail(): Boolean = isNotEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(this).matches()

}
