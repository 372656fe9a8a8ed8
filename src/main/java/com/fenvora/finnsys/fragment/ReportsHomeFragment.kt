/*
 * Lists the available reports in a vertical RecyclerView with divider lines between rows, and
 * shows the advisor name stored in the session. onCreateView inflates the layout, and
 * onViewCreated then calls init, which has to come after inflation because it finds views through
 * requireView.
 */
package com.fenvora.finnsys.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenvora.finnsys.R
import com.fenvora.finnsys.adapter.ReportsHomeAdapter
import com.fenvora.finnsys.common.SessionUtil

class ReportsHomeFragment : Fragment() {

    companion object {
        fun newInstance(): ReportsHomeFragment {
            return ReportsHomeFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_reports, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    fun init() {
        val linearLayoutManager = LinearLayoutManager(activity)
        val rvReports = requireView().findViewById<RecyclerView>(R.id.rvReports)
        rvReports.layoutManager = linearLayoutManager
        // The adapter is given the host activity directly, so init needs the fragment to be
        // attached.
        val reportsHomeAdapter = ReportsHomeAdapter(activity!!)
        rvReports.adapter = reportsHomeAdapter
        val dividerItemDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        val dividerDrawable = ContextCompat.getDrawable(activity!!, R.drawable.horizontal_divider)
        // The !! makes a missing divider drawable throw here instead of quietly drawing no
        // divider.
        dividerItemDecoration.setDrawable(dividerDrawable!!)
        rvReports.addItemDecoration(dividerItemDecoration)

        requireView().findViewById<TextView>(R.id.tvAdvisorName).text = SessionUtil.getValueForKey(activity, "advisor_name")
    }
}
