/*
 * A ViewModel that drives a digit and points entry screen: it loads game data, fetches digit
 * combinations for an entered number, collects them with points into an adapter, totals them and
 * submits them as one bid request. The usual path is initializeGameData, then getBidInfo, whose
 * response the observer passes to processBidInfoResponse to load wallet, limits and date. After
 * that comes getDigits, whose digitsResponse feeds addPoints and updateTotalUI;
 * validateBidSubmission and submitBid follow, then resetAfterSuccessfulBid. Network results arrive
 * in Retrofit callbacks and are published through LiveData. The state shared across these steps is
 * the adapter's mList and the private game and amount fields.
 */
package com.cytabex.fastresult.vm

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cytabex.fastresult.bating.data.SpDpTpDigits
import com.cytabex.fastresult.retrofit.RetrofitClient
import com.cytabex.fastresult.session.MySession
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.gtmatkanew.android.AppKeyHolderClass
import com.mt.mahadev.bating.SpDpTpPointsAdapter
import com.mt.mahadev.bating.data.AddedPoints
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SpDpvm :ViewModel() {

    /**
     * initializeGameData sets only showSpDpTpOptions here, so isLoading and errorMessage keep
     * their defaults.
     */
    data class UIState(
        val isLoading: Boolean = false,
        val showSpDpTpOptions: Boolean = false,
        val errorMessage: String? = null
    )



    private val _uiState = MutableLiveData<UIState>()
    val uiState: LiveData<UIState> = _uiState

    private val _validationError = MutableLiveData<String?>()
    val validationError: LiveData<String?> = _validationError

    private val _showSubmitButton = MutableLiveData<Boolean>()
    val showSubmitButton: LiveData<Boolean> = _showSubmitButton

    private val _totalAmount = MutableLiveData<Int>()
    val totalAmount: LiveData<Int> = _totalAmount

    private val _totalBids = MutableLiveData<Int>()
    val totalBids: LiveData<Int> = _totalBids

    private val _walletAmount = MutableLiveData<String>()
    val walletAmount: LiveData<String> = _walletAmount

    private val _availableDigits = MutableLiveData<List<String>>()
    val availableDigits: LiveData<List<String>> = _availableDigits


    // LiveData for game title
    private val _gameTitle = MutableLiveData<String>()
    val gameTitle: LiveData<String> = _gameTitle


    /**
     * getDigits sends this as "number", and validateBidInput rejects an add while it is empty.
     */
    var enteredDigit: String = ""
    var selectedDigit: String? = null
    /**
     * The adapter's mList is what the totals are computed from and what buildJson turns into the
     * submitted bid entries.
     */
    val pointsAdapter = SpDpTpPointsAdapter()

    val digitsResponse = MutableLiveData<SpDpTpDigits?>()
    val bidSubmitResponse = MutableLiveData<BidSubmit>()
    val bidResponse = MutableLiveData<Response<JsonObject>>()

    /**
     * Holds View.VISIBLE while a request is in flight and View.GONE once it ends.
     */
    val progress = MutableLiveData<Int>()

    private var gameType: String? = null
    private var gameId: String? = null
    private var gameName: String? = null
    private var gameStatus: String? = null
    private var minBidAmount: Int = 0
    private var maxBidAmount: Int = 0
    /**
     * Loaded from the bid info response and afterwards lowered only locally by
     * resetAfterSuccessfulBid.
     */
    private var currentWalletAmount: Int = 0
    /**
     * Recomputed by updateTotalUI as the sum of all points in the adapter.
     */
    private var bidAmount: Int = 0
    private var currentDate: String = ""
    private var session: String = ""
    /**
     * These three flags matter only when gameType is "spdptp", where viaChecked turns them into
     * the panna value.
     */
    private var spSelected: Boolean = false
    private var dpSelected: Boolean = false
    private var tpSelected: Boolean = false

    data class BidSubmit(val status: String, val msg: String)

    fun getGameType(): String? = gameType
    fun setGameType(value: String?) { gameType = value }
    fun getGameId(): String? = gameId
    fun setGameId(value: String?) { gameId = value }
    fun getGameName(): String? = gameName
    fun setGameName(value: String?) { gameName = value }
    fun getGameStatus(): String? = gameStatus
    fun setGameStatus(value: String?) { gameStatus = value }
    fun getMinBidAmount(): Int = minBidAmount
    fun setMinBidAmount(value: Int) { minBidAmount = value }
    fun getCurrentDate(): String = currentDate
    fun setCurrentDate(value: String) { currentDate = value }
    fun getSession(): String = session
    fun setSession(value: String) { session = value }
    fun getCurrentWalletAmount(): Int = currentWalletAmount
    fun setCurrentWalletAmount(value: Int) { currentWalletAmount = value }
    fun getMaxBidAmount(): Int = maxBidAmount
    fun setMaxBidAmount(value: Int) { maxBidAmount = value }
    fun getBidAmount(): Int = bidAmount
    fun setBidAmount(value: Int) { bidAmount = value }
    fun getSpSelected(): Boolean = spSelected
    fun setSpSelected(value: Boolean) { spSelected = value }
    fun getDpSelected(): Boolean = dpSelected
    fun setDpSelected(value: Boolean) { dpSelected = value }
    fun getTpSelected(): Boolean = tpSelected
    fun setTpSelected(value: Boolean) { tpSelected = value }
    fun setSelections(sp: Boolean, dp: Boolean, tp: Boolean) {
        spSelected = sp
        dpSelected = dp
        tpSelected = tp
    }
    /**
     * Shows progress, posts the entered number and panna type, and publishes either a validation
     * message or the digits result.
     */
    fun getDigits() {
        progress.value = View.VISIBLE

        val jsonvalues = JsonObject()
        jsonvalues.addProperty("app_key", AppKeyHolderClass().appKey)
        jsonvalues.addProperty("env_type", "Prod")
        jsonvalues.addProperty("number", enteredDigit)

        // Other game types are sent unchanged; for "spdptp" the checked options decide the value.
        jsonvalues.addProperty("panna", if (gameType != "spdptp") gameType else viaChecked())

        RetrofitClient.service.getSpDpTpDigits(jsonvalues).enqueue(object : Callback<SpDpTpDigits> {
            override fun onResponse(call: Call<SpDpTpDigits>, response: Response<SpDpTpDigits>) {
                progress.value = View.GONE
                if (response.isSuccessful) {
                    // A null body does not match false, so it falls to the else branch and
                    // publishes null as digitsResponse.
                    if (response.body()?.status == false) {
                        _validationError.value = response.body()?.msg
                    } else {
                        digitsResponse.value = response.body()
                    }
                } else {
                    // A non-2xx reply publishes null instead of an error message.
                    digitsResponse.value = null
                }
            }

            override fun onFailure(call: Call<SpDpTpDigits>, t: Throwable) {
                progress.value = View.GONE
                _validationError.value = "Unable to Connect to Internet"
            }
        })
    }
    /**
     * Builds the panna code in the fixed order sp, dp, tp; for example sp and tp checked gives
     * "sptp", and nothing checked gives an empty string.
     */
    private fun viaChecked(): String {
        val selectedOptions = mutableListOf<String>()

        if (spSelected) selectedOptions.add("sp")
        if (dpSelected) selectedOptions.add("dp")
        if (tpSelected) selectedOptions.add("tp")

        return when {
            selectedOptions.size == 3 -> "spdptp"
            selectedOptions.size == 2 -> {
                when {
                    selectedOptions.containsAll(listOf("sp", "dp")) -> "spdp"
                    selectedOptions.containsAll(listOf("sp", "tp")) -> "sptp"
                    else -> "dptp"
                }
            }
            // A single option is returned as is, such as "dp".
            selectedOptions.size == 1 -> selectedOptions[0]
            else -> ""
        }
    }
    /**
     * Fetches the bid window data for gameId; only a 2xx reply is published to bidResponse, and
     * other status codes publish nothing.
     */
    fun getBidInfo(context: Context) {
        val jsonvalues = JsonObject()
        jsonvalues.addProperty("app_key", AppKeyHolderClass().getAppKey())
        jsonvalues.addProperty("env_type", "Prod")
        jsonvalues.addProperty("unique_token", MySession(context).getSession_userid())
        jsonvalues.addProperty("game_id", gameId)

        RetrofitClient.service.Bid_window_currentdate(jsonvalues)
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        bidResponse.value = response
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    Toast.makeText(context, "Unable to Connect to Internet", Toast.LENGTH_LONG).show()
                    progress.value = View.GONE
                }
            })
    }
    /**
     * Nests the game fields and one entry per adapter item under "new_result", next to the key and
     * environment fields at the root.
     */
    fun buildJson(context: Context): JsonObject {
        val root = JsonObject().apply {
            addProperty("app_key", AppKeyHolderClass().getAppKey())
            addProperty("env_type", "Prod")
        }

        val newResult = JsonObject().apply {
            addProperty("unique_token", MySession(context).getSession_userid())
            addProperty("Gamename", gameName)
            // If totalAmount was never set, toString on the null value sends the text "null".
            addProperty("totalbit", totalAmount.value.toString())
            addProperty("gameid", gameId)
            addProperty("pana", gameType)
            addProperty("bid_date", currentDate)
            addProperty("session", session)
        }

        val resultArray = JsonArray().apply {
            // Each adapter item becomes one object, with its type sent under the "session" key and
            // an empty closedigits.
            pointsAdapter.mList.forEach { bid ->
                val obj = JsonObject().apply {
                    addProperty("digits", bid.digits)
                    addProperty("closedigits", "")
                    addProperty("points", bid.points)
                    addProperty("session", bid.type)
                }
                add(obj)
            }
        }

        newResult.add("result", resultArray)
        root.add("new_result", newResult)

        return root
    }
    /**
     * Posts the JSON from buildJson and wraps the reply into a BidSubmit for observers.
     */
    fun submitBid(context: Context) {
        progress.value = View.VISIBLE

        RetrofitClient.service.SubmitBidApi(buildJson(context))
            .enqueue(object : Callback<JsonObject> {

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    progress.value = View.GONE
                    if (response.isSuccessful) {
                        // Gson's toString keeps the quotes around string values, so they are
                        // stripped; a missing key gives the text "null".
                        val msg = "${response.body()?.get("msg")}".replace("\"", "")
                        val status = "${response.body()?.get("status")}".replace("\"", "")

                        bidSubmitResponse.value = BidSubmit(status, msg)
                    } else {
                        // An HTTP error is reported as a "false" status, so observers treat it
                        // like a refused bid.
                        bidSubmitResponse.value = BidSubmit("false", "Bid not placed: HTTP ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    Toast.makeText(context, "Unable to Connect to Internet", Toast.LENGTH_LONG).show()
                    progress.value = View.GONE
                }
            })
    }


    /**
     * Checks run in order, so an empty digit or points value is reported before the minimum; with
     * min 10, points "5" fails, and points must be numeric text because toInt is used.
     */
    fun validateBidInput(points: String): Boolean {
        return when {
            enteredDigit.isEmpty() || points.isEmpty() -> {
                _validationError.value = "Please enter valid data"
                false
            }
            points.toInt() < minBidAmount -> {
                _validationError.value = "Should be more than minimum $minBidAmount"
                false
            }
            else -> {
                _validationError.value = null
                true
            }
        }
    }

    /**
     * Checks run in order and both limits exclude equality; with wallet 500, min 10 and max 1000,
     * a total of 600 gives "Insufficient balance" and a total of exactly 10 is rejected.
     */
    fun validateBidSubmission(): String? {
        return when {
            bidAmount > currentWalletAmount -> "Insufficient balance"
            bidAmount <= minBidAmount -> "Should be more than minimum $minBidAmount"
            bidAmount >= maxBidAmount -> "Should be less than max bid amount $maxBidAmount"
            else -> null
        }
    }

    /**
     * Stores the game fields and derives the title; for example name "Main" and type "sp" give
     * "Main - SP MOTOR", while an unlisted type gives "Main - ".
     */
    fun initializeGameData(gameType: String?, gameId: String?, gameName: String?, gameStatus: String?) {
        this.gameType = gameType
        this.gameId = gameId
        this.gameName = gameName
        this.gameStatus = gameStatus

        val type = when (gameType) {
            "spdptp" -> "SP DP TP"
            "sp" -> "SP MOTOR"
            "dp" -> "DP MOTOR"
            else -> ""
        }

        // Set title
        _gameTitle.value = "$gameName - $type"

        // Set UI state
        _uiState.value = UIState(
            showSpDpTpOptions = gameType == "spdptp"
        )
    }

    /**
     * Every returned combination gets the same points and session text; the adapter drops
     * duplicates, but the returned list still holds all of them, and null combinations yield an
     * empty list while the totals are still refreshed.
     */
    fun addPoints(response: SpDpTpDigits, points: String, sessionText: String): List<AddedPoints> {
        val list = mutableListOf<AddedPoints>()
        response.combinations?.forEach {
            list.add(AddedPoints(it, points, sessionText, gameType))
        }
        pointsAdapter.updateDataAndIgnoreDuplicate(list)
        updateTotalUI()
        return list
    }

    /**
     * Points that are not numeric count as 0; items with "10" and "20" give a total of 30 and a
     * count of 2, and they show the submit button.
     */
    fun updateTotalUI() {
        var total = 0
        pointsAdapter.mList.forEach { total += (it.points?.toIntOrNull() ?: 0) }
        bidAmount = total
        _totalAmount.value = total
        _totalBids.value = pointsAdapter.mList.size
        _showSubmitButton.value = total > 0
    }

    /**
     * Applies values only when status is "true"; the numeric fields go through toInt, so they must
     * be plain integer text.
     */
    fun processBidInfoResponse(responseValues: Response<JsonObject>) {
        val status = "${responseValues.body()?.get("status")}".replace("\"", "")

        if (status == "true") {
            val walletpointget = "${responseValues.body()?.get("wallet_amt")}".replace("\"", "")
            val min_bid_amount = "${responseValues.body()?.get("min_bid_amount")}".replace("\"", "")
            val max_bid_amount = "${responseValues.body()?.get("max_bid_amount")}".replace("\"", "")
            // Stored as currentDate and later sent as bid_date by buildJson.
            currentDate = "${responseValues.body()?.get("new_date")}".replace("\"", "")

            currentWalletAmount = walletpointget.toInt()
            _walletAmount.value = "₹ $walletpointget"
            
            minBidAmount = min_bid_amount.toInt()
            maxBidAmount = max_bid_amount.toInt()
        }
    }

    /**
     * The wallet is lowered before bidAmount is zeroed, so a wallet of 500 with a bid of 120 shows
     * 380; updateTotalUI then recomputes zero totals from the emptied adapter.
     */
    fun resetAfterSuccessfulBid() {
        currentWalletAmount -= bidAmount
        _walletAmount.value = "₹ $currentWalletAmount"

        bidAmount = 0

        pointsAdapter.clearAll()
        updateTotalUI()
    }

    /**
     * Empties the adapter's list when the ViewModel is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        pointsAdapter.clearAll()
    }
}
