/*
 * Displays one sales mobilization summary supplied by the caller: the period dates, the advisor,
 * purchase and redemption totals, and net sales, plus a control that returns to the previous
 * screen. All data comes from the fragment arguments, where sales_mobilization_report holds a JSON
 * array as a string, and only the first object in that array is shown.
 */
package com.fenvora.finnsys.fragment

import android.widget.RelativeLayout
import android.widget.TextView
import com.fenvora.finnsys.R
import com.fenvora.finnsys.common.Utility
import org.json.JSONArray

class SalesMobilizationReportFragment: BaseFragment() {

    override fun getLayoutResourceId(): Int {
        return R.layout.fragment_sales_mobilization_report
    }

    override fun init() {
        var salesMobilizationReportArray: JSONArray? = null
        if (arguments != null) {
            try {
                // A missing or malformed string leaves the array null, so every field below is
                // read through a null-safe chain.
                salesMobilizationReportArray = JSONArray(arguments?.getString("sales_mobilization_report"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            requireView().findViewById<TextView>(R.id.tvFromDate).text = arguments?.getString("from_date")
            requireView().findViewById<TextView>(R.id.tvTillDate).text = arguments?.getString("till_date")
        }

        val reportJSONObject = salesMobilizationReportArray?.optJSONObject(0)

        // A report with no distributor key shows an empty advisor name.
        requireView().findViewById<TextView>(R.id.tvAdvisor).text = reportJSONObject?.optString("distributor", "")
        val purchaseJSONObject = reportJSONObject?.optJSONObject("pur")
        // Purchase and redemption amounts sit in the nested pur and red objects, while net is read
        // from the report object itself; a key missing from an object that is present counts as
        // 0.00.
        requireView().findViewById<TextView>(R.id.tvNormalPurchase).text = "₹" + Utility.currencyFormatWithoutDecimal(purchaseJSONObject?.optDouble("normal", 0.00))
        requireView().findViewById<TextView>(R.id.tvSIPPurchase).text = "₹" + Utility.currencyFormatWithoutDecimal(purchaseJSONObject?.optDouble("sip", 0.00))
        val redemptionJSONObject = reportJSONObject?.optJSONObject("red")
        requireView().findViewById<TextView>(R.id.tvNormalRedemption).text = "₹" + Utility.currencyFormatWithoutDecimal(redemptionJSONObject?.optDouble("normal", 0.00))
        requireView().findViewById<TextView>(R.id.tvRedemptionSWP).text = "₹" + Utility.currencyFormatWithoutDecimal(redemptionJSONObject?.optDouble("swp", 0.00))
        requireView().findViewById<TextView>(R.id.tvNetSales).text = "₹" + Utility.currencyFormatWithoutDecimal(reportJSONObject?.optDouble("net", 0.00))

        // Proceed goes back rather than forward, closing this summary through the activity's back
        // handling.
        requireView().findViewById<RelativeLayout>(R.id.rlProceed).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    companion object {
        fun newInstance(): SalesMobilizationReportFragment {
            return SalesMobilizationReportFragment()
        }
    }
}
