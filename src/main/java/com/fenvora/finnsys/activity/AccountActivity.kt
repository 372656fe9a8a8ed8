/*
 * Hosts one AdminAccountFragment, which init() puts in the container with a fade, and tells that
 * fragment it is visible each time the activity starts.
 */
package com.fenvora.finnsys.activity

import androidx.fragment.app.FragmentTransaction
import com.fenvora.finnsys.R
import com.fenvora.finnsys.fragment.AdminAccountFragment

class AccountActivity : BaseActivity() {

    override fun init() {
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = AdminAccountFragment.newInstance()
        transaction.replace(R.id.fragment_container, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
        title = "View Profile"
    }

    override fun onStart() {
        super.onStart()
        // The fragment's view and its init() exist from here on
        (supportFragmentManager.findFragmentById(R.id.fragment_container) as AdminAccountFragment).onFragmentVisible()
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.activity_account
    }

}
