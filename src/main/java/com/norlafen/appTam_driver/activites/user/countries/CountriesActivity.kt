/*
 * Shows a searchable list of countries and returns the one the user picks to the calling activity.
 * setup fills countriesList_ from the shared Constants.countriesList. Only when that list is empty
 * does it first load and sort the bundled countries.json through getCountries. Each change to the
 * search text builds a new adapter over a filtered list. Tapping a row puts that CountryData into
 * the result Intent under "selectedCountry", sets RESULT_OK and finishes.
 */
package com.norlafen.appTam_driver.activites.user.countries

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.CountriesAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.CountriesModel
import com.norlafen.appTam_driver.models.CountryData
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper

import java.io.IOException
import java.io.Serializable
import java.util.ArrayList
import java.util.Locale

class CountriesActivity : BaseActivity() {

    /**
     * The list currently on screen. Click handlers look up countriesList_[position] when the tap
     * happens, so this must stay the same list that the current adapter was given.
     */
    var countriesList_: List<CountryData> = ArrayList<CountryData>()
    var countriesAdapter: CountriesAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_countries)
        setup()
    }

    fun setup(){
        countriesList_ = Constants.countriesList
        // Loading runs before the adapter is built further down, so the first adapter already sees
        // the parsed countries; getCountries also sets countriesList_.
        if(countriesList_.size == 0){
            getCountries()
        }

        var phoneToolbar = findViewById<Toolbar>(R.id.phoneToolbar)
        setSupportActionBar(phoneToolbar)
        findViewById<TextView>(R.id.toolbarTitle).setText(getString(R.string.selectCountry))
        findViewById<Button>(R.id.menu_btn).setOnClickListener{
            this.finish()
        }

        findViewById<ImageView>(R.id.menuImg).setImageDrawable(
            ContextCompat.getDrawable(
                this.applicationContext,
                R.drawable.ic_close
            ))

        // Opens the search field straight away, so the user can type without tapping it first.
        findViewById<SearchView>(R.id.searchView).onActionViewExpanded()
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            override fun onQueryTextChange(newText: String): Boolean {
                // Arabic name is matched as typed, English name case-insensitively
                if(newText == "") countriesList_ = Constants.countriesList
                else countriesList_ =  Constants.countriesList.filter {
                    it.name.contains(newText) || it.en_name.lowercase(Locale.getDefault()).contains(newText.lowercase(Locale.getDefault()))
                }
                // A new adapter is made on each keystroke instead of updating the old one. Its
                // listener reads countriesList_, which was just reassigned, so tapped positions
                // match the filtered rows.
                countriesAdapter = CountriesAdapter(countriesList_ , this@CountriesActivity.applicationContext ,
                    object : CountriesAdapter.countriesAdapterClickListener{
                            override fun onBtnClick(position: Int) {
                            var intent = Intent()
                            intent.putExtra("selectedCountry" , countriesList_[position] as Serializable)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }

                    })
                findViewById<RecyclerView>(R.id.countriesRecyclerView).adapter = countriesAdapter
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit to SearchView's default handling, since filtering
                // already happened as the user typed.
                return false
            }

        })


        var countriesRecyclerView = findViewById<RecyclerView>(R.id.countriesRecyclerView)
        // The layout manager is set once; adapters swapped in later by the search listener reuse
        // it.
        countriesRecyclerView.layoutManager = LinearLayoutManager(this.applicationContext, LinearLayoutManager.VERTICAL, false)
        countriesAdapter = CountriesAdapter(countriesList_ , this.applicationContext ,
            object : CountriesAdapter.countriesAdapterClickListener{
            override fun onBtnClick(position: Int) {
                var intent = Intent()
                intent.putExtra("selectedCountry" , countriesList_[position] as Serializable)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

        })
        findViewById<RecyclerView>(R.id.countriesRecyclerView).adapter = countriesAdapter
    }

    private fun getCountries(){
        // If the asset cannot be opened or read, the IOException is swallowed and the list stays
        // empty, so the screen shows no rows.
        try {
            val inputStream = applicationContext.assets.open("countries.json")
            // The buffer is sized from available() and filled by a single read, so the whole asset
            // is taken as one UTF-8 string.
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            val json = String(buffer, Charsets.UTF_8)

            val countriesModel = Gson().fromJson(json, CountriesModel::class.java)
            // Keeping the parsed list in the shared Constants means later openings skip parsing.
            // countriesList_ points to the same list, so the in-place sort below reorders it too.
            Constants.countriesList = countriesModel.countries
            countriesList_ = Constants.countriesList

            // The sort key follows the app language: if the language string contains "ar",
            // countries sort by name, otherwise by en_name.
            if(Constants.countriesList.size > 1){
                Constants.countriesList.sortBy {
                    if(LocaleHelper.getLanguage(applicationContext)!!.contains("ar")) it.name else it.en_name }
            }

            if(Constants.countriesList.size > 1) {
                Constants.countriesList.sortBy {
                    if(LocaleHelper.getLanguage(applicationContext)!!.contains("ar")) it.name else it.en_name }

            }

        } catch (ex: IOException) {
        }
    }


}
