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
    var clientsAdapter: ClientsAdapter ?= null
    var investorResults: JSONArray ?= null
    override fun getLayoutResourceId(): Int = R.layout.fragment_clients
var handler = Handler()
    // Debounced search, posted from the search field's text watcher
    val runnable:Runnable = Runnable{
        getInvestorListByInvestorName()
    }
    override fun init() {
        val rvLayoutManager = LinearLayoutManager(lifecycleActivity)
        rvClients.layoutManager = rvLayoutManager
        clientsAdapter = ClientsAdapter()
        rvClients.adapter = clientsAdapter

        // Consumes clicks on the root layout
        clients_fragment.setOnClickListener {
        }
         etSearch.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (etSearch.text.toString().length > 2){
                    handler.removeCallbacks(runnable)
                    handler.postDelayed(runnable, 500)
                } else {
                    investorResults = null
                    clientsAdapter?.notifyDataSetChanged()
                    if (etSearch.text.toString().length == 1 && !Utility.isPremiumEnabled(lifecycleActivity)){
                        etSearch.setText("")
                    }
                }
            }
        })

        tvAdvisorName.text = SessionUtil.getValueForKey(lifecycleActivity, "advisor_name")
    }

    override fun onDestroyView() {
        // A search still waiting out its pause would read the destroyed search field
        handler.removeCallbacks(runnable)
        super.onDestroyView()
    }

    inner class ClientsAdapter : RecyclerView.Adapter<ClientsAdapter.ClientsViewHolder>(){
        override fun getItemCount(): Int {
            return if (investorResults != null) investorResults!!.length() else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClientsViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_client, parent, false)
            return ClientsViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ClientsViewHolder, position: Int) {
            val investorObject = investorResults?.optJSONObject(position)
            viewHolder.tvUserName.text = investorObject?.optString("investor_name")
            viewHolder.tvDob.text = "DOB:" + investorObject?.optString("dob")
            viewHolder.rlClient.setOnClickListener {
                getInvestorDetails(investorObject?.optString("investor_id")?: "")
            }
        }

        inner class ClientsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvUserName = view.findViewById<TextView>(R.id.tvUserName)
            val tvDob = view.findViewById<TextView>(R.id.tvDob)
            val rlClient = view.findViewById<RelativeLayout>(R.id.rlClient)
        }
    }

    private fun getInvestorListByInvestorName(){
        if (NetworkUtil.isConnectedToInternet(lifecycleActivity)) {
            val params = HashMap<String, Any>()
            val adminUserName = SessionUtil.getValueForKey(lifecycleActivity, "admin_username")
            params["log"] = adminUserName
            val adminPassword = SessionUtil.getValueForKey(lifecycleActivity, "admin_password")
            params["pwd"] = adminPassword
            params["svc"] = "getinvestorlist"
            params["investor_name"] = etSearch.text.toString()
            RestClient.callAdminService(lifecycleActivity, params, GenericCallBackWrapper(lifecycleActivity, object : GenericResponseInterface<String>{
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    // A reply after the view is gone, or for a query no longer in the search field, is dropped
                    if (view == null || params["investor_name"] != etSearch.text.toString()) return
                    if (response.body() != null){
                        try {
                            val resultObject = JSONObject(response.body().toString())
                            if (resultObject.getInt("code") == 1){
                                investorResults = resultObject.optJSONArray("investorlist")
                                clientsAdapter?.notifyDataSetChanged()
                                llNoClients.visibility = View.GONE
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    if (!isAdded) return
                    Toast.makeText(lifecycleActivity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                }

                override fun onResponseError() {

                }

            }))
        }else{
            Toast.makeText(lifecycleActivity, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show()
        }
    }

    fun getInvestorDetails(investorID:String){
        if (NetworkUtil.isConnectedToInternet(lifecycleActivity)) {
            Utility.showProgressDialog(lifecycleActivity)
            val params = HashMap<String, Any>()
            val adminUserName = SessionUtil.getValueForKey(lifecycleActivity, "admin_username")
            params["log"] = adminUserName
            val adminPassword = SessionUtil.getValueForKey(lifecycleActivity, "admin_password")
            params["pwd"] = adminPassword
            params["svc"] = "getinvestorlist"
            params["investor_id"] = investorID
            RestClient.callAdminService(lifecycleActivity, params, GenericCallBackWrapper(lifecycleActivity, object : GenericResponseInterface<String>{
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    Utility.dismissProgressDialog()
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
                                    SessionUtil.saveValueForKey(lifecycleActivity, "username", investorObject.optString("login"))
                                    SessionUtil.saveValueForKey(lifecycleActivity, "password", investorObject.optString("pass"))
                                    SessionUtil.saveValueForKey(lifecycleActivity, "investorName", investorObject.optString("investor_name"))
                                    SessionUtil.saveValueForKey(lifecycleActivity, "current_selected_user", investorObject.optString("investor_name"))
                                    SessionUtil.saveValueForKey(lifecycleActivity, "investorEmail", investorObject.optString("email"))
                                    SessionUtil.saveValueForKey(lifecycleActivity, "investorDob", investorObject.optString("dob"))
                                    SessionUtil.saveValueForKey(lifecycleActivity, "mobile", investorObject.optString("mobile"))
                                    SessionUtil.saveValueForKey(lifecycleActivity, "pan", investorObject.optString("pan"))
                                    SessionUtil.saveValueForKey(lifecycleActivity, "currentInvestorId", investorObject.optString("investor_id"))
                                    SessionUtil.saveValueForKey(lifecycleActivity, "investorId", investorObject.optString("investor_id"))
                                    SessionUtil.saveValueForKey(lifecycleActivity, "kyc_stat", investorObject.optString("kyc"))
                                    if (investorObject.has("tot_txn_ac") && investorObject.optInt("tot_txn_ac", 0) > 0) {
                                        SessionUtil.saveValueForKey(
                                            lifecycleActivity,
                                            "is_account_added",
                                            "true"
                                        )
                                    } else {
                                        SessionUtil.saveValueForKey(
                                            lifecycleActivity,
                                            "is_account_added",
                                            "false"
                                        )
                                    }
                                    if (investorObject.has("has_app")) {
                                        SessionUtil.saveValueForKey(
                                            lifecycleActivity,
                                            "has_app",
                                            investorObject.optString("has_app")
                                        )
                                    } else {
                                        SessionUtil.saveValueForKey(
                                            lifecycleActivity,
                                            "has_app",
                                            "false"
                                        )
                                    }
                                    SessionUtil.saveValueForKey(lifecycleActivity, "goalCount", investorObject.optString("tot_goals"))
                                    SessionUtil.saveValueForKey(lifecycleActivity, "cartCount", investorObject.optString("tot_cart"))
                                    SessionUtil.saveValueForKey(lifecycleActivity, "risk_id", investorObject.optString("risk_id"))
                                    SessionUtil.saveValueForKey(lifecycleActivity, "risk_name", investorObject.optString("risk_name"))
                                    SessionUtil.saveValueForKey(lifecycleActivity, "individualPortfolioView", true.toString())
                                    getFamilyDetails()
                                }
                            }else if (resultObject.getInt("code") == 0){
                                Toast.makeText(lifecycleActivity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    Utility.dismissProgressDialog()
                    if (!isAdded) return
                    Toast.makeText(lifecycleActivity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                }

                override fun onResponseError() {
                    Utility.dismissProgressDialog()
                }

            }))
        }else{
            Toast.makeText(lifecycleActivity, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show()
        }
    }

    private fun getFamilyDetails() {
        if (NetworkUtil.isConnectedToInternet(lifecycleActivity)) {
            val params = HashMap<String, Any>()
            if (SessionUtil.hasKey(lifecycleActivity, "username")) {
                val userName = SessionUtil.getValueForKey(lifecycleActivity, "username")
                params["log"] = userName
            }
            if (SessionUtil.hasKey(lifecycleActivity, "password")) {
                val password = SessionUtil.getValueForKey(lifecycleActivity, "password")
                params["pwd"] = password
            }
            params["svc"] = "family"
            Utility.showProgressDialog(lifecycleActivity)
            RestClient.callService(lifecycleActivity, params, GenericCallBackWrapper(lifecycleActivity, object :
                GenericResponseInterface<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    Utility.dismissProgressDialog()
                    if (!isAdded) return
                    if (response.body() != null) {
                        try {
                            val familyResponseObject = JSONObject(response.body().toString())
                            if (familyResponseObject.getInt("code") == 1) {
                                val results: JSONArray = familyResponseObject.getJSONArray("results")
                                val secondaryInvestors: JSONArray = JSONArray()
                                // Every family member except the selected investor
                                for (i in 0 until results.length()) {
                                    if (results.getJSONObject(i).getLong("invid") != SessionUtil.getValueForKey(lifecycleActivity, "investorId").toLong()) {
                                        secondaryInvestors.put(results.getJSONObject(i))
                                    }
                                }
                                SessionUtil.saveValueForKey(lifecycleActivity,
                                    "groupId",
                                    familyResponseObject.getString("group_id")
                                )
                                SessionUtil.saveValueForKey(lifecycleActivity,
                                    "groupName",
                                    familyResponseObject.getString("group_name")
                                )
                                SessionUtil.saveValueForKey(lifecycleActivity,
                                    "secondaryInvestors",
                                    secondaryInvestors.toString()
                                )
                            } else {
                                SessionUtil.removeKey(lifecycleActivity, "groupId")
                                SessionUtil.removeKey(lifecycleActivity, "groupName")
                                SessionUtil.removeKey(lifecycleActivity, "secondaryInvestors")
                            }
                            val intent =  Intent(lifecycleActivity, AccountActivity::class.java)
                            startActivity(intent)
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
                }


            }))
        } else {
            Toast.makeText(
                lifecycleActivity,
                getString(R.string.internet_connection_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }


    companion object {
        fun newInstance() = ClientsFragment()
    }
}
