/*
 * Shows an admin the fund schemes recommended for one category and lets them search that list,
 * remove a scheme from it, or go on to add schemes. The category id comes from the launching
 * intent and sets the screen title. getSchemeList fetches the list from the admin service and
 * stores it in two arrays: schemesArray holds everything the server returned, and
 * currentSchemesArray holds what the adapter shows. The name filter rebuilds currentSchemesArray
 * from schemesArray, and removing a scheme calls the service and then reloads the whole list.
 */
package com.fenvora.finnsys.activity

import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenvora.finnsys.R
import com.fenvora.finnsys.api.GenericCallBackWrapper
import com.fenvora.finnsys.api.GenericResponseInterface
import com.fenvora.finnsys.api.RestClient
import com.fenvora.finnsys.common.NetworkUtil
import com.fenvora.finnsys.common.SessionUtil
import com.fenvora.finnsys.common.Utility
import com.squareup.picasso.Picasso

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

/**
 * Shares the two JSON arrays and categoryId between the network callbacks, the text filter and the
 * inner adapter; all of them read and write these fields directly.
 */
class RecommendedFundSchemeListActivity: BaseActivity() {

    /**
     * Full list of schemes from the last successful load; the filter and the add action always
     * read from this one.
     */
    private var schemesArray: JSONArray? = null
    /**
     * Rows the adapter shows: either the same array as schemesArray or a filtered copy built by
     * the name filter.
     */
    private var currentSchemesArray: JSONArray? = null
    private val schemesAdapter = SchemesAdapter()
    /**
     * Category sent as catg_id to both service calls and passed on to AdminSearchActivity.
     */
    private var categoryId: String? = ""

