/*
 * Shows the user's ratings in a vertical list fetched from the server. onCreate inflates the
 * layout, then setup sets up the toolbar and starts the request. The response is copied into
 * rates, which becomes the adapter's data.
 */
package com.norlafen.appTam_driver.activites.user.profile.comments

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.UserRatesAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.UserRatesModel
import com.norlafen.appTam_driver.models.userRatesModelItem
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_rates2.*

class RatesActivity : BaseActivity() {
    // The same list object is handed to UserRatesAdapter, so items added here are what the list
    // shows.
    var rates: MutableList<userRatesModelItem> = ArrayList()
    var disposable: Disposable? = null
    // Built on first use inside getuserComments, after the activity has a context.
    val clientApp: APIClient by lazy {
        APIClient.create(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rates2)
        // Must follow setContentView, because setup reaches the layout's views directly.
        setup()
    }

    private fun setup() {
        menu_btn.setOnClickListener { finish() }
        toolbarTitle.text = getString(R.string.Ratting)
        toolbarTitle.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        storeImg.visibility = View.GONE
        getuserComments()
    }

    private fun getuserComments() {
        // The network call runs on an IO thread, and its result comes back on the main thread,
        // where touching views is allowed.
        disposable = clientApp.getRatesComments(
            getSP()!!.getString(Constants.userToken).toString()
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ userRates: UserRatesModel ->
                for (data in userRates) rates.add(data)
                // An empty response leaves the RecyclerView with no layout manager or adapter, so
                // nothing is drawn.
                if (userRates.size > 0) {
                    ratesRecyclerView.layoutManager =
                        LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
                    val adapter = UserRatesAdapter(rates, applicationContext)
                    ratesRecyclerView.adapter = adapter
                }
            }, { throwable: Throwable? -> }) // errors are ignored
    }
}
