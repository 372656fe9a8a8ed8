/*
 * Shows a paged list of leads from the admin service, lets the user swipe a lead away to remove it
 * on the server, and on tap makes that lead the current investor and opens the account screen.
 * getLeads appends each page to leadResults, the JSONArray that the inner adapter reads directly
 * for its count and for binding rows. The scroll listener asks for the next page when the last row
 * shows, guarded by the loading and allDataLoaded flags. A swipe sends the row's investor_id for
 * removal and drops the row only when the server answers code 1; otherwise the row is redrawn in
 * place. A tap stores the lead's fields in the session, then getFamilyDetails loads its family
 * group and starts AccountActivity.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.SwipeToDeleteCallback;
import com.fenvora.finnsys.common.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LeadsActivity extends AppCompatActivity {

	private RecyclerView rvLeads;
	private LeadsAdapter leadsAdapter;
	private ProgressBar loadMoreProgress;
	/**
	 * Rows from every page fetched so far, in server order; adapter positions index straight into
	 * it, and removeItem replaces it with a new array.
	 */
	private JSONArray leadResults;
	private LinearLayoutManager linearLayoutManager;
	/**
	 * Next page to request, starting at 1; it advances only after a page returns rows, so a failed
	 * or empty fetch asks for the same page again.
	 */
	private int pageNo = 1;
	/**
	 * Set by the scroll listener and cleared by every outcome of getLeads, so a second page
	 * request cannot start while one is in flight.
	 */
	private boolean loading = false;
	/**
	 * Becomes true once a page returns fewer than 50 rows or none, which stops all later
	 * scroll-triggered loads.
	 */
	private boolean allDataLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leads);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

		if (getIntent() != null) {
			getSupportActionBar().setTitle("Leads");
			getSupportActionBar().setSubtitle("Till Date");
		}

		init();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's up arrow behaves the same as the back button.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void init() {
		rvLeads = findViewById(R.id.rvLeads);
		loadMoreProgress = findViewById(R.id.loadMoreProgress);
		linearLayoutManager = new LinearLayoutManager(this);
		rvLeads.setLayoutManager(linearLayoutManager);
		leadsAdapter = new LeadsAdapter();
		rvLeads.setAdapter(leadsAdapter);

		leadResults = new JSONArray();

		// The first page is requested before the scroll listener is attached, so page 1 is never
		// triggered by scrolling.
		getLeads();

		rvLeads.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// With 50 rows loaded, the last row has position 49, so 50 == 49 + 1 triggers a
				// load; the totalItems > 5 check keeps very short lists from requesting more.
				int totalItems = linearLayoutManager.getItemCount();
				int visibleItems = linearLayoutManager.findLastVisibleItemPosition();

				// Load the next page once the last item becomes visible
				if (!allDataLoaded && !loading && totalItems > 5 && (totalItems == visibleItems + 1)) {
					loadMoreProgress.setVisibility(View.VISIBLE);
					loading = true;
					getLeads();
				}
			}
		});

		enableSwipeToDelete();
	}

	private void enableSwipeToDelete() {
		SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				// The row is not removed here: deleteLead either removes it on success or rebinds
				// it, which brings the swiped view back.
				int position = viewHolder.getAdapterPosition();
				deleteLead(position);
			}
		};
		ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
		itemTouchhelper.attachToRecyclerView(rvLeads);
	}

	private void deleteLead(final int position) {
		if (NetworkUtil.isConnectedToInternet(this)) {
			Utility.showProgressDialog(this);

			// Uses the admin credentials from the session, as getLeads does.
			Map<String, Object> params = new HashMap<>();
			params.put("log", SessionUtil.getValueForKey(this, "admin_username"));
			params.put("pwd", SessionUtil.getValueForKey(this, "admin_password"));
			params.put("svc", "removeleads");
			params.put("todo", "0");

			// The swiped position indexes leadResults to find the lead's investor_id; if that
			// lookup throws, the trace is printed and the request is sent without investor_id.
			try {
				params.put("investor_id", new JSONObject(leadResults.opt(position).toString()).get("investor_id"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			RestClient.callAdminService(this, params, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
				@Override
				public void onResponse(Call<String> call, Response<String> response) {
					Utility.dismissProgressDialog();

					if (response.body() != null) {
						try {
							JSONObject jsonObject = new JSONObject(response.body().toString());
							// Only code 1 removes the row; any other code rebinds it so it slides
							// back into view.
							if (jsonObject.getInt("code") == 1) {
								leadsAdapter.removeItem(position);
							} else {
								leadsAdapter.notifyItemChanged(position);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onResponseError() {
					Utility.dismissProgressDialog();
					// On a response error or a failure the swiped row is rebound so it reappears.
					leadsAdapter.notifyItemChanged(position);
				}

				@Override
				public void onFailure(Call<String> call, Throwable t) {
					Toast.makeText(LeadsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
					Utility.dismissProgressDialog();
					leadsAdapter.notifyItemChanged(position);
				}
			}));
		} else {
			// Offline: nothing is sent and the row is restored.
			Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
			leadsAdapter.notifyItemChanged(position);
		}
	}

	private void getLeads() {
		if (NetworkUtil.isConnectedToInternet(this)) {
			// Only the first page shows the blocking dialog; later pages use loadMoreProgress,
			// which the scroll listener has already shown.
			if (pageNo == 1) {
				Utility.showProgressDialog(this);
			}

			Map<String, Object> params = new HashMap<>();
			params.put("log", SessionUtil.getValueForKey(this, "admin_username"));
			params.put("pwd", SessionUtil.getValueForKey(this, "admin_password"));
			params.put("svc", "getinvestorlist");
			params.put("leads_only", "1");
			params.put("pgno", pageNo);

			RestClient.callAdminService(this, params, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
				@Override
				public void onResponse(Call<String> call, Response<String> response) {
					// Every response clears loading and hides both progress views first, whatever
					// the body holds.
					loading = false;
					loadMoreProgress.setVisibility(View.GONE);
					Utility.dismissProgressDialog();

					if (response.body() != null) {
						try {
							JSONObject jsonObject = new JSONObject(response.body().toString());
							if (jsonObject.getInt("code") == 1) {
								JSONArray leadArray = jsonObject.optJSONArray("investorlist");
								// A page of 50 counts as full, so more may follow; e.g. 50 rows
								// keeps paging open, while 37 rows marks the end. If the last full
								// page is followed by an empty one, the empty page sets
								// allDataLoaded and leaves pageNo unchanged.
								if (leadArray == null || leadArray.length() < 50) {
									allDataLoaded = true;
								}
								if (leadArray != null && leadArray.length() > 0) {
									for (int i = 0; i < leadArray.length(); i++) {
										leadResults.put(leadArray.get(i));
									}
									// Rows are appended to the end, so the whole list is refreshed
									// rather than a single range.
									pageNo += 1;
								}
								loadMoreProgress.setVisibility(View.GONE);
								leadsAdapter.notifyDataSetChanged();
							} else if (jsonObject.getInt("code") == 0) {
								Toast.makeText(LeadsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onResponseError() {
					loading = false;
					loadMoreProgress.setVisibility(View.GONE);
					Utility.dismissProgressDialog();
				}

				@Override
				public void onFailure(Call<String> call, Throwable t) {
					loading = false;
					loadMoreProgress.setVisibility(View.GONE);
					Toast.makeText(LeadsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
					Utility.dismissProgressDialog();
				}
			}));
		} else {
			// Offline: loading is cleared so a later scroll can try the same page again.
			loading = false;
			loadMoreProgress.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies the tapped lead's fields into the session under the investor keys that other screens
	 * read, so those screens work as this investor. investor_id is saved under both
	 * currentInvestorId and investorId.
	 */
	private void setInvestorData(JSONObject item) {
		SessionUtil.saveValueForKey(this, "username", item.optString("login"));
		SessionUtil.saveValueForKey(this, "password", item.optString("pass"));
		SessionUtil.saveValueForKey(this, "investorName", item.optString("investor_name"));
		SessionUtil.saveValueForKey(this, "current_selected_user", item.optString("investor_name"));
		SessionUtil.saveValueForKey(this, "investorEmail", item.optString("email"));
		SessionUtil.saveValueForKey(this, "investorDob", item.optString("dob"));
		SessionUtil.saveValueForKey(this, "mobile", item.optString("mobile"));
		SessionUtil.saveValueForKey(this, "pan", item.optString("pan"));
		SessionUtil.saveValueForKey(this, "currentInvestorId", item.optString("investor_id"));
		SessionUtil.saveValueForKey(this, "investorId", item.optString("investor_id"));
		SessionUtil.saveValueForKey(this, "kyc_stat", item.optString("kyc"));
		// Set to "true" only when tot_txn_ac is present and reads as a positive int; e.g. 3 gives
		// "true", while 0 or a missing key gives "false".
		if (item.has("tot_txn_ac") && item.optInt("tot_txn_ac", 0) > 0) {
			SessionUtil.saveValueForKey(this, "is_account_added", "true");
		} else {
			SessionUtil.saveValueForKey(this, "is_account_added", "false");
		}
		// has_app is copied as a string when present and defaults to "false".
		if (item.has("has_app")) {
			SessionUtil.saveValueForKey(this, "has_app", item.optString("has_app"));
		} else {
			SessionUtil.saveValueForKey(this, "has_app", "false");
		}

		SessionUtil.saveValueForKey(this, "goalCount", item.optString("tot_goals"));
		SessionUtil.saveValueForKey(this, "cartCount", item.optString("tot_cart"));
		SessionUtil.saveValueForKey(this, "risk_id", item.optString("risk_id"));
		SessionUtil.saveValueForKey(this, "risk_name", item.optString("risk_name"));
		SessionUtil.saveValueForKey(this, "individualPortfolioView", Boolean.toString(true));

		// Runs last, because it sends the username and password that were just saved above.
		getFamilyDetails();
	}

	/**
	 * Unlike the lead calls, this uses the investor's own credentials through callService, not the
	 * admin service.
	 */
	private void getFamilyDetails() {
		if (NetworkUtil.isConnectedToInternet(this)) {
			Map<String, Object> params = new HashMap<>();
			// log and pwd are added only when their keys exist in the session.
			if (SessionUtil.hasKey(this, "username")) {
				params.put("log", SessionUtil.getValueForKey(this, "username"));
			}
			if (SessionUtil.hasKey(this, "password")) {
				params.put("pwd", SessionUtil.getValueForKey(this, "password"));
			}
			params.put("svc", "family");

			Utility.showProgressDialog(this);

			RestClient.callService(this, params, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
				@Override
				public void onResponse(Call<String> call, Response<String> response) {
					Utility.dismissProgressDialog();
					if (response.body() != null) {
						try {
							JSONObject jsonObject = new JSONObject(response.body().toString());
							if (jsonObject.getInt("code") == 1) {
								JSONArray jsonArray = jsonObject.getJSONArray("results");
								JSONArray newJsonArray = new JSONArray();

								// Keeps every family member except the selected investor,
								// comparing each invid with the saved investorId; e.g. members 11,
								// 12, 13 with investorId 12 leave 11 and 13 in secondaryInvestors.
								for (int i = 0; i < jsonArray.length(); i++) {
									if (jsonArray.getJSONObject(i).getLong("invid") != Long.parseLong(SessionUtil.getValueForKey(LeadsActivity.this, "investorId"))) {
										newJsonArray.put(jsonArray.getJSONObject(i));
									}
								}

								SessionUtil.saveValueForKey(LeadsActivity.this, "groupId", jsonObject.getString("group_id"));
								SessionUtil.saveValueForKey(LeadsActivity.this, "groupName", jsonObject.getString("group_name"));
								SessionUtil.saveValueForKey(LeadsActivity.this, "secondaryInvestors", newJsonArray.toString());
							} else {
								SessionUtil.removeKey(LeadsActivity.this, "groupId");
								SessionUtil.removeKey(LeadsActivity.this, "groupName");
								SessionUtil.removeKey(LeadsActivity.this, "secondaryInvestors");
							}

							// Reached for either code, so the account screen opens even when there
							// is no family group; it does not open on a null body or a parse
							// error.
							startActivity(new Intent(LeadsActivity.this, AccountActivity.class));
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
				}
			}));
		} else {
			Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds all rows so read markers added by a tap before leaving this screen show on
		// return.
		leadsAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps no copy of the data; it reads the outer leadResults each time it counts or binds.
	 */
	private class LeadsAdapter extends RecyclerView.Adapter<LeadsAdapter.LeadViewHolder> {

		public class LeadViewHolder extends RecyclerView.ViewHolder {
			private TextView tvInvestor, tvSource, tvDateAdded, tvRiskProfile;
			private RelativeLayout rlItem;
			private ImageView imgKYCStatus, imgAccountStatus, imgCartStatus, imgRead;
			private LinearLayout llKYC, llAccount, llCart;
			private View vwDelete;

			public LeadViewHolder(View view) {
				super(view);
				imgRead = view.findViewById(R.id.imgRead);
				tvInvestor = view.findViewById(R.id.tvInvestor);
				tvSource = view.findViewById(R.id.tvSource);
				tvDateAdded = view.findViewById(R.id.tvDateAdded);
				tvRiskProfile = view.findViewById(R.id.tvRiskProfile);
				llKYC = view.findViewById(R.id.llKYC);
				llAccount = view.findViewById(R.id.llAccount);
				llCart = view.findViewById(R.id.llCart);
				rlItem = view.findViewById(R.id.rlItem);
				imgKYCStatus = view.findViewById(R.id.imgKYCStatus);
				imgAccountStatus = view.findViewById(R.id.imgAccountStatus);
				imgCartStatus = view.findViewById(R.id.imgCartStatus);
				vwDelete = view.findViewById(R.id.vwDelete);
			}
		}

		public LeadsAdapter() {
		}

		@Override
		public int getItemCount() {
			// An absent array counts as an empty list.
			if (leadResults != null) {
				return leadResults.length();
			} else {
				return 0;
			}
		}

		@Override
		public LeadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_lead, parent, false);

			return new LeadViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(final LeadViewHolder holder, final int position) {
			// The vwDelete view is shown only on the first row.
			if (position == 0) {
				holder.vwDelete.setVisibility(View.VISIBLE);
			} else {
				holder.vwDelete.setVisibility(View.GONE);
			}
			final JSONObject jsonObject = leadResults.optJSONObject(position);
			if (jsonObject != null) {
				// Leads whose investor_id is in the saved read set get a red circle; all others
				// get a green one.
				Set<String> leadIdReadList = SessionUtil.getStringSet(LeadsActivity.this, "lead_id_read_list");
				if (leadIdReadList != null && leadIdReadList.contains(jsonObject.optString("investor_id", ""))) {
					holder.imgRead.setBackground(ContextCompat.getDrawable(LeadsActivity.this, R.drawable.bg_red_circle));
				} else {
					holder.imgRead.setBackground(ContextCompat.getDrawable(LeadsActivity.this, R.drawable.bg_green_circle));
				}
				holder.tvInvestor.setText(jsonObject.optString("investor_name", ""));
				holder.tvDateAdded.setText(jsonObject.optString("add_dt", ""));
				// An empty or missing risk_name shows "Not Available", and that shown text then
				// picks the color.
				if (!TextUtils.isEmpty(jsonObject.optString("risk_name", ""))) {
					holder.tvRiskProfile.setText(jsonObject.optString("risk_name", "Not Available"));
				} else {
					holder.tvRiskProfile.setText("Not Available");
				}
				holder.tvRiskProfile.setTextColor(Utility.getUserRiskProfileColor(LeadsActivity.this, holder.tvRiskProfile.getText().toString()));
				// optBoolean also accepts the strings "true" and "false", so either form chooses
				// App or Web.
				if (jsonObject.optBoolean("has_app", false)) {
					holder.tvSource.setText("App");
				} else {
					holder.tvSource.setText("Web");
				}
				// Any non-empty kyc value counts as done and shows the green check.
				if (TextUtils.isEmpty(jsonObject.optString("kyc", ""))) {
					holder.llKYC.setBackgroundColor(ContextCompat.getColor(LeadsActivity.this, R.color.black));
					holder.imgKYCStatus.setImageDrawable(ContextCompat.getDrawable(LeadsActivity.this, R.drawable.ic_lead_cross));
				} else {
					holder.llKYC.setBackgroundColor(ContextCompat.getColor(LeadsActivity.this, R.color.color_23BC26));
					holder.imgKYCStatus.setImageDrawable(ContextCompat.getDrawable(LeadsActivity.this, R.drawable.ic_lead_check));
				}
				// Compared as text: only "0" or a missing key shows the cross; e.g. 2 gives the
				// green check.
				if (jsonObject.optString("tot_txn_ac", "0").equalsIgnoreCase("0")) {
					holder.llAccount.setBackgroundColor(ContextCompat.getColor(LeadsActivity.this, R.color.black));
					holder.imgAccountStatus.setImageDrawable(ContextCompat.getDrawable(LeadsActivity.this, R.drawable.ic_lead_cross));
				} else {
					holder.llAccount.setBackgroundColor(ContextCompat.getColor(LeadsActivity.this, R.color.color_23BC26));
					holder.imgAccountStatus.setImageDrawable(ContextCompat.getDrawable(LeadsActivity.this, R.drawable.ic_lead_check));
				}
				// The cart status uses the same rule as the account status.
				if (jsonObject.optString("tot_cart", "0").equalsIgnoreCase("0")) {
					holder.llCart.setBackgroundColor(ContextCompat.getColor(LeadsActivity.this, R.color.black));
					holder.imgCartStatus.setImageDrawable(ContextCompat.getDrawable(LeadsActivity.this, R.drawable.ic_lead_cross));
				} else {
					holder.llCart.setBackgroundColor(ContextCompat.getColor(LeadsActivity.this, R.color.color_23BC26));
					holder.imgCartStatus.setImageDrawable(ContextCompat.getDrawable(LeadsActivity.this, R.drawable.ic_lead_check));
				}
				holder.rlItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without premium a tap does nothing, and the lead is not marked as read.
						if (Utility.isPremiumEnabled(LeadsActivity.this)) {
							// The lead's id is added to the read set and saved before the session
							// switch, so onResume later shows it as read.
							Set<String> leadIdReadList = SessionUtil.getStringSet(LeadsActivity.this, "lead_id_read_list");
							if (leadIdReadList == null) {
								leadIdReadList = new HashSet<>();
							}
							leadIdReadList.add(jsonObject.optString("investor_id"));
							SessionUtil.saveStringSet(LeadsActivity.this, "lead_id_read_list", leadIdReadList);
							setInvestorData(jsonObject);
						}
					}
				});
			}
		}

		/**
		 * Rebuilds leadResults from every element except the one at position; e.g. rows [a, b, c]
		 * with position 1 become [a, c], and notifyItemRemoved animates that row out.
		 */
		public void removeItem(int position) {
			ArrayList<Object> list = new ArrayList<>();
			int size = leadResults.length();
			if (leadResults != null) {
				for (int i = 0; i < size; i++) {
					list.add(leadResults.opt(i));
				}
			}
			list.remove(position);
			leadResults = new JSONArray(list);
			notifyItemRemoved(position);
		}
	}
}
