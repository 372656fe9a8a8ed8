/*
 * Lets an admin compose and broadcast a notification, starting from a title and text handed in
 * through intent extras. Tapping proceed checks that both fields are non-empty before
 * sendNotification runs. sendNotification builds a form map from the stored admin credentials, the
 * service name and optional post or scheme ids, then posts it through RestClient.callAdminService.
 * A reply whose "code" is 1 hides the form and shows the success card.
 */
package com.fenvora.finnsys.activity

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.fenvora.finnsys.R
import com.fenvora.finnsys.api.GenericCallBackWrapper
import com.fenvora.finnsys.api.GenericResponseInterface
import com.fenvora.finnsys.api.RestClient
import com.fenvora.finnsys.common.NetworkUtil
import com.fenvora.finnsys.common.SessionUtil
import com.fenvora.finnsys.common.Utility

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

class SendNotificationActivity : BaseActivity() {

    // Init
    // --------------------------------------------------------------

    override fun getLayoutResourceId() = R.layout.activity_send_notification

    override fun init() {
        title = "Send Notification"
        // When an extra is absent getStringExtra returns null, and the field starts empty.
        findViewById<EditText>(R.id.etTitle).setText(intent.getStringExtra("title"))
        findViewById<EditText>(R.id.etBody).setText(intent.getStringExtra("notif_txt"))

        // Title is checked before body, so only the first missing field is reported per tap.
        findViewById<RelativeLayout>(R.id.rlProceed).setOnClickListener {
            val title = findViewById<EditText>(R.id.etTitle)
            if (TextUtils.isEmpty(title.text.toString())) {
                Toast.makeText(this@SendNotificationActivity, "Title is required.", Toast.LENGTH_SHORT).show()
            } else {
                val body = findViewById<EditText>(R.id.etBody)
                if (TextUtils.isEmpty(body.text.toString())) {
                    Toast.makeText(this@SendNotificationActivity, "Details are required.", Toast.LENGTH_SHORT).show()
                } else {
                    sendNotification()
                }
            }
        }
    }

    private fun sendNotification() {
        // With no connection, only a toast is shown and no request is built.
        if (NetworkUtil.isConnectedToInternet(this)) {
            val map: MutableMap<String, Any> = HashMap()
            // Both admin credentials must already be in the session; the !! assertions throw if
            // either value is missing.
            map["log"] = SessionUtil.getValueForKey(this, "admin_username")!!
            map["pwd"] = SessionUtil.getValueForKey(this, "admin_password")!!

            map["svc"] = "broadcastnotification"
            // post_id and scheme_id are added only when the intent carries them, so the request
            // omits those keys otherwise.
            if (intent.hasExtra("post_id")) { map["post_id"] = "${intent.getStringExtra("post_id")}" }
            if (intent.hasExtra("scheme_id")) { map["scheme_id"] = "${intent.getStringExtra("scheme_id")}" }

            val etTitle: EditText = findViewById(R.id.etTitle)
            map["title"] = etTitle.text.toString()

            val etBody: EditText = findViewById(R.id.etBody)
            map["msg"] = etBody.text.toString()
            // inv_id is written on every request, built by string interpolation of the extra.
            map["inv_id"] = "${intent.getStringExtra("inv_id")}"

            // The progress dialog shown here is dismissed in each of the three callbacks below.
            Utility.showProgressDialog(this)
            RestClient.callAdminService(this, 120, map, GenericCallBackWrapper(this, object : GenericResponseInterface<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    Utility.dismissProgressDialog()

                    if (response.body() != null) {
                        try {
                            // A body without an integer "code" throws JSONException, which is
                            // caught and printed, leaving the form on screen.
                            var json = JSONObject(response.body().toString())

                            // Any code other than 1 leaves the form visible and shows no message.
                            if (json.getInt("code") == 1) {
                                findViewById<CardView>(R.id.cvSuccess).visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.llMain).visibility = View.GONE
                                // This sets the activity's title, not the local EditText value.
                                title = "Sent Successfully"
                            }
                        }catch (j: JSONException) {
                            j.printStackTrace()
                        }
                    }

                }

                // A response flagged as an error only closes the dialog, with no message to the
                // user.
                override fun onResponseError() {
                    Utility.dismissProgressDialog()
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    Utility.dismissProgressDialog()

                    // Transport failures get a long generic error toast.
                    Toast.makeText(this@SendNotificationActivity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                }
            })
            )
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show()
        }
    }

}
