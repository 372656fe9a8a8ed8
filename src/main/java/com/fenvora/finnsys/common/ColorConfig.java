/*
 * Holds colour resource IDs, not colour values; resolve them, e.g. with ContextCompat.getColor.
 */
package com.fenvora.finnsys.common;

import com.fenvora.finnsys.R;

public class ColorConfig {
    public static int PRIMARY_COLOR = R.color.colorPrimary;
    public static int HOME_APP_BAR_BG_COLOR = R.color.colorPrimary;
    public static int DASHBOARD_APP_BAR_BG_COLOR = R.color.dashboard_app_bar_bg;
}
