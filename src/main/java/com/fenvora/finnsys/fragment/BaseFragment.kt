/*
 * Subclasses supply a layout and an init step. findViewById inside init works because the view is
 * in place by onViewCreated.
 */
package com.fenvora.finnsys.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Inflates getLayoutResourceId() and calls init() once the view exists.
 */
abstract class BaseFragment : Fragment() {

    abstract fun init()

    abstract fun getLayoutResourceId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(getLayoutResourceId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs each time the view is recreated, not once per fragment.
        init()
    }
}
