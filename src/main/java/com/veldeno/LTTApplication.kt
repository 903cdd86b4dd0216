/*
 * Sets up process-wide services when the app starts and also acts as the shared ResponseListener
 * for several account-service API calls. Each public request method first stores its context in
 * instance fields, then starts an ApiRequestTask tagged with an integer code. onResponse routes on
 * that code: it parses the JSON result, writes records through the local DAOs and reports the
 * outcome with LocalBroadcastManager intents. Because the fields hold only the most recent call's
 * context, a response is read against whatever the latest call of its kind stored. The request
 * methods dereference appContext with !!, so they need onCreate to have run first.
 */
package com.veldeno

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication

import com.google.gson.Gson
import com.veldeno.cache.AccountServiceDao
import com.veldeno.cache.DatabaseHelper
import com.veldeno.cache.DatabaseManager
import com.veldeno.cache.ExtraPackageDao
import com.veldeno.di.AppModules
import com.veldeno.listener.ResponseListener
import com.veldeno.model.AccountService
import com.veldeno.model.ExtraPackage
import com.veldeno.model.PromotionsList
import com.veldeno.model.ResponseBase
import com.veldeno.util.ApiRequestTask
import com.veldeno.util.AppUtils
import com.veldeno.util.LocaleUtils

import com.jakewharton.threetenabp.AndroidThreeTen
import io.paperdb.Paper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/**
 * Every ApiRequestTask started here is given this instance as its listener, so each result comes
 * back to onResponse with the integer code the task was built with.
 */
@Suppress("PropertyName")
class LTTApplication : MultiDexApplication(), ResponseListener {

    /**
     * Set by changePackage and read back in sendChangePackageResult, so the broadcast reports
     * which mode the pending package request used.
     */
    private var isReorder: Boolean = false
    /**
     * Written by both changePackage and fetchExtraPackages. Extra packages parsed under code 111
     * are tagged with it, and it is echoed in the package-change broadcast, so it reflects
     * whichever of the two calls ran last.
     */
    private var serviceId: String = ""
    /**
     * Set by refreshAccountService. When a refresh gets a non-200 reply, this key picks the stored
     * record that is marked as an invalid login.
     */
    private var currentServiceId: String = ""
    /**
     * Kept from refreshAccountService. Under code 112 the refreshed record is flagged as an
     * invalid login only when this equals "invalid", ignoring case.
     */
    private var password: String? = null
    private var pin: String? = null
    /**
     * Chooses how a refreshed record gets its order and its locally kept fields: from defaults for
     * a new service, or from the stored copy for an existing one.
     */
    private var isNewService: Boolean = false
    /**
     * When true, a successful refresh also sends the account-status broadcast. The account-list
     * broadcast goes out either way.
     */
    private var notifyStatus: Boolean = false
    /**
     * Only ever appended to under code 111, so packages from earlier fetches stay in the list next
     * to those from later ones.
     */
    private val extraPackages = ArrayList<ExtraPackage>()
    /**
     * Local store for AccountService records. Refreshes read it for locally kept values such as
     * password, pin and order, and every successful update writes back through it.
     */
    private val accountStore = AccountServiceDao()
    /**
     * Tag and new name held between updateFriendlyName and its code 133 response. Both are echoed
     * in the friendly-name broadcast so the sender can match the reply.
     */
    private var friendlyNameTag = ""
    private var friendlyName = ""
    private var accountId: String? = null
    /**
     * The model passed to updateFriendlyName. It gets the new name and is saved only after the
     * server accepts the change.
     */
    private var accountService = AccountService()

    /**
     * Loaded from resources in onCreate and read again right before each credit date is
     * reformatted. As a lateinit property, it throws if it is read before it is first assigned.
     */
    @Suppress("PropertyName")
    private lateinit var displayDateFormat: String

