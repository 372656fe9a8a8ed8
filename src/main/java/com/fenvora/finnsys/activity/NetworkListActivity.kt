/*
 * Lists the agents in a network for one agent type and opens a details screen when a row is
 * tapped. init reads the agent and auth type from the launching intent, fires the "getnetwork"
 * admin request and wires the RecyclerView to the adapter. On a success code the response's
 * "details" array is stored in networkListArray, which the inner adapter reads for its count and
 * rows, and the title gains the row count. The activity and adapter share that array and
 * agentType; the request fills the array and the adapter only reads it.
 */
package com.fenvora.finnsys.activity

import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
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
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import java.util.HashMap

/**
 * The screen title starts as the display name from Utility.getAgentType and is replaced, after a
 * successful load, with the same name plus the row count.
 */
class NetworkListActivity : BaseActivity() {
    /**
     * Built with the activity so that notifyDataSetChanged in the response callback always has an
     * adapter to refresh.
     */
    private val networkListAdapter = NetworkListAdapter()
    /**
     * Stays null until a response with code 1 arrives; while null the adapter reports zero rows.
     */
    private var networkListArray: JSONArray? = null
    var agentType = ""
    private var authType = ""

    override fun init() {
        // The extras are read only when an intent is present. A missing extra turns into the
        // four-letter text "null" through toString, and that text is then sent to the server as
        // is.
        if (intent != null) {
            agentType = intent.getStringExtra("agent_type").toString()
            authType = intent.getStringExtra("auth_type").toString()
            getNetworkList()
        }

        title = Utility.getAgentType(this, agentType)
        val mLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvNetworkList)!!.layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.rvNetworkList)!!.adapter = networkListAdapter

        val mDividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val horizontalDividerDrawable = ContextCompat.getDrawable(this, R.drawable.horizontal_divider)
        mDividerItemDecoration.setDrawable(horizontalDividerDrawable!!)
        findViewById<RecyclerView>(R.id.rvNetworkList)!!.addItemDecoration(mDividerItemDecoration)
    }

    /**
     * Sends the saved admin credentials with svc "getnetwork", the auth level and the agent type.
     * A progress dialog is shown first and every callback path dismisses it. With no connection, a
     * short toast is shown and nothing is requested.
     */
    private fun getNetworkList() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            val map: HashMap<String, Any?> = HashMap()
            val userName: String =
                    SessionUtil.getValueForKey(this, "admin_username")
            map["log"] = userName
            val password: String =
                    SessionUtil.getValueForKey(this, "admin_password")
            map["pwd"] = password
            map["svc"] = "getnetwork"
            map["auth_level"] = authType
            map["agent_type"] = agentType
            Utility.showProgressDialog(this)
            RestClient.callAdminService(
                    this,
                    map,
                    GenericCallBackWrapper(this, object : GenericResponseInterface<String?> {
                        override fun onResponse(call: Call<String?>, response: Response<String?>) {
                            Utility.dismissProgressDialog()
                            if (response.body() != null) {
                                try {
                                    val responseData = response.body()!!.toString()
                                    val jsonResponse = JSONObject(responseData)
                                    val returnCode = jsonResponse.getInt("code")
                                    // Any code other than 1 leaves the list and title unchanged,
                                    // with no message to the user.
                                    if (returnCode == 1) {
                                        // optJSONArray returns null when "details" is missing or
                                        // is not an array, so the list becomes empty.
                                        networkListArray = jsonResponse.optJSONArray("details")
                                        networkListAdapter.notifyDataSetChanged()
                                        // For example, an agent type shown as "Agents" with 3
                                        // details gives "Agents (3)". A missing array gives
                                        // "Agents (null)".
                                        title =
                                                Utility.getAgentType(this@NetworkListActivity, agentType) + " (" + networkListArray?.length() + ")"
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        // A response the wrapper treats as an error only closes the dialog, with
                        // no toast. Only a transport failure shows the generic error.
                        override fun onResponseError() {
                            Utility.dismissProgressDialog()
                        }

                        override fun onFailure(call: Call<String?>, t: Throwable) {
                            Utility.dismissProgressDialog()
                            Toast.makeText(
                                    this@NetworkListActivity,
                                    getString(R.string.generic_error),
                                    Toast.LENGTH_LONG
                            ).show()
                        }
                    })
            )
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.internet_connection_error),
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.activity_network_list
    }

    inner class NetworkListAdapter : RecyclerView.Adapter<NetworkListAdapter.ItemViewHolder>() {
        inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvUserName: TextView = view.findViewById(R.id.tvUserName)
            val tvEuin: TextView = view.findViewById(R.id.tvEuin)
            val tvDesignation: TextView = view.findViewById(R.id.tvDesignation)
            val rlItem: RelativeLayout = view.findViewById(R.id.rlItem)
            val llEuin: LinearLayout = view.findViewById(R.id.llEuin)
            val vwEmpty: View = view.findViewById(R.id.vwEmpty)
        }

        override fun getItemCount(): Int {
            // Row count follows the stored array directly, so it changes only after
            // notifyDataSetChanged.
            return networkListArray?.length() ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                            R.layout.item_network_list, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // optJSONObject gives null for an entry that is not an object. The name and EUIN then
            // become null texts, and the click passes the text "null".
            val agentObject = networkListArray?.optJSONObject(position)
            // "Not Available" is the fallback optString uses when the key is absent. The EUIN
            // check below relies on this same fallback text.
            holder.tvUserName.text = agentObject?.optString("agent_name", "Not Available")
            holder.tvEuin.text = agentObject?.optString("euin", "Not Available")
            // The EUIN row is shown only when a real value came back, meaning it is neither the
            // fallback text nor empty.
            val isEuinVisible =
                    holder.tvEuin.text != "Not Available" && !TextUtils.isEmpty(holder.tvEuin.text)
            if (isEuinVisible) {
                holder.llEuin.visibility = View.VISIBLE
            } else {
                holder.llEuin.visibility = View.GONE
            }
            holder.vwEmpty.visibility = View.VISIBLE
            // Shows the raw agent type passed in the intent, not the display name used in the
            // title.
            holder.tvDesignation.text = agentType
            holder.rlItem.setOnClickListener {
                val intent =
                        Intent(this@NetworkListActivity, NetworkDetailsActivity::class.java)
                // The whole agent object goes to the details screen as a JSON string, along with
                // the same agent type.
                intent.putExtra("network_details", agentObject.toString())
                intent.putExtra("agent_type", agentType)
                startActivity(intent)
            }
        }
    }
}
