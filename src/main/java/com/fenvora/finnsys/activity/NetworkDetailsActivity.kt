/*
 * Shows the details of one network member from a JSON string passed in the intent. It fills a
 * fixed set of text views and puts "Not Available" in place of missing or empty fields. Two cards
 * open ReportsActivity with either the AUM report or the SIP/STP report, and pass the member's
 * agent_id. If the JSON is absent or fails to parse, the exception is printed, the views keep
 * their layout defaults, and the cards still respond.
 */
package com.fenvora.finnsys.activity

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.fenvora.finnsys.R
import org.json.JSONObject

class NetworkDetailsActivity : BaseActivity(), View.OnClickListener {
    /**
     * Null until init() parses the extra; it stays null if parsing throws.
     */
    var detailsObject:JSONObject? = null
    var agentType:String? = null
    val notAvailable:String = "Not Available"
    override fun init() {
        findViewById<CardView>(R.id.cvAUMSummary).setOnClickListener(this)
        findViewById<CardView>(R.id.cvActiveSIP).setOnClickListener(this)

        try {
            // agent_type is shown as it is, with no placeholder, so a missing extra leaves the
            // view's text null.
            agentType = intent?.getStringExtra("agent_type")
            detailsObject = JSONObject(intent?.getStringExtra("network_details"))
        }catch (e:Exception){
            e.printStackTrace()
        }

        if(detailsObject!=null){
            findViewById<TextView>(R.id.tvUserName).text = getValue("agent_name")
            findViewById<TextView>(R.id.tvEuin).text = getValue("euin")
            // The EUIN row is hidden instead of showing the placeholder.
            if(findViewById<TextView>(R.id.tvEuin).text == notAvailable){
                findViewById<TextView>(R.id.tvEuin).visibility = View.GONE
            }
            findViewById<TextView>(R.id.tvAgentType).text = agentType
            findViewById<TextView>(R.id.tvDateAdded).text = getValue("add_dt")
            findViewById<TextView>(R.id.tvMobile).text = getValue("mobile")
            findViewById<TextView>(R.id.tvAddress1).text = getValue("add1")
            findViewById<TextView>(R.id.tvAddress2).text = getValue("add2")
            findViewById<TextView>(R.id.tvCity).text = getValue("city")
            findViewById<TextView>(R.id.tvState).text = getValue("state")
            findViewById<TextView>(R.id.tvLogin).text = getValue("login")
            findViewById<TextView>(R.id.tvPassword).text = getValue("password")
            findViewById<TextView>(R.id.tvEmail).text = getValue("email")
            findViewById<TextView>(R.id.tvAlternatePhone).text = getValue("phone")
        }
    }

    /**
     * Returns the field's text, or notAvailable when the key is missing, the value is empty or
     * detailsObject is null; for example, {"city":""} gives "Not Available" for city.
     */
    private fun getValue(key:String):String{
        return if(TextUtils.isEmpty(detailsObject?.optString(key,""))){
            notAvailable
        }else{
            detailsObject?.optString(key)?:notAvailable
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            com.fenvora.finnboard.R.id.cvAUMSummary ->{
                val intent = Intent(this,ReportsActivity::class.java)
                intent.putExtra("contained_fragment","fragment_aum_reports")
                // Goes through getValue, so a missing agent_id is sent as the placeholder text.
                intent.putExtra("agent_id",getValue("agent_id"))
                startActivity(intent)
            }
            com.fenvora.finnboard.R.id.cvActiveSIP ->{
                val intent = Intent(this,ReportsActivity::class.java)
                intent.putExtra("contained_fragment","fragment_sip_stp_report")
                intent.putExtra("agent_id",getValue("agent_id"))
                startActivity(intent)
            }
        }
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.activity_network_details
    }

}
