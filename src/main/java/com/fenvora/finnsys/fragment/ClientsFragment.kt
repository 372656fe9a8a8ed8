/*
 * Lists an advisor's investors through a name search and, when a row is tapped, loads that
 * investor into the session and opens AccountActivity. Typing in the search field posts a delayed
 * runnable on the shared handler. When it fires, getInvestorListByInvestorName sends the typed
 * name with the admin credentials, stores the returned array in investorResults, and
 * ClientsAdapter draws its rows straight from that array. A row tap calls getInvestorDetails,
 * which writes the investor's fields into SessionUtil and then calls getFamilyDetails; that
 * request uses the login and password just saved, so the two calls must run in this order.
 */
package com.fenvora.finnsys.fragment

import android.content.Intent
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenvora.finnsys.R
import com.fenvora.finnsys.activity.AccountActivity
import com.fenvora.finnsys.api.GenericCallBackWrapper
import com.fenvora.finnsys.api.GenericResponseInterface
import com.fenvora.finnsys.api.RestClient
import com.fenvora.finnsys.common.NetworkUtil
import com.fenvora.finnsys.common.SessionUtil
import com.fenvora.finnsys.common.Utility

import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_clients.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

class ClientsFragment : BaseFragment() {
    /**
     * Created in init; it is nullable, so the safe calls elsewhere do nothing before init has run.
     */
    var clientsAdapter: ClientsAdapter ?= null
    /**
     * Holds the rows of the last accepted search reply; null means no rows, and the adapter
     * reports zero items.
     */
    var investorResults: JSONArray ?= null
    override fun getLayoutResourceId(): Int = R.layout.fragment_clients
/**
 * Handler() with no argument binds to the looper of the thread that builds the fragment, so the
 * runnable runs on that thread and can touch views.
 */
var handler = Handler()
    // Debounced search, posted from the search field's text watcher
    val runnable:Runnable = Runnable{
        getInvestorListByInvestorName()
    }
    /**
     * Wires the list to its adapter, sets up the debounced search field and shows the stored
     * advisor name.
     */
    override fun init() {
        val rvLayoutManager = LinearLayoutManager(activity)
        rvClients.layoutManager = rvLayoutManager
        clientsAdapter = ClientsAdapter()
        rvClients.adapter = clientsAdapter

        // Consumes clicks on the root layout
        clients_fragment.setOnClickListener {
        }
         // Only onTextChanged does any work; the other two callbacks are left empty.
         etSearch.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Three or more characters start a search. Each keystroke cancels the pending
                // runnable and reposts it, so typing "ravi" quickly sends one request, 500 ms
                // after the last key.
                if (etSearch.text.toString().length > 2){
                    handler.removeCallbacks(runnable)
                    handler.postDelayed(runnable, 500)
                } else {
                    // At two characters or fewer the list is cleared at once, and any search still
                    // pending keeps its runnable but its reply is dropped by the query check in
                    // onResponse.
                    investorResults = null
                    clientsAdapter?.notifyDataSetChanged()
                    // Without premium, a single typed character is wiped. The setText call fires
                    // onTextChanged again with length 0, which clears the list once more. Such
                    // users can reach the three-character search only by entering several
                    // characters at once, for example by pasting.
                    if (etSearch.text.toString().length == 1 && !Utility.isPremiumEnabled(activity)){
                        etSearch.setText("")
                    }
                }
            }
        })

        tvAdvisorName.text = SessionUtil.getValueForKey(activity, "advisor_name")
    }

    override fun onDestroyView() {
        // A search still waiting out its pause would read the destroyed search field
        handler.removeCallbacks(runnable)
        super.onDestroyView()
    }

    /**
     * An inner class, so it reads the fragment's investorResults directly; replacing that field
     * and calling notifyDataSetChanged is how new results reach the screen.
     */
    inner class ClientsAdapter : RecyclerView.Adapter<ClientsAdapter.ClientsViewHolder>(){
        override fun getItemCount(): Int {
            // When investorResults is null the count is 0, so onBindViewHolder is never called
            // without data.
            return if (investorResults != null) investorResults!!.length() else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClientsViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_client, parent, false)
            return ClientsViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ClientsViewHolder, position: Int) {
            // optJSONObject gives null for a missing or non-object entry. The safe calls below
            // then bind null text, and the DOB label reads "DOB:null".
            val investorObject = investorResults?.optJSONObject(position)
            viewHolder.tvUserName.text = investorObject?.optString("investor_name")
            viewHolder.tvDob.text = "DOB:" + investorObject?.optString("dob")
            viewHolder.rlClient.setOnClickListener {
                // The row's investor object is captured in the listener when the row is bound. A
                // missing investor_id is sent as an empty string rather than skipping the request.
                getInvestorDetails(investorObject?.optString("investor_id")?: "")
            }
        }

        /**
         * Looks up the three row views once per holder, so rebinding does not search the layout
         * again.
         */
        inner class ClientsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvUserName = view.findViewById<TextView>(R.id.tvUserName)
            val tvDob = view.findViewById<TextView>(R.id.tvDob)
            val rlClient = view.findViewById<RelativeLayout>(R.id.rlClient)
        }
    }

    /**
     * Reads the search text when the runnable fires, not when the key was pressed, so the request
     * carries the full text after the pause.
     */
    private fun getInvestorListByInvestorName(){
        if (NetworkUtil.isConnectedToInternet(activity)) {
            val params = HashMap<String, Any>()
            val adminUserName = SessionUtil.getValueForKey(activity, "admin_username")
            // The admin login and password come from the session for every request; params holds
            // the query sent, which onResponse compares with the field later.
            params["log"] = adminUserName
            val adminPassword = SessionUtil.getValueForKey(activity, "admin_password")
            params["pwd"] = adminPassword
            params["svc"] = "getinvestorlist"
            params["investor_name"] = etSearch.text.toString()
            RestClient.callAdminService(activity, params, GenericCallBackWrapper(activity, object : GenericResponseInterface<String>{
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    // A reply after the view is gone, or for a query no longer in the search field, is dropped
                    if (view == null || params["investor_name"] != etSearch.text.toString()) return
                    // A null body, a malformed body, a missing "code" or a code other than 1 all
                    // leave the current list as it is. JSONException is only printed.
                    if (response.body() != null){
                        try {
                            val resultObject = JSONObject(response.body().toString())
                            if (resultObject.getInt("code") == 1){
                                // optJSONArray gives null when "investorlist" is absent, which
                                // empties the list through getItemCount.
                                investorResults = resultObject.optJSONArray("investorlist")
                                clientsAdapter?.notifyDataSetChanged()
                                llNoClients.visibility = View.GONE
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                // isAdded guards getString, which needs an attached context and throws without
                // one.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    if (!isAdded) return
                    Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                }

                override fun onResponseError() {

                }

            }))
        }else{
            Toast.makeText(activity, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called from a row tap with that row's investor_id. The progress dialog is shown here and
     * dismissed first in each callback, before any early return, so it never stays on screen.
     */
    fun getInvestorDetails(investorID:String){
        if (NetworkUtil.isConnectedToInternet(activity)) {
            Utility.showProgressDialog(activity)
            val params = HashMap<String, Any>()
            val adminUserName = SessionUtil.getValueForKey(activity, "admin_username")
            params["log"] = adminUserName
            val adminPassword = SessionUtil.getValueForKey(activity, "admin_password")
            params["pwd"] = adminPassword
            // The same "getinvestorlist" service is used with investor_id in place of
            // investor_name, and only the first entry of the reply is read.
            params["svc"] = "getinvestorlist"
            params["investor_id"] = investorID
            RestClient.callAdminService(activity, params, GenericCallBackWrapper(activity, object : GenericResponseInterface<String>{
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    Utility.dismissProgressDialog()
                    // view is checked after the dialog is dismissed, so a reply that comes after
                    // the view is gone still removes the dialog.
                    if (view == null) return
                    if (response.body() != null){
                        try {
                            val resultObject = JSONObject(response.body().toString())
                            if (resultObject.getInt("code") == 1){
                                val investorsArray = resultObject.optJSONArray("investorlist")
                                clientsAdapter?.notifyDataSetChanged()
                                llNoClients.visibility = View.GONE
                                if (investorsArray != null && investorsArray.length() > 0){
                                    val investorObject = investorsArray.optJSONObject(0)
                                    // Copies the investor's fields into the session. The name and
                                    // the id are each stored under two keys, and every later
                                    // screen and getFamilyDetails read from them.
                                    SessionUtil.saveValueForKey(activity, "username", investorObject.optString("login"))
                                    SessionUtil.saveValueForKey(activity, "password", investorObject.optString("pass"))
                                    SessionUtil.saveValueForKey(activity, "investorName", investorObject.optString("investor_name"))
                                    SessionUtil.saveValueForKey(activity, "current_selected_user", investorObject.optString("investor_name"))
                                    SessionUtil.saveValueForKey(activity, "investorEmail", investorObject.optString("email"))
                                    SessionUtil.saveValueForKey(activity, "investorDob", investorObject.optString("dob"))
                                    SessionUtil.saveValueForKey(activity, "mobile", investorObject.optString("mobile"))
                                    SessionUtil.saveValueForKey(activity, "pan", investorObject.optString("pan"))
                                    SessionUtil.saveValueForKey(activity, "currentInvestorId", investorObject.optString("investor_id"))
                                    SessionUtil.saveValueForKey(activity, "investorId", investorObject.optString("investor_id"))
                                    SessionUtil.saveValueForKey(activity, "kyc_stat", investorObject.optString("kyc"))
                                    // optInt turns a numeric string into a number, so "tot_txn_ac"
                                    // set to 2 or "2" saves "true", while 0, a missing key or a
                                    // non-number saves "false".
                                    if (investorObject.has("tot_txn_ac") && investorObject.optInt("tot_txn_ac", 0) > 0) {
                                        SessionUtil.saveValueForKey(
                                            activity,
                                            "is_account_added",
                                            "true"
                                        )
                                    } else {
                                        SessionUtil.saveValueForKey(
                                            activity,
                                            "is_account_added",
                                            "false"
                                        )
                                    }
                                    // A missing has_app is stored as "false"; otherwise the
                                    // server's value is copied as a string.
                                    if (investorObject.has("has_app")) {
                                        SessionUtil.saveValueForKey(
                                            activity,
                                            "has_app",
                                            investorObject.optString("has_app")
                                        )
                                    } else {
                                        SessionUtil.saveValueForKey(
                                            activity,
                                            "has_app",
                                            "false"
                                        )
                                    }
                                    SessionUtil.saveValueForKey(activity, "goalCount", investorObject.optString("tot_goals"))
                                    SessionUtil.saveValueForKey(activity, "cartCount", investorObject.optString("tot_cart"))
                                    SessionUtil.saveValueForKey(activity, "risk_id", investorObject.optString("risk_id"))
                                    SessionUtil.saveValueForKey(activity, "risk_name", investorObject.optString("risk_name"))
                                    SessionUtil.saveValueForKey(activity, "individualPortfolioView", true.toString())
                                    // Must follow the saves above, because getFamilyDetails takes
                                    // its log and pwd from the "username" and "password" just
                                    // written.
                                    getFamilyDetails()
                                }
                            }else if (resultObject.getInt("code") == 0){
                                Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    Utility.dismissProgressDialog()
                    if (!isAdded) return
                    Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                }

                override fun onResponseError() {
                    Utility.dismissProgressDialog()
                }

            }))
        }else{
            Toast.makeText(activity, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Uses callService with the selected investor's own credentials, unlike the admin calls above.
     * A key missing from the session leaves that parameter out of the request.
     */
    private fun getFamilyDetails() {
        if (NetworkUtil.isConnectedToInternet(activity)) {
            val params = HashMap<String, Any>()
            if (SessionUtil.hasKey(activity, "username")) {
                val userName = SessionUtil.getValueForKey(activity, "username")
                params["log"] = userName
            }
            if (SessionUtil.hasKey(activity, "password")) {
                val password = SessionUtil.getValueForKey(activity, "password")
                params["pwd"] = password
            }
            params["svc"] = "family"
            Utility.showProgressDialog(activity)
            RestClient.callService(activity, params, GenericCallBackWrapper(activity, object :
                GenericResponseInterface<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    Utility.dismissProgressDialog()
                    // Uses isAdded rather than a view check, since this callback only needs the
                    // activity for the session and the next screen.
                    if (!isAdded) return
                    if (response.body() != null) {
                        try {
                            val familyResponseObject = JSONObject(response.body().toString())
                            if (familyResponseObject.getInt("code") == 1) {
                                val results: JSONArray = familyResponseObject.getJSONArray("results")
                                // Collects every family member whose invid differs from the saved
                                // investorId. With invids 10, 11 and 12 and investorId "11", it
                                // keeps 10 and 12.
                                val secondaryInvestors: JSONArray = JSONArray()
                                // Every family member except the selected investor
                                for (i in 0 until results.length()) {
                                    if (results.getJSONObject(i).getLong("invid") != SessionUtil.getValueForKey(activity, "investorId").toLong()) {
                                        secondaryInvestors.put(results.getJSONObject(i))
                                    }
                                }
                                SessionUtil.saveValueForKey(activity,
                                    "groupId",
                                    familyResponseObject.getString("group_id")
                                )
                                SessionUtil.saveValueForKey(activity,
                                    "groupName",
                                    familyResponseObject.getString("group_name")
                                )
                                SessionUtil.saveValueForKey(activity,
                                    "secondaryInvestors",
                                    secondaryInvestors.toString()
                                )
                            } else {
                                // A failed family lookup removes the group keys, so no group data
                                // from an investor chosen earlier is left behind.
                                SessionUtil.removeKey(activity, "groupId")
                                SessionUtil.removeKey(activity, "groupName")
                                SessionUtil.removeKey(activity, "secondaryInvestors")
                            }
                            // AccountActivity opens after either branch, but not when the body is
                            // null or a JSONException is thrown.
                            val intent =  Intent(activity, AccountActivity::class.java)
                            startActivity(intent)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onResponseError() {
                    Utility.dismissProgressDialog()
                }

                // Failure here only dismisses the dialog; no toast is shown and AccountActivity
                // does not open.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    Utility.dismissProgressDialog()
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


    companion object {
        /**
         * Takes no arguments, so the fragment keeps no bundled state; everything it uses comes
         * from the session.
         */
        fun newInstance() = ClientsFragment()
    }
}
