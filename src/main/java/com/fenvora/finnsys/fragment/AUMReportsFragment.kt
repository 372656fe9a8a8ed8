/*
 * Shows assets under management broken down by one of five groupings (asset, scheme type, AMC,
 * registrar, distributor), chosen through a row of tab-like text views above a list. init wires up
 * the tabs and the RecyclerView, then loads the default asset grouping. Each tap restyles the
 * tabs, sets aumType, and either reuses that grouping's cached JSON array or fetches it again.
 * getAUMDetails sends an admin service request whose sort code depends on aumType, stores the
 * returned array in the cache field for the current aumType and passes it to setAumModel.
 * setAumModel turns the array into percentage shares, sorts them and hands them to the adapter.
 */
package com.fenvora.finnsys.fragment

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenvora.finnsys.R
import com.fenvora.finnsys.adapter.AssetWiseAumAdapter
import com.fenvora.finnsys.api.GenericCallBackWrapper
import com.fenvora.finnsys.api.GenericResponseInterface
import com.fenvora.finnsys.api.RestClient
import com.fenvora.finnsys.common.NetworkUtil
import com.fenvora.finnsys.common.SessionUtil
import com.fenvora.finnsys.common.Utility
import com.fenvora.finnsys.model.AumModel

import java.util.Collections

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

class AUMReportsFragment : BaseFragment(), View.OnClickListener {

    companion object {
        fun newInstance() = AUMReportsFragment()
    }

    /**
     * Per-grouping cache of the last "results" array; null means that grouping has not been loaded
     * yet, so a tap triggers a fresh request.
     */
    private var jsonAssetWiseAUM: JSONArray? = null
    private var jsonSchemWiseAUM: JSONArray? = null
    private var jsonAMCWiseAUM: JSONArray? = null
    private var jsonRegistrarWiseAUM: JSONArray? = null
    private var jsonDistributorWiseAUM: JSONArray? = null
    /**
     * Currently highlighted tab; onClick resets its colours before highlighting the newly tapped
     * one.
     */
    private var selectedTextview: TextView? = null
    /**
     * Drives the request's sort code, which cache field a response fills, and what the adapter is
     * told it is showing.
     */
    private var aumType: String = AUMTypeEnum.ASSET.aumType
    /**
     * Replaced with a fresh list on every setAumModel call rather than cleared in place.
     */
    private var aumItemList = ArrayList<AumModel>()
    private var assetWiseAumAdapter: AssetWiseAumAdapter? = null

