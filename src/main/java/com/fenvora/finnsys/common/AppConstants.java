/*
 * Holds the app's shared string keys and integer codes as compile-time constants, grouped into
 * nested classes: preference keys, intent extra names, fragment tags, identifiers for the user and
 * admin home screens, plus a PAN format regex and two sets of integer codes. The nested classes
 * are declared as inner (non-static) classes, but their members are static final constants. They
 * are therefore read as, for example, AppConstants.PrefKeys.ARN, without creating any instance. No
 * state or logic lives here. Within PrefKeys every value is distinct, and the same holds within
 * IntentParams, so no two constants in one group name the same entry.
 */
package com.fenvora.finnsys.common;

/**
 * Nothing in the class needs an instance; every member is a static constant or a nested class of
 * constants.
 */
public class AppConstants {

    /**
     * Preferences related
     */
    public class PrefKeys {
        /**
         * Each value is the literal key used for a stored entry. Renaming a constant is harmless,
         * but if its string changes, a value saved under the old string is no longer found through
         * this constant.
         */
        public static final String PAN_NUMBER = "pan";
        public static final String MOBILE_NUMBER = "mobile";
        public static final String USER_NAME = "username";
        public static final String PASSWORD = "password";
        public static final String FIREBASE_TOKEN = "firebase_token";
        public static final String AUTHORIZATION_TOKEN = "authorization_token";
        public static final String LOGIN_MPIN = "login_mpin";
        public static final String ADMIN_USERNAME = "admin_username";
        public static final String ADMIN_PASSWORD = "admin_password";
        public static final String XIRR = "xirr";
        public static final String CURRENT_VALUE = "current_value";
        public static final String SCHEME_NAME = "scheme_name";
        public static final String EVENT_LIST = "event_list";
        public static final String RISK_ID = "risk_id";
        public static final String RISK_NAME = "risk_name";
        /**
         * Keys are case-sensitive and mixed in style: these three are camelCase while most are
         * snake_case, so each must be used exactly as written.
         */
        public static final String INVESTOR_ID = "investorId";
        public static final String INVESTOR_NAME = "investorName";
        public static final String INVESTOR_EMAIL = "investorEmail";
        public static final String ADVISOR_NAME = "advisor_name";
        public static final String ADVISOR_EMAIL = "advisor_email";
        public static final String ADVISOR_MOBILE = "advisor_mobile";
        public static final String ADVISOR_WEBSITE = "advisor_website";
        public static final String ADVISOR_ADDRESS = "advisor_address";
        public static final String PLAN_DETAILS = "plan_details";
        public static final String LEAD_ID_READ_LIST = "lead_id_read_list";
        public static final String IS_ACCOUNT_ADDED = "is_account_added";
        public static final String CURRENT_SELECTED_USER = "current_selected_user";
        public static final String IS_VIDEO_KYC_APPLICABLE = "is_video_kyc_applicable";
        /**
         * The stored key is kyc_stat, which differs from the constant's name, so lookups should go
         * through the constant rather than a retyped string.
         */
        public static final String KYC_STATUS = "kyc_stat";
        public static final String FUND_CONNECT_URL = "fund_connect_url";
        public static final String RECOMMENDED_FUNDS = "recommended_funds";
        /**
         * IntentParams.AGENT_ID holds the same string, agent_id.
         */
        public static final String AGENT_ID = "agent_id";
        public static final String ALLOW_SELL = "allow_sell";
        public static final String ALLOW_SWITCH = "allow_switch";
        public static final String ACTUAL_ARN= "actual_arn";
        public static final String AUTH_LEVEL= "auth_level";
        public static final String ON_BOARDING_COMPLETED= "on_boarding_completed";
        public static final String SIGNATURE_IMAGE = "signature_image";
        public static final String BACK_PRESSED_FROM_RESULTS = "back_pressed_from_results";
        /**
         * Unlike its neighbours, this value is upper case, matching the constant's name.
         */
        public static final String FROM_DEEP_LINK = "FROM_DEEP_LINK";
        public static final String SIGNZY_MERCHANT_ID = "merchantId";
        public static final String HAS_APP = "has_app";
        public static final String HAS_ANDROID_APP = "has_android_app";
        public static final String HAS_IOS_APP = "has_ios_app";
        public static final String ANDROID_APP_NAME = "android_app_name";
        public static final String IOS_APP_NAME = "ios_app_name";
        public static final String APP_URL_IOS = "app_url_ios";
        public static final String APP_URL_AND = "app_url_and";
        public static final String IS_BROADCAST_FLOW_FINISHED = "is_broadcast_flow_finished";
        public static final String GAMEZOP_ENABLED = "gamezop_enabled";
        public static final String GAMEZOP_URL = "gamezop_url";
        public static final String ADMIN_BASIC = "admin_basic";
        public static final String ADMIN_PRO = "admin_pro";
        /**
         * Config.getArn reads this key when Config.IS_COMMON is true.
         */
        public static final String ARN = "arn";
        public static final String EUIN = "euin";
        public static final String SELECTED_INVESTOR_COLOR = "selected_investor_color";
    }

