/*
 * Loads the admin's network counts from the server and shows them as an expandable two-level list:
 * one row per tier, each holding a nested list of agent types with their counts. init attaches the
 * outer adapter and then calls getNetworkHeirarchy, which sends the stored session credentials
 * with svc "getnetwork". On success it fills tierList from the "auth_level" object through
 * addAuthLevel and getTierDetails, then notifies the adapter. The outer adapter has no copy of its
 * own and reads tierList by position, so the list must be refilled before notifyDataSetChanged.
 * Tapping an agent-type row opens NetworkListActivity for that tier and agent type.
 */
package com.fenvora.finnsys.fragment

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenvora.finnsys.R
import com.fenvora.finnsys.activity.NetworkListActivity
import com.fenvora.finnsys.api.GenericCallBackWrapper
import com.fenvora.finnsys.api.GenericResponseInterface
import com.fenvora.finnsys.api.RestClient
import com.fenvora.finnsys.common.NetworkUtil
import com.fenvora.finnsys.common.SessionUtil
import com.fenvora.finnsys.common.Utility

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

class NetworkHeirarchyFragment : BaseFragment(){

    companion object {
        fun newInstance() = NetworkHeirarchyFragment()
    }

    /**
     * Filled only by the success branch of getNetworkHeirarchy and read directly by
     * NetworkHeirarchyAdapter, so its size is the outer row count.
     */
    private val tierList = ArrayList<NetworkHeirarchyModel>()

    private val networkHeirarchyAdapter = NetworkHeirarchyAdapter()

    override fun getLayoutResourceId(): Int {
        return R.layout.fragment_network_heirarchy
    }

    override fun init() {
        val linearLayoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvNetworkHeirarchy).apply {
            layoutManager = linearLayoutManager
        }

        requireView().findViewById<RecyclerView>(R.id.rvNetworkHeirarchy).apply {
            adapter = networkHeirarchyAdapter
        }

