/*
 * Collects the host roots, path prefixes and endpoint fragments that the app joins into request
 * URLs: legacy service pages, BSE StAR MF service paths, onboarding and KYC paths, and REST
 * actions on a shared host. Every member is a compile-time constant except getBaseUrl, which reads
 * the company website from the session, so that value must be stored before the method is called.
 * Some fragments begin with a slash and others do not, so each must be joined to a base whose
 * trailing slash matches.
 */
package com.fenvora.finnsys.common;

import android.content.Context;

/**
 * Holds only static members, so no instance state is shared between callers.
 */
public final class URLConstants {
    /**
     * Being a compile-time constant, this value is copied into every class that reads it, so
     * changing it only takes effect once those classes are recompiled too.
     */
    public static final boolean IS_BSE_LIVE = true;

    /**
     * These page names have no leading slash and are meant to follow a base that ends in a slash,
     * such as FINNSYS_PARENT_URL or the value from getBaseUrl.
     */
    public static final String LOGIN_URL = "master.login.asp";
    public static final String SERVICE_URL = "master.service.asp";
    public static final String ADMIN_SERVICE_URL = "admin.service.asp";
    public static final String FINNSYS_NAV = "finnsysnav.asp";
    public static final String GET_ARN_INFO = "getArnInfo.php";
    public static final String FINNSYS_PARENT_URL = "https://www.vendor.example/";
    public static final String WRAPPER_URL = "https://www.vendor.example/wrapper/";
    /**
     * This starts with a slash, so it fits a host root with no trailing slash; after a base ending
     * in a slash it would give a doubled slash.
     */
    public static final String EXPORT_TO_PDF = "/finnsys/app/api.pdf.php";


    /**
     * The demo host uses plain http, while the live host uses https.
     */
    public static final String BSE_DEMO_URL = "http://bsestarmfdemo.bseindia.com/";
    public static final String BSE_LIVE_URL = "https://www.bsestarmf.in/";
    /**
     * Holds the same address as BSE_LIVE_URL.
     */
    public static final String BSE_OLD_BASE_URL = "https://www.bsestarmf.in/";

    public static final String MF_UPLOAD_SERVICE = "StarMFWebService/StarMFWebService.svc/Secure";
    /**
     * Ends in a slash so that an operation name can be appended directly.
     */
    public static final String MF_UPLOAD_SERVICE_ACTION = "2016/01/IStarMFWebService/";
    public static final String MF_ORDER = "MFOrderEntry/MFOrder.svc/Secure";
    /**
     * Holds the same path as MF_UPLOAD_SERVICE.
     */
    public static final String STAR_MF_WEB_SERVICE = "StarMFWebService/StarMFWebService.svc/Secure";

    public static final String SOA = "soa";
    public static final String SCHEME_MASTER = "master.scheme.php";
    public static final String CALL_API = "callApi";
    public static final String API_MASTER = "api.master.php";

    // The base URL is built from the company website stored in the session
    public static String getBaseUrl(Context context) {
        return SessionUtil.getValueForKey(context, "COMPANY_WEBSITE") + "/finnsys/app/";
    }

    public static final String IP_API_BASE_URL = "https://ipapi.co";

    public static final String ONBOARDING_LOGIN = "onboardings/login";
    public static final String EXECUTE = "onboardings/execute";
    public static final String CONTRACT = "onboardings/contract";
    public static final String UPDATE_FORM = "onboardings/updateForm";
    /**
     * Has no trailing slash, which suits DOCUMENT_UPLOAD because that path begins with one.
     */
    public static final String SIGNZY_DOCUMENT_UPLOAD_BASE_URL = "https://persist.signzy.tech";
    public static final String CHANNEL_LOGIN = "channels/login";