    /**
     * Names of extras passed with intents; the side that puts an extra and the side that reads it
     * must use the same constant.
     */
    public class IntentParams {
        public static final String SCHEME_IDS = "scheme_ids";
        public static final String WEB_VIEW_HTML = "web_view_html";
        public static final String WEB_VIEW_URL = "web_view_url";
        public static final String TILL_DATE = "till_date";
        public static final String FROM_DATE = "from_date";
        public static final String TITLE = "title";
        public static final String AGENT_ID = "agent_id";
        public static final String AGENT_TYPE = "agent_type";
        public static final String INVEST_IN_NFO = "invest_in_nfo";
        public static final String ASSET_ALLOCATION = "asset_allocation";
        public static final String IS_QUERY_SUBMITTED = "is_query_submitted";
        public static final String GOAL = "goal";
        public static final String HIDE_BACK_BUTTON = "hide_back_button";
        public static final String IS_BROADCAST_FLOW = "is_broadcast_flow";
        public static final String IS_FORCE_UPDATE = "is_force_update";
        public static final String RECOMMENDATION_TYPE = "recommendation_type";
        public static final String SHOW_GOAL_LIST = "show_goal_list";
        public static final String LEAD_DETAILS = "lead_details";
        public static final String HOME_SELECTED_SCREEN = "home_selected_screen";
        public static final String GOAL_ID = "goal_id";
        public static final String ALL_ARTICLES = "all_articles";
        public static final String CURRENT_ARTICLE = "current_article";
        public static final String RECOMMENDATION_CATEGORY_SELECTED = "recommendation_category_selected";
        /**
         * The value is camelCase, unlike most extras in this group, and must match exactly.
         */
        public static final String IS_VIDEO_KYC_CLICKED = "isVideoKYCClicked";
        public static final String INV_ID = "inv_id";
        public static final String SELECTED_DATE = "selected_date";
        public static final String GOAL_TYPE = "goalType";
        public static final String DOWNLOAD_LINK = "download_link";
        public static final String USER_ID = "userId";
        public static final String ALERT_NAME = "alert_name";
        public static final String ALERT_DATE = "alert_date";
        public static final String ALERT_ID = "alert_id";
        public static final String POST_ID = "post_id";
        public static final String NOTIF_TEXT = "notif_txt";
        public static final String ID = "id";
        public static final String CATEGORY_ID = "category_id";
        public static final String CALCULATOR_TYPE = "calculator_type";
        public static final String NETWORK_DETAILS = "network_details";
        public static final String AUTH_TYPE = "auth_type";
        public static final String SINGE_USER_PRESENT = "single_user_present";
        public static final String IS_GIFT_FLOW = "is_gift_flow";
        public static final String IS_LOGIN_FLOW = "is_login_flow";
        public static final String CURRENT_SELECTED_SCHEMES = "current_selected_schemes";
        public static final String JOINT_NAMES = "joint_names";
        public static final String SALES_MOBILIZATION_REPORT = "sales_mobilization_report";
        public static final String SCHEME_ID = "scheme_id";
        public static final String VIEW_REDEEMED = "view_redeemed";
        /**
         * Holds the same string as the top-level AppConstants.CONTAINED_FRAGMENT, so either
         * constant names the same extra.
         */
        public static final String CONTAINED_FRAGMENT = "contained_fragment";
        public static final String ACTIVITY_TITLE = "activity_title";
    }

