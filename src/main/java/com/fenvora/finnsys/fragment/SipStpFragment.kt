/*
 * Fetches and shows a summary of SIP and STP transactions for one agent. init calls getSipStp,
 * which, when a connection is available, builds the request parameters, shows a progress dialog
 * and calls RestClient.callAdminService with a callback. Each of the callback's three paths
 * dismisses that dialog. On success it parses the JSON body and fills the layout with counts,
 * amounts, the date range and a combined total, or switches to the no-data view when the code is
 * 0.
 */
package com.fenvora.finnsys.fragment

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.fenvora.finnsys.R
import com.fenvora.finnsys.api.GenericCallBackWrapper
import com.fenvora.finnsys.api.GenericResponseInterface
import com.fenvora.finnsys.api.RestClient
import com.fenvora.finnsys.common.DateUtils
import com.fenvora.finnsys.common.NetworkUtil
import com.fenvora.finnsys.common.SessionUtil
import com.fenvora.finnsys.common.Utility

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

class SipStpFragment : BaseFragment() {

    companion object {
        fun newInstance() = SipStpFragment();
    }

    override fun init() {
        getSipStp();
    }

    private fun getSipStp() {
        if (NetworkUtil.isConnectedToInternet(activity)) {
            var params = HashMap<String, Any>();
            params["log"] = SessionUtil.getValueForKey(activity, "admin_username");
            params["pwd"] = SessionUtil.getValueForKey(activity, "admin_password");
            params["svc"] = "adminsipstp";
            params["tojson"] = "1";
            // A non-empty agent_id argument takes priority; a missing or empty one falls back to
            // the agent_id stored in the session, so an argument of "" still loads the session
            // agent.
            params["agent_id"] = if (!TextUtils.isEmpty(arguments?.getString("agent_id"))) {
                arguments?.getString("agent_id") ?: "";
            } else {
                SessionUtil.getValueForKey(activity, "agent_id");
            }

            Utility.showProgressDialog(activity);
            RestClient.callAdminService(activity, params, GenericCallBackWrapper(activity, object : GenericResponseInterface<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    Utility.dismissProgressDialog();
                    // A null body leaves the views untouched; only the dialog is dismissed.
                    if (response?.body() != null) {
                        try {
                            val jsonObject = JSONObject(response.body().toString());
                            val code = jsonObject.getInt("code");

                            // Codes other than 1 and 0 change nothing on screen.
                            if (code == 1) {
                                requireView().findViewById<CardView>(R.id.cvData).visibility = View.VISIBLE;
                                requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE;

                                val jsonObjectData = jsonObject.optJSONObject("results");
                                // If "results" is absent, the card is already visible but its
                                // fields stay unfilled.
                                if (jsonObjectData != null) {
                                    // The total adds each block's "amt", with a missing amount
                                    // counted as 0.0; sip amt 1500.0 and stp amt 2500.0 give
                                    // 4000.0, and a missing stp block gives 1500.0.
                                    var totalAmount = 0.0;
                                    val sip = jsonObjectData.optJSONObject("sip");
                                    if (sip != null) {
                                        requireView().findViewById<TextView>(R.id.tvSIPCount).text = sip.optString("txn");
                                        requireView().findViewById<TextView>(R.id.tvSIPAmount).text = "₹" + Utility.currencyFormatWithoutDecimal(sip.optDouble("amt", 0.0));
                                        totalAmount += sip.optDouble("amt", 0.0);
                                    }

                                    val stp = jsonObjectData.optJSONObject("stp");
                                    if (stp != null) {
                                        requireView().findViewById<TextView>(R.id.tvSTPCount).text = stp.optString("txn");
                                        requireView().findViewById<TextView>(R.id.tvSTPAmount).text = "₹" + Utility.currencyFormatWithoutDecimal(stp.optDouble("amt", 0.0));
                                        totalAmount += stp.optDouble("amt", 0.0);
                                    }

                                    requireView().findViewById<LinearLayout>(R.id.llDuration).visibility = View.VISIBLE;
                                    // Both dates are reformatted from the dd-MMM-yyyy pattern into
                                    // a weekday-prefixed form; missing keys pass an empty string
                                    // to the converter.
                                    requireView().findViewById<TextView>(R.id.tvFromDate).text = DateUtils.changeDateFormat(jsonObjectData.optString("st_dt", ""), "dd-MMM-yyyy", "EEE, dd MMM yyyy");
                                    requireView().findViewById<TextView>(R.id.tvTillDate).text = DateUtils.changeDateFormat(jsonObjectData.optString("en_dt", ""), "dd-MMM-yyyy", "EEE, dd MMM yyyy");
                                    requireView().findViewById<TextView>(R.id.tvTotalAmount).text = "₹" + Utility.currencyFormatWithoutDecimal(totalAmount);
                                }
                            } else if (code == 0) {
                                requireView().findViewById<CardView>(R.id.cvData).visibility = View.GONE;
                                requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE;
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace();
                        }
                    }
                }

                // This path shows no message to the user, unlike onFailure.
                override fun onResponseError() {
                    Utility.dismissProgressDialog();
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            // When offline, no request is made and no progress dialog is shown.
            Toast.makeText(activity, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The ids looked up in the callback must exist in this layout, or findViewById returns null.
     */
    override fun getLayoutResourceId(): Int {
        return R.layout.fragment_sip_stp_report;
    }
}
