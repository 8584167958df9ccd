/*
 * Hosts the VenueNextWeb SDK screens. onCreate reads launch extras, as built by buildIntent from a
 * YCUrl's query parameters, into fields and makes sure the SDK is initialized. It then either
 * hands a Uri to the SDK or opens the flow named by the experience type. Wallet and login flows
 * first give the SDK a User, taken from the account manager's profile segment on the SSO route or
 * from values stored after a PresenceSDK login on the non-SSO route. When a login screen is
 * needed, it is started for a result, and onActivityResult continues the same route. Two bus
 * subscriptions reset the SDK user on sign-out and are cleared in onDestroy.
 */
package com.belravel.nba.mobile.venuenext

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.ticketmaster.presencesdk.PresenceSDK
import com.venuenext.vnwebsdk.VNNavigationController
import com.venuenext.vnwebsdk.VenueNextWeb
import com.venuenext.vnwebsdk.models.User
import com.venuenext.vnwebsdk.protocol.VNNavigationControllerInterface
import com.venuenext.vnwebsdk.types.ProductType
import com.venuenext.vnwebsdk.types.ServiceType
import com.venuenext.vnwebsdk.types.VNWebPageType
import com.belravel.common.android.bus.events.TicketMasterLogOutEvent
import com.belravel.common.android.ui.menu.YinzMenuActivity
import com.belravel.common.android.util.DLog
import com.belravel.common.android.util.RxBus
import com.belravel.common.android.util.YCUrl
import com.belravel.integrations.ticketmaster.TicketMasterPresLauncherActivity
import com.belravel.integrations.ticketmaster.YCTMPresenceLoginAPIInitializer
import com.belravel.nba.mobile.accounts.BelravelAccountManager
import com.belravel.nba.mobile.accounts.events.UserSSOEvent
import com.belravel.nba.mobile.venuenext.VenueNextIntegration.VenueNextExperienceType
import com.belravel.nba.mobileapp.R
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription

/**
 * Registers itself with VNNavigationController in onCreate, so the SDK can close this screen
 * through the no-argument vnFinish.
 */
class VenueNextActivity : YinzMenuActivity(), VNNavigationControllerInterface {
    private val TAG = "VenueNext"

    /**
     * Falls back to the vn_tm_host_key string resource when the extra is missing or empty. Only
     * the non-SSO login reads it.
     */
    private var hostKey: String = ""
    private var teamName: String = ""
    private var expAPIKey: String = ""
    /**
     * Replaced only by a non-empty extra, and forwarded unchanged to the login initializer.
     */
    private var expAPIVersion: String = "toad"
    /**
     * Kept as text, not parsed, and passed as is to useNewAccountManager.
     */
    private var newAccMgr: String = "true"
    /**
     * When empty, the team_primary color resource is used for the login screen. Otherwise the
     * value must be a string Color.parseColor accepts, such as "#RRGGBB".
     */
    private var brandingColor: String = ""
    /**
     * Chooses the route together with segment: if both are empty, the PresenceSDK login is used;
     * if either is non-empty, the SSO login is used.
     */
    private var featureID: String = ""
    private var menuID: String = ""
    /**
     * Also the key given to getProfileSegmentObservable. fetchSSOProfile does nothing while it is
     * empty.
     */
    private var segment: String = ""
    private var title: String = ""
    /**
     * Stays null unless the extra is supplied. Only launchExperienceFlow reads it.
     */
    private var eventID: String? = null
    /**
     * Kept even when empty, because onCreate rejects only null. It is passed to every User that
     * createUser builds.
     */
    private var loginProvider: String? = null
    private var accessToken: String = ""
    /**
     * Always holds one of three ProductType values. onCreate maps the extra onto it, and FOOD is
     * the default.
     */
    private var productType: String = ProductType.FOOD.value
    /**
     * Compared in lower case in launchFNBFlow against delivery, pickup and none.
     */
    private var deliveryType: String = "none"
    private lateinit var rootView: View

    /**
     * Marks a login started for the wallet. After a successful result, onActivityResult shows the
     * wallet.
     */
    private val VN_LOGIN_REQUEST_CODE = 10
    /**
     * Marks a login started by the login flow. After a successful result, the url deep link opens
     * if one was given.
     */
    private val VN_LOGIN_YCURL_REQUEST_CODDE = 11

