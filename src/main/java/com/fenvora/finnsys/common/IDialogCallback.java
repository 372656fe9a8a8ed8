/*
 * Receives a DialogUtil dialog's button choice, as text, with its message.
 */
package com.fenvora.finnsys.common;

public interface IDialogCallback {
    void dialogResponse(String response, String message);
}
