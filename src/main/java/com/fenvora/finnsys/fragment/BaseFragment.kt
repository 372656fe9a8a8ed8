package com.fenvora.finnsys.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The activity a fragment of this package is attached to, or null while it is not.
 */
val Fragment.lifecycleActivity: FragmentActivity?
    get() = activity

/**
 * Inflates getLayoutResourceId() and calls init() once the view exists.
 */
abstract class BaseFragment : Fragment() {

    abstract fun init()

    abstract fun getLayoutResourceId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutResourceId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }
}
