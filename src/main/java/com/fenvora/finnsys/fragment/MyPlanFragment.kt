/*
 * Shows the advisor's subscription as seven expandable cards, each listing feature names and
 * marked active or inactive from a JSON string stored in the session under "plan_details". init
 * fills myPlanList and attaches MyPlanAdapter, which reads that list directly and gives each card
 * its own PlanDetailsAdapter for the feature rows. Tapping a card expands or collapses its
 * features. Inactive cards offer a proceed control that calls sendRequestForActivation with the
 * card's header. That request sends the stored admin credentials and the feature name to the admin
 * service, and on success replaces the list with a confirmation card.
 */
package com.fenvora.finnsys.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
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
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import java.util.HashMap

class MyPlanFragment : BaseFragment() {

    /**
     * Filled only by init and read by position in MyPlanAdapter. init appends without clearing, so
     * each call adds another seven sections.
     */
    private val myPlanList = ArrayList<MyPlanModel>()

    companion object {
        fun newInstance(): MyPlanFragment = MyPlanFragment()
    }

    override fun init() {

        val layoutManager = LinearLayoutManager(activity)
        val rvMyPlan = requireView().findViewById<RecyclerView>(R.id.rvMyPlan)
        rvMyPlan.layoutManager = layoutManager

        //Activation flags of the plan features
        val obj = try {
            JSONObject(SessionUtil.getValueForKey(activity,"plan_details"))
        }catch (e: JSONException){
            e.printStackTrace()
            // A string that cannot be parsed as a JSON object lands here. obj is then null, so
            // every `obj?.optString(...) == "1"` check below compares null with "1" and gives
            // false, marking all sections except the basic one inactive.
            null
        }

        //Basic Plan
        val basicPlanFeatures = ArrayList<String>()
        basicPlanFeatures.add("Domain")
        basicPlanFeatures.add("SSL Security")
        basicPlanFeatures.add("Hosting")
        basicPlanFeatures.add("Website")
        basicPlanFeatures.add("FundConnect Android App")
        basicPlanFeatures.add("FundConnect iOS App")
        basicPlanFeatures.add("Web Admin Portal")
        basicPlanFeatures.add("OTP based login")

        // The basic plan is hard-coded as active and does not depend on plan_details.
        val basicPlan = MyPlanModel(
            "Basic Plan",
            basicPlanFeatures,
            true
        )

        myPlanList.add(basicPlan)

        //Advance Features
        val advanceFeatures = ArrayList<String>()
        advanceFeatures.add("Alerts - Send Bulk Emails")
        advanceFeatures.add("Manage Client Cart")
        advanceFeatures.add("Client's Risk Profiling")
        advanceFeatures.add("Share Capital Summary")
        advanceFeatures.add("Share Client's Tax Sheet")
        advanceFeatures.add("Recommended Funds Selection")
        advanceFeatures.add("Manage Articles")
        advanceFeatures.add("Broadcast Messages")
        advanceFeatures.add("Client's Event Management")

        // A flag counts as active only when its value reads as the text "1". A missing key gives
        // the default "0", which is false. A JSON number 1 also reads as "1" through optString, so
        // it is true, but 1.0 reads as "1.0", which is false.
        val isAdvanceAdminActive = obj?.optString("ADMIN_PRO", "0") == "1"
        val advanceFeatureModel = MyPlanModel(
            "Admin App - Advance Features",
            advanceFeatures,
            isAdvanceAdminActive
        )

        myPlanList.add(advanceFeatureModel)

        //Online Transactions
        val onlineTxnFeatures = ArrayList<String>()
        onlineTxnFeatures.add("NSE/BSE Integration")
        onlineTxnFeatures.add("Transaction Account Creation")
        onlineTxnFeatures.add("Client On-Boarding")
        onlineTxnFeatures.add("AOF & FATCA Online Submission")
        onlineTxnFeatures.add("Insta-Redemption")

        val isOnlineTxnActive = obj?.optString("TXN_GW_ACTIVE", "0") == "1"
        val onlineTxnFeatureModel = MyPlanModel(
            "Online Transactions",
            onlineTxnFeatures,
            isOnlineTxnActive
        )
        myPlanList.add(onlineTxnFeatureModel)

        //Mobile App
        val androidFeatures = ArrayList<String>()
        androidFeatures.add("Portfolio Tracking")
        androidFeatures.add("My Investments")
        androidFeatures.add("Scheme Search & Details")
        androidFeatures.add("Goal Creation & Tagging")
        androidFeatures.add("Risk Profiling")
        androidFeatures.add("Recommended Funds")
        androidFeatures.add("Knowledge based Articles")
        androidFeatures.add("Notification Inbox")

        val isAndroidActive = obj?.optString("WL_AND", "0") == "1"
        val androidFeatureModel = MyPlanModel(
            "Android App - Own Name",
            androidFeatures,
            isAndroidActive
        )

        myPlanList.add(androidFeatureModel)

        //iOS
        val isIosActive = obj?.optString("WL_IOS", "0") == "1"
        // The iOS section reuses the androidFeatures list instance, so both cards show the same
        // feature names.
        val iosFeatureModel = MyPlanModel(
            "iOS App - Own Name",
            androidFeatures,
            isIosActive
        )

        myPlanList.add(iosFeatureModel)

        //Video KYC
        val videoKycFeatures = ArrayList<String>()
        videoKycFeatures.add("Verify KYC Check")
        videoKycFeatures.add("Upload Identity Proof")
        videoKycFeatures.add("Upload Address Proof")
        videoKycFeatures.add("Signature Scan")
        videoKycFeatures.add("Record & Upload Live Video")

        val isVideoKYCActive = obj?.optString("V_KYC_FC", "0") == "1"
        val videoKycFeatureModel = MyPlanModel(
            "Video KYC",
            videoKycFeatures,
            isVideoKYCActive
        )

        myPlanList.add(videoKycFeatureModel)

        //Auto Data Upload
        val autoDataUploadFeatures = ArrayList<String>()
        autoDataUploadFeatures.add("CAMS")
        autoDataUploadFeatures.add("KARVY")
        autoDataUploadFeatures.add("FRANKLIN")

        val isAutoDataUploadActive = obj?.optString("AUTO_UPLOAD", "0") == "1"
        val autoDataUploadFeatureModel = MyPlanModel(
            "Auto Data Upload",
            autoDataUploadFeatures,
            isAutoDataUploadActive
        )

        myPlanList.add(autoDataUploadFeatureModel)

        //Set adapter
        val myPlanAdapter = MyPlanAdapter()
        rvMyPlan.adapter = myPlanAdapter

    }

