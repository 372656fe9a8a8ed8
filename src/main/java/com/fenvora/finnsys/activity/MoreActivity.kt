/*
 * Shows one of four fragments, chosen by the contained_fragment string in the launching intent. It
 * sets a matching title and replaces the container with a fade. If the extra is missing, null or
 * unknown, the container stays empty and the title is not changed. The layout is the reports
 * layout, so that layout has to provide fragment_container.
 */
package com.fenvora.finnsys.activity

import androidx.fragment.app.FragmentTransaction
import com.fenvora.finnsys.R
import com.fenvora.finnsys.fragment.AdminProfileFragment
import com.fenvora.finnsys.fragment.MyPlanFragment
import com.fenvora.finnsys.fragment.NetworkHeirarchyFragment
import com.fenvora.finnsys.fragment.RecommendedFundsFragment

class MoreActivity : BaseActivity() {

    override fun init() {
        if(intent!=null && intent.hasExtra("contained_fragment")){
                val fragment = intent.getStringExtra("contained_fragment")
                if(fragment!=null){
                    // Keys must match the strings that callers put in the intent exactly, case
                    // included; there is no else branch, so an unknown key does nothing.
                    when(fragment){
                        "fragment_recommended_funds"->{
                            title = "Recommended Funds"
                            val transaction = supportFragmentManager.beginTransaction()
                            val mFragment = RecommendedFundsFragment.newInstance()
                            // replace drops whatever fragment the container already holds, so only
                            // the chosen fragment is shown.
                            transaction.replace(R.id.fragment_container, mFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
                        }
                        "fragment_network_heirarchy"->{
                            title = "Network Heirarchy"
                            val transaction = supportFragmentManager.beginTransaction()
                            val mFragment = NetworkHeirarchyFragment.newInstance()
                            transaction.replace(R.id.fragment_container, mFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
                        }
                        "fragment_my_plan"->{
                            title="My Plan"
                            val transaction = supportFragmentManager.beginTransaction()
                            val mFragment = MyPlanFragment.newInstance()
                            transaction.replace(R.id.fragment_container, mFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
                        }
                        "fragment_admin_profile"->{
                            title="Profile"
                            val transaction = supportFragmentManager.beginTransaction()
                            val mFragment = AdminProfileFragment.newInstance()
                            transaction.replace(R.id.fragment_container, mFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
                        }
                    }
                }
        }
    }

    /**
     * Reuses the reports activity layout; fragment_container is the only id from it that this
     * class uses.
     */
    override fun getLayoutResourceId(): Int {
        return R.layout.activity_reports
    }


}
