/*
 * Shows a client report screen built from two admin service calls: one fetches client counts per
 * risk profile, the other fetches counts of investors with and without transaction accounts. init
 * attaches the risk-profile list to its adapter and then starts both requests, which run
 * independently and each fill their own views. Only the risk-profile response writes
 * riskProfileArray and totalRiskProfileCount. The adapter reads that array and the pie chart
 * divides by that total, so both are refreshed only after the loop finishes. Responses that arrive
 * after the view is gone are dropped.
 */
package com.fenvora.finnsys.fragment

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenvora.finnsys.R
import com.fenvora.finnsys.api.GenericCallBackWrapper
import com.fenvora.finnsys.api.GenericResponseInterface
import com.fenvora.finnsys.api.RestClient
import com.fenvora.finnsys.common.NetworkUtil
import com.fenvora.finnsys.common.SessionUtil
import com.fenvora.finnsys.common.Utility

import com.fenvora.finnsys.common.PieHelper
import com.fenvora.finnsys.common.PieView

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

class ClientReportFragment : BaseFragment() {
    /**
     * Sum of "tot" over every entry of the risk-profile response, including entries without a
     * risk_id; it is the client count and the divisor of each pie slice.
     */
    private var totalRiskProfileCount = 0
    /**
     * Holds only the entries that have a risk_id; it backs the adapter and is appended to, never
     * cleared.
     */
    private val riskProfileArray = JSONArray()
    /**
     * Created with the fragment so init can attach it before any data arrives; it shows zero rows
     * until the response fills riskProfileArray.
     */
    private val riskProfileAdapter = RiskProfileAdapter()
    override fun getLayoutResourceId(): Int = R.layout.fragment_client_report

