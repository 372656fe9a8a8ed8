/*
 * Sends form-encoded POSTs through one Retrofit interface whose calls return the raw body as a
 * String. Each public entry point builds a full URL from one of three sources: the context's base
 * URL, the stored company website, or a fixed vendor origin that vendorUrl can redirect by system
 * property. It then hands the URL to post, which drops null fields and enqueues the call. The
 * service for the 60-second timeout is built once and cached, and getMasters runs its call
 * synchronously instead of enqueuing.
 */
package com.fenvora.finnsys.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Posts each call form-encoded and hands the body on as a String. Replies come back on the main
 * thread.
 */
public class RestClient {

    /** When set, this origin takes the place of the vendor's fixed origin. */
    public static final String VENDOR_ORIGIN_PROPERTY = "finnsys.vendor.origin";
    /**
     * vendorUrl matches this origin by prefix; its trailing slash keeps the Retrofit base URL
     * ending in "/", which Retrofit requires.
     */
    private static final String VENDOR_ORIGIN = "https://www.vendor.example/";
    private static final int DEFAULT_TIMEOUT_SECONDS = 60;
    /**
     * Built lazily for the default timeout and reused by every call made with that timeout.
     */
    private static ApiService defaultService;

    interface ApiService {
        @FormUrlEncoded
        @POST
        Call<String> post(@Url String url, @FieldMap Map<String, Object> fields);
    }

    /**
     * Only the default timeout is cached, so any other timeout gets a new OkHttpClient and service
     * on each call.
     */
    private static ApiService getService(int timeoutSeconds) {
        if (timeoutSeconds == DEFAULT_TIMEOUT_SECONDS && defaultService != null) {
            return defaultService;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        // Retrofit runs each enqueued reply through this handler, so GenericCallBackWrapper
        // methods run on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // An absolute @Url replaces this base. The base is read only when the service is built, so
        // a later change to the origin property does not reach the cached service.
        ApiService service = new Retrofit.Builder()
                .baseUrl(vendorUrl(VENDOR_ORIGIN))
                .client(client)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(ApiService.class);
        if (timeoutSeconds == DEFAULT_TIMEOUT_SECONDS) {
            defaultService = service;
        }
        return service;
    }

    /**
     * Swaps the fixed vendor origin for the one in the system property and adds a slash if the
     * property has none. For example, an origin without a slash plus "api/x" gives that origin,
     * then "/", then "api/x". Other URLs, or an unset or empty property, pass through unchanged.
     */
    static String vendorUrl(String url) {
        String origin = System.getProperty(VENDOR_ORIGIN_PROPERTY);
        if (origin != null && !origin.isEmpty() && url.startsWith(VENDOR_ORIGIN)) {
            return (origin.endsWith("/") ? origin : origin + "/") + url.substring(VENDOR_ORIGIN.length());
        }
        return url;
    }

    // A form has no null values, so null entries are left out
    private static Map<String, Object> fields(Map<String, ?> params) {
        // Retrofit rejects null @FieldMap values, hence this filtered copy; the caller's map is
        // not changed.
        Map<String, Object> fields = new HashMap<>();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                fields.put(entry.getKey(), entry.getValue());
            }
        }
        return fields;
    }

    /**
     * The cast is unchecked: ApiService always yields Call<String>, so the callback receives a
     * Response<String> whatever T is.
     */
    private static <T> void post(int timeoutSeconds, String url, Map<String, ?> params, Callback<T> callback) {
        @SuppressWarnings("unchecked")
        Callback<String> stringCallback = (Callback<String>) callback;
        getService(timeoutSeconds).post(url, fields(params)).enqueue(stringCallback);
    }

    public static void callWrapper(String arn, GenericCallBackWrapper<String> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("arn", arn);
        post(DEFAULT_TIMEOUT_SECONDS, vendorUrl(URLConstants.WRAPPER_URL + URLConstants.GET_ARN_INFO), params, callback);
    }

    public static void callAdminService(Context context, Map<String, ?> params, GenericCallBackWrapper callback) {
        callAdminService(context, DEFAULT_TIMEOUT_SECONDS, params, callback);
    }

    public static void callAdminService(Context context, int timeoutSeconds, Map<String, ?> params, GenericCallBackWrapper callback) {
        post(timeoutSeconds, URLConstants.getBaseUrl(context) + URLConstants.ADMIN_SERVICE_URL, params, callback);
    }

    public static void callService(Context context, Map<String, ?> params, GenericCallBackWrapper callback) {
        post(DEFAULT_TIMEOUT_SECONDS, URLConstants.getBaseUrl(context) + URLConstants.SERVICE_URL, params, callback);
    }

    public static void callLogin(Context context, Map<String, ?> params, GenericCallBackWrapper callback) {
        post(DEFAULT_TIMEOUT_SECONDS, URLConstants.getBaseUrl(context) + URLConstants.LOGIN_URL, params, callback);
    }

    public static void callFinnsysParent(String path, Map<String, ?> params, GenericCallBackWrapper callback) {
        post(DEFAULT_TIMEOUT_SECONDS, vendorUrl(URLConstants.FINNSYS_PARENT_URL + path), params, callback);
    }

    /**
     * fromCallable defers the request until subscription and runs execute() on the subscribing
     * thread, so the main-thread executor plays no part. The Observable emits the body text.
     */
    public static Observable<String> getMasters(final int type) {
        final Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        return Observable.fromCallable(() -> getService(DEFAULT_TIMEOUT_SECONDS)
                .post(vendorUrl(URLConstants.FINNSYS_PARENT_URL + URLConstants.GET_MASTERS), params)
                .execute().body());
    }

    /**
     * The base URL comes from the callback's context, so the callback must have been built with
     * one.
     */
    public static void getAdminMasters(String masterType, String assetType, GenericCallBackWrapper callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", masterType);
        params.put("asset_type", assetType);
        post(DEFAULT_TIMEOUT_SECONDS, URLConstants.getBaseUrl(callback.getContext()) + URLConstants.API_MASTER, params, callback);
    }

    /**
     * The URL is built on the COMPANY_WEBSITE session value rather than the context base URL, and
     * it does not go through vendorUrl.
     */
    public static void getPDFDownloadLink(Context context, Map<String, ?> params, GenericCallBackWrapper callback) {
        post(DEFAULT_TIMEOUT_SECONDS, SessionUtil.getValueForKey(context, "COMPANY_WEBSITE") + URLConstants.EXPORT_TO_PDF, params, callback);
    }
}
