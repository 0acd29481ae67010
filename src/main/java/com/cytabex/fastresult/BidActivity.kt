/*
 * Runs a bid entry screen: the user types a digit and points, picks a session and SP/DP/TP boxes,
 * adds the matching combinations as rows, then submits them. All state lives in SpDpvm. The
 * activity copies widget values into it on clicks and mirrors its LiveData into views. Add
 * validates, then requests digits, and the answer reaches addPoints through an observer. Submit
 * validates, then calls submitBid and shows the answer's message. Game data is set from the intent
 * before the bid window is requested.
 */
package com.cytabex.fastresult

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.cytabex.fastresult.vm.SpDpvm

/** The SP / DP / TP bid screen; its intent names the game. */
class BidActivity : Activity(), ViewModelStoreOwner {

    /**
     * Each instance gets a fresh store, cleared in onDestroy, so the view model lives exactly as
     * long as this object.
     */
    override val viewModelStore = ViewModelStore()
    lateinit var vm: SpDpvm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bid)
        vm = ViewModelProvider(this)[SpDpvm::class.java]
        val wallet = findViewById<TextView>(R.id.wallet)!!
        val digit = findViewById<EditText>(R.id.digit)!!
        val points = findViewById<EditText>(R.id.points)!!
        val session = findViewById<RadioGroup>(R.id.session)!!
        val sp = findViewById<CheckBox>(R.id.sp)!!
        val dp = findViewById<CheckBox>(R.id.dp)!!
        val tp = findViewById<CheckBox>(R.id.tp)!!
        val progress = findViewById<View>(R.id.progress)!!
        val totalBids = findViewById<TextView>(R.id.total_bids)!!
        val totalAmount = findViewById<TextView>(R.id.total_amount)!!
        val submit = findViewById<Button>(R.id.submit)!!
        findViewById<ListView>(R.id.bids)!!.adapter = vm.pointsAdapter

        vm.gameTitle.observeForever { title = it }
        vm.uiState.observeForever {
            findViewById<View>(R.id.options)!!.visibility = if (it.showSpDpTpOptions) View.VISIBLE else View.GONE
        }
        vm.walletAmount.observeForever { wallet.text = it }
        vm.bidResponse.observeForever { vm.processBidInfoResponse(it) }
        vm.progress.observeForever { progress.visibility = it }
        vm.validationError.observeForever { it?.let(::toast) }
        // Rows use the points field and the session as they stand when the answer arrives, not as
        // they were when Add was pressed.
        vm.digitsResponse.observeForever { it?.let { vm.addPoints(it, points.text.toString(), vm.getSession()) } }
        vm.totalBids.observeForever { totalBids.text = getString(R.string.total_bids, it) }
        vm.totalAmount.observeForever { totalAmount.text = getString(R.string.total_amount, it) }
        vm.showSubmitButton.observeForever { submit.visibility = if (it) View.VISIBLE else View.GONE }
        vm.bidSubmitResponse.observeForever {
            toast(it.msg)
            // Only a status equal to "true" resets the screen; any other answer just shows its
            // message.
            if (it.status == "true") vm.resetAfterSuccessfulBid()
        }

        findViewById<Button>(R.id.add)!!.setOnClickListener {
            vm.enteredDigit = digit.text.toString()
            // A session button must be checked: with none, the id is -1, findViewById gives null
            // and the !! throws.
            vm.setSession(findViewById<RadioButton>(session.checkedRadioButtonId)!!.text.toString())
            vm.setSelections(sp.isChecked, dp.isChecked, tp.isChecked)
            // Digit, session and boxes are stored before validating, and digits are requested only
            // if validation passes.
            if (vm.validateBidInput(points.text.toString())) vm.getDigits()
        }
        submit.setOnClickListener {
            val error = vm.validateBidSubmission()
            if (error != null) toast(error) else vm.submitBid(this)
        }

        // A missing extra arrives as null; for example, the tests send no game_status.
        vm.initializeGameData(
            intent.getStringExtra("game_type"), intent.getStringExtra("game_id"),
            intent.getStringExtra("game_name"), intent.getStringExtra("game_status")
        )
        vm.getBidInfo(this)
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    override fun onDestroy() {
        super.onDestroy()
        viewModelStore.clear()
    }
}