    override fun init() {
        // Uses activity!!, so this throws if the fragment is detached; init is expected to run
        // while attached.
        val linearLayoutManager = LinearLayoutManager(activity!!)
        requireView().findViewById<RecyclerView>(R.id.rvRiskProfiles).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvRiskProfiles).adapter = riskProfileAdapter
        val dividerItemDecoration = DividerItemDecoration(
            activity,
            DividerItemDecoration.VERTICAL
        )
        // The custom divider replaces the default one; the !! throws if the drawable resource
        // cannot be loaded.
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(activity!!, R.drawable.horizontal_divider)!!)
        requireView().findViewById<RecyclerView>(R.id.rvRiskProfiles).addItemDecoration(dividerItemDecoration)
        // Both requests start together with no ordering between them, and each updates separate
        // views.
        getRiskProfiles()
        getTxnAcStatus()
    }

    /**
     * Posts the "riskprofiles" request with the stored admin login. On a code of 1 it splits the
     * results into adapter rows, done and not-done counts, the total and the pie chart.
     */
    private fun getRiskProfiles() {
        if (NetworkUtil.isConnectedToInternet(activity)) {
            val argsMap = HashMap<String, Any>()
            // The !! throws when no admin credentials are stored in the session, before the dialog
            // is shown or any request is sent.
            argsMap["log"] = SessionUtil.getValueForKey(activity, "admin_username")!!
            argsMap["pwd"] = SessionUtil.getValueForKey(activity, "admin_password")!!
            argsMap["svc"] = "riskprofiles"
            // The progress dialog is shown only for this request, and every callback path
            // dismisses it.
            Utility.showProgressDialog(activity!!)
            RestClient.callAdminService(
                activity!!,
                argsMap,
                GenericCallBackWrapper(
                    activity!!,
                    object : GenericResponseInterface<String> {
                        override fun onResponse(call: Call<String?>, response: Response<String?>) {
                            Utility.dismissProgressDialog()
                            // The dialog is dismissed first so it never stays up when the view has
                            // been destroyed and the rest is skipped.
                            if (view == null) return
                            if (response != null && response.body() != null) {
                                try {
                                    val jsonString = response.body()!!.toString()
                                    val jsonObject = JSONObject(jsonString)
                                    // getInt throws JSONException when "code" is absent; that
                                    // lands in the catch and leaves the screen unchanged.
                                    if (jsonObject.getInt("code") == 1) {
                                        val jsonArray = jsonObject.optJSONArray("results")
                                        var riskProfileDone = 0
                                        for (i in 0 until jsonArray.length()) {
                                            // Example: entries {risk_id "1", tot 3}, {risk_id "2",
                                            // tot 5} and {risk_id "", tot 2} give two list rows,
                                            // done 8, not-done text "2" and total 10. If several
                                            // entries lack a risk_id, the last one's value is
                                            // shown.
                                            if (!TextUtils.isEmpty(jsonArray.optJSONObject(i).optString("risk_id"))) {
                                                riskProfileArray.put(jsonArray.optJSONObject(i))
                                                riskProfileDone += jsonArray.optJSONObject(i).optInt("tot", 0)
                                            } else {
                                                requireView().findViewById<TextView>(R.id.tvRiskProfileNotDone).text = jsonArray.optJSONObject(i).optString("tot")
                                            }
                                            // Runs in both branches, so the total counts clients
                                            // with and without a profile.
                                            totalRiskProfileCount += jsonArray.optJSONObject(i).optInt("tot", 0)
                                        }
                                        requireView().findViewById<TextView>(R.id.tvRiskProfileDone).text = "" + riskProfileDone
                                        riskProfileAdapter.notifyDataSetChanged()
                                        requireView().findViewById<TextView>(R.id.tvClientCount).text = "" + totalRiskProfileCount

                                        // Called after totalRiskProfileCount is final, because
                                        // every slice divides by it.
                                        setRiskGraph(jsonArray)
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        override fun onFailure(call: Call<String?>, t: Throwable) {
                            Utility.dismissProgressDialog()
                            // Unlike onResponse, this checks isAdded, because getString needs an
                            // attached fragment.
                            if (!isAdded) return
                            Toast.makeText(
                                activity,
                                getString(R.string.generic_error),
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        override fun onResponseError() {
                            Utility.dismissProgressDialog()
                        }
                    }
                )
            )
        } else {
            Toast.makeText(
                activity,
                getString(R.string.internet_connection_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Posts the "txnacstatus" request for the stored agent_id and fills the two
     * transaction-account counts. It shows no progress dialog of its own.
     */
    private fun getTxnAcStatus() {
        if (NetworkUtil.isConnectedToInternet(activity)) {
            val argsMap = HashMap<String, Any>()
            argsMap["log"] = SessionUtil.getValueForKey(activity, "admin_username")!!
            argsMap["pwd"] = SessionUtil.getValueForKey(activity, "admin_password")!!
            argsMap["svc"] = "txnacstatus"
            argsMap["tojson"] = "1"
            argsMap["sort"] = "A"
            argsMap["agent_id"] = SessionUtil.getValueForKey(activity, "agent_id")!!
            RestClient.callAdminService(
                activity!!,
                argsMap,
                GenericCallBackWrapper(
                    activity!!,
                    object : GenericResponseInterface<String> {
                        override fun onResponse(call: Call<String?>, response: Response<String?>) {
                            if (view == null) return
                            if (response != null && response.body() != null) {
                                try {
                                    val jsonObject = JSONObject(response.body().toString())
                                    if (jsonObject.getInt("code") == 1) {
                                        // optJSONObject returns null when "results" is missing or
                                        // is not an object; in that case both counts keep their
                                        // layout text.
                                        val resultObject = jsonObject.optJSONObject("results")
                                        if (resultObject != null) {
                                            // The "-" default appears when a key is absent from
                                            // results.
                                            requireView().findViewById<TextView>(R.id.tvWithTrxId).text = resultObject.optString("total_inv_with_txn_acs", "-")
                                            requireView().findViewById<TextView>(R.id.tvWithoutTrxId).text = resultObject.optString("total_inv_count", "-")
                                        }
                                    } else if (jsonObject.getInt("code") == 0) {
                                        Toast.makeText(
                                            activity,
                                            getString(R.string.generic_error),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        override fun onFailure(call: Call<String?>, t: Throwable) {
                            if (!isAdded) return
                            Toast.makeText(
                                activity,
                                getString(R.string.generic_error),
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        // Nothing to undo here, because no dialog was shown for this request.
                        override fun onResponseError() {}
                    }
                )
            )
        } else {
            Toast.makeText(
                activity,
                getString(R.string.internet_connection_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds one slice per entry of the full response array, in response order, so the entry
     * without a risk_id also gets a slice. Each slice is colored by risk_name, or by "" when that
     * is absent. With tot values 3, 5 and 2 over a total of 10, the slices are 30, 50 and 20.
     */
    private fun setRiskGraph(jsonArray: JSONArray) {
        val pieView = requireView().findViewById<PieView>(com.fenvora.finnboard.R.id.pie_view)
        val pieHelperArrayList = ArrayList<PieHelper>()
        for (i in 0 until jsonArray.length()) {
            val jsonObjectRisk = jsonArray.optJSONObject(i)
            // Each slice is the profile's share of all clients, in percent
            pieHelperArrayList.add(
                PieHelper(
                    (jsonObjectRisk.optDouble("tot", 0.0) / totalRiskProfileCount * 100).toFloat(),
                    Utility.getUserRiskProfileColor(
                        activity,
                        jsonObjectRisk.optString("risk_name", "")
                    )
                )
            )
        }
        pieView.setDate(pieHelperArrayList)
        // Percent labels are turned off after the data is set, so the slices show color only.
        pieView.showPercentLabel(false)
    }

    /**
     * Inner so it can read the fragment's riskProfileArray and activity directly; the row count
     * follows the array length on each call.
     */
    inner class RiskProfileAdapter : RecyclerView.Adapter<RiskProfileAdapter.ItemViewHolder>() {
        override fun getItemCount(): Int {
            return riskProfileArray.length()
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // The position comes from RecyclerView and stays below getItemCount, so a row object
            // exists here.
            val jsonObject = riskProfileArray.optJSONObject(position)
            holder.tvRiskName.text = jsonObject.optString("risk_name", "-")
            holder.tvCount.text = jsonObject.optString("tot", "-")
            // The color is looked up from the displayed name, so a missing risk_name is looked up
            // as "-".
            holder.tvCount.setTextColor(
                Utility.getUserRiskProfileColor(
                    activity,
                    holder.tvRiskName.text.toString()
                )
            )
            setRiskColor(
                holder.imgCircle,
                Utility.getUserRiskProfileColor(
                    activity,
                    holder.tvRiskName.text.toString()
                )
            )
        }

        /**
         * Recolors the circle background in place. A null background, or any type other than these
         * three, is left unchanged.
         */
        private fun setRiskColor(imgCircle: ImageView, riskColor: Int) {
            // mutate gives this view its own drawable state, so recoloring one row does not change
            // other views that share the same background resource.
            val drawable = imgCircle.background?.mutate()
            when (drawable) {
                is ShapeDrawable -> {
                    drawable.paint.color = riskColor
                }
                is GradientDrawable -> {
                    drawable.setColor(riskColor)
                }
                is ColorDrawable -> {
                    drawable.color = riskColor
                }
            }
        }

        /**
         * Inflated with attachToRoot false because RecyclerView attaches item views itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_risk_profile_report, parent, false)
            return ItemViewHolder(view)
        }

        /**
         * Looks up the three row views once per holder, so binding does not repeat findViewById.
         */
        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvRiskName: TextView = itemView.findViewById(R.id.tvRiskName)
            val tvCount: TextView = itemView.findViewById(R.id.tvCount)
            val imgCircle: ImageView = itemView.findViewById(R.id.imgCircle)

        }

    }

    companion object {
        /**
         * Takes no arguments; all data comes from the session and from the two requests started in
         * init.
         */
        fun newInstance(): ClientReportFragment {
            return ClientReportFragment()
        }
    }
}
