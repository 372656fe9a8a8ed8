/*
 * Base for the investor list screens. init() sets the subclass's title, attaches RowAdapter to the
 * RecyclerView and calls fetchResults(), which posts the stored credentials, the subclass's svc
 * and either invid or group_id. On code 1 the reply's results array replaces the results field and
 * the adapter redraws; any other code puts msg in tvNoData. RowAdapter reads results by position
 * and hands each object to the subclass's bindRow. The loading bar is hidden on every path,
 * including offline.
 */
package com.fenvora.finnsys.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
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

/**
 * A list of the current investor's data from one master service call: the "results" of a code-1
 * reply as rows, otherwise the reply's "msg". Subclasses give the svc, the title and one row.
 */
public abstract class InvestorListActivity extends BaseActivity {

    /**
     * Starts empty, so getItemCount() returns 0 and the list shows nothing until a code-1 reply
     * replaces it.
     */
    private JSONArray results = new JSONArray();
    private RowAdapter rowAdapter;

    protected abstract String getService();

    protected abstract String getScreenTitle();

    /**
     * Called once for each row that is a JSON object; it should set both views, because
     * RecyclerView reuses holders and a view left unset keeps the text of an earlier row.
     */
    protected abstract void bindRow(JSONObject row, TextView tvTitle, TextView tvDetail);

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_investor_list;
    }

    @Override
    public void init() {
        // init() runs from BaseActivity.onCreate, so getScreenTitle and getService can only use
        // what exists at that point.
        setTitle(getScreenTitle());
        RecyclerView rvInvestorList = findViewById(R.id.rvInvestorList);
        rvInvestorList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is attached before the fetch so that notifyDataSetChanged in the callback
        // has a list to redraw.
        rowAdapter = new RowAdapter();
        rvInvestorList.setAdapter(rowAdapter);

        fetchResults();
    }

    private void fetchResults() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("log", SessionUtil.getValueForKey(this, "username"));
            requestBody.put("pwd", SessionUtil.getValueForKey(this, "password"));
            requestBody.put("svc", getService());
            // The individual view asks for one investor by invid; otherwise group_id from the
            // session asks for the whole group.
            if (Utility.isIndividualPorfolioView(this)) {
                requestBody.put("invid", Utility.getCurrentInvestorId(this));
            } else {
                requestBody.put("group_id", SessionUtil.getValueForKey(this, "groupId"));
            }
            RestClient.callService(this, requestBody, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    findViewById(R.id.pbLoading).setVisibility(View.GONE);
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            if (jsonObject.getInt("code") == 1) {
                                // The field is replaced, not appended to, and notifyDataSetChanged
                                // redraws every row; a reply with no "results" array throws into
                                // the catch and leaves the old rows.
                                results = jsonObject.getJSONArray("results");
                                rowAdapter.notifyDataSetChanged();
                            } else {
                                // The no-data text is the server's msg and is shown only when code
                                // is not 1.
                                TextView tvNoData = findViewById(R.id.tvNoData);
                                tvNoData.setText(jsonObject.optString("msg"));
                                tvNoData.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON hides the loading bar and shows nothing
                            // else: no rows, no message.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    findViewById(R.id.pbLoading).setVisibility(View.GONE);
                    Toast.makeText(InvestorListActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResponseError() {
                    // Hides only the loading bar; this callback shows no message.
                    findViewById(R.id.pbLoading).setVisibility(View.GONE);
                }
            }));
        } else {
            // Hidden here as well, because no callback will run to hide it when no request is
            // made.
            findViewById(R.id.pbLoading).setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Not static, so it reads the outer results field and calls the subclass's bindRow directly.
     */
    private class RowAdapter extends RecyclerView.Adapter<RowAdapter.RowViewHolder> {

        @Override
        public int getItemCount() {
            return results.length();
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_investor_row, viewGroup, false);
            return new RowViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RowViewHolder holder, int i) {
            // optJSONObject returns null for an entry that is not an object; that row is skipped
            // and keeps whatever its holder last showed.
            JSONObject row = results.optJSONObject(i);
            if (row != null) {
                bindRow(row, holder.tvTitle, holder.tvDetail);
            }
        }

        private class RowViewHolder extends RecyclerView.ViewHolder {
            private TextView tvTitle;
            private TextView tvDetail;

            private RowViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvRowTitle);
                tvDetail = itemView.findViewById(R.id.tvRowDetail);
            }
        }
    }
}