    /**
     * Wraps the base context in the localized one before the Application attaches it, so resources
     * resolve in the app's chosen locale from the start.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleUtils.getLocalizedContext(base))
    }

    /**
     * Runs the locale handling again after a configuration change, such as a switch of the system
     * language.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        LocaleUtils.getLocalizedContext(this)
    }

    /**
     * Startup order matters here: appContext comes first because later steps and every request
     * method dereference it, then the database is opened before any DAO is used.
     */
    override fun onCreate() {
        super.onCreate()
        // Keeps the application context in the companion object, so calls made later, including
        // callbacks, use a Context that lives as long as the process.
        appContext = applicationContext

        // set up the database helper
        DatabaseManager.init(DatabaseHelper(this))
        // Open database
        DatabaseManager.getInstance().openDatabase()

        // Needs appContext, which is why it comes after the assignment above.
        displayDateFormat = appContext!!.resources.getString(R.string.display_date_format)

        // Sets up the ThreeTen backport's time-zone data before any code uses its date and time
        // types.
        AndroidThreeTen.init(this)

        // Paper must be set up before code 112 writes promotions into a Paper book.
        Paper.init(this)

        // Starts Koin once for the process, with this Application as its Android context and
        // appModule as the source of injected dependencies.
        startKoin {
            // Android context
            androidContext(this@LTTApplication)
            // modules
            modules(AppModules.appModule)
        }
    }

    /**
     * Asks the server to change or reorder a service's package; the outcome arrives under code 222
     * as a broadcast_change_package intent. With isReorder true, the package_id parameter comes
     * from the model's stored packageId, and the packageId argument is ignored. For example, a
     * stored "P7" sends package_id=P7. If the stored value is empty, no package_id is written by
     * this method. With isReorder false, the argument is written as package_id.
     */
    fun changePackage(accountServiceModel: AccountService, serviceId: String, packageId: String, isReorder: Boolean) {
        this.isReorder = isReorder
        accountId = accountServiceModel.id
        this.serviceId = serviceId

        val identityParams = accountServiceModel.identityParams
        if (isReorder) {
            if (AppUtils.isNotEmpty(accountServiceModel.packageId))
                identityParams["package_id"] = accountServiceModel.packageId
        } else {
            identityParams["package_id"] = packageId
        }
        // The language index from LocaleUtils is sent as a query parameter, so the server can
        // localize its messages.
        val lang = LocaleUtils.getLanguageIndex(appContext)
        val url = "https://api.portal.example/v1/account/services/$serviceId/package?language=$lang"
        // The bearer token is read fresh for each request rather than cached in a field.
        val bearer = ApiRequestTask.getBearerToken(appContext!!)

        // Code 222 is the key that sends this response to the package-change branch of onResponse.
        val job = ApiRequestTask(appContext, this, url, identityParams, "POST", 222, bearer, false)
        job.startRequest()

    }

    /**
     * Broadcasts the package-change outcome, using the isReorder and serviceId values stored by
     * the last changePackage call. The errorMsg extra is added only when a response object exists;
     * it is the error message, or "" when there is none. On the network-failure path the response
     * is null, so receivers get no errorMsg extra at all.
     */
    private fun sendChangePackageResult(isError: Boolean, errorCode: String, response: ResponseBase?) {
        val intent = Intent("broadcast_change_package")
        intent.putExtra("isReorder", isReorder)
        intent.putExtra("isError", isError)
        intent.putExtra("serviceId", serviceId)
        intent.putExtra("errorCode", errorCode)

        if (response != null) {
            if (response.error?.message != null) {
                intent.putExtra("errorMsg", response.error?.message)
            } else {
                intent.putExtra("errorMsg", "")
            }
        }

        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
    }

    /**
     * Reports a friendly-name update. The tag and name stored by updateFriendlyName are echoed
     * back, so receivers can tell which request the reply belongs to.
     */
    private fun sendFriendlyNameResult(isError: Boolean, errorMessage: String) {
        val intent = Intent("broadcast_update_friendly_name")
        intent.putExtra("TAG", friendlyNameTag)
        intent.putExtra("updated_name", friendlyName)
        intent.putExtra("isError", isError)
        intent.putExtra("errorMessage", errorMessage)
        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
    }

