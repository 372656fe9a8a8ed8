/*
 * Shows a premium-feature prompt and, when the user proceeds, asks the admin service to email
 * support about activating the named feature. When the intent carries "is_gift_flow", the screen
 * instead becomes a "Coming Soon" notice and the proceed button is hidden. The feature name comes
 * from the "featureName" extra and is read at click time. A response with code 1 confirms the
 * request with a toast and a new title.
 */
package com.fenvora.finnsys.activity

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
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

class PremiumFeatureActivity : BaseActivity() {
    override fun init() {
        title = "Premium Feature"
        // Only the presence of "is_gift_flow" matters here, not its value.
        if (intent != null && intent.hasExtra("is_gift_flow")) {
            title = "Coming Soon"
            findViewById<TextView>(R.id.tvInfo).text =
                    "The feature you are looking for is under construction & will be available soon."
            findViewById<ImageView>(R.id.imgPremiumFeature).setImageResource(R.drawable.ic_coming_soon_new)
            findViewById<RelativeLayout>(R.id.rlProceed).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.rlProceed).setOnClickListener {
                // A missing "featureName" extra becomes the text "null", which is then sent as
                // feature_name.
                sendRequestForActivation(intent.getStringExtra("featureName").toString())
            }
        }
        // The up button is hidden only when "backEnabled" is present and explicitly false. An
        // absent extra or a true value keeps the default.
        if (intent.hasExtra("backEnabled")) {
            if (!intent.getBooleanExtra("backEnabled", true)) {
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }
        }
    }

    /**
     * Sends the stored admin credentials with svc "sendemailtosupport" and the feature name. Every
     * callback path closes the progress dialog. With no connection, only a short toast is shown.
     */
    private fun sendRequestForActivation(featureName: String) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            val map: HashMap<String, Any?> = HashMap()
            val userName: String =
                    SessionUtil.getValueForKey(this, "admin_username")
            map["log"] = userName
            val password: String =
                    SessionUtil.getValueForKey(this, "admin_password")
            map["pwd"] = password
            map["svc"] = "sendemailtosupport"
            map["feature_name"] = featureName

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
                                    // Only code 1 gives the user feedback. Other codes, and JSON
                                    // parse errors, leave the screen unchanged.
                                    if (returnCode == 1) {
                                        Utility.dismissProgressDialog()
                                        Toast.makeText(this@PremiumFeatureActivity, "Your plan activation request is submitted successfully. Our team will get back to you shortly.", Toast.LENGTH_LONG).show()
                                        title = "Request Submitted"
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        // An error response only closes the dialog. A generic error toast appears
                        // only on a transport failure.
                        override fun onResponseError() {
                            Utility.dismissProgressDialog()
                        }

                        override fun onFailure(call: Call<String?>, t: Throwable) {
                            Utility.dismissProgressDialog()
                            Toast.makeText(this@PremiumFeatureActivity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                        }
                    })
            )
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show()
        }
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.activity_premium_feature
    }
}
