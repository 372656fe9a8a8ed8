/*
 * One-method callback with no arguments or result.
 */
package com.fenvora.finnsys.common;

public interface IFragmentVisibleListener {
    void onFragmentVisible();
}
