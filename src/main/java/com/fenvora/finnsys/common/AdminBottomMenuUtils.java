/*
 * Drives the admin screen's five-tab bottom menu. setUpMenu binds the five tab views from a root
 * layout, resolves the two label colours and then clicks the starting tab in code. All five tabs
 * share one click listener, onClick. Unless the tapped tab is already current after setup, onClick
 * clears every highlight, asks the host AdminHomeActivity to show the matching fragment and
 * records the new tab. setSelection does the highlighting: it recolours a tab's label and swaps
 * its icon between a normal and a selected drawable. The tabType and initialTabSet fields carry
 * state from setup into later clicks.
 */
package com.fenvora.finnsys.common;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.AdminHomeActivity;

/**
 * Used To handle bottom menu click events and selections
 */
public class AdminBottomMenuUtils implements View.OnClickListener {

    /**
     * Supplies the colours and drawables, and is cast to AdminHomeActivity to switch fragments;
     * any other activity gets the highlighting only.
     */
    private Activity activity;

    public AdminBottomMenuUtils(Activity context) {
        this.activity = context;
    }

    /**
     * One constant per tab; setTab maps each constant to its tab view, and onClick maps each tab
     * view back to one constant.
     */
    public enum BottomTabType {
        REPORTS,  DASHBOARD, CLIENTS,  BROADCAST, MORE;
    }

    private View llReports,llDashboard, llClients,  llBroadCast, llMore;

    /**
     * The tab currently shown. setUpMenu sets it before any click, and onClick updates it whenever
     * it loads a fragment.
     */
    private BottomTabType tabType;

    /**
     * These are resolved colour ints, not resource IDs, and they stay 0 until setUpMenu resolves
     * them.
     */
    private int selectedColor, unSelectedColor;

    /**
     * Stays false during the first setTab call, so that programmatic click still loads its
     * fragment even though tabType already names that tab.
     */
    private boolean initialTabSet = false;

    /**
     * Order matters here: views must be bound and colours resolved before setTab, because setTab
     * fires onClick, which calls setSelection with these colours.
     */
    public void setUpMenu(View root, BottomTabType tabType){
        this.tabType = tabType;
        initViews(root);
        selectedColor = ContextCompat.getColor(activity, R.color.black);
        unSelectedColor = ContextCompat.getColor(activity, R.color.color_999);
        setTab();
    }