    /**
     * Asks support to activate a feature: it posts svc "sendemailtosupport" with the admin login
     * and the given feature name. On a response with code 1, it hides the plan list, shows
     * cvSuccess and retitles the activity; otherwise it shows a generic error toast. When offline,
     * it only shows a connection toast and sends nothing.
     */
    fun sendRequestForActivation(featureName: String) {
        if(NetworkUtil.isConnectedToInternet(activity)){
            val paramsMap = HashMap<String, Any>()
            val username = SessionUtil.getValueForKey(activity,"admin_username")
            // The !! throws if the session store returns null for the username, and the same holds
            // for the password below.
            paramsMap["log"] = username!!
            val password = SessionUtil.getValueForKey(activity,"admin_password")
            paramsMap["pwd"] = password!!
            paramsMap["svc"] = "sendemailtosupport"
            paramsMap["feature_name"] = featureName

            // Each callback branch dismisses this dialog first, so it is closed however the call
            // ends.
            Utility.showProgressDialog(activity)
            val callBackWrapper = GenericCallBackWrapper(activity,object : GenericResponseInterface<String>{
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    Utility.dismissProgressDialog()
                    // The response can arrive after the fragment's view is destroyed. In that
                    // case, updating views through requireView would throw, so the result is
                    // dropped.
                    if (view == null) return
                    // A null body ends the call silently, with the dialog already dismissed and no
                    // message shown.
                    if(response.body() != null){
                        try {
                            val jsonResponse = response.body()!!.toString()
                            val objResponse = JSONObject(jsonResponse)
                            // A missing or non-integer "code", or a body that is not a JSON
                            // object, throws a JSONException. The catch below turns that into the
                            // generic error toast.
                            if(objResponse.getInt("code") == 1){
                                //Show message
                                requireView().findViewById<CardView>(R.id.cvSuccess).visibility = View.VISIBLE
                                requireView().findViewById<RecyclerView>(R.id.rvMyPlan).visibility = View.GONE
                                activity?.setTitle("Request Submitted")
                            }else{
                                Toast.makeText(activity,getString(R.string.generic_error),Toast.LENGTH_LONG).show()
                            }
                        }catch (e: JSONException){
                            e.printStackTrace()
                            Toast.makeText(activity,getString(R.string.generic_error),Toast.LENGTH_LONG).show()
                        }
                    }
                }

                // Here the dialog is closed without showing any message.
                override fun onResponseError() {
                    Utility.dismissProgressDialog()
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    Utility.dismissProgressDialog()
                    // getString needs an attached context and throws otherwise, so a detached
                    // fragment skips the toast.
                    if (!isAdded) return
                    Toast.makeText(activity,getString(R.string.generic_error),Toast.LENGTH_LONG).show()
                }
            })

            RestClient.callAdminService(activity,paramsMap,callBackWrapper)
        }else{
            Toast.makeText(
                activity,
                getString(R.string.internet_connection_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.fragment_my_plan
    }

    inner class MyPlanModel(
        val planHeader: String,
        val planDetails: ArrayList<String>,
        val isApplicable: Boolean
    )

    /**
     * Binds one card per MyPlanModel, with the header, a tick or alert icon, the feature list and
     * the proceed control, and wires the expand/collapse and activation clicks.
     */
    inner class MyPlanAdapter : RecyclerView.Adapter<MyPlanAdapter.MyPlanItemViewHolder>() {

        inner class MyPlanItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val rvPlanDetails: RecyclerView = view.findViewById(R.id.rvPlanDetails)
            val tvPlanHeader: TextView = view.findViewById(R.id.tvPlanHeader)
            val imgPlanStatus: ImageView = view.findViewById(R.id.imgPlanStatus)
            val cvPlan : CardView = view.findViewById(R.id.cvPlan)
            val rlProceed : RelativeLayout = view.findViewById(R.id.rlProceed)

            /**
             * The layout manager and divider are set once per holder rather than in
             * onBindViewHolder. Adding the decoration on every bind would stack extra dividers on
             * recycled holders.
             */
            init {
                rvPlanDetails.layoutManager = LinearLayoutManager(activity)
                val dividerItemDecoration =
                    DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
                val dividerDrawable = ContextCompat.getDrawable(
                    activity!!,
                    R.drawable.horizontal_divider
                )
                dividerItemDecoration.setDrawable(dividerDrawable!!)
                rvPlanDetails.addItemDecoration(dividerItemDecoration)
            }
        }

        override fun getItemCount(): Int {
            return myPlanList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyPlanItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_my_plan, parent, false)
            return MyPlanItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyPlanItemViewHolder, position: Int) {

            val model = myPlanList[position]
            holder.tvPlanHeader.text = model.planHeader
            // A fresh adapter is created on every bind, so the nested list always reflects the
            // current model's features and active flag.
            val planDetailsAdapter =
                PlanDetailsAdapter(
                    model.planDetails,
                    model.isApplicable
                )
            holder.rvPlanDetails.adapter = planDetailsAdapter

            holder.cvPlan.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    // Collapsing hides both the features and the proceed control. Expanding shows
                    // the features and shows proceed only for an inactive section, matching the
                    // state set on bind below.
                    if(holder.rvPlanDetails.visibility == View.VISIBLE){
                        holder.rvPlanDetails.visibility = View.GONE
                        holder.rlProceed.visibility = View.GONE
                    }else{
                        holder.rvPlanDetails.visibility = View.VISIBLE
                        if(model.isApplicable){
                            holder.rlProceed.visibility = View.GONE
                        }else{
                            holder.rlProceed.visibility = View.VISIBLE
                        }
                    }
                }
            })

            //show proceed button only for inactive plans
            if(model.isApplicable){
                holder.rlProceed.visibility = View.GONE
            }else{
                holder.rlProceed.visibility = View.VISIBLE
            }

            // Active sections show a tick icon; inactive sections show an alert icon.
            if (model.isApplicable) {
                holder.imgPlanStatus.setImageResource(R.drawable.tickround)
            } else {
                holder.imgPlanStatus.setImageResource(R.drawable.ic_alert)
            }

            holder.rlProceed.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    // The card header is sent as the feature name, for example "Video KYC" for
                    // that section.
                    sendRequestForActivation(model.planHeader)
                }
            })
        }


    }

    /**
     * Lists one section's feature names. The isApplicable flag is taken from the parent card, so
     * all rows in a card show or hide their status icon together.
     */
    inner class PlanDetailsAdapter(
        val planDetails: ArrayList<String>,
        val isApplicable: Boolean
    ) : RecyclerView.Adapter<PlanDetailsAdapter.PlanDetailsViewHolder>() {

        inner class PlanDetailsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvPlanDetails: TextView = view.findViewById(R.id.tvPlanDetails)
            val imgStatus: ImageView = view.findViewById(R.id.imgStatus)
        }

        override fun getItemCount(): Int {
            return planDetails.size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): PlanDetailsViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_my_plan_details, parent, false)
            return PlanDetailsViewHolder(view)
        }

        override fun onBindViewHolder(holder: PlanDetailsViewHolder, position: Int) {
            holder.tvPlanDetails.text = planDetails[position]
            // Rows show the status icon only when their section is active, and hide it with GONE
            // so it takes no space otherwise.
            if(isApplicable){
                holder.imgStatus.visibility = View.VISIBLE
            }else{
                holder.imgStatus.visibility = View.GONE
            }
        }


    }
}
