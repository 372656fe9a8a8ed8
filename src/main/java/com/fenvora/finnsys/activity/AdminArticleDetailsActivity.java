/*
 * Shows one admin article, taken from the "current_article" intent extra, in a WebView, with a
 * list of other articles from "all_articles" that share its catg_id. Buttons lead to scheme
 * details, a recommended scheme list or a scheme search, send a push notification or broadcast
 * email, and a switch toggles the article's broadcast state through the admin service.
 * populateData fills schemeId and categoryId from the current article, so init calls it before
 * building the header that depends on them. Tapping a related article replaces currentArticle and
 * reruns populateData, and the click handlers read the field when clicked, so they act on
 * whichever article is on screen. The session keys "is_broadcast_flow_finished" and "scheme_name"
 * carry the outcome of AdminSearchActivity back into onResume.
 */
package com.fenvora.finnsys.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AdminArticleDetailsActivity extends AppCompatActivity {

    private TextView tvHeader;
    private RecyclerView rvRelatedArticles;

    /**
     * The article currently displayed; it stays null only if the intent extra fails to parse, and
     * a related-article tap replaces it.
     */
    private JSONObject currentArticle;
    /**
     * relatedArticles is rebuilt on every populateData call, while allArticles is set only when
     * the "all_articles" extra is present.
     */
    private JSONArray relatedArticles, allArticles;

    private WebView webView;

    /**
     * Both start empty and are overwritten by populateData from "scheme_id" and "catg_id"; an
     * empty value sends the proceed button and header into their fallback branches.
     */
    private String schemeId = "", categoryId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_article_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Article");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(
                ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow behaves exactly like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters here: the extras are parsed before populateData runs, and populateData runs
     * before the header switch because that switch reads categoryId.
     */
    private void init() {

        rvRelatedArticles = findViewById(R.id.rvRelatedArticles);
        rvRelatedArticles.setLayoutManager(new LinearLayoutManager(this));

        try {
            currentArticle = new JSONObject(getIntent().getStringExtra("current_article"));
            if (getIntent().hasExtra("all_articles")) {
                allArticles = new JSONArray(getIntent().getStringExtra("all_articles"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        findViewById(com.fenvora.finnboard.R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Branch priority is scheme name first, then category id, then a plain scheme
                // search; the scheme name is read fresh from currentArticle on every click.
                if (!TextUtils.isEmpty(currentArticle.optString("scheme_name"))) {
                    getSchemeDetails();
                } else if (!TextUtils.isEmpty(categoryId)) {
                    showAvailableSchemes(categoryId);
                } else {

                    // The finished flag is reset before the search opens so onResume does not show
                    // a scheme name left over from an earlier search.
                    SessionUtil.saveValueForKey(AdminArticleDetailsActivity.this, "is_broadcast_flow_finished", "0");

                    Intent intent = new Intent(AdminArticleDetailsActivity.this, AdminSearchActivity.class);
                    intent.putExtra("is_broadcast_flow", "1");
                    intent.putExtra("post_id", currentArticle.optString("post_id"));
                    startActivity(intent);
                }
            }
        });


        findViewById(R.id.rlSendNotification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AdminArticleDetailsActivity.this, SendNotificationActivity.class);
                // schemeId may be empty when the article has no scheme attached; the other extras
                // default to empty strings as well.
                intent.putExtra("scheme_id", schemeId);
                intent.putExtra("post_id", currentArticle.optString("post_id", ""));
                intent.putExtra("title", currentArticle.optString("title", ""));
                intent.putExtra("notif_txt", currentArticle.optString("notif_txt", ""));
                startActivity(intent);

            }
        });

        findViewById(R.id.rlSendEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The email goes to every recipient at once, so the request is sent only after the
                // admin confirms.
                AlertDialog.Builder builder = new AlertDialog.Builder(AdminArticleDetailsActivity.this);
                builder.setMessage("Are you sure you want to send email to all?")
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                sendEmail();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        populateData();

        tvHeader = findViewById(R.id.tvHeader);

        if (!TextUtils.isEmpty(currentArticle.optString("scheme_name"))) {
            tvHeader.setText(currentArticle.optString("scheme_name"));
        } else if (!TextUtils.isEmpty(categoryId)) {
            // Category ids "1" to "6" map to fixed header labels; any other id leaves the header
            // text as it was in the layout.
            switch (categoryId) {
                case "1":
                    tvHeader.setText("BETTER THAN SAVINGS ACCOUNT");
                    break;
                case "2":
                    tvHeader.setText("BETTER THAN BANK FD'S");
                    break;
                case "3":
                    tvHeader.setText("FOR TAX SAVINGS");
                    break;
                case "4":
                    tvHeader.setText("FOR LONG TERM WEALTH");
                    break;
                case "5":
                    tvHeader.setText("FOR MONTHLY INCOME");
                    break;
                case "6":
                    tvHeader.setText("FOR AGGRESSIVE GROWTH");
                    break;
            }
        } else {
            tvHeader.setText("CHOOSE SCHEME LIST");
        }
        // With a scheme name the header reopens the scheme search in broadcast mode, with only a
        // category it opens that category's recommended list, and otherwise a tap does nothing.
        findViewById(R.id.cvHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(currentArticle.optString("scheme_name"))) {

                    SessionUtil.saveValueForKey(AdminArticleDetailsActivity.this, "is_broadcast_flow_finished", "0");

                    Intent intent = new Intent(AdminArticleDetailsActivity.this, AdminSearchActivity.class);
                    intent.putExtra("is_broadcast_flow", "1");
                    intent.putExtra("post_id", currentArticle.optString("post_id"));
                    startActivity(intent);
                } else if (!TextUtils.isEmpty(categoryId)) {
                    Intent intent = new Intent(AdminArticleDetailsActivity.this,
                            RecommendedFundSchemeListActivity.class);
                    intent.putExtra("category_id", categoryId);
                    startActivity(intent);
                }
            }
        });

        Switch swtBroadcast = findViewById(com.fenvora.finnboard.R.id.switchBroadcast);

        // The listener is detached while the initial state is set, so restoring the saved state
        // does not fire a toggle request; it is attached again afterwards.
        swtBroadcast.setOnCheckedChangeListener(null);

        // Any non-zero TOGGLE_STAT counts as on, and a missing key counts as 0, so the switch
        // starts off.
        if (currentArticle.optInt("TOGGLE_STAT", 0) != 0) {
            swtBroadcast.setChecked(true);
        } else {
            swtBroadcast.setChecked(false);
        }

        swtBroadcast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // When premium is not enabled the switch still moves on screen but no request is
                // sent.
                if (Utility.isPremiumEnabled(AdminArticleDetailsActivity.this)) {
                    if (isChecked) {
                        toggleNewsAndArticles(currentArticle.optString("post_id"), "1");
                    } else {
                        toggleNewsAndArticles(currentArticle.optString("post_id"), "0");
                    }
                }

            }
        });
    }

    /**
     * Posts the "togglenewsarticles" service call with the admin credentials stored in the session
     * and the new state as "1" or "0". The reply body is not read; the callbacks only close the
     * progress dialog, adding a toast on network failure.
     */
    private void toggleNewsAndArticles(String postId, String tStat) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> inputMap = new HashMap<>();
            inputMap.put("log", SessionUtil.getValueForKey(AdminArticleDetailsActivity.this, "admin_username"));
            inputMap.put("pwd", SessionUtil.getValueForKey(AdminArticleDetailsActivity.this, "admin_password"));
            inputMap.put("svc", "togglenewsarticles");
            inputMap.put("post_id", postId);
            inputMap.put("toggle_stat", tStat);

            Utility.showProgressDialog(this);
            RestClient.callAdminService(AdminArticleDetailsActivity.this, inputMap, new GenericCallBackWrapper<String>(
                    AdminArticleDetailsActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(AdminArticleDetailsActivity.this, getString(R.string.generic_error),
                            Toast.LENGTH_LONG).show();
                }
            }));

        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sends the "broadcastarticle" service call with brdcst_typ "E" for the current post. A
     * confirmation dialog appears only when the reply's code is 1; any other code, or a body that
     * is not JSON, shows nothing beyond closing the progress dialog.
     */
    private void sendEmail() {
        if (NetworkUtil.isConnectedToInternet(this)) {

            Map<String, Object> inputMap = new HashMap<>();
            inputMap.put("log", SessionUtil.getValueForKey(AdminArticleDetailsActivity.this, "admin_username"));
            inputMap.put("pwd", SessionUtil.getValueForKey(AdminArticleDetailsActivity.this, "admin_password"));
            inputMap.put("svc", "broadcastarticle");
            inputMap.put("post_id", currentArticle.optString("post_id"));
            inputMap.put("brdcst_typ", "E");

            Utility.showProgressDialog(this);
            RestClient.callAdminService(AdminArticleDetailsActivity.this, inputMap, new GenericCallBackWrapper<String>(
                    AdminArticleDetailsActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();

                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            int code = jsonObject.getInt("code");
                            if (code == 1) {
                                DialogUtil.showDialog(AdminArticleDetailsActivity.this, "", "Email Sent Successfully");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(AdminArticleDetailsActivity.this, getString(R.string.generic_error),
                            Toast.LENGTH_LONG).show();
                }
            }));

        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the attached scheme through master.scheme.php using schemeId and the session's
     * GWNAME. On code 0 the first result row is copied into the extras of SchemeDetailActivity; an
     * empty result shows the generic error.
     */
    private void getSchemeDetails() {

        if (NetworkUtil.isConnectedToInternet(this)) {

            Map<String, Object> inputMap = new HashMap<>();
            inputMap.put("sid", schemeId);
            inputMap.put("gwname", SessionUtil.getValueForKey(this, "GWNAME"));

            Utility.showProgressDialog(this);
            RestClient.callFinnsysParent("master.scheme.php", inputMap, new GenericCallBackWrapper<>(
                    AdminArticleDetailsActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        try {
                            String jsonString = response.body().toString();
                            JSONObject schemeDetails = new JSONObject(jsonString);
                            int code = schemeDetails.getInt("code");
                            // A non-zero code closes the dialog without any message or navigation.
                            if (code == 0) {

                                JSONArray schemeResults = schemeDetails.getJSONArray("result");
                                if (schemeResults.length() > 0) {

                                    JSONObject obj = schemeResults.getJSONObject(0);

                                    Intent intent = new Intent(AdminArticleDetailsActivity.this,
                                            SchemeDetailActivity.class);
                                    intent.putExtra("schemeName", obj.optString("SCHEME_NAME"));
                                    intent.putExtra("amcId", obj.optString("AMC_ID"));
                                    intent.putExtra("assetType", obj.optString("ASSET_TYPE"));
                                    intent.putExtra("schemeType", obj.optString("SCHEME_TYPE"));

                                    // "change" is added only when the field is not JSON null, so
                                    // the detail screen can tell a missing change apart from an
                                    // empty one.
                                    if (!obj.isNull("CHANGE")) {
                                        intent.putExtra("change", obj.optString("CHANGE"));
                                    }
                                    intent.putExtra("nav", obj.optString("NAV"));
                                    intent.putExtra("navDate", obj.optString("NAV_DATE"));
                                    intent.putExtra("riskName", obj.optString("RISK_NAME"));
                                    intent.putExtra("sid", schemeId);

                                    startActivity(intent);
                                } else {
                                    Toast.makeText(AdminArticleDetailsActivity.this, getString(R.string.generic_error),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

                // Unlike the other requests on this screen, an error or failure here closes the
                // article screen itself.
                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                    finish();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(AdminArticleDetailsActivity.this, getString(R.string.generic_error),
                            Toast.LENGTH_LONG).show();
                    finish();
                }
            }));
        } else {
            Utility.dismissProgressDialog();
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Reads the cached "recommended_funds" array from the session and, for each entry whose
     * catg_id equals catId ignoring case, opens AdminSearchResultsActivity with that entry's
     * schemelist. Nothing opens when the cache key is missing, when the entry has no schemelist,
     * or when the session has no risk_id; if two entries match, two screens open.
     */
    private void showAvailableSchemes(String catId) {

        if (SessionUtil.hasKey(this, "recommended_funds")) {
            try {
                JSONArray catgJsonArray = new JSONArray(SessionUtil.getValueForKey(this, "recommended_funds"));
                for (int i = 0; i < catgJsonArray.length(); i++) {
                    JSONObject obj = catgJsonArray.getJSONObject(i);
                    if (obj.optString("catg_id").equalsIgnoreCase(catId)) {
                        JSONArray schemeList = obj.optJSONArray("schemelist");
                        if (schemeList != null && !TextUtils.isEmpty(SessionUtil.getValueForKey(this, "risk_id"))) {
                            Intent intent = new Intent(this, AdminSearchResultsActivity.class);
                            intent.putExtra("scheme_ids", schemeList.toString());
                            startActivity(intent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Rebuilds everything derived from currentArticle: scheme and category ids, title, WebView
     * content and the related list. It does nothing when currentArticle is null.
     */
    private void populateData() {

        if (currentArticle != null) {
            schemeId = currentArticle.optString("scheme_id", "");
            categoryId = currentArticle.optString("catg_id", "");
            // Post types 1 to 4 set the title; any other value keeps the current title, which
            // starts as "Article".
            switch (currentArticle.optInt("post_type_id")) {
                case 1:
                    setTitle("Article");
                    break;
                case 2:
                    setTitle("News");
                    break;
                case 3:
                    setTitle("Tips");
                    break;
                case 4:
                    setTitle("Announcement");
                    break;
            }
            webView = findViewById(R.id.webView);
            Utility.showProgressDialog(this);

            // 16 dp is converted to pixels for this device and used as the WebView's default font
            // size.
            final int pixel_size = Utility.dp2px(this, 16);
            webView.getSettings().setDefaultFontSize(pixel_size);

            // The HTML comes from the article's "html" field with an empty base URL; the progress
            // dialog shown above is closed when the page finishes loading.
            webView.loadDataWithBaseURL("", currentArticle.optString("html"), "text/html", "UTF-8", "");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    Utility.dismissProgressDialog();
                }
            });

            relatedArticles = new JSONArray();

            // An article counts as related when its catg_id is non-empty, equals the current one
            // ignoring case, and its post_id differs. For example, with current catg_id "3" and
            // post_id "10", {"3","11"} is kept, while {"3","10"} and {"","12"} are skipped.
            if (allArticles != null) {
                for (int i = 0; i < allArticles.length(); i++) {
                    JSONObject jsonObject = allArticles.optJSONObject(i);
                    if (jsonObject != null) {
                        if (!TextUtils.isEmpty(jsonObject.optString("catg_id"))) {
                            if (jsonObject.optString("catg_id").equalsIgnoreCase(currentArticle.optString("catg_id")) && !jsonObject.optString("post_id").equalsIgnoreCase(currentArticle.optString("post_id"))) {
                                relatedArticles.put(jsonObject);
                            }
                        }
                    }
                }
            }
            // A new adapter is set on every call so the list reflects the freshly built
            // relatedArticles.
            rvRelatedArticles.setAdapter(new RelatedArticlesAdapter());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the search flow has written "1" to the finished flag, the header shows the scheme
        // name it saved; tvHeader is already set because init runs in onCreate.
        if ("1".equals(SessionUtil.getValueForKey(AdminArticleDetailsActivity.this,
                "is_broadcast_flow_finished"))) {
            tvHeader.setText(SessionUtil.getValueForKey(this, "scheme_name"));
        }
    }

    /**
     * Binds the outer relatedArticles array directly, so its item count follows whatever
     * populateData last built.
     */
    private class RelatedArticlesAdapter extends RecyclerView.Adapter<RelatedArticlesAdapter.RelatedArticleViewHolder> {

        @Override
        public int getItemCount() {
            if (relatedArticles != null) {
                return relatedArticles.length();
            }
            return 0;
        }

        @Override
        public RelatedArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            // The common and custom-with-common-UI builds share item_related_article; any other
            // build uses custom_item_related_article.
            if (Config.IS_COMMON) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_related_article, parent, false);
            } else if (Config.IS_CUSTOM_WITH_COMMON_UI) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_related_article, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_related_article, parent, false);
            }

            return new RelatedArticleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RelatedArticleViewHolder holder, int position) {
            try {
                final JSONObject jsonObject = relatedArticles.getJSONObject(position);

                holder.tvTitle.setText(jsonObject.optString("title"));

                // The thumbnail is Base64 image data; if it does not decode to a bitmap the image
                // view is left untouched, and a decode exception is caught below.
                if (!TextUtils.isEmpty(jsonObject.optString("thumbnail"))) {
                    byte[] decodedString = Base64.decode(jsonObject.optString("thumbnail"), Base64.DEFAULT);
                    Bitmap decodedImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    if (decodedImage != null) {
                        holder.imgNews.setImageBitmap(decodedImage);
                    }
                }

                // Tapping swaps in this article and reruns populateData, which reloads the page,
                // recomputes the related list and replaces this adapter.
                holder.cvRelatedArticle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentArticle = jsonObject;
                        populateData();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Holds the views of one row so binding does not repeat the view lookups.
         */
        public class RelatedArticleViewHolder extends RecyclerView.ViewHolder {

            private ImageView imgNews;
            private TextView tvTitle;
            private CardView cvRelatedArticle;

            public RelatedArticleViewHolder(View itemView) {
                super(itemView);
                imgNews = itemView.findViewById(com.fenvora.finnboard.R.id.imgNews);
                tvTitle = itemView.findViewById(com.fenvora.finnboard.R.id.tvTitle);
                cvRelatedArticle = itemView.findViewById(R.id.cvRelatedArticle);
            }
        }
    }
}
