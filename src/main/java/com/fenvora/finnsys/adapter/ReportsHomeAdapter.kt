/*
 * Shows a fixed list of four report types in a RecyclerView and, on tap, opens ReportsActivity
 * with a "contained_fragment" extra naming the screen to host. The enum supplies each row's label,
 * the init block fixes which reports appear and in what order, and the holder caches each row's
 * container and label views. A tap does nothing unless Utility.isPremiumEnabled(context) is true
 * at the moment of the click.
 */
package com.fenvora.finnsys.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.fenvora.finnsys.R
import com.fenvora.finnsys.activity.ReportsActivity
import com.fenvora.finnsys.adapter.ReportsHomeAdapter.ReportTypeEnum.*
import com.fenvora.finnsys.common.Utility

class ReportsHomeAdapter(private val context: Context) : RecyclerView.Adapter<ReportsHomeAdapter.ReportViewHolder>() {
    /**
     * Display order equals list order, because both binding and click handling index this list by
     * adapter position.
     */
    private val reportTypes: ArrayList<ReportTypeEnum> = arrayListOf()

    /**
     * Only constants added here are shown, so a new enum value stays hidden until it is appended.
     */
    init {
        reportTypes.add(AUM_REPORT)
        reportTypes.add(SALES_REPORT)
        reportTypes.add(SIP_STP_COUNT)
        reportTypes.add(RISK_PROFILER_REPORT)
    }

    override fun getItemCount(): Int {
        return reportTypes.size
    }

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        // Setting the listener on every bind replaces the one left by a previous item on a
        // recycled holder.
        holder.clItem.setOnClickListener {
            // Reports open only when the premium feature is enabled
            if (Utility.isPremiumEnabled(context))
                // Every branch builds the same intent and differs only in the fragment key string.
                when (reportTypes[position]) {
                    AUM_REPORT -> {
                        val intent = Intent(context, ReportsActivity::class.java)
                            .apply {
                                putExtra("contained_fragment", "fragment_aum_reports")
                            }
                        // No new-task flag is set, so context must be an Activity context for this
                        // start to succeed.
                        context.startActivity(intent)
                    }
                    SALES_REPORT -> {
                        val intent = Intent(context, ReportsActivity::class.java)
                            .apply {
                                putExtra("contained_fragment", "fragment_sales_mobilization_report")
                            }
                        context.startActivity(intent)
                    }
                    SIP_STP_COUNT -> {
                        val intent = Intent(context, ReportsActivity::class.java)
                            .apply {
                                putExtra("contained_fragment", "fragment_sip_stp_report")
                            }
                        context.startActivity(intent)
                    }
                    RISK_PROFILER_REPORT -> {
                        val intent = Intent(context, ReportsActivity::class.java)
                            .apply {
                                putExtra("contained_fragment", "fragment_client_report")
                            }
                        context.startActivity(intent)
                    }
                }
        }
        // The label is rewritten on every bind so a reused row never keeps an earlier item's text.
        holder.tvReportType.text = reportTypes[position].reportType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
        // The parent is passed so that layout params resolve, with attachToRoot false because
        // RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_report_home, parent,false)
        return ReportViewHolder(view)
    }

    class ReportViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val clItem: ConstraintLayout = view.findViewById(R.id.clItem)
        val tvReportType: TextView = view.findViewById(R.id.tvReportType)
    }

    /**
     * reportType holds the label text shown in each row.
     */
    enum class ReportTypeEnum(val reportType: String) {
        AUM_REPORT("AUM Report"),
        SALES_REPORT("Sales Report"),
        SIP_STP_COUNT("SIP/STP Count"),
        RISK_PROFILER_REPORT("Risk Profile Report")
    }
}