    /**
     * These action names carry no slash or extension and are appended as-is to whatever base the
     * caller picks.
     */
    public static final String GOAL_MAPPING = "goalmapping";
    public static final String ADMIN_SIP_STP = "adminsipstp";
    public static final String IP_API_JSON = "/json";
    public static final String RISK_PROFILES = "riskprofiles";
    public static final String GET_NETWORK = "getnetwork";
    public static final String GET_INVESTOR_LIST = "getinvestorlist";
    public static final String GET_INVESTOR_DETAILS = "getinvestordetails";
    public static final String NEWS_AND_ARTICLES = "newsandarticles";
    public static final String MSG_TO_CLIENT = "msgtoclient";
    public static final String HOME = "home";
    public static final String GET_TRANSACTIONS = "gettxns";
    public static final String FAMILY = "family";
    public static final String UPDATE_INVESTOR = "updateinvestor";
    public static final String RISK_PROFILING_BASIC = "riskprofiling.basic";
    public static final String RISK_PROFILING_DETAILED = "riskprofiling.detail";
    public static final String PORTFOLIO = "portfolio";
    public static final String MY_INVESTMENTS = "myinvestments";
    public static final String GOAL_INVESTMENTS = "goalinvestments";
    public static final String TXN_IMPORT_STATUS = "txnimportstatus";
    public static final String TXN_AC_STATUS = "txnacstatus";
    public static final String REFER_CLIENT = "referclient";
    public static final String LOGIN = "login";
    public static final String CREATE_BSE_ACCOUNT = "account";
    public static final String KYC_STATUS = "status";
    public static final String KYC_CAPTCHA = "organs/captchax/captchas";
    public static final String DOCUMENT_UPLOAD = "/api/files/upload";
    public static final String INV_FOLIO_MASTER = "invfoliomaster";
    public static final String GET_GOAL = "getgoal";
    public static final String SET_GOAL = "setgoal";
    public static final String DELETE_GOAL = "deletegoal";
    public static final String MY_GOALS = "mygoals";
    public static final String RISK_RATING = "riskrating";
    public static final String RECOMMENDED_FUNDS = "fundrecom";
    public static final String GET_ALERTS = "getalerts";
    public static final String POST_ALERTS = "postalerts";
    public static final String SEND_EMAIL_TO_SUPPORT = "sendemailtosupport";
    public static final String PROFIT_AND_LOSS = "pandl";
    public static final String XIRR = "xirr";
    public static final String REMOVE_LEADS = "removeleads";
    public static final String GET_TXN_GW = "gettxngw";
    public static final String MASTER_NEWS_AND_ARTICLES = "master.newsandarticles";
    public static final String ADD_SCHEME_TO_NEWS = "schm.newsarticles";
    public static final String SALES_MOBILIZATION = "salesmobilisation";
    public static final String NOTIFICATIONS = "notiflist";
    public static final String BROADCAST_ARTICLE = "broadcastarticle";
    public static final String BROADCAST_NOTIFICATION = "broadcastnotification";
    public static final String MAIL_TO_ADMIN = "mailtoadmin";
    public static final String ADD_CART_LUMPSUM = "addcartlumpsum";
    public static final String ADD_CART_SIP = "addcartsip";
    public static final String ADD_CART_SWITCH = "addcartswitch";
    public static final String ADD_CART_REDEMPTION = "addcartredemption";
    public static final String DELETE_CART = "deletecart";
    public static final String GET_CART = "getcart";
    public static final String SIP_STP = "sipstp";
    public static final String UPDATE_AGENT = "updateagent";
    public static final String GET_AGENT_LIST = "getagentlist";
    public static final String AUM = "aum";
    public static final String CHANGE_RISK_PROFILE = "riskprofiling.change";
    public static final String SAVE_NSE_IIN = "savenseiin";
    public static final String SAVE_BSE_CODE = "savebsecode";
    public static final String FUND_RECOMMENDATIONS_MASTER = "master.fundrecom";
    public static final String TOGGLE_FUND_RECOMMENDATIONS = "togglerecom";
    public static final String TOGGLE_NEWS_AND_ARTICLES = "togglenewsarticles";
    public static final String GENERATE_BSE_CLIENT_CODE = "generatebseclientcode";
    public static final String MY_PURSE_FOLIO_MASTER = "mypursefoliomaster";
    /**
     * Unlike the action names above, these wallet paths begin with a slash, so they follow a host
     * root rather than a prefixed base.
     */
    public static final String GET_AVAILABLE_BALANCE = "/mypurse/getAvailableBalance";
    public static final String REDEEM_BALANCE = "/mypurse/redeem";
    public static final String BSE_URL_PREFIX = "/bse/v2/";
    public static final String NSE_URL_PREFIX = "/nse/v1/";
    public static final String KYC_URL_PREFIX = "/kyc/v1/";
    /**
     * The port is part of the root, so every base built from it below carries ":81".
     */
    public static final String FINTECH_BASE_URL = "https://api.platform.example:81";
    public static final String NSE_BASE_URL = FINTECH_BASE_URL + NSE_URL_PREFIX;
    public static final String BSE_BASE_URL = FINTECH_BASE_URL + BSE_URL_PREFIX;
    public static final String KYC_BASE_URL = FINTECH_BASE_URL + KYC_URL_PREFIX;
    /**
     * This already contains the NSE prefix, so it goes after FINTECH_BASE_URL; placed after
     * NSE_BASE_URL it would produce "/nse/v1//nse/v1/account".
     */
    public static final String CREATE_NSE_ACCOUNT = "/nse/v1/account";
    public static final String BSE_COUNTRY = "bse.country.asp";
    public static final String BSE_HOLDING_NATURE = "bse.holding.asp";
    public static final String BSE_TAX = "bse.tax.asp";
    public static final String BSE_OCCUPATION = "bse.occupation.asp";
    public static final String BSE_STATE = "bse.state.asp";
    public static final String BSE_BANK_ACCOUNT_TYPE = "bse.actype.asp";
    public static final String APP_VERSIONS = "app.versions.php";
    /**
     * Carries its own subfolder path, so it is joined to a site root rather than to a folder that
     * already contains that path.
     */
    public static final String GET_MASTERS = "mftools/json/api.master.php";
}
