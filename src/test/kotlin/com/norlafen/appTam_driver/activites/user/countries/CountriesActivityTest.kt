/*
 * Picks a country by searching in CountriesActivity. It then checks that PhoneActivity, given the
 * result, shows the country's name and dial code and puts that code before the typed number.
 */
package com.norlafen.appTam_driver.activites.user.countries

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.AppTest
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.user.auth.PhoneActivity
import com.norlafen.appTam_driver.activites.user.auth.confirmPhone
import com.norlafen.appTam_driver.activites.user.auth.sentCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CountriesActivityTest : AppTest() {

    @Test
    fun searchedCountryGivesItsCodeAndTheNumberOnePlus() {
        val phone = Robolectric.buildActivity(PhoneActivity::class.java).setup().get()
        phone.findViewById<TextView>(R.id.countriesBtn).performClick()
        // The intent PhoneActivity started is used to build CountriesActivity. Below, the same
        // intent hands the result back with receiveResult, because these separately built
        // activities pass no result on their own.
        val request = shadowOf(phone).nextStartedActivity
        val countries = Robolectric.buildActivity(CountriesActivity::class.java, request).setup().visible().get()

        countries.findViewById<SearchView>(R.id.searchView).setQuery("emir", false)
        shadowOf(Looper.getMainLooper()).idle()
        val list = countries.findViewById<RecyclerView>(R.id.countriesRecyclerView)
        // "emir" must narrow the list to a single country, so position 0 is that country.
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(phone).receiveResult(request, shadowOf(countries).resultCode, shadowOf(countries).resultIntent)
        assertEquals("United Arab Emirates", phone.findViewById<TextView>(R.id.countryTxt).text.toString())
        assertEquals("+971", phone.findViewById<TextView>(R.id.countryCodeTxt).text.toString())

        val otp = confirmPhone(phone, "501234567")
        // The dial code +971 and the typed 501234567 are joined with nothing between them.
        assertEquals("+971501234567", otp.phoneNumber)
        sentCode(otp) // the phone-auth stand-in sends a code only to "+" and digits
    }
}