    /**
     * Tags naming screens a host can show. AdminBottomMenuUtils passes FRAGMENT_REPORTS,
     * FRAGMENT_DASHBOARD, FRAGMENT_CLIENTS, FRAGMENT_BROADCAST and FRAGMENT_MORE to
     * AdminHomeActivity.setFragment, one per bottom tab.
     */
    public class Fragment {
        public static final String FRAGMENT_INVEST = "fragment_invest";
        public static final String FRAGMENT_GOALS = "fragment_goals";
        public static final String FRAGMENT_ACCOUNT = "fragment_account";
        public static final String FRAGMENT_LEARN = "fragment_learn";
        public static final String FRAGMENT_DASHBOARD = "fragment_dashboard";
        public static final String FRAGMENT_REPORTS = "fragment_reports";
        public static final String FRAGMENT_CLIENTS = "fragment_clients";
        public static final String FRAGMENT_BROADCAST = "fragment_broadcast";
        public static final String FRAGMENT_MORE = "fragment_more";
        public static final String FRAGMENT_AUM_REPORTS = "fragment_aum_reports";
        public static final String FRAGMENT_MY_PLAN = "fragment_my_plan";
        public static final String FRAGMENT_SIP_STP_REPORT = "fragment_sip_stp_report";
        public static final String FRAGMENT_CLIENT_REPORT = "fragment_client_report";
        public static final String FRAGMENT_NETWORK_HEIRARCHY = "fragment_network_heirarchy";
        public static final String FRAGMENT_SALES_MOBILIZATION_REPORT = "fragment_sales_mobilization_report";
        public static final String FRAGMENT_RISK_PROFILE_CALCULATOR = "fragment_risk_profile_calculator";
        public static final String FRAGMENT_RECOMMENDED_FUNDS = "fragment_recommended_funds";
        public static final String FRAGMENT_ADMIN_PROFILE = "fragment_admin_profile";
    }

    /**
     * Five identifiers whose values carry a home_ prefix instead of the fragment_ prefix, so they
     * never equal the Fragment tags above.
     */
    public class HomeScreens {
        public static final String HOME_INVEST = "home_invest";
        public static final String HOME_GOALS = "home_goals";
        public static final String HOME_ACCOUNT = "home_account";
        public static final String HOME_LEARN = "home_learn";
        public static final String HOME_DASHBOARD = "home_dashboard";
    }

    /**
     * Five identifiers that match by name the five BottomTabType tabs of the admin bottom menu.
     */
    public class AdminHomeScreens {
        public static final String ADMIN_HOME_REPORTS = "admin_home_reports";
        public static final String ADMIN_HOME_DASHBOARD = "admin_home_dashboard";
        public static final String ADMIN_HOME_CLIENTS = "admin_home_clients";
        public static final String ADMIN_HOME_BROADCAST = "admin_home_broadcast";
        public static final String ADMIN_HOME_MORE = "admin_home_more";
    }

    /**
     * Anchored regex: exactly five uppercase letters A to Z, then four digits, then one uppercase
     * letter, ten characters in all. Example: ABCDE1234F matches, abcde1234f fails on case, and
     * ABCDE1234 fails for lacking the final letter.
     */
    public static final String PAN_PATTERN = "^[A-Z]{5}[0-9]{4}[A-Z]{1}$";

    /**
     * Distinct codes 12 to 17, none of which overlap the Action_ codes 100 to 103 below, so a
     * handler given a code from either set can tell which constant it was.
     */
    public static final int Request_Receive_SMS = 12;
    public static final int Request_Read_External_Storage = 13;
    public static final int Request_Write_External_Storage = 14;
    public static final int Request_Camera = 15;
    public static final int Request_Contacts = 16;
    public static final int Request_Call = 17;

    /**
     * Consecutive codes 100 to 103, kept clear of the 12 to 17 range above.
     */
    public static final int Action_Camera = 100;
    public static final int Action_Gallery = 101;
    public static final int Action_Crop = 102;
    public static final int Action_Contacts = 103;

    /**
     * Same value as IntentParams.CONTAINED_FRAGMENT.
     */
    public static final String CONTAINED_FRAGMENT = "contained_fragment";
}