    /**
     * The action string must match the receivers' registration exactly as written here, spelling
     * included, or they will not get the broadcast.
     */
    private fun sendAccountStatusResult(success: Boolean, error: String = "") {
        val intent = Intent("broadcast_refresh_account_staus")
        intent.putExtra("success", success)
        intent.putExtra("error", error)
        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
    }

    /**
     * Tells listeners to reload the account list. Both parameters have defaults, but every call
     * here passes them explicitly.
     */
    private fun sendAccountListResult(success: Boolean = true, error: String = "") {
        val intent = Intent("broadcast_refresh_account_list")
        intent.putExtra("success", success)
        intent.putExtra("error", error)
        LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(intent)
    }

    /**
     * Sends only the friendly_name parameter to the account's update endpoint, with the model's id
     * in the path. The model, tag and name are kept in fields, because the local record is changed
     * only when the code 133 response reports status 200.
     */
    fun updateFriendlyName(accountServiceModel: AccountService, name: String, tag: String) {
        accountId = accountServiceModel.id
        friendlyNameTag = tag
        friendlyName = name
        accountService = accountServiceModel

        val identityParams = HashMap<String, String>()
        identityParams["friendly_name"] = name

        val lang = LocaleUtils.getLanguageIndex(appContext)
        val url = "https://api.portal.example/v1/account/services/$accountId/update-friendly-name?language=$lang"
        val bearer = ApiRequestTask.getBearerToken(appContext!!)

        val job = ApiRequestTask(appContext, this, url, identityParams, "POST", 133, bearer, false)
        job.startRequest()
    }

