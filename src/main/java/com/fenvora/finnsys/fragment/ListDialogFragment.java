package com.fenvora.finnsys.fragment;

import android.app.DialogFragment;

import java.util.ArrayList;

// BOOTSTRAP PLACEHOLDER: replace with the real dialog
public class ListDialogFragment extends DialogFragment {
    public interface ListDialogListener {
        void onItemSelected(int index);
    }

    public static ListDialogFragment newInstance(String title, String message, ArrayList<String> items) {
        return new ListDialogFragment();
    }

    public void setListDialogListener(ListDialogListener listener) {
    }
}
