/*
 * Builds a filter form for a sales mobilisation report and, on submit, sends the chosen filters to
 * an admin service and opens a fragment that shows the results. init fills the pickers: AMC, asset
 * type and distributor lists come from network calls, while group-by, sort and the initial scheme
 * list are fixed maps set synchronously. The shared `params` map collects filter values over the
 * fragment's life. setClickListener writes picker choices into it, the submit handler adds the
 * date parts, and getSalesMobilizationReport adds login and service fields just before sending.
 * Choosing an AMC calls getSchemes, whose reply rebuilds the scheme picker through setSchemes and
 * clears any chosen scheme_id.
 */
package com.fenvora.finnsys.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.fragment.app.FragmentTransaction

import com.fenvora.finnsys.R
import com.fenvora.finnsys.api.GenericCallBackWrapper
import com.fenvora.finnsys.api.GenericResponseInterface
import com.fenvora.finnsys.api.RestClient
import com.fenvora.finnsys.common.DateUtils
import com.fenvora.finnsys.common.NetworkUtil
import com.fenvora.finnsys.common.SessionUtil
import com.fenvora.finnsys.common.Utility
import com.google.android.material.textfield.TextInputLayout

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

/**
 * Because `params` is a field, choices from earlier submits stay in it, so a second submit resends
 * every filter picked so far along with the new dates.
 */
class GenerateSalesMobilizationReportFragment : BaseFragment() {
    /**
     * The same pattern is used to show dates in both fields and to parse them back on submit, so
     * the two must stay in step; a day of 5 in month 3 shows as 05/03 followed by the four-digit
     * year.
     */
    val dateFormat = "dd/MM/yyyy"
    /**
     * The keys written here are agent_id, assetid, scheme_id, grpon, sort and amc_id from the
     * pickers, the six search date parts from submit, and log, pwd, svc, tojson and search from
     * getSalesMobilizationReport. Only sort gets a value before any user action.
     */
    private val params = HashMap<String, Any?>()
    override fun getLayoutResourceId(): Int {
        return R.layout.fragment_generate_sales_mobilization_report
    }

