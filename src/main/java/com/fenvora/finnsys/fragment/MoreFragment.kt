/*
 * Shows the "more" screen: a vertical list of options supplied by MoreAdapter, separated by a
 * custom divider drawable, plus the advisor name read from the session store.
 */
package com.fenvora.finnsys.fragment

import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenvora.finnsys.R
import com.fenvora.finnsys.adapter.MoreAdapter
import com.fenvora.finnsys.common.SessionUtil

class MoreFragment : BaseFragment() {

    companion object{
        fun newInstance(): MoreFragment = MoreFragment()
    }

    override fun init() {

        val layoutManager = LinearLayoutManager(activity)
        val rvOptions = requireView().findViewById<RecyclerView>(R.id.rvOptions)
        rvOptions.layoutManager = layoutManager
        // activity!! throws if the fragment is not attached to an activity when init runs.
        val moreAdapter = MoreAdapter(activity!!)
        rvOptions.adapter = moreAdapter

        val dividerItemDecoration =
            DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        val dividerDrawable = ContextCompat.getDrawable(
            activity!!,
            R.drawable.horizontal_divider
        )
        // The !! makes a missing or unloadable divider drawable fail here with an exception
        // instead of leaving the list without dividers.
        dividerItemDecoration.setDrawable(dividerDrawable!!)
        rvOptions.addItemDecoration(dividerItemDecoration)

        val tvAdvisorName = requireView().findViewById<TextView>(R.id.tvAdvisorName)
        // The advisor name is whatever the session store holds under "advisor_name".
        tvAdvisorName.text = SessionUtil.getValueForKey(activity,"advisor_name")
    }

    override fun getLayoutResourceId(): Int = R.layout.fragment_more
}