        // The request starts only after the adapter is attached, so the later notifyDataSetChanged
        // reaches a list that is already bound.
        getNetworkHeirarchy()
    }

    private fun getNetworkHeirarchy() {
        // With no connection, no request is sent and only a short toast appears; tierList keeps
        // whatever it held before.
        if (NetworkUtil.isConnectedToInternet(activity)) {
            val paramsMap: MutableMap<String, Any> = HashMap()

            // The credentials are read from the session under these keys and sent as "log" and
            // "pwd".
            val userName: String = SessionUtil.getValueForKey(activity, "admin_username")
            paramsMap["log"] = userName

            val password: String = SessionUtil.getValueForKey(activity, "admin_password")
            paramsMap["pwd"] = password

            paramsMap["svc"] = "getnetwork"

            // The dialog is shown before the call, and each of the three callbacks dismisses it;
            // any new callback path must do the same or the dialog stays up.
            Utility.showProgressDialog(activity)
            RestClient.callAdminService(activity, paramsMap, GenericCallBackWrapper(activity, object : GenericResponseInterface<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    Utility.dismissProgressDialog()
                    // The dialog is dismissed first, then the response is dropped if the fragment
                    // is detached, since getString and Toast need an attached fragment and its
                    // activity.
                    if (!isAdded) return
                    if (response.body() != null) {
                        try {
                            val responseObject = JSONObject(response.body()!!.toString())
                            // Only code 1 counts as success; any other code, or a missing
                            // "auth_level", leaves the list unchanged with no message. A missing
                            // "code" makes getInt throw a JSONException, which the catch below
                            // turns into the generic error toast.
                            if (responseObject.getInt("code") == 1) {
                                val authLevelObject = responseObject.optJSONObject("auth_level")
                                if (authLevelObject != null){
                                    // Clearing first stops repeated loads from duplicating tiers.
                                    // Levels are added in the fixed order 1 to 5, whatever the
                                    // JSON key order, and absent levels are skipped:
                                    // {"3":{...},"1":{...}} yields the rows "TIER 1" and "TIER 3".
                                    tierList.clear()
                                    addAuthLevel(authLevelObject, "1")
                                    addAuthLevel(authLevelObject, "2")
                                    addAuthLevel(authLevelObject, "3")
                                    addAuthLevel(authLevelObject, "4")
                                    addAuthLevel(authLevelObject, "5")

                                    networkHeirarchyAdapter.notifyDataSetChanged()
                                }
                            }

                        } catch (e: JSONException) {
                            // A malformed body shows the generic error toast, and tierList keeps
                            // its earlier contents.
                            e.printStackTrace()
                            Toast.makeText(activity,
                                    getString(R.string.generic_error),
                                    Toast.LENGTH_LONG).show()
                        }
                    }
                }

                // This path only dismisses the dialog; it shows no toast and needs no isAdded
                // check.
                override fun onResponseError() {
                    Utility.dismissProgressDialog()
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    Utility.dismissProgressDialog()
                    if (!isAdded) return
                    Toast.makeText(activity,
                            getString(R.string.generic_error),
                            Toast.LENGTH_LONG).show()
                }
            }))
        } else {
            Toast.makeText(activity,
                    getString(R.string.internet_connection_error),
                    Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A tier is added only if its key exists and getTierDetails finds at least one known agent
     * type. optJSONObject yields null for a non-object value, and getTierDetails then returns
     * null, so that tier is skipped.
     */
    private fun addAuthLevel(authLevelObject: JSONObject, authLevel: String) {
        if (authLevelObject.has(authLevel)){
            val tierDetails = getTierDetails(authLevelObject.optJSONObject(authLevel))
            if (tierDetails != null){
                tierList.add(NetworkHeirarchyModel(authLevel, tierDetails))
            }
        }
    }

    /**
     * Returns null instead of an empty list so that tiers with no known agent types are dropped.
     * Keys are checked in the order HO, RO, BR, RM, SB, AG, and other keys are ignored. Counts are
     * kept as strings: {"BR":4,"HO":1,"XX":9} gives [HO "1", BR "4"].
     */
    private fun getTierDetails(levelObject: JSONObject?): ArrayList<TierModel>? {
        val tierDetails = ArrayList<TierModel>()

        if (levelObject != null){
            //HO
            if (levelObject.has("HO")) {
                val count = levelObject.optString("HO")
                tierDetails.add(TierModel("HO", count))
            }
            //RO
            if (levelObject.has("RO")) {
                val count = levelObject.optString("RO")
                tierDetails.add(TierModel("RO", count))
            }
            //BR
            if (levelObject.has("BR")) {
                val count = levelObject.optString("BR")
                tierDetails.add(TierModel("BR", count))
            }
            //RM
            if (levelObject.has("RM")) {
                val count = levelObject.optString("RM")
                tierDetails.add(TierModel("RM", count))
            }
            //SB
            if (levelObject.has("SB")) {
                val count = levelObject.optString("SB")
                tierDetails.add(TierModel("SB", count))
            }
            //AG
            if (levelObject.has("AG")) {
                val count = levelObject.optString("AG")
                tierDetails.add(TierModel("AG", count))
            }
        }

        if(tierDetails.size > 0){
            return tierDetails
        } else {
            return null
        }
    }

    inner class NetworkHeirarchyModel (val authLevel: String,
                                       val tierDetails: ArrayList<TierModel>)
    inner class TierModel (val agentType: String,
                           val count: String)

    inner class NetworkHeirarchyAdapter : RecyclerView.Adapter<NetworkHeirarchyAdapter.NetworkHeirarchyItemViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NetworkHeirarchyItemViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_network_tier, parent, false)
            return NetworkHeirarchyItemViewHolder(v)
        }

        override fun onBindViewHolder(holder: NetworkHeirarchyItemViewHolder, position: Int) {
            val model = tierList[position]
            // Shows the raw level key, for example "TIER 2".
            holder.tvAuthLevel.text = "TIER " + model.authLevel

            // A fresh nested adapter is built on each bind, so a recycled holder shows the details
            // for its current position.
            val tierDetailsAdapter = TierDetailsAdapter(model.authLevel, model.tierDetails)
            holder.rvTierDetails.adapter = tierDetailsAdapter

            // Visibility and arrow rotation flip together: 90 means collapsed and 270 means
            // expanded. This state lives only in the reused views, not in tierList, and
            // onBindViewHolder does not reset it.
            holder.rlItem.setOnClickListener {
                if (holder.rvTierDetails.visibility == View.VISIBLE){
                    holder.rvTierDetails.visibility = View.GONE
                    holder.imgExpandCollapse.rotation = 90f
                } else {
                    holder.rvTierDetails.visibility = View.VISIBLE
                    holder.imgExpandCollapse.rotation = 270f
                }
            }
        }

        override fun getItemCount(): Int {
            return tierList.size
        }

        inner class NetworkHeirarchyItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
            val tvAuthLevel = itemView.findViewById<TextView>(R.id.tvAuthLevel)
            val rvTierDetails = itemView.findViewById<RecyclerView>(R.id.rvTierDetails)
            val rlItem = itemView.findViewById<RelativeLayout>(R.id.rlItem)
            val imgExpandCollapse = itemView.findViewById<ImageView>(R.id.imgExpandCollapse)

            /**
             * The layout manager and divider are set once per holder rather than per bind, so
             * dividers do not stack when a holder is rebound. activity!! requires the fragment to
             * be attached when holders are created.
             */
            init {
                val linearLayoutManager = LinearLayoutManager(activity)
                rvTierDetails.apply {
                    layoutManager = linearLayoutManager
                }

                //Add ItemDecoration
                val itemDecoration = DividerItemDecoration(activity,
                        DividerItemDecoration.VERTICAL)

                val drawable: Drawable = ContextCompat.getDrawable(activity!!, R.drawable.horizontal_divider)!!
                itemDecoration.setDrawable(drawable)
                rvTierDetails.addItemDecoration(itemDecoration)
            }
        }
    }

    /**
     * Holds the tier key only so that a row click can pass it on with the agent type.
     */
    inner class TierDetailsAdapter(val authLevel: String,
                                   val tierDetails: ArrayList<TierModel>)  : RecyclerView.Adapter<TierDetailsAdapter.TierItemViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TierItemViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_tier_details, parent, false)
            return TierItemViewHolder(v)
        }

        override fun onBindViewHolder(holder: TierItemViewHolder, position: Int) {
            var model = tierDetails[position]

            // The agent code is turned into display text by Utility.getAgentType, and the count is
            // shown exactly as received.
            holder.tvAgentType.text = Utility.getAgentType(activity, model.agentType)
            holder.tvAgentTypeCount.text = model.count

            // Opens NetworkListActivity with "auth_type" set to the tier key (for example "2") and
            // "agent_type" set to the code (for example "BR").
            holder.rlAgentType.setOnClickListener {
                val intent = Intent(activity, NetworkListActivity::class.java)
                intent.putExtra("auth_type", authLevel)
                intent.putExtra("agent_type", model.agentType)
                startActivity(intent)
            }
        }

        /**
         * Always between 1 and 6, because getTierDetails drops empty tiers and knows six agent
         * types.
         */
        override fun getItemCount(): Int {
            return tierDetails.size
        }

        inner class TierItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
            val tvAgentType = itemView.findViewById<TextView>(R.id.tvAgentType)
            val tvAgentTypeCount = itemView.findViewById<TextView>(R.id.tvAgentTypeCount)
            val rlAgentType = itemView.findViewById<RelativeLayout>(R.id.rlAgentType)
        }
    }
}
