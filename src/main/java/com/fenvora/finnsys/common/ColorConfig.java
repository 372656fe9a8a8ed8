package com.fenvora.finnsys.common;

public class ColorConfig {
    /**
     * These are static and not final, so any code may reassign them at runtime.
     */
    public static int PRIMARY_COLOR = 2131034205;
    public static int HOME_APP_BAR_BG_COLOR = 2131034205;
    public static int DASHBOARD_APP_BAR_BG_COLOR = 2131034409;
}
