/*
 * Collects a phone number, prefixes it with a country dial code and opens OTPActivity with the
 * combined number. If the screen was opened with the "loginAsSocial" extra, the social user and
 * provider are passed on as well. On setup the screen guesses the user's country from the SIM, the
 * network or the device locale, then fills in the country name and code from
 * Constants.countriesList. A pick from CountriesActivity (request code 1100) replaces that guess
 * in onActivityResult. Firebase phone-auth callbacks, built in initCallBacks, store the
 * verification id and resend token when a code is sent.
 */
package com.norlafen.appTam_driver.activites.user.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.user.countries.CountriesActivity
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.CountryData
import com.norlafen.appTam_driver.models.User
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper

import java.io.Serializable
import java.util.Locale

class PhoneActivity : BaseActivity() {
    /**
     * Stays null until initCallBacks assigns it.
     */
    private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
    private var storedVerificationId: String = ""
    /**
     * Assigned only in onCodeSent, so reading it before a code has been sent throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var resendToken: PhoneAuthProvider.ForceResendingToken
    var loginAsSocial:Boolean = false
    var user:User? = null
    var socialProvider:String? = ""
    var token:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone)
        setup()
    }

    fun setup() {
        setSupportActionBar(findViewById(R.id.phoneToolbar))
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.confirm_phone)
        findViewById<Button>(R.id.menu_btn).setOnClickListener { finish() }

        // Only the presence of the extra is checked, not its value; the cast on the next line
        // throws if "user" is missing or is not a User.
        if (intent.hasExtra("loginAsSocial")){
            loginAsSocial = true
            user = intent.getSerializableExtra("user") as User
            socialProvider = intent.getStringExtra("socialProvider")
            Toast.makeText(applicationContext,getString(R.string.complete_profile), Toast.LENGTH_LONG).show()
        }

        findViewById<Button>(R.id.countriesBtn).setOnClickListener {
            // The request code 1100 must match the check in onActivityResult, or the picked
            // country is ignored.
            start_Activity(CountriesActivity(),1100)
        }

        findViewById<Button>(R.id.confirmBtn).setOnClickListener {

            val phone = findViewById<EditText>(R.id.phoneEditText).text.toString()
            // A blank or whitespace-only number is silently ignored and nothing is launched.
            if (phone.trim().isEmpty()){
                return@setOnClickListener
            }
                var nextScreenIntent = Intent(this, OTPActivity::class.java)
                // Both code views are always written together, so reading countryCodeTxt works
                // even when it is hidden. For example, code "+20" and input " 1001234567 " give
                // "+201001234567".
                nextScreenIntent.putExtra("phoneNumber", findViewById<TextView>(R.id.countryCodeTxt).text.toString() + phone.trim())
                if (loginAsSocial){
                    nextScreenIntent.putExtra("loginAsSocial", true)
                    nextScreenIntent.putExtra("user", user as Serializable?)
                    nextScreenIntent.putExtra("socialProvider", socialProvider)
                }
                startActivity(nextScreenIntent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

        // The non-null assertion throws if no language is stored; any language string containing
        // "ar" selects the Arabic layout of the code views.
        val lang = LocaleHelper.getLanguage(applicationContext)!!
        if (lang.contains("ar")){
            findViewById<TextView>(R.id.countryCodeTxt2).visibility = View.GONE
            findViewById<TextView>(R.id.countryCodeTxt).visibility = View.VISIBLE
        }else{
            findViewById<TextView>(R.id.countryCodeTxt).visibility = View.GONE
            findViewById<TextView>(R.id.countryCodeTxt2).visibility = View.VISIBLE
        }

        // getUserCountry yields a lowercase two-letter ISO code or null.
        var userCountryIso = getUserCountry(applicationContext)
        // Fall back to the device locale when no SIM or network country is known
        if (userCountryIso.isNullOrEmpty()){
            // The locales list exists only from API 24; older devices use the single configuration
            // locale.
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                // displayCountry is a full country name in the display language rather than an ISO
                // code, which is why the match below also compares native_name.
                userCountryIso = resources.configuration.locales[0].displayCountry
            } else {
                userCountryIso = resources.configuration.locale.displayCountry
            }
        }

        if (Constants.countriesList.size > 0){
            for (country in Constants.countriesList){
                // The comparison ignores case and the loop has no break, so if several countries
                // match, the last one wins. If none match, the views keep their layout text.
                if (userCountryIso != null && (country.alpha_2.toLowerCase() == userCountryIso.toLowerCase() || country.native_name.toLowerCase() == userCountryIso.toLowerCase())){
                    if (LocaleHelper.getLanguage(applicationContext)!!.contains("ar")){
                        findViewById<TextView>(R.id.countryTxt).text = country.native_name
                    }else{
                        findViewById<TextView>(R.id.countryTxt).text = country.en_name
                    }

                    findViewById<TextView>(R.id.countryCodeTxt).text = country.phone_code
                    findViewById<TextView>(R.id.countryCodeTxt2).text = country.phone_code

                    findViewById<EditText>(R.id.phoneEditText).requestFocus()
                }
            }
        }
    }

    /**
     * Prefers the SIM country and reads the network country only when the SIM value is not two
     * letters and the phone is not CDMA. Any exception is printed and gives null.
     */
    fun getUserCountry(context: Context): String? {
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val simCountry = tm.simCountryIso
            if (simCountry != null && simCountry.length == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US)
            } else if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                val networkCountry = tm.networkCountryIso
                if (networkCountry != null && networkCountry.length == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US)
                }
            }
        } catch (e: Exception) {
            println(e)
        }
        return null
    }
    /**
     * Tries the SIM, then the network, then the locale, and falls back to defaultCountryIsoCode
     * only when the locale value is null. Only null moves on to the next source, so an empty
     * string from a provider is returned as the result.
     */
    fun getDetectedCountry(context: Context, defaultCountryIsoCode: String): String {
        // Try to find user location country across 3 different providers.
        val simCountry = detectSIMCountry(context)
        if (simCountry != null)
            return simCountry
        val networkCountry = detectNetworkCountry(context)
        if (networkCountry != null)
            return networkCountry
        val locationCountry = detectLocaleCountry(context)
        return locationCountry ?: defaultCountryIsoCode
    }

    private fun detectSIMCountry(context: Context): String? {
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            println("detectSIMCountry: " + tm.simCountryIso)
            // Returned as the platform gives it, without the length check or lowercasing used in
            // getUserCountry.
            return tm.simCountryIso
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun detectNetworkCountry(context: Context): String? {
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            println("detectNetworkCountry: " + tm.simCountryIso)
            return tm.networkCountryIso
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun detectLocaleCountry(context: Context): String? {
        // Depends on locale of the device and set by user.
        try {
            // Returns the locale's country code as set on the device, which may be empty.
            val locale = context.resources.configuration.locale.country
            println("detectNetworkCountry: $locale")
            return locale
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun initCallBacks(){
        // The callbacks only log and update state; on completion none of them move to another
        // screen.
        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                println("onVerificationCompleted:$credential")
            }

            override fun onVerificationFailed(e: FirebaseException) {
                println("onVerificationFailed $e")
                // An invalid phone number is only logged. Exceeding the SMS quota shows a short
                // snackbar, and any other failure is only printed.
                if (e is FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                    println("Invalid phone number.")


                } else if (e is FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Snackbar.make(findViewById(android.R.id.content), "Quota exceeded.",
                            Snackbar.LENGTH_SHORT).show()
                }
            }

            override fun onCodeSent(
                    verificationId: String,
                    token: PhoneAuthProvider.ForceResendingToken
            ) {
                println("onCodeSent:$verificationId")

                // Keeps the id and token so that a later verification or resend can use them.
                storedVerificationId = verificationId
                resendToken = token

                hideKeyboard()

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 1100 with RESULT_OK are handled; a cancelled pick leaves
        // the current country unchanged.
        if (requestCode == 1100){
            if (resultCode == Activity.RESULT_OK){

                // The non-null assertion and cast throw if the result carries no Intent or no
                // CountryData under "selectedCountry".
                val selectedCountry = data!!.getSerializableExtra("selectedCountry") as CountryData

                if (LocaleHelper.getLanguage(applicationContext)!!.contains("ar")){
                    // In Arabic this shows selectedCountry.name, while setup shows native_name for
                    // the same case.
                    findViewById<TextView>(R.id.countryTxt).text = selectedCountry.name                }
                else{
                    findViewById<TextView>(R.id.countryTxt).text = selectedCountry.en_name
                }
                findViewById<TextView>(R.id.countryCodeTxt).text = selectedCountry.phone_code
                findViewById<TextView>(R.id.countryCodeTxt2).text = selectedCountry.phone_code
                findViewById<EditText>(R.id.phoneEditText).requestFocus()
                // Focusing the number field and asking for the soft keyboard lets the user type
                // the number right after picking a country.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }

        }
    }
}
