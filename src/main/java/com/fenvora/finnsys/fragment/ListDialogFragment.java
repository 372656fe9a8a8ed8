/*
 * Framework DialogFragment that keeps the title, optional message and item texts in its arguments.
 * It builds an AlertDialog with a custom title view from them. The listener is a plain field set
 * after newInstance and is not part of the arguments.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fenvora.finnsys.R;

import java.util.ArrayList;

/**
 * A titled list; a pick hands its index to the listener and closes the dialog.
 */
public class ListDialogFragment extends DialogFragment {

    public interface ListDialogListener {
        void onItemSelected(int index);
    }

    /**
     * Not saved with the arguments, so a fragment the system recreates has no listener and ignores
     * picks until one is set again.
     */
    private ListDialogListener listDialogListener;

    public static ListDialogFragment newInstance(String title, String message, ArrayList<String> items) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putStringArrayList("items", items);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListDialogListener(ListDialogListener listDialogListener) {
        this.listDialogListener = listDialogListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null root, because the title view gets a parent only through setCustomTitle.
        View titleView = getActivity().getLayoutInflater().inflate(R.layout.dialog_list_title, null);
        ((TextView) titleView.findViewById(R.id.tvDialogTitle)).setText(getArguments().getString("title"));
        String message = getArguments().getString("message");
        // A null or empty message leaves the message view as the layout defines it.
        if (!TextUtils.isEmpty(message)) {
            TextView tvDialogMessage = titleView.findViewById(R.id.tvDialogMessage);
            tvDialogMessage.setText(message);
            tvDialogMessage.setVisibility(View.VISIBLE);
        }
        ArrayList<String> items = getArguments().getStringArrayList("items");
        // setItems closes the dialog after the click.
        return new AlertDialog.Builder(getActivity())
                .setCustomTitle(titleView)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the item's index in the list given to newInstance. With no
                        // listener set, a pick only closes the dialog.
                        if (listDialogListener != null) {
                            listDialogListener.onItemSelected(which);
                        }
                    }
                })
                .create();
    }
}