    /**
     * Each of the five IDs must exist under root; otherwise findViewById returns null and the
     * matching setOnClickListener call throws.
     */
    private void initViews(View root) {
        llReports = root.findViewById(R.id.llReports);
        llDashboard = root.findViewById(R.id.llDashboard);
        llClients = root.findViewById(R.id.llClients);
        llBroadCast = root.findViewById(R.id.llBroadcast);
        llMore = root.findViewById(R.id.llMore);
        // All five views share this one listener, and onClick tells them apart by view ID.
        llReports.setOnClickListener(this);
        llDashboard.setOnClickListener(this);
        llClients.setOnClickListener(this);
        llBroadCast.setOnClickListener(this);
        llMore.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Every case follows the same pattern. Example: with tabType DASHBOARD after setup,
        // tapping llDashboard skips the block and only re-highlights it, while tapping llClients
        // clears all tabs, shows FRAGMENT_CLIENTS and sets tabType to CLIENTS.
        switch (view.getId()) {
            case R.id.llReports:
                //Skipping if same action set
                if (tabType != BottomTabType.REPORTS || !initialTabSet) {
                    // Clearing every tab first leaves exactly the tapped tab highlighted once
                    // setSelection below runs.
                    unSelectAll();
                    // The instanceof check guards the cast, so with any other host activity only
                    // the highlighting changes.
                    if (activity instanceof AdminHomeActivity)
                        ((AdminHomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_REPORTS);
                    tabType = BottomTabType.REPORTS;
                }
                // Runs even when the block above was skipped, so a repeat tap reapplies the
                // highlight without reloading the fragment.
                setSelection(llReports, true);
                break;
            case R.id.llDashboard:
                //Skipping if same action set
                if (tabType != BottomTabType.DASHBOARD || !initialTabSet) {
                    unSelectAll();
                    if (activity instanceof AdminHomeActivity)
                        ((AdminHomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_DASHBOARD);
                    tabType = BottomTabType.DASHBOARD;
                }
                setSelection(llDashboard, true);
                break;
            case R.id.llClients:
                //Skipping if same action set
                if (tabType != BottomTabType.CLIENTS || !initialTabSet) {
                    unSelectAll();
                    if (activity instanceof AdminHomeActivity)
                        ((AdminHomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_CLIENTS);
                    tabType = BottomTabType.CLIENTS;
                }
                setSelection(llClients,true);
                break;
            case R.id.llBroadcast:
                //Skipping if same action set
                if (tabType != BottomTabType.BROADCAST || !initialTabSet) {
                    unSelectAll();
                    if (activity instanceof AdminHomeActivity)
                        ((AdminHomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_BROADCAST);
                    tabType = BottomTabType.BROADCAST;
                }
                setSelection(llBroadCast, true);
                break;
            case R.id.llMore:
                //Skipping if same action set
                if (tabType != BottomTabType.MORE || !initialTabSet) {
                    unSelectAll();
                    if (activity instanceof AdminHomeActivity)
                        ((AdminHomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_MORE);
                    tabType = BottomTabType.MORE;
                }
                setSelection(llMore, true);
                break;
        }
    }

    /**
     * Resets all five tabs to the unselected colour and the normal icon.
     */
    private void unSelectAll(){
        setSelection(llReports, false);
        setSelection(llDashboard, false);
        setSelection(llClients,false);
        setSelection(llBroadCast, false);
        setSelection(llMore, false);
    }

    /**
     * Expects root to be a LinearLayout whose first child is the icon and whose second child is
     * the label. If root is not a LinearLayout, or a child has another type, that part is left
     * unchanged without error.
     */
    private void setSelection(View root, boolean selection) {
        View textView = null, imageView = null;
        if (root instanceof LinearLayout) {
            LinearLayout rootLayout = (LinearLayout) root;
            if (rootLayout.getChildCount() > 0) {
                imageView = rootLayout.getChildAt(0);
                if (rootLayout.getChildCount() > 1)
                    textView = rootLayout.getChildAt(1);
            }
        }

        if (textView instanceof TextView) {
            if (selection) {
                ((TextView) textView).setTextColor(selectedColor);
            } else {
                ((TextView) textView).setTextColor(unSelectedColor);
            }
        }

        if (imageView instanceof ImageView) {
            // The root's ID selects which icon pair to use, and an ID outside the five cases
            // leaves the icon as it is.
            switch (root.getId()) {
                case R.id.llReports:
                    if (selection) {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_reports_selected));
                    } else {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_reports));
                    }
                    break;
                case R.id.llDashboard:
                    if (selection) {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_dashboard_selected));
                    } else {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_dashboard));
                    }
                    break;
                case R.id.llClients:
                    if (selection) {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_client_selected));
                    } else {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_client));
                    }
                    break;
                case R.id.llBroadcast:
                    if (selection) {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_broadcast_selected));
                    } else {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_broadcast));
                    }
                    break;
                case R.id.llMore:
                    if (selection) {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_more_selected));
                    } else {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_more));
                    }
                    break;
            }
        }
    }

    /**
     * Routes the starting tab through onClick, so setup and taps share one path. tabType must be
     * non-null here, or the switch on the enum throws NullPointerException.
     */
    private void setTab() {
        switch (tabType) {
            case REPORTS:
                // callOnClick invokes the attached listener directly and synchronously, with no
                // touch event involved.
                llReports.callOnClick();
                break;
            case DASHBOARD:
                llDashboard.callOnClick();
                break;
            case CLIENTS:
                llClients.callOnClick();
                break;
            case BROADCAST:
                llBroadCast.callOnClick();
                break;
            case MORE:
                llMore.callOnClick();
                break;
        }
        // From here on, tapping the tab that is already current re-highlights it but no longer
        // reloads its fragment.
        initialTabSet = true;
    }
}
