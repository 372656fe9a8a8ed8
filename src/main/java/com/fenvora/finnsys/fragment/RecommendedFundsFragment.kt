/*
 * Shows six recommendation category cards, fills each with a count of recommended funds fetched
 * from the admin service, and opens the scheme list for a tapped card. init wires the card clicks
 * and starts a fetch, and onResume fetches again, so the counts are requested anew whenever the
 * fragment resumes. A reply with code 1 and a "recom" array goes to populateRecommendationCount,
 * which matches each entry's CATG_ID against the same ids "1" to "6" that onClick sends as the
 * category_id extra. A card's progress bar is hidden once its count arrives, or all six are hidden
 * on a network failure.
 */
package com.fenvora.finnsys.fragment

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import com.fenvora.finnsys.R
import com.fenvora.finnsys.activity.RecommendedFundSchemeListActivity
import com.fenvora.finnsys.api.GenericCallBackWrapper
import com.fenvora.finnsys.api.GenericResponseInterface
import com.fenvora.finnsys.api.RestClient
import com.fenvora.finnsys.common.NetworkUtil
import com.fenvora.finnsys.common.SessionUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response

class RecommendedFundsFragment: BaseFragment(), View.OnClickListener {

    override fun getLayoutResourceId(): Int {
        return R.layout.fragment_recommended_funds
    }

