package com.fenvora.finnsys.fragment

import android.app.DialogFragment

// BOOTSTRAP PLACEHOLDER: replace with the real dialog
class MapDialogFragment : DialogFragment() {
    interface ListDialogListener {
        fun onItemSelected(item: String)
    }

    companion object {
        fun newInstance(title: String, message: String): MapDialogFragment = MapDialogFragment()
    }

    fun setData(data: HashMap<String, String>) {}

    fun setListDialogListener(listener: ListDialogListener) {}
}
