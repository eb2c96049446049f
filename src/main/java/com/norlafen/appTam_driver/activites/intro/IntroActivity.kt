/*
 * Shows four intro slides in a horizontal carousel that snaps one slide at a time, then leaves for
 * the main or login screen. setup fills introList, binds it through IntroAdapter, and keeps the
 * next button's label and action in step with the slide index read by getCurrentItem. openActivity
 * picks the next screen from the stored login flag and finishes this one.
 */
package com.norlafen.appTam_driver.activites.intro

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.MainActivity
import com.norlafen.appTam_driver.activites.user.auth.LoginActivity
import com.norlafen.appTam_driver.adapters.IntroAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.IntroModel
import com.norlafen.appTam_driver.utils.Constants

class IntroActivity : BaseActivity() {

    /**
     * Slides appear in the order they are added. With four slides the last index is 3, which
     * switches the button from next to exit and ends the intro.
     */
    var introList: MutableList<IntroModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        setup()
    }

    fun setup(){

        // getCurrentItem casts this manager to LinearLayoutManager, so it must stay one.
        findViewById<RecyclerView>(R.id.introRecyclerView).layoutManager =
            LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)

        introList.add(
            IntroModel(
                title = getString(R.string.welcomGeeb),
                description = getString(R.string.welcomDescription),
                image_resource = R.drawable.logo2))

        introList.add(
            IntroModel(
                title = getString(R.string.bestPrice),
                description = getString(R.string.acceptBest),
                image_resource = R.drawable.ic_money))

        introList.add(
            IntroModel(
                title = getString(R.string.trackOrder),
                description = getString(R.string.trackOrder_),
                image_resource = R.drawable.ic_track))

        introList.add(
            IntroModel(
                title = getString(R.string.beInTouch),
                description = getString(R.string.beInTouch_),
                image_resource = R.drawable.ic_call))

        val mAdapter = IntroAdapter(introList)

        findViewById<RecyclerView>(R.id.introRecyclerView).adapter = mAdapter

        // Snapping stops each swipe on one whole slide, so the first visible position is the slide
        // on screen.
        val snapHelper: SnapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.introRecyclerView))


        findViewById<RecyclerView>(R.id.introRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The label is only updated once a swipe has settled; a first visible index of 3
                // or more means the last slide.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    if(getCurrentItem() >= (introList.size - 1))
                    {
                        findViewById<Button>(R.id.nextBtn).text = getString(R.string.exit)
                    }
                    else{
                        findViewById<Button>(R.id.nextBtn).text = getString(R.string.next)
                    }
                }
            }

        })

        findViewById<Button>(R.id.notNowBtn).setOnClickListener {
            openActivity()
        }

        findViewById<Button>(R.id.nextBtn).setOnClickListener {
            val pos = getCurrentItem()
            if(pos >= (introList.size - 1))
                openActivity()
            else{

                // Jumps straight to the next slide. The label is set here from pos, since pos 2
                // means the jump lands on index 3, the last slide.
                findViewById<RecyclerView>(R.id.introRecyclerView).scrollToPosition(pos + 1)
                if (pos == 2) {
                    findViewById<Button>(R.id.nextBtn).text = getString(R.string.exit)
                } else {
                    findViewById<Button>(R.id.nextBtn).text = getString(R.string.next)
                }
            }
        }
    }

    fun openActivity(){

        val sp = getSP()
        // A true isLogged flag goes to MainActivity, anything else to LoginActivity.
        val intent = if (sp!!.getBoolean(Constants.isLogged)) Intent(
            this,
            MainActivity::class.java
        ) else Intent(this, LoginActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        // Finishing removes the intro from the back stack, so back does not return to it.
        finish()
    }

    /**
     * Returns RecyclerView.NO_POSITION (-1) when no slide is laid out; the next button then
     * scrolls to slide 0.
     */
    private fun getCurrentItem(): Int {
        return (findViewById<RecyclerView>(R.id.introRecyclerView).layoutManager as LinearLayoutManager)
            .findFirstVisibleItemPosition()
    }
}
