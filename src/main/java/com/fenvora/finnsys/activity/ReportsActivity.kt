/*
 * Opens one of four report screens inside this activity, picked by the "contained_fragment" string
 * extra of the launching intent. init sets the matching screen title, creates the fragment and
 * swaps it into fragment_container with a fade. The AUM and SIP/STP screens also receive the
 * caller's "agent_id" extra as a fragment argument. A missing extra or an unrecognised value sets
 * no title and adds no fragment.
 */
package com.fenvora.finnsys.activity

import android.os.Bundle

import androidx.fragment.app.FragmentTransaction

import com.fenvora.finnsys.R
import com.fenvora.finnsys.fragment.AUMReportsFragment
import com.fenvora.finnsys.fragment.ClientReportFragment
import com.fenvora.finnsys.fragment.GenerateSalesMobilizationReportFragment
import com.fenvora.finnsys.fragment.SipStpFragment

class ReportsActivity : BaseActivity() {
    override fun getLayoutResourceId(): Int {
        return R.layout.activity_reports
    }

    override fun init() {
        // Each of the three nested checks only guards against absent input, so nothing is shown
        // unless the caller supplied a known key.
        if (intent != null) {
            if (intent.hasExtra("contained_fragment")) {
                val fragmentToRoute = intent.getStringExtra("contained_fragment")
                if (fragmentToRoute != null) {
                    // This when has no else branch, so a key such as "fragment_unknown" falls
                    // through silently and the container stays empty.
                    when (fragmentToRoute) {
                        "fragment_client_report" -> {
                            title = "Risk Profile Report"
                            val fragment = ClientReportFragment.newInstance()
                            // replace removes any fragment already in the container, so one report
                            // shows at a time; with no addToBackStack, Back closes the activity
                            // rather than stepping between reports.
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.fragment_container, fragment)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit()
                        }
                        "fragment_sales_mobilization_report" -> {
                            title = "Sales Report"
                            val fragment =
                                GenerateSalesMobilizationReportFragment.newInstance()
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.fragment_container, fragment)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit()
                        }
                        "fragment_aum_reports" -> {
                            title = "AUM Reports"
                            val fragment = AUMReportsFragment.newInstance()
                            // getStringExtra returns null when the caller sent no "agent_id", and
                            // that null is stored in the bundle as is.
                            val args = Bundle()
                            args.putString(
                                "agent_id",
                                if (getIntent() != null) getIntent().getStringExtra(
                                    "agent_id"
                                ) else null
                            )
                            // The arguments are attached before commit so the fragment can read
                            // "agent_id" once it is created.
                            fragment.arguments = args
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.fragment_container, fragment)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit()
                        }
                        "fragment_sip_stp_report" -> {
                            title = "SIP / STP Count"
                            // This branch forwards "agent_id" exactly as the AUM branch does.
                            val fragment = SipStpFragment.newInstance()
                            val args = Bundle()
                            args.putString(
                                "agent_id",
                                if (getIntent() != null) getIntent().getStringExtra(
                                    "agent_id"
                                ) else null
                            )
                            fragment.arguments = args
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.fragment_container, fragment)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit()
                        }
                    }
                }
            }
        }
    }
}