    /**
     * Routes each finished request by the code it was started with: 111 extra packages, 222
     * package change, 112 account refresh, 133 friendly name. Any other code is ignored.
     */
    override fun onResponse(response: ResponseBase?, code: Int) {

        when (code) {
            // Extra-package fetch. This branch sends no broadcast; a null response, a non-200
            // status or an empty result simply does nothing.
            111 -> {

                // update extra packages for specific account
                if (response != null) {

                    if (response.status != null && response.status == 200) {

                        var result = response.result
                        if (!TextUtils.isEmpty(result)) {

                            try {

                                // nextValue peeks at the top-level JSON type without parsing the
                                // whole result twice, so the branch can pick object or array
                                // handling.
                                val jsonElement = JSONTokener(result).nextValue()
                                if (jsonElement is JSONObject) {
                                    val jObjResult = JSONObject(result)
                                } else if (jsonElement is JSONArray) {
                                    val jArrayResult = JSONArray(result)
                                    // An empty array adds and saves nothing.
                                    if (jArrayResult.length() > 0) {

                                        val extraPackageDao = ExtraPackageDao()
                                        // If an element is not a JSON object, getJSONObject
                                        // throws. The catch below then ends the loop, so elements
                                        // after the bad one are not saved, while earlier ones stay
                                        // saved.
                                        for (i in 0 until jArrayResult.length()) {
                                            val extraPackageJson = jArrayResult.getJSONObject(i)
                                            val packageModel = ExtraPackage()
                                            if (extraPackageJson != null) {
                                                // The service id comes from the field set by the
                                                // latest fetchExtraPackages or changePackage call,
                                                // not from the response itself.
                                                packageModel.serviceId = serviceId
                                                // Missing keys leave the model's defaults in place.
                                                // getString turns numeric JSON values into their
                                                // text form; for example, a price of 2.5 becomes
                                                // "2.5".
                                                if (extraPackageJson.has("id")) {
                                                    val id = extraPackageJson.getString("id")
                                                    packageModel.setId(id)
                                                }
                                                if (extraPackageJson.has("amount")) {
                                                    val amount = extraPackageJson.getString("amount")
                                                    packageModel.amount = amount
                                                }
                                                if (extraPackageJson.has("price")) {
                                                    val price = extraPackageJson.getString("price")
                                                    packageModel.price = price
                                                }
                                            }
                                            // Each package goes both into the in-memory list and
                                            // into the DAO.
                                            extraPackages.add(packageModel)
                                            extraPackageDao.save(packageModel)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                }
            }

            // Package change. On status 200 with a non-empty result, the success broadcast carries
            // response.message in its errorCode extra. A 200 with an empty result sends nothing.
            // Any other status sends the server's error code, and a null response sends
            // NETWORK_FAILURE.
            222 -> {

                if (response != null) {

                    if (response.status != null && response.status == 200) {
                        // package change success
                        val result = response.result
                        if (!TextUtils.isEmpty(result)) {

                            sendChangePackageResult(false, response.message, response)
                        }

                    } else {

                        // package change failed
                        sendChangePackageResult(true, response.error.code, response)
                    }

                } else {
                    // a system error occurred
                    val errorCode = "NETWORK_FAILURE"
                    // The response is null on this path, so sendChangePackageResult adds no
                    // errorMsg extra.
                    sendChangePackageResult(true, errorCode, response)
                }
            }

            // Account refresh. A successful reply builds a fresh AccountService from the JSON,
            // merges in the locally kept fields from the stored record, saves it, then broadcasts.
            // A failed reply marks the stored record of currentServiceId as an invalid login
            // instead.
            112 -> {

                if (response != null) {

                    if (response.status != null && response.status == 200) {

                        val result = response.result
                        if (!TextUtils.isEmpty(result)) {

                            try {
                                val jsonElement = JSONTokener(result).nextValue()
                                // A top-level array or primitive makes the method return straight
                                // away, with no save and no broadcast.
                                if (jsonElement !is JSONObject) {
                                    return
                                }
                                // This local variable shadows the accountService field, so a
                                // refresh never disturbs the model that a pending friendly-name
                                // update is holding.
                                val accountService = AccountService()
                                val jObjResult = JSONObject(result)
                                if (jObjResult.has("id")) {
                                    val id = jObjResult.getString("id")
                                    accountService.id = id
                                }
                                if (jObjResult.has("username")) {
                                    val username = jObjResult.getString("username")
                                    accountService.username = username
                                }
                                if (jObjResult.has("service_type")) {
                                    val serviceType = jObjResult.getString("service_type")
                                    accountService.service_type = serviceType
                                }
                                if (jObjResult.has("status")) {
                                    val status = jObjResult.getString("status")
                                    accountService.status = status
                                }
                                if (jObjResult.has("isLost")) {
                                    accountService.isLost = jObjResult.getString("isLost")
                                }
                                if (jObjResult.has("sms_account_id")) {
                                    accountService.smsAccountId = jObjResult.getString("sms_account_id")
                                }
                                // Each balance category is copied only if present. getJSONObject
                                // throws JSONException when a listed key is not an object; the
                                // catch at the end then skips the save and both broadcasts.
                                if (jObjResult.has("balances")) {
                                    val balances = jObjResult.getJSONObject("balances")

                                    // optJSONObject gives null when offpeak is missing or is not
                                    // an object, so the block is skipped. optString fills "" for
                                    // keys the object lacks.
                                    balances.optJSONObject("offpeak")?.let {
                                        accountService.balanceOffPeakAmount = it.optString("amount")
                                        accountService.balanceOffPeakValidData = it.optString("validDate")
                                    }

                                    if (balances.has("credit")) {
                                        val credit = balances.getJSONObject("credit")

                                        // Only the credit valid date is reformatted, from the
                                        // server pattern into the display format taken from
                                        // resources. The quota, free GPRS, minutes, MMS and SMS
                                        // dates below are stored as received.
                                        if (credit.has("validDate")) {
                                            val creditValidData = credit.getString("validDate")
                                            displayDateFormat = appContext!!.resources.getString(R.string.display_date_format)
                                            accountService.creditValidDate = AppUtils.reformatDate("yyyy-MM-dd hh:mm:ss", displayDateFormat, creditValidData)
                                        }

                                        if (credit.has("amount")) {
                                            val creditAmount = credit.getString("amount")
                                            accountService.credit_amount = creditAmount
                                        }
                                    }

                                    if (balances.has("quota")) {
                                        val quota = balances.getJSONObject("quota")
                                        if (quota.has("validDate")) {
                                            val quotaValidDate = quota.getString("validDate")
                                            displayDateFormat = appContext!!.resources.getString(R.string.display_date_format)
                                            // Stored exactly as the server sent it, with no
                                            // reformatting.
                                            accountService.quotaValidDate = quotaValidDate
                                        }
                                        if (quota.has("amount")) {
                                            val qutoaAmount = quota.getString("amount")
                                            accountService.quotaAmount = qutoaAmount
                                        }
                                    }

                                    if (balances.has("free_gprs_quota")) {
                                        val free_gprs_quota = balances.getJSONObject("free_gprs_quota")
                                        if (free_gprs_quota.has("amount")) {
                                            val freeGprsQuotaAmount = free_gprs_quota.getString("amount")
                                            accountService.freeGprsQuotaAmount = freeGprsQuotaAmount
                                        }
                                        if (free_gprs_quota.has("validDate")) {
                                            val freeGprsQuotaValidDate = free_gprs_quota.getString("validDate")
                                            displayDateFormat = appContext!!.resources.getString(R.string.display_date_format)
                                            accountService.freeGprsQuotaValidDate = freeGprsQuotaValidDate
                                        }
                                    }
                                    if (balances.has("minutes")) {
                                        val minutes = balances.getJSONObject("minutes")
                                        if (minutes.has("amount")) {
                                            val minutesAmount = minutes.getString("amount")
                                            accountService.minutesAmount = minutesAmount
                                        }
                                        if (minutes.has("validDate")) {
                                            val minutesValidDate = minutes.getString("validDate")
                                            displayDateFormat = appContext!!.resources.getString(R.string.display_date_format)
                                            accountService.minutesValidDate = minutesValidDate
                                        }
                                    }
                                    if (balances.has("mms")) {
                                        val mms = balances.getJSONObject("mms")

                                        if (mms.has("amount")) {
                                            val mmsAmount = mms.getString("amount")
                                            accountService.mmsAmount = mmsAmount
                                        }
                                        if (mms.has("validDate")) {
                                            val mmsValidDate = mms.getString("validDate")
                                            displayDateFormat = appContext!!.resources.getString(R.string.display_date_format)
                                            accountService.mmsValidDate = mmsValidDate
                                        }
                                    }
                                    if (balances.has("sms")) {
                                        val sms = balances.getJSONObject("sms")
                                        if (sms.has("amount")) {
                                            val smsAmount = sms.getString("amount")
                                            accountService.smsAmount = smsAmount
                                        }
                                        if (sms.has("validDate")) {
                                            val smsValidDate = sms.getString("validDate")
                                            displayDateFormat = appContext!!.resources.getString(R.string.display_date_format)
                                            accountService.smsValidDate = smsValidDate
                                        }
                                    }
                                }
                                // The package block fills the package fields of the record. Keys
                                // that are missing keep the model's defaults.
                                if (jObjResult.has("package")) {
                                    val packageServer = jObjResult.getJSONObject("package")
                                    if (packageServer != null) {
                                        packageServer.optJSONObject("offpeak")?.let {
                                            // When keys are missing, optBoolean gives false and
                                            // optDouble gives NaN, so a partial offpeak object
                                            // still fills all four fields.
                                            accountService.offPeakPkgEnabled = it.optBoolean("enabled")
                                            accountService.offPeakPkgQuotaGB = it.optDouble("quota_gb")
                                            accountService.offPeakPkgStartTime = it.optString("start_time")
                                            accountService.offPeakPkgEndTime = it.optString("end_time")
                                        }

                                        if (packageServer.has("name")) {
                                            val name = packageServer.getString("name")
                                            accountService.packageName = name
                                        }
                                        if (packageServer.has("type")) {
                                            val packageType = packageServer.getString("type")
                                            accountService.packageType = packageType
                                        }
                                        if (packageServer.has("max_speed")) {
                                            val packageMaxSpeed = packageServer.getString("max_speed")
                                            accountService.package_max_speed = packageMaxSpeed
                                        }
                                        if (packageServer.has("quota")) {
                                            val packageQuota = packageServer.getString("quota")
                                            accountService.packageQuota = packageQuota
                                        }
                                        if (packageServer.has("peak_price")) {
                                            val peakPrice = packageServer.getString("peak_price")
                                            accountService.peakPrice = peakPrice
                                        }
                                        if (packageServer.has("off_peak_price")) {
                                            val offPeakPrice = packageServer.getString("off_peak_price")
                                            accountService.offPeakPrice = offPeakPrice
                                        }
                                        if (packageServer.has("peak_start_time")) {
                                            val peakStartTime = packageServer.getString("peak_start_time")
                                            accountService.peakStartTime = peakStartTime
                                        }
                                        if (packageServer.has("peak_end_time")) {
                                            val peakEndTime = packageServer.getString("peak_end_time")
                                            accountService.peakEndTime = peakEndTime
                                        }
                                        if (packageServer.has("off_peak_start_time")) {
                                            val offPeakStartTime = packageServer.getString("off_peak_start_time")
                                            accountService.offPeakStartTime = offPeakStartTime
                                        }
                                        if (packageServer.has("off_peak_end_time")) {
                                            val offPeakEndTime = packageServer.getString("off_peak_end_time")
                                            accountService.offPeakEndTime = offPeakEndTime
                                        }
                                        if (packageServer.has("id")) {
                                            val packageId = packageServer.getString("id")
                                            accountService.packageId = packageId
                                        }
                                        if (packageServer.has("minutes_quota")) {
                                            val packageMinQuota = packageServer.getString("minutes_quota")
                                            accountService.packageMinutesQuota = packageMinQuota
                                        }
                                        if (packageServer.has("sms_quota")) {
                                            val packageSmsQuota = packageServer.getString("sms_quota")
                                            accountService.packageSmsQuota = packageSmsQuota
                                        }
                                        if (packageServer.has("mms_quota")) {
                                            val packageMmsQuota = packageServer.getString("mms_quota")
                                            accountService.packageMmsQuota = packageMmsQuota
                                        }
                                        if (packageServer.has("gprs_quota")) {
                                            val packageGPRSQuota = packageServer.getString("gprs_quota")
                                            accountService.packageGprsQuota = packageGPRSQuota
                                        }
                                        if (packageServer.has("status")) {
                                            val packageStatus = packageServer.getString("status")
                                            accountService.packageStatus = packageStatus
                                        }
                                    }
                                }
                                if (jObjResult.has("friendly_name")) {
                                    val friendlyName = jObjResult.getString("friendly_name")
                                    accountService.friendlyName = friendlyName
                                }
                                // The enabled flags are stored as strings, exactly as returned by
                                // getString, for example "true" or "false", not as booleans.
                                if (jObjResult.has("allowed_actions")) {
                                    val allowed_actions = jObjResult.getJSONObject("allowed_actions")

                                    if (allowed_actions.has("reorder")) {
                                        val reorder = allowed_actions.getJSONObject("reorder")
                                        if (reorder.has("enabled")) {
                                            accountService.reOrderEnable = reorder.getString("enabled")
                                        }
                                        if (reorder.has("reason")) {
                                            accountService.reOrderReason = reorder.getString("reason")
                                        }
                                    }

                                    if (allowed_actions.has("change_package")) {
                                        val changePkg = allowed_actions.getJSONObject("change_package")
                                        if (changePkg.has("enabled")) {
                                            accountService.changePacEnable = changePkg.getString("enabled")
                                        }
                                        if (changePkg.has("reason")) {
                                            accountService.changePacReason = changePkg.getString("reason")
                                        }
                                    }

                                    if (allowed_actions.has("buy_extra")) {
                                        val buyExtra = allowed_actions.getJSONObject("buy_extra")
                                        if (buyExtra.has("enabled")) {
                                            accountService.buyExtraEnable = buyExtra.getString("enabled")
                                        }
                                        if (buyExtra.has("reason")) {
                                            accountService.buyExtraReason = buyExtra.getString("reason")
                                        }
                                    }

                                    // Promotions are read from the top-level result, but this
                                    // lookup sits inside the allowed_actions branch, so they are
                                    // saved only when allowed_actions is present as well.
                                    jObjResult.optJSONObject("promotions")?.also {
                                        // Each username gets its own Paper book. Gson maps the
                                        // promotions JSON onto PromotionsList, and the result is
                                        // written under a fixed key, replacing whatever was stored
                                        // there before.
                                        Paper.book(accountService.username)
                                                .write("PROMOTIONS_DOCUMENT_KEY", Gson().fromJson(it.toString(), PromotionsList::class.java))
                                    }
                                }

                                val editBundle = Bundle()
                                editBundle.putParcelable("DATA", accountService)
                                // A new service is placed after the existing records: with three
                                // stored records it gets order 3, and with none it gets 0. Its
                                // password and pin are copied from the stored record with the same
                                // id, because the refresh parsing above never sets them. The
                                // remaining preferences get fixed defaults.
                                if (isNewService) {
                                    if (accountStore.getAll().size > 0) {
                                        accountService.order = accountStore.getAll().size
                                    } else {
                                        accountService.order = 0
                                    }
                                    accountService.servicePassword = accountStore.findById(accountService.id).servicePassword
                                    accountService.monthlyAutoRecharge = "0"
                                    accountService.service_pin = accountStore.findById(accountService.id).service_pin
                                    accountService.isLike = "true"
                                    accountService.isServiceEnable = "true"

                                } else {
                                    accountService.monthlyAutoRecharge = accountStore.findById(accountService.id).monthlyAutoRecharge
                                    accountService.order = accountStore.findById(accountService.id).order
                                    accountService.servicePassword = accountStore.findById(accountService.id).servicePassword
                                    accountService.service_pin = accountStore.findById(accountService.id).service_pin
                                    if (accountStore.findById(accountService.id).isLike != null) {
                                        accountService.isLike = accountStore.findById(accountService.id).isLike
                                    } else {
                                        accountService.isLike = "true"
                                    }
                                    if (accountStore.findById(accountService.id).isServiceEnable != null) {
                                        accountService.isServiceEnable = accountStore.findById(accountService.id).isServiceEnable
                                    } else {
                                        accountService.isServiceEnable = "true"
                                    }
                                }

                                // Only a kept password equal to "invalid", in any letter case,
                                // marks the login invalid. Any other value, including the default
                                // "", gives "true".
                                if (AppUtils.isNotEmpty(password)) {
                                    if (password!!.equals("invalid", true)) {
                                        accountService.isValidLogin = "false"
                                    } else {
                                        accountService.isValidLogin = "true"
                                    }
                                } else {
                                    accountService.isValidLogin = "true"
                                }

                                // A successful refresh always clears the association flag before
                                // saving.
                                accountService.isAssociate = "false"
                                accountStore.save(accountService)

                                // The status broadcast depends on notifyStatus, while the list
                                // broadcast below is always sent on success.
                                if (notifyStatus) {
                                    sendAccountStatusResult(true, "")
                                }

                                sendAccountListResult(true, "")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    } else {
                        // Failure path for a non-200 status: the stored record for the last
                        // refreshed id is updated in place, not rebuilt from the response.
                        val accountService1 = accountStore.findById(currentServiceId)

                        if (isNewService) {
                            if (accountStore.getAll().size > 0) {
                                accountService1.order = accountStore.getAll().size
                            } else {
                                accountService1.order = 0
                            }
                        } else {
                            accountService1.order = accountStore.findById(accountService1.id).order
                        }

                        accountService1.isValidLogin = "false"
                        // Kotlin's toString on a null receiver gives "null", so a missing error or
                        // error code stores the text "null" as the status.
                        accountService1.status = response?.error?.code.toString()

                        // The comparison ignores case. For example, an error code of
                        // ACCOUNT_IS_NOT_ASSOCIATED_WITH_SERVICE sets isAssociate to "true", and
                        // any other code sets it to "false".
                        if (response.error.code.equals("ACCOUNT_IS_NOT_ASSOCIATED_WITH_SERVICE", true)) {
                            accountService1.isAssociate = "true"
                        } else {
                            accountService1.isAssociate = "false"
                        }
                        accountStore.save(accountService1)

                        // The list broadcast reports success even here, so the list reloads and
                        // shows the record just marked invalid.
                        sendAccountListResult(true, "")

                        // To refresh account status when it's failed
                        sendAccountStatusResult(false, "")
                    }

                } else {
                    // With no response at all, both broadcasts carry NETWORK_FAILURE, and no
                    // stored record is changed.
                    sendAccountStatusResult(false, "NETWORK_FAILURE")
                    sendAccountListResult(false, "NETWORK_FAILURE")
                }
            }

            // Friendly-name update. On status 200, the name stored by updateFriendlyName is
            // applied to the held model and saved, and then both the list broadcast and the
            // friendly-name broadcast go out. Otherwise only the friendly-name broadcast is sent,
            // with the server's message or, when there is no response, the localized api_error
            // string.
            133 -> {
                if (response != null) {

                    if (response.status != null && response.status == 200) {
                        val result = response.result

                        accountService.friendlyName = friendlyName
                        accountStore.save(accountService)

                        sendAccountListResult(true, "")

                        sendFriendlyNameResult(false, "")

                    } else {
                        val errorMessage = response.error.message
                        sendFriendlyNameResult(true, errorMessage)
                    }
                } else {
                    val errorMessage = appContext!!.resources.getString(R.string.api_error)
                    sendFriendlyNameResult(true, errorMessage)
                }
            }
        }
    }

    /**
     * Sends the stored record's identity parameters to the service endpoint under code 112. The
     * password, the flags and the id are kept in fields, because the response handler needs them.
     * With the default password "", a successful refresh marks the login valid.
     */
    fun refreshAccountService(serviceId: String, password: String = "", pin: String = "", isNewService: Boolean, notifyStatus: Boolean) {
        this.password = password
        this.pin = pin
        this.isNewService = isNewService
        this.notifyStatus = notifyStatus
        currentServiceId = serviceId

        // If the store has no record for this id, the method returns before any request, so no
        // broadcast follows.
        val accountService = accountStore.findById(serviceId) ?: return

        val lang = LocaleUtils.getLanguageIndex(appContext!!)
        val url = "https://api.portal.example/v1/account/services/$serviceId?language=$lang"
        val identityParams = accountService.identityParams
        val bearer = ApiRequestTask.getBearerToken(appContext!!)

        val job = ApiRequestTask(appContext, this, url, identityParams, "POST", 112, bearer, false)
        job.startRequest()
    }

    /**
     * Another name for fetchExtraPackages; it takes the same arguments and does the same work.
     */
    fun loadServiceDetails(serviceId: String, context: Context) = fetchExtraPackages(serviceId, context)

    /**
     * Uses the Context passed in, not appContext, for the language index, the token and the
     * request. The GET carries an empty parameter map, and the response goes to code 111.
     */
    fun fetchExtraPackages(serviceId: String, context: Context) {
        val identityParams = HashMap<String, String>()
        this.serviceId = serviceId

        val lang = LocaleUtils.getLanguageIndex(context)
        val url = "https://api.portal.example/v1/account/services/$serviceId/extrapackages?language=$lang"
        val bearer = ApiRequestTask.getBearerToken(context)

        val job = ApiRequestTask(context, this, url, identityParams, "GET", 111, bearer, false)
        job.startRequest()
    }

    /**
     * Closes the database opened in onCreate before the base class's teardown runs.
     */
    override fun onTerminate() {

        // Close database
        DatabaseManager.getInstance().closeDatabase()
        super.onTerminate()
    }

    /**
     * Holds the application context process-wide. It stays null until onCreate runs, so any
     * appContext!! reached before then throws.
     */
    companion object {

        private var appContext: Context? = null
        private val resetMobileKey = "RESET_MOBILE"
    }

}