    /**
     * Must run only after the view exists, because every lookup here goes through requireView.
     */
    override fun init() {
        requireView().findViewById<CardView>(R.id.cvSavingsAccount).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvBankFD).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvTaxSavings).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvLongTermWealth).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvForMonthlyIncome).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvForAggressiveGrowth).setOnClickListener(this)
        getFundRecommendations()
    }

    override fun onClick(view: View?) {
        // A null view matches no branch, so nothing is started.
        when(view?.id) {
            R.id.cvSavingsAccount -> {
                // The id is passed as a string, and each card's id must stay in step with the
                // CATG_ID case that fills that same card's count.
                startActivity(Intent(activity, RecommendedFundSchemeListActivity::class.java).apply { putExtra("category_id", "1") })
            }
            R.id.cvBankFD -> {
                startActivity(Intent(activity, RecommendedFundSchemeListActivity::class.java).apply { putExtra("category_id", "2") })
            }
            R.id.cvTaxSavings -> {
                startActivity(Intent(activity, RecommendedFundSchemeListActivity::class.java).apply { putExtra("category_id", "3") })
            }
            R.id.cvLongTermWealth -> {
                startActivity(Intent(activity, RecommendedFundSchemeListActivity::class.java).apply { putExtra("category_id", "4") })
            }
            R.id.cvForMonthlyIncome -> {
                startActivity(Intent(activity, RecommendedFundSchemeListActivity::class.java).apply { putExtra("category_id", "5") })
            }
            R.id.cvForAggressiveGrowth -> {
                startActivity(Intent(activity, RecommendedFundSchemeListActivity::class.java).apply { putExtra("category_id", "6") })
            }
        }
    }

    /**
     * Fetches again each time the fragment resumes, in addition to the call made from init.
     */
    override fun onResume() {
        super.onResume()
        getFundRecommendations()
    }

    /**
     * Loads the number of recommended funds per category from the admin service.
     */
    private fun getFundRecommendations() {
        // With no connection, no request is made and the progress bars stay as they are; only a
        // short toast is shown.
        if (NetworkUtil.isConnectedToInternet(activity)) {
            val parameters = HashMap<String, Any>()
            // Credentials are read from values stored in the session under admin_username and
            // admin_password.
            parameters["log"] = SessionUtil.getValueForKey(activity, "admin_username")
            parameters["pwd"] = SessionUtil.getValueForKey(activity, "admin_password")
            parameters["svc"] = "master.fundrecom"
            parameters["counts_only"] = "1"

            RestClient.callAdminService(activity, parameters, GenericCallBackWrapper(activity, object: GenericResponseInterface<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    // The activity check drops a reply that arrives after the fragment has been
                    // detached, since the view lookups that follow would fail.
                    if (response.body() != null && activity != null) {
                        try {
                            val jsonObject = JSONObject(response.body()!!.toString())
                            // getInt throws JSONException when code is missing, and the catch
                            // below absorbs it, so counts and progress bars stay unchanged; any
                            // code other than 1 also leaves them unchanged.
                            val code = jsonObject.getInt("code")
                            if (code == 1) {
                                // optJSONArray returns null when recom is absent or not an array,
                                // so that reply is ignored.
                                val fundListArray = jsonObject.optJSONArray("recom")
                                if (fundListArray != null) {
                                    populateRecommendationCount(fundListArray)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onResponseError() {
                }

                // Only a transport failure hides all six progress bars; a reply that cannot be
                // parsed leaves them visible.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    if (activity != null) {
                        requireView().findViewById<ProgressBar>(R.id.progressSavingAccount).visibility = View.GONE
                        requireView().findViewById<ProgressBar>(R.id.progressBankFD).visibility = View.GONE
                        requireView().findViewById<ProgressBar>(R.id.progressTaxSavings).visibility = View.GONE
                        requireView().findViewById<ProgressBar>(R.id.progressLongTermWealth).visibility = View.GONE
                        requireView().findViewById<ProgressBar>(R.id.progressMonthlyIncome).visibility = View.GONE
                        requireView().findViewById<ProgressBar>(R.id.progressAggressive).visibility = View.GONE
                        Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                    }
                }
            }))
        } else {
            Toast.makeText(activity, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each entry fills at most one card: {"CATG_ID":"3","TOT_REC":"12"} sets tvTaxSavingsCount to
     * 12 and hides progressTaxSavings. An entry without TOT_REC shows "-", and a card with no
     * matching entry keeps its earlier text and progress bar.
     */
    private fun populateRecommendationCount(fundList: JSONArray) {
        for (i in 0..fundList.length()) {
            val fund = fundList.optJSONObject(i)
            // optJSONObject yields null at any position that holds no object, and
            // TextUtils.isEmpty treats null as empty, so those positions and entries with a blank
            // CATG_ID are skipped.
            if (!TextUtils.isEmpty(fund?.optString("CATG_ID", ""))) {
                // An id outside "1" to "6" matches no branch; a repeated id overwrites the count
                // written for it earlier.
                when (fund?.optString("CATG_ID")) {
                    "1" -> {
                        requireView().findViewById<TextView>(R.id.tvSavingsAccountCount).text = fund.optString("TOT_REC", "-")
                        requireView().findViewById<ProgressBar>(R.id.progressSavingAccount).visibility = View.GONE
                    }

                    "2" -> {
                        requireView().findViewById<TextView>(R.id.tvBankFDCount).text = fund.optString("TOT_REC", "-")
                        requireView().findViewById<ProgressBar>(R.id.progressBankFD).visibility = View.GONE
                    }

                    "3" -> {
                        requireView().findViewById<TextView>(R.id.tvTaxSavingsCount).text = fund.optString("TOT_REC", "-")
                        requireView().findViewById<ProgressBar>(R.id.progressTaxSavings).visibility = View.GONE
                    }

                    "4" -> {
                        requireView().findViewById<TextView>(R.id.tvLongTermWealthCount).text = fund.optString("TOT_REC", "-")
                        requireView().findViewById<ProgressBar>(R.id.progressLongTermWealth).visibility = View.GONE
                    }

                    "5" -> {
                        requireView().findViewById<TextView>(R.id.tvMonthlyIncomeCount).text = fund.optString("TOT_REC", "-")
                        requireView().findViewById<ProgressBar>(R.id.progressMonthlyIncome).visibility = View.GONE
                    }

                    "6" -> {
                        requireView().findViewById<TextView>(R.id.tvAggressiveGrowthCount).text = fund.optString("TOT_REC", "-")
                        requireView().findViewById<ProgressBar>(R.id.progressAggressive).visibility = View.GONE
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Takes no arguments, because the fragment loads all of its data itself.
         */
        fun newInstance(): RecommendedFundsFragment {
            return RecommendedFundsFragment()
        }
    }
}