    override fun init() {
        // Starts on the asset tab, matching the default aumType, so the first tap restyles the
        // correct view.
        selectedTextview = requireView().findViewById(R.id.tvAsset)
        requireView().findViewById<TextView>(R.id.tvAsset).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvSchemeType).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvAMC).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvRegistrar).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvDistributor).setOnClickListener(this)
        val linearLayoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvAssetWiseAum).layoutManager = linearLayoutManager
        // The adapter starts with the empty list; later data reaches it only through setData in
        // setAumModel.
        assetWiseAumAdapter = AssetWiseAumAdapter(activity!!, aumItemList, aumType)
        requireView().findViewById<RecyclerView>(R.id.rvAssetWiseAum).adapter = assetWiseAumAdapter
        val dividerItemDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(activity!!, R.drawable.horizontal_divider)
        // Throws if the divider drawable cannot be resolved.
        dividerItemDecoration.setDrawable(drawable!!)
        requireView().findViewById<RecyclerView>(R.id.rvAssetWiseAum).addItemDecoration(dividerItemDecoration)
        // Loads the default grouping as soon as the view is wired.
        getAUMDetails()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            com.fenvora.finnboard.R.id.tvAsset,
            com.fenvora.finnboard.R.id.tvSchemeType,
            com.fenvora.finnboard.R.id.tvAMC,
            com.fenvora.finnboard.R.id.tvRegistrar,
            com.fenvora.finnboard.R.id.tvDistributor -> {
                selectedTextview?.setTextColor(ContextCompat.getColor(activity!!, R.color.color_999))
                selectedTextview?.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
                selectedTextview = view as TextView
                selectedTextview?.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
                selectedTextview?.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.app_blue))
                // The tab's label text becomes the grouping key, so it must equal one of the enum
                // strings; any other label matches no branch below and nothing is loaded.
                aumType = selectedTextview?.text.toString()
                when (aumType) {
                    AUMTypeEnum.ASSET.aumType -> {
                        // A cached array skips the network; only a null cache makes a request, and
                        // that request reads the aumType just set.
                        if (jsonAssetWiseAUM != null) {
                            setAumModel(jsonAssetWiseAUM)
                        } else {
                            getAUMDetails()
                        }
                    }
                    AUMTypeEnum.SCHEME_TYPE.aumType -> {
                        if (jsonSchemWiseAUM != null) {
                            setAumModel(jsonSchemWiseAUM)
                        } else {
                            getAUMDetails()
                        }
                    }
                    AUMTypeEnum.AMC.aumType -> {
                        if (jsonAMCWiseAUM != null) {
                            setAumModel(jsonAMCWiseAUM)
                        } else {
                            getAUMDetails()
                        }
                    }
                    AUMTypeEnum.REGISTRAR.aumType -> {
                        if (jsonRegistrarWiseAUM != null) {
                            setAumModel(jsonRegistrarWiseAUM)
                        } else {
                            getAUMDetails()
                        }
                    }
                    AUMTypeEnum.DISTRIBUTOR.aumType -> {
                        if (jsonDistributorWiseAUM != null) {
                            setAumModel(jsonDistributorWiseAUM)
                        } else {
                            getAUMDetails()
                        }
                    }
                }
            }
        }
    }

    /**
     * The strings are what aumType is compared against, both from tab labels and in request and
     * response handling.
     */
    enum class AUMTypeEnum(val aumType: String) {
        ASSET("ASSET"),
        SCHEME_TYPE("SCHEME"),
        AMC("AMC"),
        REGISTRAR("CLIENT"),
        DISTRIBUTOR("AGENT")
    }

    /**
     * Without a connection it only shows a toast, leaving the list and caches untouched.
     */
    private fun getAUMDetails() {
        if (NetworkUtil.isConnectedToInternet(activity)) {
            val params = HashMap<String, Any>()
            params["log"] = SessionUtil.getValueForKey(activity, "admin_username")
            params["pwd"] = SessionUtil.getValueForKey(activity, "admin_password")
            params["svc"] = "aum"
            params["tojson"] = "1"
            // Each grouping maps to a one-letter sort code, for example SCHEME sends "T"; an
            // unmatched aumType sends no sort parameter.
            if (aumType == AUMTypeEnum.ASSET.aumType) {
                params["sort"] = "C"
            } else if (aumType == AUMTypeEnum.SCHEME_TYPE.aumType) {
                params["sort"] = "T"
            } else if (aumType == AUMTypeEnum.AMC.aumType) {
                params["sort"] = "A"
            } else if (aumType == AUMTypeEnum.REGISTRAR.aumType) {
                params["sort"] = "I"
            } else if (aumType == AUMTypeEnum.DISTRIBUTOR.aumType) {
                params["sort"] = "B"
            }

            // An agent_id passed in the fragment arguments wins when non-empty; otherwise the
            // session's stored agent_id is used.
            params["agent_id"] = if (arguments != null) {
                if (!TextUtils.isEmpty(arguments?.getString("agent_id"))) {
                    arguments?.getString("agent_id") ?: ""
                } else {
                    SessionUtil.getValueForKey(activity, "agent_id")
                }
            } else {
                SessionUtil.getValueForKey(activity, "agent_id")
            }
            params["datasrc_id"] = "MI"

            // Every callback path below dismisses this dialog, so each branch must keep that call.
            Utility.showProgressDialog(activity)
            RestClient.callAdminService(activity, params, GenericCallBackWrapper(activity, object : GenericResponseInterface<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    Utility.dismissProgressDialog()
                    // A null body ends handling silently, with the dialog already dismissed.
                    response.body()?.let {
                        try {
                            val jsonObject = JSONObject(response.body().toString())
                            // Code 1 means data and code 0 means no data; any other code changes
                            // nothing on screen.
                            if (jsonObject.getInt("code") == 1) {
                                requireView().findViewById<CardView>(R.id.cvData).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                                val jsonData = jsonObject.optJSONArray("results")
                                // The result is cached under whatever aumType holds when the
                                // response arrives.
                                if (aumType == AUMTypeEnum.ASSET.aumType) {
                                    jsonAssetWiseAUM = jsonData
                                } else if (aumType == AUMTypeEnum.SCHEME_TYPE.aumType) {
                                    jsonSchemWiseAUM = jsonData
                                } else if (aumType == AUMTypeEnum.AMC.aumType) {
                                    jsonAMCWiseAUM = jsonData
                                } else if (aumType == AUMTypeEnum.REGISTRAR.aumType) {
                                    jsonRegistrarWiseAUM = jsonData
                                } else if (aumType == AUMTypeEnum.DISTRIBUTOR.aumType) {
                                    jsonDistributorWiseAUM = jsonData
                                }
                                setAumModel(jsonData)
                            } else if (jsonObject.getInt("code") == 0) {
                                // Shows the empty-state text in place of the data card; no cache
                                // field is set, so the next tap on this grouping requests again.
                                requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                                requireView().findViewById<CardView>(R.id.cvData).visibility = View.GONE
                            }
                        } catch (e: JSONException) {
                            // A malformed body or missing "code" is only logged, leaving the
                            // screen unchanged.
                            e.printStackTrace()
                        }

                    }

                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    Utility.dismissProgressDialog()
                    // Network-level failures get a generic error toast.
                    Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                }

                // Only the dialog is dismissed here; any message is left to the callback wrapper.
                override fun onResponseError() {
                    Utility.dismissProgressDialog()
                }
            }))
        } else {
            Toast.makeText(activity, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show()
        }
    }

    class SortByAumAmount : Comparator<AumModel> {
        // Descending by AUM amount
        override fun compare(o1: AumModel?, o2: AumModel?): Int {
            // Reversed arguments give descending order, for example amounts 100 and 300 compare so
            // that 300 comes first.
            return o2!!.aum.compareTo(o1!!.aum)
        }
    }

    /**
     * Both the network path and the cached path go through here, so visibility is reset on every
     * call.
     */
    private fun setAumModel(aumArray: JSONArray?) {
        requireView().findViewById<CardView>(R.id.cvData).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE

        aumItemList = ArrayList()
        if (aumArray != null) {
            // A first pass sums the amounts so the second pass can express each one as a share of
            // the total.
            var total = 0.0
            for (i in 0 until aumArray.length()) {
                val jsonObject = aumArray.optJSONObject(i)
                total += jsonObject.optDouble("aum", 0.0)
            }
            for (i in 0 until aumArray.length()) {
                // For amounts 300 and 100 the total is 400, giving shares 75.0 and 25.0.
                val jsonObject = aumArray.optJSONObject(i)
                // share of the total AUM, in percent
                val value = (jsonObject.optDouble("aum", 0.0) / total * 100.0)
                // The colour comes from the item's position in the JSON array, before sorting, so
                // each item keeps its colour wherever it ends up after the sort.
                aumItemList.add(
                    AumModel(
                        jsonObject.optString("item"),
                        jsonObject.optDouble("aum"),
                        value,
                        Utility.getColorBasedOnIndex(activity, i)
                    )
                )
            }
            // Sorted after building, so the largest amount is listed first.
            Collections.sort(aumItemList, SortByAumAmount())
        }
        // Also runs with an empty list when aumArray is null, clearing what the adapter showed.
        assetWiseAumAdapter?.setData(aumItemList, aumType)

    }

    /**
     * The layout must contain every view id this fragment looks up.
     */
    override fun getLayoutResourceId(): Int {
        return R.layout.fragment_aum_report
    }

}
