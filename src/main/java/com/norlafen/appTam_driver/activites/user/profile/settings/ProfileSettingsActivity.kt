/*
 * Shows a vertical list of three settings rows. onCreate inflates the layout and calls setup,
 * which sets the toolbar title and the back button, gives the RecyclerView a vertical
 * LinearLayoutManager, then builds the rows and attaches a ProfileSettingsAdapter over
 * profileSettingsList.
 */
package com.norlafen.appTam_driver.activites.user.profile.settings

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.ProfileSettingsAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.ProfileModel

class ProfileSettingsActivity : BaseActivity() {
    /**
     * Only getSettingsItems fills this list, and the adapter receives this same list, so rows
     * appear in the order they are added.
     */
    var profileSettingsList: MutableList<ProfileModel> = arrayListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_settings)
        setup()
    }

    private fun setup() {
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.settings)
        // The toolbar button only closes this screen.
        findViewById<Button>(R.id.menu_btn).setOnClickListener {
            finish()
        }


        findViewById<RecyclerView>(R.id.profileSettingsRecyclerView).layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)

        getSettingsItems()

    }

    private fun getSettingsItems() {
        // Every row uses the same drawable, 0.0 and 2, and only the title string differs; the !!
        // throws if the drawable cannot be loaded.
        profileSettingsList.add(ProfileModel(ContextCompat.getDrawable(applicationContext, R.drawable.ic_17)!!, getString(R.string.editProfile), 0.0, 2))
        profileSettingsList.add(ProfileModel(ContextCompat.getDrawable(applicationContext, R.drawable.ic_17)!!, getString(R.string.langSetting), 0.0, 2))
        profileSettingsList.add(ProfileModel(ContextCompat.getDrawable(applicationContext, R.drawable.ic_17)!!, getString(R.string.howToworkWithDan), 0.0, 2))
        val adapter = ProfileSettingsAdapter(profileSettingsList, this)
        findViewById<RecyclerView>(R.id.profileSettingsRecyclerView).adapter = adapter
    }
}
