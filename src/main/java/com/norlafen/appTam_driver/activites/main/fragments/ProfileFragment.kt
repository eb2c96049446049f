/*
 * Shows the signed-in user's profile: a menu list of counters and links, plus the user's name,
 * picture and average rating. Each onResume reads preferences, rebuilds the shared
 * Constants.profileList and a new ProfileAdapter over it. When logged in, it then starts API calls
 * and a Firebase read whose callbacks write numbers into fixed positions of that list and notify
 * the adapter. Those positions depend on the stored userType, so the list must exist before any
 * response lands. RxJava subscriptions are collected in disposables and cleared when the view is
 * destroyed, and signed-out users are sent to LoginActivity.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.github.arturogutierrez.Badges
import com.github.arturogutierrez.BadgesNotSupportedException
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.user.auth.LoginActivity
import com.norlafen.appTam_driver.activites.user.profile.balance.BalanceActivity
import com.norlafen.appTam_driver.adapters.ProfileAdapter
import com.norlafen.appTam_driver.models.ProfileModel
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_profile.*

class ProfileFragment : Fragment() {

    // Preference store, assigned in onResume, so every method that reads it must run after that
    // point.
    lateinit var sp: MyPreferenceManager
    // Shared Glide options for both profile image loads: the placeholder shows until the URL
    // loads, and disk caching follows Glide's automatic strategy.
    private val requestOptions = RequestOptions()
        .placeholder(R.drawable.ic_17)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    // Built on first use, which needs the fragment to be attached to an activity at that moment.
    val client: APIClient by lazy {
        APIClient.create(requireActivity().applicationContext)
    }

    lateinit var profileAdapter: ProfileAdapter
    // Filled asynchronously in setup once Firebase returns the instance ID; logout sends whatever
    // value this holds at click time.
    var fcmToken = ""

    // The requests in flight, dropped when the view goes.
    val disposables = CompositeDisposable()
    // On any broadcast it receives, it clears the stored preferences through logOut and leaves the
    // UI as it is.
    private val userLoggedOut = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            logOut()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If this inflation throws, the same inflation is tried once more below, and a second
        // failure is not caught.
        try {
            return inflater.inflate(
                R.layout.fragment_profile,
                container, false
            )
        } catch (e: Exception) {

        }
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onResume() {
        super.onResume()
        try {
            // sp must be set before setup and its callbacks read it. Any exception in this block
            // is swallowed, so a failure partway leaves the screen partly filled.
            sp = MyPreferenceManager.getInstance(requireActivity().applicationContext)!!
            // This Firebase read runs again from setup when logged in. The list-size check inside
            // its callback keeps the two answers from removing two rows.
            getUserSendMandoobRequest(MyPreferenceManager(requireActivity().applicationContext).getInt(Constants.userID))
            setup()
        } catch (e: Exception) {
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun setup() {
        profileRecyclerView.layoutManager = LinearLayoutManager(
            requireActivity().applicationContext,
            RecyclerView.VERTICAL, false
        )
        // The list and adapter must exist before the requests below, because their callbacks index
        // into Constants.profileList and call profileAdapter.
        getProfileItems()


        if (sp.getBoolean(Constants.isLogged)) {
            // Reset before getuserComments replaces it with the average, so a value from an
            // earlier resume is not shown while loading.
            ratingBar.rating = 0f
            getUserData()
            getuserComments()
            getUserOrders()
            getUserSendMandoobRequest(MyPreferenceManager(requireActivity().applicationContext).getInt(Constants.userID))
        } else {
            // start_Activity uses only the class of this new instance.
            start_Activity(LoginActivity())
        }

        //get firebase token, sent to the server on logout
        val firebaseIns = FirebaseInstanceId.getInstance()
        // The listener is tied to the activity, so the Tasks API drops it when that activity
        // stops, and fcmToken may then stay unset.
        firebaseIns.instanceId
            .addOnSuccessListener(requireActivity()) { instanceIdResult ->
                fcmToken = instanceIdResult.token
            }
        logoutBtn.setOnClickListener {
            logout()
        }

        try {
            // Clears any launcher badge count each time the profile is set up.
            Badges.removeBadge(context)
        } catch (e: BadgesNotSupportedException) {
            // The launcher doesn't support badges
        }


    }





    private fun logout() {
        val params = JsonObject()
        // Sends {"token": fcmToken} together with the app context to Constants.logout.
        params.addProperty("token", fcmToken)

        Constants.logout(requireActivity().applicationContext, params)
    }

    fun logOut() {
        // Clearing first and then writing isLogged as false leaves an explicit false for later
        // getBoolean reads.
        sp.clearPreferences()
        sp.putBoolean(Constants.isLogged, false)
    }

    fun start_Activity(activity: Activity) {
        // The runtime class of the argument picks the target, and the passed instance itself is
        // never shown. The slide animation is applied right after the start.
        val intent = Intent(this.activity, activity::class.java)
        requireActivity().startActivity(intent)
        requireActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun setItems() {
        // Replaces the shared list on each call, so a joinToUs row removed earlier comes back
        // until the Firebase check runs again. For a driver the order is: 0 balance, 1
        // totalIncome, 2 orders, 3 rates, 4 settings, then terms, privacy, rateApp, whatsapp and
        // contactUs, 10 rows. For a signed-in non-driver it is: 0 balance, 1 orders, 2 rates, 3
        // settings, 4 joinToUs, then the same five, also 10 rows. Signed out, it has 9 rows, with
        // neither totalIncome nor joinToUs.
        Constants.profileList = ArrayList()

        Constants.profileList.add(
            ProfileModel(
                ContextCompat.getDrawable(
                    requireActivity().applicationContext,
                    R.drawable.ic_balance_
                )!!,
                requireActivity().applicationContext.getString(R.string.balance),
                0.0,
                0
            )
        )

        // Only drivers get the income row at index 1, which moves orders and rates down by one;
        // the callbacks below depend on this.
        if (sp.getBoolean(Constants.isLogged)) {
            if (sp.getString(Constants.userType) == "driver") {
                Constants.profileList.add(
                    ProfileModel(
                        ContextCompat.getDrawable(
                            requireActivity().applicationContext,
                            R.drawable.ic_balance_
                        )!!,
                        requireActivity().applicationContext.getString(R.string.totalIncome), 0.0, 0
                    )
                )
            }
        }

        Constants.profileList.add(
            ProfileModel(
                ContextCompat.getDrawable(
                    requireActivity().applicationContext,
                    R.drawable.ic_profile_orders
                )!!,
                requireActivity().applicationContext.getString(R.string.orders_), 0.0, 0
            )
        )

        Constants.profileList.add(
            ProfileModel(
                ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_rating)!!,
                requireActivity().applicationContext.getString(R.string.rates_), 0.0, 0
            )
        )

        Constants.profileList.add(
            ProfileModel(
                ContextCompat.getDrawable(
                    requireActivity().applicationContext,
                    R.drawable.ic_settings
                )!!,
                requireActivity().applicationContext.getString(R.string.accountSettings), 0.0, 2
            )
        )

        // A signed-in user who is not a driver may ask to become one (index 4).
        if (sp.getBoolean(Constants.isLogged) && sp.getString(Constants.userType) != "driver") {
            Constants.profileList.add(
                ProfileModel(
                    ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_became_mandoob)!!,
                    requireActivity().applicationContext.getString(R.string.joinToUs), 0.0, 2
                )
            )
        }


        Constants.profileList.add(
            ProfileModel(
                ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_more)!!,
                requireActivity().applicationContext.getString(R.string.terms), 0.0, 2
            )
        )

        Constants.profileList.add(
            ProfileModel(
                ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_more)!!,
                requireActivity().applicationContext.getString(R.string.privacy), 0.0, 2
            )
        )

        Constants.profileList.add(
            ProfileModel(
                ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_rating)!!,
                requireActivity().applicationContext.getString(R.string.rateApp), 0.0, 2
            )
        )

        Constants.profileList.add(
            ProfileModel(
                ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_call)!!,
                requireActivity().applicationContext.getString(R.string.whatsapp), 0.0, 2
            )
        )

        Constants.profileList.add(
            ProfileModel(
                ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.ic_info)!!,
                requireActivity().applicationContext.getString(R.string.contactUs), 0.0, 2
            )
        )


    }

    private fun getProfileItems() {
        setItems()
        // Every position the adapter reports opens BalanceActivity, with that row's current number
        // as the "balance" extra.
        profileAdapter =
            ProfileAdapter(Constants.profileList, requireActivity().applicationContext,object: ProfileAdapter.ProfileAdapterClickListener{
                override fun onBtnClick(position: Int) {
                    val intent = Intent(requireActivity(), BalanceActivity::class.java)
                    intent.putExtra("balance", Constants.profileList[position].number)
                    startActivity(intent)
                }
            })
        profileRecyclerView.adapter = profileAdapter

        // The cached name and image show at once, and getUserData overwrites them when the server
        // answers.
        userNameLbl.text = sp.getString(Constants.userName)
        Glide.with(requireActivity().applicationContext).setDefaultRequestOptions(requestOptions)
            .load(sp.getString(Constants.userImageUrl)).transform(
                CenterCrop(), RoundedCorners(60)
            )
            .into(profileImg)

    }


    fun getUserData() {
        disposables.add(client.getUserData(sp.getString(Constants.userToken).toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                userNameLbl.text = it.data.name


                Glide.with(requireActivity().applicationContext)
                    .setDefaultRequestOptions(requestOptions)
                    .load(it.data.image)
                    .transform(
                        CenterCrop(), RoundedCorners(60)
                    )
                    .into(profileImg)

                // The server role is stored before the branch below, and the branch picks indexes
                // by that new role. The list itself was laid out with the role stored when
                // setItems ran.
                sp.putString(Constants.userType, it.data.role)

                if (sp.getString(Constants.userType) == "driver") {
                    // Driver rows: 0 is balance and 1 is totalIncome.
                    Constants.profileList[0].number = it.data.balance.toDouble()
                    Constants.profileList[1].number = it.data.income.toDouble()
                    profileAdapter.notifyItemChanged(0)
                    profileAdapter.notifyItemChanged(1)
                }else{
                    // Non-driver rows: 0 is balance and 2 is the rates row. getuserComments also
                    // writes index 2 with the comment count, so whichever response arrives last is
                    // shown.
                    Constants.profileList[0].number = it.data.balance.toDouble()
                    Constants.profileList[2].number = it.data.rate.toDouble()
                    profileAdapter.notifyItemChanged(0)
                    profileAdapter.notifyItemChanged(2)
                }

            }, {
                // On error the cached name and image stay; the request is not sent again.
            }))
    }


    private fun getUserOrders() {
        if (activity != null) {
            disposables.add(client.getUserOrders(sp.getString(Constants.userToken).toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (activity != null) {
                        // An empty order list leaves the row at the 0.0 set by setItems.
                        if (it.data.size > 0) {
                            if (sp.getString(Constants.userType) == "driver") {
                                // The order count goes to index 2 for drivers and to index 1
                                // otherwise, matching the layout in setItems.
                                Constants.profileList[2].number = it.data.size.toDouble()
                                profileAdapter.notifyItemChanged(2)
                            }else{
                                Constants.profileList[1].number = it.data.size.toDouble()
                                profileAdapter.notifyItemChanged(1)
                            }
                        }
                    }
                }, {
                }))
        }
    }

    /**
     * access firebase database
     * */
    fun getUserSendMandoobRequest(user_Id: Int) {
        // Reads usersToMandoobs/<user id> once. A row is removed only when that node has children,
        // is a map, and its sendRequest entry is true.
        try {
            val database = FirebaseDatabase.getInstance()
            val ref = database.reference
            val usersMandoobs: DatabaseReference = ref.child("usersToMandoobs")
            usersMandoobs.child(user_Id.toString())
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.childrenCount > 0 && dataSnapshot.value is HashMap<*, *>) {
                            val request = dataSnapshot.value as HashMap<String, Any>
                            if (request["sendRequest"] != null) {
                                val sendRequest = request["sendRequest"]
                                if (sendRequest as Boolean) {
                                    // The answer may come after the fragment has left its activity.
                                    val context = activity?.applicationContext ?: return
                                    if (MyPreferenceManager(context).getString(
                                            Constants.userType
                                        ) != "driver"
                                    ) {
                                        // Records in shared state that this user has already sent
                                        // a request.
                                        Constants.userSendRequest =
                                            true
                                        // A signed-in non-driver's list has 10 entries, with the
                                        // joinToUs row at index 4. Removing it drops the list to 9,
                                        // so this runs at most once per built list and a second
                                        // snapshot cannot remove another row.
                                        if (Constants.profileList.size == 10) {
                                            Constants.profileList.removeAt(
                                                4
                                            )
                                            // Removing index 4 shifts every later row up by one,
                                            // so the whole list is refreshed instead of a single
                                            // item.
                                            profileAdapter.notifyDataSetChanged()
                                        }
                                    }
                                }
                            }
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                        // A cancelled read is only printed, and the list keeps its joinToUs row.
                        println(error.message)
                    }
                })
        } catch (e: Exception) {
        }
    }

    private fun getuserComments() {
        disposables.add(client.getRatesComments(sp.getString(Constants.userToken).toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                var rate = 0.0

                // Averages the rates. For example, rates 3 and 5 give (3 + 5) / 2 = 4.0, and an
                // empty result skips the division and shows 0.
                if (result.size > 0) {
                    for (item in result) {
                        rate += item.rate
                    }
                    rate /= result.size.toDouble()
                }

                ratingBar.rating = rate.toFloat()

                if (sp.getString(Constants.userType) == "driver") {
                    // The comment count goes to the rates row: index 3 for drivers and index 2
                    // otherwise.
                    Constants.profileList[3].number = result.size.toDouble()
                    profileAdapter.notifyItemChanged(3)
                }else{
                    Constants.profileList[2].number = result.size.toDouble()
                    profileAdapter.notifyItemChanged(2)
                }

            }, {
            }))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear disposes every pending request but keeps the container usable, so the next
        // onResume can add new ones. After this, no Rx callback writes to the destroyed views.
        disposables.clear()
    }


}
