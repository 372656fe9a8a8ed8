package com.fenvora.finnsys.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.fenvora.finnsys.R

/**
 * A titled list of the keys given to setData, in the map's order; a pick hands the key to the
 * listener and closes the dialog.
 */
class MapDialogFragment : DialogFragment() {

    interface ListDialogListener {
        fun onItemSelected(item: String)
    }

    private var listDialogListener: ListDialogListener? = null

    fun setData(data: HashMap<String, String>) {
        // Only the keys are shown and handed back, so only they are kept.
        arguments.putStringArrayList("items", ArrayList(data.keys))
    }

    fun setListDialogListener(listener: ListDialogListener) {
        listDialogListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val titleView = activity.layoutInflater.inflate(R.layout.dialog_list_title, null)
        titleView.findViewById<TextView>(R.id.tvDialogTitle).text = arguments.getString("title")
        val message = arguments.getString("message")
        if (!TextUtils.isEmpty(message)) {
            val tvDialogMessage = titleView.findViewById<TextView>(R.id.tvDialogMessage)
            tvDialogMessage.text = message
            tvDialogMessage.visibility = View.VISIBLE
        }
        val items = arguments.getStringArrayList("items") ?: ArrayList()
        // setItems closes the dialog after the click.
        return AlertDialog.Builder(activity)
            .setCustomTitle(titleView)
            .setItems(items.toTypedArray()) { _, which ->
                listDialogListener?.onItemSelected(items[which])
            }
            .create()
    }

    companion object {
        fun newInstance(title: String, message: String): MapDialogFragment {
            val fragment = MapDialogFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)
            fragment.arguments = args
            return fragment
        }
    }
}