    /**
     * Wires the RecyclerView to the shared adapter before any data arrives, so the list starts
     * empty (getItemCount gives 0 while currentSchemesArray is null).
     */
    override fun init() {
        val mLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvSchemes).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.rvSchemes).adapter = schemesAdapter
        intent?.apply {
            // Without a category_id extra, the title is left as it was and no load starts here.
            if (hasExtra("category_id")) {
                categoryId = getStringExtra("category_id")
                categoryId?.also {
                    // Only ids "1" to "6" set a title; any other value keeps the current title but
                    // still triggers the load below.
                    when (it) {
                        "1" -> {
                            title = "Better than Savings Account"
                        }
                        "2" -> {
                            title = "Better than Bank FD's"
                        }
                        "3" -> {
                            title = "For Tax Savings"
                        }
                        "4" -> {
                            title = "For Long Term Wealth"
                        }
                        "5" -> {
                            title = "For Monthly Income"
                        }
                        "6" -> {
                            title = "For Aggressive Growth"
                        }
                    }
                }
                getSchemeList()
            }
        }
        findViewById<EditText>(R.id.name_filter).addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Filtering starts at two characters. For example, typing "a" still shows every
                // scheme, while "ax" keeps only schemes whose SCHEME_NAME contains "ax" ignoring
                // case. Both sides are lower-cased with the default locale.
                if (s!!.length > 1) {
                    // A new array is built on each keystroke, so the unfiltered schemesArray is
                    // never changed by the filter.
                    currentSchemesArray = JSONArray()
                    schemesArray?.apply {
                        for (i in 0 until length()) {
                            val scheme = optJSONObject(i)
                            // optJSONObject gives null for entries that are not objects; those
                            // entries are skipped instead of failing.
                            if (scheme != null) {
                                val schemeName = scheme.optString("SCHEME_NAME")
                                if (schemeName.toLowerCase(Locale.getDefault()).contains(s.toString().toLowerCase(
                                        Locale.getDefault()))) {
                                    currentSchemesArray?.put(scheme)
                                }
                            }
                        }
                    }
                } else {
                    // Clearing the query back to one or zero characters shows the full list again,
                    // as the same array instance.
                    currentSchemesArray = schemesArray
                }

                // Both branches replace the whole data set, so a full refresh is used rather than
                // item-level notifications.
                schemesAdapter.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add, menu)
        return true
    }

    /**
     * The add action hands over the ids of every loaded scheme, from schemesArray and not from the
     * filtered view, together with the category. AdminSearchActivity therefore receives the
     * complete set already recommended.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
                R.id.action_add -> {
                    val schemeIdList = ArrayList<String>()
                    schemesArray?.apply {
                        for (i in 0 until length()) {
                            val scheme = optJSONObject(i)
                            val schemeId = scheme.optString("SCHM_ID")
                            schemeIdList.add(schemeId)
                        }
                    }
                    val intent = Intent(this, AdminSearchActivity::class.java)
                    intent.putExtra("recommendation_category_selected", categoryId)
                    intent.putStringArrayListExtra("current_selected_schemes", schemeIdList)
                    startActivity(intent)
                    return true
                }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Loads the recommended schemes for categoryId using the admin credentials kept in the
     * session. The progress dialog shown here is dismissed in each of the three callbacks.
     */
    private fun getSchemeList() {
        if(NetworkUtil.isConnectedToInternet(this))
        {
            val requestData = HashMap<String, String?>()
            requestData["log"] = SessionUtil.getValueForKey(this, "admin_username")
            requestData["pwd"] = SessionUtil.getValueForKey(this, "admin_password")
            requestData["svc"] = "master.fundrecom"
            requestData["catg_id"] = categoryId
            Utility.showProgressDialog(this)
            RestClient.callAdminService(this, requestData, GenericCallBackWrapper<String>(this, object :
                GenericResponseInterface<String> {
                override fun onResponse(
                    call: Call<String>,
                    response: Response<String>
                ) {
                    Utility.dismissProgressDialog()
                    response.body()?.also {
                        try {
                            val jsonObject = JSONObject(it)
                            // getInt throws a JSONException when "code" is missing or not a
                            // number; the catch below logs it and the list stays as it was. Any
                            // code other than 1 also leaves the current data in place.
                            if (jsonObject.getInt("code") == 1) {
                                schemesArray = jsonObject.optJSONArray("recom")
                                // This resets the visible rows to the full list, whatever text is
                                // in the name filter, until that text changes again.
                                currentSchemesArray = jsonObject.optJSONArray("recom")
                                schemesAdapter.notifyDataSetChanged()
                                // The search box appears only after the first successful load.
                                findViewById<LinearLayout>(R.id.llSearch).visibility = View.VISIBLE
                            }
                        } catch (exception: JSONException) {
                            exception.printStackTrace()
                        }
                    }

                }

                override fun onResponseError() {
                    Utility.dismissProgressDialog()

                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    Utility.dismissProgressDialog()
                    Toast.makeText(this@RecommendedFundSchemeListActivity, this@RecommendedFundSchemeListActivity.getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                }
            }))
        }
        else {
            // With no connection, nothing is requested and the previously shown data stays.
            Toast.makeText(this@RecommendedFundSchemeListActivity, this@RecommendedFundSchemeListActivity.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the same credentials and category with the given scheme id and a fixed toggle_stat of
     * "0", so this call only ever switches a recommendation off.
     */
    private fun toggleFundRecommendations(schemeId: String?) {
        if(NetworkUtil.isConnectedToInternet(this))
        {
            val requestData = HashMap<String, String?>()
            requestData["log"] = SessionUtil.getValueForKey(this, "admin_username")
            requestData["pwd"] = SessionUtil.getValueForKey(this, "admin_password")
            requestData["svc"] = "togglerecom"
            requestData["catg_id"] = categoryId
            requestData["schm_id"] = schemeId
            requestData["toggle_stat"] = "0"
            Utility.showProgressDialog(this)
            RestClient.callAdminService(this, requestData, GenericCallBackWrapper<String>(this, object :
                GenericResponseInterface<String> {
                override fun onResponse(
                    call: Call<String>,
                    response: Response<String>
                ) {
                    Utility.dismissProgressDialog()
                    response.body()?.also {
                        try {
                            val jsonObject = JSONObject(it)
                            if (jsonObject.getInt("code") == 1) {
                                // On success, the list is reloaded from the server rather than the
                                // row being removed locally. That second call shows its own
                                // progress dialog.
                                getSchemeList()
                            }
                        } catch (exception: JSONException) {
                            exception.printStackTrace()
                        }
                    }

                }

                override fun onResponseError() {
                    Utility.dismissProgressDialog()

                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    Utility.dismissProgressDialog()
                    Toast.makeText(this@RecommendedFundSchemeListActivity, this@RecommendedFundSchemeListActivity.getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                }
            }))
        }
        else {
            Toast.makeText(this@RecommendedFundSchemeListActivity, this@RecommendedFundSchemeListActivity.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show()
        }
    }



    override fun getLayoutResourceId(): Int {
        return R.layout.activity_recommended_fund_schemes_list
    }

    inner class SchemesAdapter: RecyclerView.Adapter<SchemesAdapter.SchemeViewHolder>() {
        override fun getItemCount(): Int {
            // Returns 0 while no data has loaded, or when the server response had no "recom"
            // array.
            return currentSchemesArray?.length() ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SchemeViewHolder {
            return SchemeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recommended_scheme, parent, false));
        }

        /**
         * Binds one row from currentSchemesArray at this position. Because the filter can swap
         * that array, positions refer to the filtered list, not to schemesArray.
         */
        override fun onBindViewHolder(viewHolder: SchemeViewHolder, position: Int) {
            val scheme = currentSchemesArray?.optJSONObject(position)
            viewHolder.tvSchemeName.text = scheme?.optString("SCHEME_NAME")
            viewHolder.tvFundType.text = "${scheme?.optString("ASSET_TYPE")} : ${scheme?.optString("SCHEME_TYPE")}"
            // optString returns "" for a missing key, and TextUtils.isEmpty also treats a null
            // scheme as empty. Either case shows "-". A value such as "4.5" becomes "4.5%". The
            // next three return fields follow the same rule.
            viewHolder.tv3Months.text = if(TextUtils.isEmpty(scheme?.optString("NINTY_DAY_RETURN"))) "-" else scheme?.optString(
                "NINTY_DAY_RETURN") + "%"
            viewHolder.tv6Months.text = if(TextUtils.isEmpty(scheme?.optString("SIX_MONTHS_RETURN"))) "-" else scheme?.optString(
                "SIX_MONTHS_RETURN") + "%"
            viewHolder.tv1Year.text = if(TextUtils.isEmpty(scheme?.optString("ONE_YEAR_RETURN"))) "-" else scheme?.optString(
                "ONE_YEAR_RETURN") + "%"
            viewHolder.tv3Years.text = if(TextUtils.isEmpty(scheme?.optString("THREE_YEARS_RETURN"))) "-" else scheme?.optString(
                "THREE_YEARS_RETURN") + "%"
            viewHolder.tvLatestNav.text = scheme?.optString("NAV")
            // The AMC logo URL is built from AMC_ID by Utility.getImageUrl and loaded
            // asynchronously into the reused ImageView.
            Picasso.with(this@RecommendedFundSchemeListActivity).load(Utility.getImageUrl(scheme?.optString(
                "AMC_ID"))).into(viewHolder.imgBank)
            val riskName = scheme?.optString("RISK_NAME")
            viewHolder.tvRiskScore.text = scheme?.optString("RISK_NAME")
            // Clears any listener left on a recycled view before the checked state is changed, so
            // setting isChecked does not fire it.
            viewHolder.switchScheme.setOnCheckedChangeListener(null)
            // The switch is on only when TOGGLE_STAT is exactly "1"; a missing or other value
            // turns it off.
            if ("1" == scheme?.optString("TOGGLE_STAT")) {
                viewHolder.switchScheme.isChecked = true
            }
            else {
                viewHolder.switchScheme.isChecked = false
            }
            when {
                "low".equals(riskName, ignoreCase = true) -> {
                    viewHolder.tvRiskScore.setTextColor(ContextCompat.getColor(this@RecommendedFundSchemeListActivity, R.color.color_008C45));

                }
                "moderately low".equals(riskName, ignoreCase = true) -> {
                    viewHolder.tvRiskScore.setTextColor(ContextCompat.getColor(this@RecommendedFundSchemeListActivity, R.color.ADBD1B));

                }
                "moderate".equals(riskName, ignoreCase = true) -> {
                    viewHolder.tvRiskScore.setTextColor(ContextCompat.getColor(this@RecommendedFundSchemeListActivity, R.color.F0C600));
                }
                "moderately high".equals(riskName, ignoreCase = true) -> {
                    viewHolder.tvRiskScore.setTextColor(ContextCompat.getColor(this@RecommendedFundSchemeListActivity, R.color.FF9600));

                }
                "high".equals(riskName, ignoreCase = true) -> {
                    viewHolder.tvRiskScore.setTextColor(ContextCompat.getColor(this@RecommendedFundSchemeListActivity, R.color.FF000B));

                }
            }

            // Deleting a scheme switches its recommendation off for this category
            viewHolder.imgDelete.setOnClickListener(object : View.OnClickListener {
                // The click uses the scheme captured when this row was bound, so it acts on the
                // scheme shown at that time.
                override fun onClick(v: View?) {
                    toggleFundRecommendations(scheme?.optString("SCHM_ID"))
                }
            })
        }

        /**
         * Looks up each child view once per inflated item_recommended_scheme layout, so
         * onBindViewHolder can reuse them across recycled rows.
         */
        inner class SchemeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvSchemeName: TextView = view.findViewById(R.id.tvSchemeName)
            val tvFundType: TextView = view.findViewById(R.id.tvFundType)
            val switchScheme: Switch = view.findViewById(R.id.switchScheme)
            val tv3Months: TextView = view.findViewById(R.id.tv3Months)
            val tv6Months: TextView = view.findViewById(R.id.tv6Months)
            val tv1Year: TextView = view.findViewById(R.id.tv1Year)
            val tv3Years: TextView = view.findViewById(R.id.tv3Years)
            val tvLatestNav: TextView = view.findViewById(R.id.tvLatestNav)
            val tvRiskScore: TextView = view.findViewById(R.id.tvRiskScore)
            val imgBank : ImageView = view.findViewById(R.id.imgBank)
            val imgDelete : ImageView = view.findViewById(R.id.imgDelete)
        }
    }

    /**
     * Reloads every time the screen returns to the front, for example after AdminSearchActivity.
     * Schemes added there then show up here without a manual refresh.
     */
    override fun onResume() {
        super.onResume()
        getSchemeList()
    }
}