    /**
     * The fixed pickers are ready as soon as this returns. The AMC, asset type and distributor
     * pickers are wired only when their callbacks arrive, and those callbacks then replace the
     * text shown in each field.
     */
    override fun init() {
        // Master type "1" routes to setAmcList and "2" to setAssetTypeList through the when in
        // getMasters. The empty asset type argument is passed through to the request unchanged.
        getMasters("1", "")
        getMasters("2", "")
        getAgentList()
        setGroupBy()
        setSortBy()
        setSchemes(null)
        val fromDate: TextInputLayout = requireView().findViewById(R.id.inputFromDate)
        // setDatePicker compares this layout's id with inputFromDate to decide that this field
        // alone defaults to the first of the month.
        setDatePicker(fromDate)
        val toDate: TextInputLayout = requireView().findViewById(R.id.inputEndDate)
        setDatePicker(toDate)

        val btnSubmit: RelativeLayout = requireView().findViewById(R.id.rlProceed)
        // Both fields are parsed back with dateFormat at click time, so whatever text the date
        // dialogs last wrote is what gets compared and sent.
        btnSubmit.setOnClickListener {
            val cal1 = Calendar.getInstance()
            val cal2 = Calendar.getInstance()
            val fromDate: TextInputLayout = requireView().findViewById(R.id.inputFromDate)
            val date1 = DateUtils.getDateFromString(
                fromDate.editText?.text.toString(), dateFormat
            )
            cal1.timeInMillis = date1.time

            val toDate: TextInputLayout = requireView().findViewById(R.id.inputEndDate)
            val date2 = DateUtils.getDateFromString(
                toDate.editText?.text.toString(), dateFormat
            )
            cal2.timeInMillis = date2.time
            // Only a strictly later from date is rejected. Equal dates pass, so a single-day
            // report is allowed.
            if (cal1.timeInMillis > cal2.timeInMillis) {
                Toast.makeText(
                    activity,
                    "From date can not be greater than till date",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // The month is sent as an English three-letter abbreviation and the day and year
                // as integers. For example, a from date of 07/01 followed by the year gives
                // searchmonthfrom "Jan" and searchdayfrom 7. Locale.ENGLISH keeps the abbreviation
                // independent of the device language.
                val simpleDateFormat = SimpleDateFormat("MMM", Locale.ENGLISH)
                params["searchmonthfrom"] = simpleDateFormat.format(cal1.timeInMillis)
                params["searchdayfrom"] = cal1.get(Calendar.DAY_OF_MONTH)
                params["searchyearfrom"] = cal1.get(Calendar.YEAR)
                params["searchmonthtill"] = simpleDateFormat.format(cal2.timeInMillis)
                params["searchdaytill"] = cal2.get(Calendar.DAY_OF_MONTH)
                params["searchyeartill"] = cal2.get(Calendar.YEAR)
                getSalesMobilizationReport()
            }
        }
    }

    /**
     * Login and service fields are rewritten on every call from session values and constants, so
     * they always reflect the current session even though `params` lives across submits.
     */
    private fun getSalesMobilizationReport() {
        if (NetworkUtil.isConnectedToInternet(activity)) {
            params["log"] = SessionUtil.getValueForKey(activity, "admin_username")
            params["pwd"] = SessionUtil.getValueForKey(activity, "admin_password")
            params["svc"] = "salesmobilisation"
            params["tojson"] = "1"
            params["search"] = "1"
            // The session agent_id is used only when no distributor has been picked. Picking "All
            // Distributors under HO" stores "" under agent_id, and because the key then exists,
            // the session fallback no longer applies.
            if (!params.containsKey("agent_id")) {
                params["agent_id"] = SessionUtil.getValueForKey(activity, "agent_id")
            }
            // The progress dialog shown here is dismissed in each of the three callbacks. It is
            // never shown on the offline branch, which only raises a toast.
            Utility.showProgressDialog(activity)
            RestClient.callAdminService(activity, params, GenericCallBackWrapper(activity,
                object : GenericResponseInterface<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        Utility.dismissProgressDialog()
                        // A null activity means the fragment has been detached, so the reply is
                        // dropped rather than used to build a transaction.
                        if (response.body() != null && activity != null) {
                            try {
                                val result = JSONObject(response.body()!!.toString())
                                // Only code 1 with a non-empty results array leads anywhere. Any
                                // other code, a missing array or an empty one ends silently with
                                // the dialog already dismissed.
                                if (result.getInt("code") == 1) {
                                    val resultArray = result.optJSONArray("results")
                                    if (resultArray != null && resultArray.length() > 0) {
                                        val fragment =
                                            SalesMobilizationReportFragment.newInstance()
                                        val transaction =
                                            activity?.supportFragmentManager?.beginTransaction()
                                        val bundle = Bundle()
                                        // The results travel to the report fragment as one JSON
                                        // string. Both dates are re-read from the fields and
                                        // reformatted from dd/MM/yyyy to a weekday abbreviation,
                                        // two-digit day, month abbreviation and year.
                                        bundle.putString(
                                            "sales_mobilization_report",
                                            resultArray.toString()
                                        )
                                        bundle.putString(
                                            "from_date",
                                            DateUtils.changeDateFormat(
                                                requireView().findViewById<TextInputLayout>(R.id.inputFromDate).editText?.text.toString(),
                                                dateFormat,
                                                "EEE, dd MMM yyyy"
                                            )
                                        )
                                        bundle.putString(
                                            "till_date",
                                            DateUtils.changeDateFormat(
                                                requireView().findViewById<TextInputLayout>(R.id.inputEndDate).editText?.text.toString(),
                                                dateFormat,
                                                "EEE, dd MMM yyyy"
                                            )
                                        )
                                        fragment.arguments = bundle
                                        // The report fragment is added over this form rather than
                                        // replacing it, and the transaction goes on the back
                                        // stack, so pressing back returns to the form with its
                                        // fields and `params` intact.
                                        transaction?.add(R.id.fragment_container, fragment)
                                            ?.addToBackStack(SalesMobilizationReportFragment::class.java.name)
                                            ?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                            ?.commit()
                                    }
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    override fun onResponseError() {
                        Utility.dismissProgressDialog()
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        Utility.dismissProgressDialog()
                        // getString needs an attached fragment, so the toast is skipped once the
                        // fragment is no longer added.
                        if (!isAdded) return
                        Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG)
                            .show()
                    }

                }))
        } else {
            Toast.makeText(
                activity,
                getString(R.string.internet_connection_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * TYPE_NULL stops the soft keyboard from opening, so the text changes only through the date
     * dialog. Both fields start at today, and the from field is then moved to day 1.
     */
    private fun setDatePicker(inputLayout: TextInputLayout) {
        inputLayout.editText!!.inputType = InputType.TYPE_NULL
        val now = Calendar.getInstance()
        // the start date defaults to the first day of the current month
        if (inputLayout.id == requireView().findViewById<TextInputLayout>(R.id.inputFromDate).id && now != null) {
            now[Calendar.DAY_OF_MONTH] = 1
        }
        inputLayout.editText!!.setText(
            DateUtils.getFormattedDate(
                now.timeInMillis,
                dateFormat
            )
        )
        // Each date chosen in the dialog is formatted with dateFormat, so the submit handler can
        // parse it back with the same pattern.
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            val calendar =
                DateUtils.getDate(year, month, dayOfMonth)
            inputLayout.editText!!.setText(
                DateUtils.getFormattedDate(
                    calendar.timeInMillis,
                    dateFormat
                )
            )
        }
        // One dialog is built per field and opened on the field's initial date, with the day
        // already set to 1 for the from field.
        val dpd = DatePickerDialog(
            activity!!, dateSetListener, now[Calendar.YEAR], now[Calendar.MONTH],
            now[Calendar.DAY_OF_MONTH]
        )
        inputLayout.editText!!.setOnClickListener { dpd.show() }
        // The first tap on an unfocused field gives it focus without firing a click, so the focus
        // listener is what opens the dialog on that first tap.
        inputLayout.editText!!.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) dpd.show()
        }
    }

    /**
     * A LinkedHashMap keeps the labels in insertion order with their numeric codes. The field
     * shows "HO", but grpon is written to `params` only when the user picks an entry.
     */
    private fun setGroupBy() {
        val hashMap = LinkedHashMap<String, String>()
        hashMap["HO"] = "1"
        hashMap["Tier 2 Distributors"] = "2"
        hashMap["Tier 3 Distributors"] = "3"
        hashMap["Tier 4 Distributors"] = "4"
        hashMap["Tier 5 Distributors"] = "5"
        val groupBy: TextInputLayout = requireView().findViewById(R.id.inputGroupby)
        setClickListener(groupBy, hashMap)
        requireView().findViewById<TextInputLayout>(R.id.inputGroupby).editText?.setText("HO")
    }

    /**
     * The shown default "Distributors" is paired with params["sort"] = "2", so a sort value is
     * sent even if the user never opens this picker.
     */
    private fun setSortBy() {
        val hashMap = LinkedHashMap<String, String>()

        hashMap["Distributors"] = "2"
        hashMap["Purchases"] = "3"
        hashMap["Redemptions"] = "4"
        hashMap["Net Sales"] = "5"
        val sortBy: TextInputLayout = requireView().findViewById(R.id.inputSortBy)
        setClickListener(sortBy, hashMap)
        requireView().findViewById<TextInputLayout>(R.id.inputSortBy).editText?.setText("Distributors")
        params["sort"] = "2"
    }

    /**
     * masterType both selects the list on the server and decides, in the callback, which picker
     * the returned array fills.
     */
    private fun getMasters(masterType: String, assetType: String) {
        if (NetworkUtil.isConnectedToInternet(activity)) {
            RestClient.getAdminMasters(
                masterType,
                assetType,
                GenericCallBackWrapper(activity, object : GenericResponseInterface<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        if (activity != null && response.body() != null) {
                            try {
                                val responseObject = JSONObject(response.body()!!.toString())
                                // This service reports status under "responsecode" rather than
                                // "code". A value of 1 fills the picker, 0 shows an error, and any
                                // other value is ignored.
                                if (responseObject.getInt("responsecode") == 1) {
                                    responseObject.optJSONArray("result")?.let {
                                        when (masterType) {
                                            "1" -> setAmcList(it)
                                            "2" -> setAssetTypeList(it)
                                        }
                                    }
                                } else if (responseObject.getInt("responsecode") == 0) {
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

                    override fun onResponseError() {
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        if (!isAdded) return
                        Toast.makeText(
                            activity,
                            getString(R.string.generic_error),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                })
            )
        } else {
            Toast.makeText(
                activity,
                getString(R.string.internet_connection_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun getAgentList() {
        if (NetworkUtil.isConnectedToInternet(activity)) {
            // A local map is used here so the agent-list request does not add its svc value to, or
            // read from, the report's shared `params`.
            val params = HashMap<String, Any?>()
            params["log"] = SessionUtil.getValueForKey(activity, "admin_username")
            params["pwd"] = SessionUtil.getValueForKey(activity, "admin_password")
            params["svc"] = "getagentlist"
            RestClient.callAdminService(activity, params, GenericCallBackWrapper(activity,
                object : GenericResponseInterface<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        if (activity != null && response.body() != null) {
                            try {
                                val responseObject = JSONObject(response.body()!!.toString())
                                if (responseObject.getInt("code") == 1) {
                                    responseObject.optJSONArray("agentlist")?.let {
                                        setDistributorList(it)
                                    }
                                } else if (responseObject.getInt("code") == 0) {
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


                    override fun onResponseError() {
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        if (!isAdded) return
                        Toast.makeText(
                            activity,
                            getString(R.string.generic_error),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }))
        } else {
            Toast.makeText(
                activity,
                getString(R.string.internet_connection_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * amcId is "" when "All AMC's" was picked. The spinner made visible by the AMC handler is
     * hidden again in every callback while the view exists.
     */
    fun getSchemes(amcId: String) {
        if (NetworkUtil.isConnectedToInternet(activity)) {
            val params = HashMap<String, Any?>()
            params["amc_id"] = amcId
            RestClient.callFinnsysParent("master.scheme.php", params, GenericCallBackWrapper(
                activity,
                object : GenericResponseInterface<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        if (activity != null) {
                            requireView().findViewById<ProgressBar>(R.id.progressScheme).visibility =
                                View.GONE
                            if (response.body() != null) {
                                try {
                                    val responseObject = JSONObject(response.body()!!.toString())
                                    // This endpoint treats code 0 as success, unlike the admin
                                    // calls, which expect 1. getJSONArray throws when "result" is
                                    // missing, and that error is caught below.
                                    if (responseObject.getInt("code") == 0) {
                                        val resultArray = responseObject.getJSONArray("result")
                                        setSchemes(resultArray)
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }

                    override fun onResponseError() {
                        if (view == null) return
                        requireView().findViewById<ProgressBar>(R.id.progressScheme).visibility =
                            View.GONE
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        if (view == null) return
                        requireView().findViewById<ProgressBar>(R.id.progressScheme).visibility =
                            View.GONE
                        Toast.makeText(
                            activity,
                            getString(R.string.generic_error),
                            Toast.LENGTH_LONG
                        ).show()
                    }

                }
            ))
        } else {
            Toast.makeText(
                activity,
                getString(R.string.internet_connection_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * "All AMC's" maps to "" and is inserted first so it stays at the top. If two entries share a
     * name, the later id replaces the earlier one at the first entry's position in the map.
     */
    private fun setAmcList(results: JSONArray) {
        val amc = LinkedHashMap<String, String>()
        amc["All AMC's"] = ""
        for (i in 0 until results.length()) {
            val getData = results.optJSONObject(i)
            amc[getData.optString("AMC_NAME")] = getData.optString("AMC_ID")
        }
        val amcList: TextInputLayout = requireView().findViewById(R.id.inputAMC)
        setClickListener(amcList, amc)
        requireView().findViewById<ProgressBar>(R.id.progressAMC).visibility = View.GONE
        requireView().findViewById<TextInputLayout>(R.id.inputAMC).editText?.setText("All AMC's")
    }

    /**
     * Follows the same pattern as setAmcList: an "All Asset Type" entry maps to "", and that "" is
     * what lands in assetid when it is picked.
     */
    private fun setAssetTypeList(results: JSONArray) {
        val assetList = LinkedHashMap<String, String>()
        assetList["All Asset Type"] = ""
        for (i in 0 until results.length()) {
            val getData = results.optJSONObject(i)
            assetList[getData.optString("ASSET_TYPE_NAME")] = getData.optString("ASSET_TYPE_ID")
        }
        val assetTypeList: TextInputLayout =
            requireView().findViewById(R.id.inputAssetType)
        setClickListener(assetTypeList, assetList)
        requireView().findViewById<ProgressBar>(R.id.progressAssetType).visibility = View.GONE
        requireView().findViewById<TextInputLayout>(R.id.inputAssetType)
            .editText?.setText("All Asset Type")
    }

    /**
     * Picking "All Distributors under HO" stores "" as agent_id, which overrides the session
     * agent_id fallback in getSalesMobilizationReport.
     */
    private fun setDistributorList(results: JSONArray) {
        val distributorList = LinkedHashMap<String, String>()
        distributorList["All Distributors under HO"] = ""
        for (i in 0 until results.length()) {
            val getData = results.optJSONObject(i)
            distributorList[getData.optString("agent_name")] = getData.optString("agent_id")
        }
        val distributor: TextInputLayout = requireView().findViewById(R.id.inputDistributor)
        setClickListener(distributor, distributorList)
        requireView().findViewById<ProgressBar>(R.id.progressDistributor).visibility =
            View.GONE
        requireView().findViewById<TextInputLayout>(R.id.inputDistributor)
            .editText?.setText("All Distributors under HO")
    }

    /**
     * Runs with null at init, giving only "All Schemes", and with the reply array after each AMC
     * choice. The list is rebuilt from scratch each time.
     */
    private fun setSchemes(results: JSONArray?) {
        val schemeList = LinkedHashMap<String, String>()
        schemeList["All Schemes"] = ""
        if (results != null) {
            for (i in 0 until results.length()) {
                val getData = results.optJSONObject(i)
                schemeList[getData.optString("SCHEME_NAME")] = getData.optString("SCHM_ID")
            }
        }
        val scheme: TextInputLayout = requireView().findViewById(R.id.inputScheme)
        setClickListener(scheme, schemeList)
        requireView().findViewById<ProgressBar>(R.id.progressScheme).visibility = View.GONE
        requireView().findViewById<TextInputLayout>(R.id.inputScheme)
            .editText?.setText("All Schemes")
        // Removing scheme_id means a scheme picked under the previous AMC is not sent with the
        // newly chosen one.
        params.remove("scheme_id")
    }

    /**
     * Opens MapDialogFragment with the field's hint as its title. On selection, the label is shown
     * in the field, and its mapped value is written to the `params` key chosen by matching the
     * layout's id.
     */
    private fun setClickListener(
        inputLayout: TextInputLayout,
        hashMap: HashMap<String, String>
    ) {
        val clickListener = View.OnClickListener {
            // The hint is force-unwrapped, so every layout passed in must have a hint set.
            val fragment = MapDialogFragment.newInstance(inputLayout.hint!!.toString(), "")
            fragment.setData(hashMap)
            fragment.setListDialogListener(object : MapDialogFragment.ListDialogListener {
                override fun onItemSelected(item: String) {
                    inputLayout.editText!!.setText(item)
                    if (inputLayout.id == requireView().findViewById<TextInputLayout>(R.id.inputDistributor).id || inputLayout.id == requireView().findViewById<TextInputLayout>(
                            R.id.inputAssetType
                        ).id || inputLayout.id == requireView().findViewById<TextInputLayout>(
                            R.id.inputAMC
                        ).id
                    ) {
                    }
                    if (inputLayout.id == requireView().findViewById<TextInputLayout>(R.id.inputDistributor).id) {
                        params["agent_id"] = hashMap[item]
                    } else if (inputLayout.id == requireView().findViewById<TextInputLayout>(R.id.inputAssetType).id) {
                        params["assetid"] = hashMap[item]
                    } else if (inputLayout.id == requireView().findViewById<TextInputLayout>(R.id.inputScheme).id) {
                        params["scheme_id"] = hashMap[item]
                    } else if (inputLayout.id == requireView().findViewById<TextInputLayout>(R.id.inputGroupby).id) {
                        params["grpon"] = hashMap[item]
                    } else if (inputLayout.id == requireView().findViewById<TextInputLayout>(R.id.inputSortBy).id) {
                        params["sort"] = hashMap[item]
                    } else if (inputLayout.id == requireView().findViewById<TextInputLayout>(R.id.inputAMC).id) {
                        // a new AMC reloads the scheme list
                        requireView().findViewById<ProgressBar>(R.id.progressScheme).visibility = View.VISIBLE
                        // The new AMC's schemes are requested first and amc_id is stored after.
                        // When the reply arrives, setSchemes resets the scheme field and removes
                        // scheme_id.
                        getSchemes(hashMap[item] ?: "")
                        params["amc_id"] = hashMap[item]
                    }
                }
            })
            // The dialog is shown through the activity's framework fragmentManager, not the
            // supportFragmentManager used for the report transaction.
            fragment.show(activity!!.fragmentManager, "MapDialog")
        }
        // The listener is set on both the layout and its edit text so that a tap on either one
        // opens the picker.
        inputLayout.setOnClickListener(clickListener)
        inputLayout.editText!!.setOnClickListener(clickListener)
    }

    companion object {
        /**
         * Takes no arguments and sets no bundle. Everything the form needs is loaded in init.
         */
        fun newInstance(): GenerateSalesMobilizationReportFragment {
            return GenerateSalesMobilizationReportFragment()
        }
    }
}
