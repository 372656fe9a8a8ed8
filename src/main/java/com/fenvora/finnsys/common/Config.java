/*
 * Holds app-wide flags and defaults as non-final static fields that can be reassigned at runtime.
 */
package com.fenvora.finnsys.common;

import android.content.Context;

public class Config {
    public static boolean IS_ADMIN = false;
    public static boolean IS_CUSTOM_WITH_COMMON_UI = false;
    public static boolean IS_COMMON = true;
    public static String CUSTOM_ARN = "111";
    public static int MY_INVESTMENT_SECTION_COUNT = 4;
    public static int NO_OF_TUTORIAL_PAGES = 4;
    public static String SESSION_PREFERENCE_NAME = "finnsys_session_pref";

    /**
     * With IS_COMMON true, as initialised here, returns the value stored under the arn preference
     * key; otherwise returns CUSTOM_ARN.
     */
    public static String getArn(Context context) {
        String arn = "";
        if (IS_COMMON) {
            arn = SessionUtil.getValueForKey(context, AppConstants.PrefKeys.ARN);
        } else {
            arn = CUSTOM_ARN;
        }
        return arn;
    }
}