    private var url: String = ""
    /**
     * Read only by the LOGIN experience. When true, a login comes before the url opens. When
     * false, the url opens at once, after a profile fetch if the user is signed in.
     */
    private var loginRequired: Boolean = false
    private var includeAccessToken: Boolean = false
    /**
     * Holds both RxBus registrations, so onDestroy can release them together.
     */
    private val busSubscriptions = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.venue_next_activity)
        rootView = findViewById(R.id.venue_next_fragment)

        // Blank-checked extras leave the field at its default, so a value made only of spaces
        // counts as absent.
        if (!intent.getStringExtra(EXTRA_VN_MENU_ID).isNullOrBlank())
            menuID = intent.getStringExtra(EXTRA_VN_MENU_ID)

        if (!intent.getStringExtra(EXTRA_VN_AUTH_FEATURE_ID).isNullOrBlank())
            featureID = intent.getStringExtra(EXTRA_VN_AUTH_FEATURE_ID)

        if (!intent.getStringExtra(EXTRA_VN_PROFILE_SEGMENT).isNullOrBlank())
            segment = intent.getStringExtra(EXTRA_VN_PROFILE_SEGMENT)

        if (!intent.getStringExtra(EXTRA_VN_TITLE).isNullOrBlank())
            title = intent.getStringExtra(EXTRA_VN_TITLE)

        // Becomes true only for the text "true" in any letter case. Any other text gives false.
        if (!intent.getStringExtra(EXTRA_INCLUDE_ACCESS_TOKEN).isNullOrEmpty())
            includeAccessToken = intent.getStringExtra(EXTRA_INCLUDE_ACCESS_TOKEN).toBoolean()

        // A missing or empty extra falls back to a string resource. The same rule applies to
        // teamName and expAPIKey below.
        if (!intent.getStringExtra(EXTRA_VN_TM_HOST_KEY).isNullOrEmpty()) {
            hostKey = intent.getStringExtra(EXTRA_VN_TM_HOST_KEY)
        } else
            hostKey = resources.getString(R.string.vn_tm_host_key)

        if (!intent.getStringExtra(EXTRA_VN_TM_TEAM_NAME).isNullOrEmpty()) {
            teamName = intent.getStringExtra(EXTRA_VN_TM_TEAM_NAME)
        } else
            teamName = resources.getString(R.string.vn_team_instance_name)

        if (!intent.getStringExtra(EXTRA_VN_TM_NEW_ACC_MGR).isNullOrEmpty())
            newAccMgr = intent.getStringExtra(EXTRA_VN_TM_NEW_ACC_MGR)

        if (!intent.getStringExtra(EXTRA_VN_TM_EXP_API_KEY).isNullOrEmpty()) {
            expAPIKey = intent.getStringExtra(EXTRA_VN_TM_EXP_API_KEY)
        } else
            expAPIKey = resources.getString(R.string.vn_tm_exp_key)

        if (!intent.getStringExtra(EXTRA_VN_TM_EXP_API_VERSION).isNullOrEmpty())
            expAPIVersion = intent.getStringExtra(EXTRA_VN_TM_EXP_API_VERSION)

        if (!intent.getStringExtra(EXTRA_VN_TM_BRANDING_COLOR).isNullOrEmpty())
            brandingColor = intent.getStringExtra(EXTRA_VN_TM_BRANDING_COLOR)

        if (!intent.getStringExtra(EXTRA_VN_DELIVERY_TYPE).isNullOrEmpty())
            deliveryType = intent.getStringExtra(EXTRA_VN_DELIVERY_TYPE)

        if (!intent.getStringExtra(EXTRA_VN_EVENT_ID).isNullOrEmpty())
            eventID = intent.getStringExtra(EXTRA_VN_EVENT_ID)

        if (intent.getStringExtra(EXTRA_VN_LOGIN_PROVIDER) != null)
            loginProvider = intent.getStringExtra(EXTRA_VN_LOGIN_PROVIDER)

        if (!intent.getStringExtra(EXTRA_VN_URL).isNullOrEmpty())
            url = intent.getStringExtra(EXTRA_VN_URL)

        // getBooleanExtra also returns false if the stored value is not a Boolean.
        if (intent.hasExtra(EXTRA_VN_LOGIN_REQUIRED_BOOLEAN))
            loginRequired = intent.getBooleanExtra(EXTRA_VN_LOGIN_REQUIRED_BOOLEAN, false)

        var vnExpType = VenueNextExperienceType.PRODUCT

        val expTypeIntent = intent.getStringExtra(EXTRA_VN_EXPERIENCE_TYPE)

        // The extra must name a VenueNextExperienceType constant once upper-cased; for example,
        // "wallet" becomes WALLET. valueOf throws IllegalArgumentException for any other name.
        if (!expTypeIntent.isNullOrBlank()) {
            vnExpType = VenueNextIntegration.VenueNextExperienceType.valueOf(expTypeIntent.toUpperCase())
        }

        val productTypeExtra = intent.getStringExtra(EXTRA_VN_PRODUCT_TYPE)

        // Maps "merch" and "merchandise" to MERCHANDISE. Any unknown text, such as "tickets",
        // becomes FOOD. A blank extra keeps the FOOD default.
        if (!productTypeExtra.isNullOrBlank()) {
            productType = when (productTypeExtra.toLowerCase()) {
                "merchandise" -> ProductType.MERCHANDISE.value
                "merch" -> ProductType.MERCHANDISE.value
                "food" -> ProductType.FOOD.value
                "experience" -> ProductType.EXPERIENCE.value
                else -> ProductType.FOOD.value
            }
        }

        // If initVenueNext leaves initialized false, analytics are skipped and
        // navigateAfterInitialization does nothing, so only the empty layout shows.
        if (!VenueNextIntegration.initialized) {
            DLog.v(TAG, "Reinitialize SDK")
            VenueNextIntegration.initVenueNext(this)
        }

        if (VenueNextIntegration.initialized) {
            DLog.v(TAG, "Configure Analytics")
            VenueNextWeb.configureAnalytics(VenueNextAnalyticsInterface())
        }

        navigateAfterInitialization(vnExpType)

        // Added after the flow is launched. Of the callbacks, only the no-argument vnFinish acts.
        VNNavigationController.addNavigationListener(this)

        // In case we choose to sign out from elsewhere in the app
        busSubscriptions.add(RxBus.getInstance().register(UserSSOEvent::class.java, Action1<UserSSOEvent> { event: UserSSOEvent ->
            if (!event.loggedIn) {
                logOutFromVN()
            }
        }))

        // Any ticketing logout resets the SDK user, whatever the event contains.
        busSubscriptions.add(RxBus.getInstance().register(TicketMasterLogOutEvent::class.java, Action1<TicketMasterLogOutEvent> {
            logOutFromVN()
        }))
    }

    override fun onDestroy() {
        // Unsubscribes both bus handlers, so logOutFromVN cannot run for a destroyed activity.
        // clear leaves the composite usable.
        busSubscriptions.clear()
        super.onDestroy()
    }

    /**
     * A Uri under VN_INTENT takes priority: whenever that extra exists, the experience type is
     * ignored. Exceptions from any flow are caught here and only logged, for example an
     * unparseable brandingColor reaching Color.parseColor through launchWalletFlow.
     */
    private fun navigateAfterInitialization(experienceType: VenueNextIntegration.VenueNextExperienceType) {
        if (VenueNextIntegration.initialized) {
            try {
                if (intent.hasExtra(VN_INTENT)) {
                    DLog.v(TAG, "Handle intent ${intent.getParcelableExtra<Uri>(VN_INTENT)}")

                    handleIntent(intent.getParcelableExtra(VN_INTENT))
                } else {
                    DLog.v(TAG, "No intent, launch flows")
                    when (experienceType) {
                        VenueNextExperienceType.PRODUCT -> {
                            launchProductFlow()
                            DLog.v(TAG, "launch product flow")
                        }

                        VenueNextExperienceType.WALLET -> {
                            launchWalletFlow()
                            DLog.v(TAG, "launch wallet flow")
                        }

                        VenueNextExperienceType.ORDER -> {
                            launchOrderHistoryFlow()
                            DLog.v(TAG, "launch order history flow")
                        }

                        VenueNextExperienceType.MENU -> {
                            launchMenuFlow()
                            DLog.v(TAG, "launch menu flow")
                        }

                        VenueNextExperienceType.LOGIN -> {
                            launchLogInFlow()
                            DLog.v(TAG, "launch Login flow")
                        }

                        VenueNextExperienceType.VN_VERSION -> {
                            toastVNVersion()
                            DLog.v(TAG, "Toast VN version")
                        }

                        else -> {
                        }
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Configuration error", e)
            }
        }
    }

    private fun launchProductFlow() {
        try {
            // productType always matches exactly one branch. The success log follows any branch
            // that returns without throwing, even one that opened nothing.
            when (productType) {
                ProductType.MERCHANDISE.value -> launchMerchandiseFlow()
                ProductType.FOOD.value -> launchFNBFlow()
                ProductType.EXPERIENCE.value -> launchExperienceFlow()
            }
            DLog.v(TAG, "Successfully launching VN product flow: $productType")
        } catch (e: Exception) {
            DLog.v(TAG, "Error launching VN product flow $productType")
            e.printStackTrace()
        }
    }

    private fun launchMerchandiseFlow() {
        // A non-blank menu id opens that menu directly. Otherwise the general merchandise view
        // opens.
        if (menuID.isNotBlank()) {
            VNNavigationController.showMerchandiseMenu(menuID, this)
        } else
            VNNavigationController.showMerchandise(this)
    }

    private fun launchFNBFlow() {
        // A menu id takes priority over deliveryType. Without one, "PickUp" lower-cases to
        // "pickup" and opens F&B with ServiceType.PICKUP, while a value outside the three listed
        // opens nothing.
        if (menuID.isNotBlank()) {
            VNNavigationController.showFnBMenu(menuID, this)
        } else {
            when (deliveryType.toLowerCase()) {
                "delivery" -> VNNavigationController.showFnB(ServiceType.DELIVERY, this)
                "pickup" -> VNNavigationController.showFnB(ServiceType.PICKUP, this)
                "none" -> VNNavigationController.showFnB(this)
            }
        }
    }

    private fun launchExperienceFlow() {
        if (menuID.isNotBlank()) {
            // eventID may still be null here when no event id was supplied.
            VNNavigationController.showExperienceMenu(menuID, eventID, this)
        } else
            VNNavigationController.showExperiences(this)
    }

    private fun launchOrderHistoryFlow() {
        try {
            VNNavigationController.showOrderHistory(this)
            DLog.v(TAG, "Successfully launching VN order history flow")
        } catch (e: Exception) {
            DLog.v(TAG, "Error launching VN order history flow")
            e.printStackTrace()
        }
    }

    private fun launchMenuFlow() {
        try {
            // Only shows the F&B menu. With an empty menuID nothing opens and the screen stays on
            // its layout.
            if (menuID.isNotEmpty()) {
                VNNavigationController.showFnBMenu(menuID, this)
                DLog.v(TAG, "Successfully launching VN menu flow")
            }
        } catch (e: Exception) {
            DLog.v(TAG, "Error launching VN menu flow $e")
        }
    }

    private fun toastVNVersion() {
        // The version comes from the vn_app_version string resource, not from the SDK.
        Log.v(TAG, "Venue Next version: ${getString(R.string.vn_app_version)}")
        Toast.makeText(this, "Venue Next Version: ${getString(R.string.vn_app_version)}", Toast.LENGTH_LONG).show()
    }

    private fun launchLogInFlow() {
        // Passes showWallet false on every path, so a completed login leads to the url deep link
        // rather than the wallet.
        if (loginRequired) {
            if (featureID.isEmpty() && segment.isEmpty()) {
                launchNonSSOFlow(false)
            } else {
                launchSSOFlow(false)
            }
        } else {
            // A signed-in user's profile is pushed to the SDK before the url opens. A signed-out
            // user gets the url without any user being set first.
            if (BelravelAccountManager.isUserAuthenticated())
                fetchSSOProfile(false)
            else {
                if (url.isNotEmpty()) {
                    launchDeepLink(url)
                }
            }
        }
    }

    private fun launchWalletFlow() {
        // Either id alone selects the SSO route, and onActivityResult follows the same rule after
        // a login result.
        if (featureID.isEmpty() && segment.isEmpty()) {
            launchNonSSOFlow(true)
        } else {
            launchSSOFlow(true)
        }
    }

    /**
     * Shows the account manager's login only to a signed-out user. A signed-in user goes straight
     * to the profile fetch.
     */
    private fun launchSSOFlow(showWallet: Boolean) {
        if (!BelravelAccountManager.isUserAuthenticated()) {
            startLoginFlow(showWallet)
        } else {
            fetchSSOProfile(showWallet)
        }
    }

    private fun obtainAXSFlashSeatsID(): Long? {
        return null
    }

    private fun launchNonSSOFlow(showWallet: Boolean) {
        DLog.v(TAG, "Launch Presence workflow, featureID empty")

        // A PresenceSDK session that is already logged in skips the login screen and reads the
        // stored profile.
        if (!PresenceSDK.getPresenceSDK(this).isLoggedIn) {
            // The login settings are registered before TicketMasterPresLauncherActivity starts.
            // Every builder value, including showTicketsScreen, is passed as text.
            YCTMPresenceLoginAPIInitializer.initialize(
                YCTMPresenceLoginAPIInitializer.Builder()
                    .showTicketsScreen("false")
                    .useNewAccountManager(newAccMgr)
                    .teamName(teamName)
                    .hostKey(hostKey)
                    .expAPIKey(expAPIKey)
                    .expAPIVersion(expAPIVersion)
            )

            val loginIntent = Intent(this, TicketMasterPresLauncherActivity::class.java)
            // Color.parseColor throws IllegalArgumentException for text it cannot read. That
            // exception leaves this method without starting the login screen.
            if (!TextUtils.isEmpty(brandingColor)) {
                loginIntent.putExtra(
                    "TM PRESENCE BRANDING COLOR",
                    Color.parseColor(brandingColor)
                )
            } else {
                loginIntent.putExtra(
                    "TM PRESENCE BRANDING COLOR",
                    ContextCompat.getColor(this, R.color.team_primary)
                )
            }

            // The request code only records which continuation onActivityResult runs: the wallet
            // for true, the url for false.
            if (showWallet)
                startActivityForResult(loginIntent, VN_LOGIN_REQUEST_CODE)
            else
                startActivityForResult(loginIntent, VN_LOGIN_YCURL_REQUEST_CODDE)

        } else {
            fetchNonSSOProfile(showWallet)
        }
    }

    private fun fetchNonSSOProfile(showWallet: Boolean) {
        DLog.v(TAG, "Fetch ticketing profile from Presence")

        // Reads from a private preferences file. A missing key becomes an empty string, so a User
        // is still built and the flow continues.
        val prefs: SharedPreferences = getSharedPreferences("TM SSO pref file name", MODE_PRIVATE)
        val id = prefs.getString("id", "") ?: ""
        val email = prefs.getString("email", "") ?: ""
        val fname = prefs.getString("fname", "") ?: ""
        val lname = prefs.getString("lname", "") ?: ""

        createUser(id, email, fname, lname, loginProvider, showWallet)
    }

    private fun startLoginFlow(showWallet: Boolean) {
        DLog.v(TAG, "Start Login/SSO flow")

        // initLandingPage builds the account manager's login intent for featureID, and its result
        // returns through onActivityResult.
        val intent = BelravelAccountManager.initLandingPage(this, featureID, null, false)
        if (showWallet) {
            startActivityForResult(intent, VN_LOGIN_REQUEST_CODE)
        } else {
            startActivityForResult(intent, VN_LOGIN_YCURL_REQUEST_CODDE)
        }
    }

    private fun logOutFromVN() {
        DLog.v(TAG, "Successfully logged out from VN to remove old user data")
        // Called from both bus subscriptions. It replaces whatever User createUser last set with
        // one built from only an empty id.
        VenueNextWeb.setUser(User(""))
    }

    private fun fetchSSOProfile(showWallet: Boolean) {
        // Requires a non-empty segment. If only featureID is set, nothing is fetched, no User is
        // set and no follow-up flow opens.
        if (segment.isNotEmpty()) {
            DLog.v(TAG, "Fetch SSO profile")

            BelravelAccountManager.getProfileSegmentObservable(segment)
                .subscribe(
                    { data ->
                        DLog.v(TAG, "User Profile: $data.printToLog")
                        // The stored profile is updated before the SDK user is created from the
                        // same data.
                        BelravelAccountManager.updateStoredUserProfile(this, data)

                        // Matches AXS in any letter case and takes the id from
                        // obtainAXSFlashSeatsID instead of the profile's ticketingID.
                        if (segment.equals("AXS", ignoreCase = true)) {
                            createUser(
                                obtainAXSFlashSeatsID().toString(),
                                data.email,
                                data.first,
                                data.last,
                                loginProvider,
                                showWallet
                            )
                        } else {
                            createUser(
                                data.ticketingID,
                                data.email,
                                data.first,
                                data.last,
                                loginProvider,
                                showWallet
                            )
                        }
                    },
                    { e ->
                        DLog.v(TAG, "Error fetching user profile: $e")
                        // A failed profile fetch closes the screen instead of showing a flow
                        // without a user.
                        finish()
                    },
                    { DLog.v(TAG, "Completed!") }
                )
        }
    }

    /**
     * Last step of every login route. When showWallet is true, the wallet opens; otherwise the url
     * opens only if it is non-empty.
     */
    private fun createUser(id: String, email: String, fname: String, lname: String, provider: String?, showWallet: Boolean) {
        val user = User(id, email, fname, lname, provider = provider)
        VenueNextWeb.setUser(user)
        // These logs read the user back from VenueNextWeb after setting it, not from the local
        // User.
        Log.v(TAG, "VN setting the User: email:${VenueNextWeb.getCurrentUser()?.email}")
        Log.v(TAG, "VN setting the User: id:${VenueNextWeb.getCurrentUser()?.id}")
        Log.v(TAG, "VN setting the User: provider:${VenueNextWeb.getCurrentUser()?.provider}")

        if (showWallet) {
            showWallet()
        } else {
            if (url.isNotEmpty()) {
                launchDeepLink(url)
            }
        }
    }

    /**
     * Starts whatever activity handles ACTION_VIEW for the url. Unlike handleIntent, it does not
     * go through VenueNextWeb.handleDeepLink.
     */
    private fun launchDeepLink(url: String) {
        Log.v(TAG, "VN Launching VN deep link: email:${VenueNextWeb.getCurrentUser()?.email}, deeplink: $url")

        // Uri.parse does not validate the string. If no activity resolves the Uri, the link is
        // only logged.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.v(TAG, "No activity found for url: $url")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Each request code resumes the route that started its login, and each code keeps its own
        // showWallet value.
        if (requestCode == VN_LOGIN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Uses the same rule as launchWalletFlow: either id selects the SSO profile fetch.
                if (featureID.isNotEmpty() || segment.isNotEmpty()) {
                    fetchSSOProfile(true)
                } else {
                    fetchNonSSOProfile(true)
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Leaving the login screen without logging in also closes this screen. Result
                // codes other than OK and CANCELED do nothing.
                DLog.v(TAG, "Login to access wallet")
                finish()
            }
        } else if (requestCode == VN_LOGIN_YCURL_REQUEST_CODDE) {
            if (resultCode == Activity.RESULT_OK) {
                if (featureID.isNotEmpty() || segment.isNotEmpty()) {
                    fetchSSOProfile(false)
                } else {
                    fetchNonSSOProfile(false)
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                DLog.v(TAG, "VN Login onActivityResult (VN_LOGIN_YCURL_REQUEST_CODDE) - RESULT_CANCELED")
                finish()
            }
        }
    }

    private fun showWallet() {
        DLog.v(TAG, "Show wallet flow")

        // Reached only through createUser, after the SDK has a user.
        VNNavigationController.showWallet(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    private fun handleIntent(uri: Uri?) {
        // A null Uri is ignored. A Uri the SDK cannot handle is dropped without any log beyond
        // this one.
        uri?.let {
            DLog.v(TAG, "Deeplink Uri: $uri")

            if (VenueNextWeb.canHandleDeepLink(uri)) {
                VenueNextWeb.handleDeepLink(rootView, uri, this)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Reads the Uri from the new intent's data, not from the VN_INTENT extra that onCreate
        // uses. getIntent still returns the launch intent afterwards.
        handleIntent(intent?.data)
    }

    override fun vnFinish() {
        DLog.v(TAG, "VN finish callback")

        // Called by VNNavigationController, because onCreate registered this activity as a
        // listener.
        finish()
    }

    override fun vnDidDismissWebView(pageType: VNWebPageType) {

    }

    override fun vnFinish(pageType: VNWebPageType, originClass: String) {

    }

    override fun hideorshowTitlebar(): Boolean {
        return false
    }

    override fun populateTitlebar() {
        super.populateTitlebar()
        // Keeps the title set by the base class unless a non-blank title extra was supplied.
        if (!title.isBlank()) setTitle(title)
    }

    override fun onResume() {
        // Makes sure intent is non-null before the base onResume runs.
        intent = intent ?: Intent()
        intent.putExtras(intent.extras ?: Bundle())
        super.onResume()
    }

    companion object {
        /**
         * Keys shared by buildIntent and onCreate. Because they are private, other callers can set
         * them only through buildIntent.
         */
        private const val EXTRA_VN_MENU_ID = "Venue Next menu id"
        private const val EXTRA_VN_PRODUCT_TYPE = "Venue Next product type"
        private const val EXTRA_VN_EXPERIENCE_TYPE = "Venue Next flow type"
        private const val EXTRA_VN_DELIVERY_TYPE = "Venue Next F&B delivery type"
        private const val EXTRA_VN_AUTH_FEATURE_ID = "VenueNext auth lockout view feature ID"
        private const val EXTRA_VN_PROFILE_SEGMENT = "VenueNext profile segment"
        private const val EXTRA_VN_TITLE = "VenueNext Page Title"
        private const val EXTRA_INCLUDE_ACCESS_TOKEN = "VenueText include ticketing access token"
        private const val EXTRA_VN_EVENT_ID = "Venue Next event id"
        private const val EXTRA_VN_LOGIN_PROVIDER = "Venue Next login provider"
        private const val EXTRA_VN_TM_HOST_KEY = "Venue Next TM host key"
        private const val EXTRA_VN_TM_TEAM_NAME = "Venue Next TM team name"
        private const val EXTRA_VN_TM_NEW_ACC_MGR = "Venue Next TM new account manager"
        private const val EXTRA_VN_TM_EXP_API_KEY = "Venue Next TM exp API key"
        private const val EXTRA_VN_TM_EXP_API_VERSION = "Venue Next TM exp API version"
        private const val EXTRA_VN_TM_BRANDING_COLOR = "Venue Next TM branding color"
        private const val EXTRA_VN_LOGIN_REQUIRED_BOOLEAN = "Venue Next log in require"
        private const val EXTRA_VN_URL = "Venue Next deep link url"

        /**
         * Public key for a Uri extra. When present, onCreate hands the Uri to handleIntent instead
         * of opening an experience flow.
         */
        const val VN_INTENT = "VenueNext Deeplink data"

        @JvmStatic
        fun buildIntent(ctx: Context, ycurl: YCUrl, type: String) = Intent(ctx, VenueNextActivity::class.java).apply {
            putExtra(EXTRA_VN_PRODUCT_TYPE, ycurl.getQueryParameter("productType"))
            putExtra(EXTRA_VN_EXPERIENCE_TYPE, type)
            putExtra(EXTRA_VN_MENU_ID, ycurl.getQueryParameter("menuID"))
            putExtra(EXTRA_VN_EVENT_ID, ycurl.getQueryParameter("eventID"))
            putExtra(EXTRA_VN_AUTH_FEATURE_ID, ycurl.getQueryParameter("featureID"))
            putExtra(EXTRA_VN_PROFILE_SEGMENT, ycurl.getQueryParameter("segment"))
            putExtra(EXTRA_VN_TITLE, ycurl.getQueryParameter("title"))
            putExtra(EXTRA_INCLUDE_ACCESS_TOKEN, ycurl.getQueryParameter("includeAccessToken"))
            putExtra(EXTRA_VN_TM_HOST_KEY, ycurl.getQueryParameter("hostKey"))
            putExtra(EXTRA_VN_TM_TEAM_NAME, ycurl.getQueryParameter("teamDisplayName"))
            putExtra(EXTRA_VN_TM_NEW_ACC_MGR, ycurl.getQueryParameter("newAccountManager"))
            putExtra(EXTRA_VN_TM_EXP_API_KEY, ycurl.getQueryParameter("expAPIKey"))
            putExtra(EXTRA_VN_TM_EXP_API_VERSION, ycurl.getQueryParameter("expAPIVersion"))
            putExtra(EXTRA_VN_TM_BRANDING_COLOR, ycurl.getQueryParameter("brandingColor"))
            putExtra(EXTRA_VN_DELIVERY_TYPE, ycurl.getQueryParameter("deliveryType"))
            // Added only when the parameter exists, so the login provider field stays null when
            // the parameter is missing but can be empty when it is present.
            val hasLoginProvider = ycurl.hasQueryParameter("loginProvider")

            if (hasLoginProvider)
                putExtra(EXTRA_VN_LOGIN_PROVIDER, ycurl.getQueryParameter("loginProvider"))

            putExtra(EXTRA_VN_URL, ycurl.getQueryParameter("url"))
            // Stored as a real Boolean: the text "true" in any letter case gives true, and a
            // missing parameter gives false.
            putExtra(EXTRA_VN_LOGIN_REQUIRED_BOOLEAN, ycurl.getQueryParameter("loginRequired").toBoolean())
        }
    }
}
