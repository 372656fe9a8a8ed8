/*
 * Hosts the admin screens behind a bottom menu. init picks the starting tab from the
 * "home_selected_screen" extra and passes it, with the menu layout, to AdminBottomMenuUtils. The
 * public setFragment shows the fragment for a tag and hides the one recorded in currentTag. It
 * reuses a fragment the manager already holds under that tag, so each tab keeps its state between
 * switches. After a short delay, the shown fragment is told it became visible if it implements
 * IFragmentVisibleListener.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.AdminBottomMenuUtils;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.fragment.AdminDashboardFragment;
import com.fenvora.finnsys.fragment.BroadcastHomeFragment;
import com.fenvora.finnsys.fragment.ClientsFragment;
import com.fenvora.finnsys.fragment.MoreFragment;
import com.fenvora.finnsys.fragment.ReportsHomeFragment;

public class AdminHomeActivity extends AppCompatActivity {

    /**
     * Tag of the fragment shown last. It is null until the first setFragment call, when there is
     * nothing to hide.
     */
    private String currentTag;
    /**
     * Kept as a field that the delayed runnable reads when it runs. If setFragment is called again
     * within 300 ms, the check applies to the newer fragment.
     */
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_home);
        init();
    }

    private void init() {
        LinearLayout bottomMenu = findViewById(R.id.bottomMenu);
        AdminBottomMenuUtils adminBottomMenuUtils = new AdminBottomMenuUtils(this);
        // The dashboard is used when there is no intent extra or its value matches no case, since
        // unknown strings fall to default.
        String selectedTab = "admin_home_dashboard";
        if (getIntent() != null)
            if (getIntent().hasExtra("home_selected_screen"))
                selectedTab = getIntent().getStringExtra("home_selected_screen");
        switch (selectedTab) {
            case "admin_home_broadcast":
                adminBottomMenuUtils.setUpMenu(bottomMenu, AdminBottomMenuUtils.BottomTabType.BROADCAST);
                break;
            case "admin_home_clients":
                adminBottomMenuUtils.setUpMenu(bottomMenu, AdminBottomMenuUtils.BottomTabType.CLIENTS);
                break;
            case "admin_home_reports":
                adminBottomMenuUtils.setUpMenu(bottomMenu, AdminBottomMenuUtils.BottomTabType.REPORTS);
                break;
            case "admin_home_more":
                adminBottomMenuUtils.setUpMenu(bottomMenu, AdminBottomMenuUtils.BottomTabType.MORE);
                break;
            case "admin_home_dashboard":
            default:
                adminBottomMenuUtils.setUpMenu(bottomMenu, AdminBottomMenuUtils.BottomTabType.DASHBOARD);
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes to Utility first; its result is ignored and normal dispatch decides the
        // return value.
        Utility.dispatchTouchEvent(AdminHomeActivity.this, event);
        return super.dispatchTouchEvent(event);
    }


    public void setFragment(String tag) {
        // getFragment returns the already added fragment for the five known tags and null for
        // anything else.
        fragment = getFragment(tag);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Unknown tags fall to default and create a dashboard fragment, but it is added under the
        // given tag.
        if (fragment == null) {
            switch (tag) {
                case "fragment_broadcast":
                    fragment = BroadcastHomeFragment.Companion.newInstance();
                    break;
                case "fragment_clients":
                    fragment = ClientsFragment.Companion.newInstance();
                    break;
                case "fragment_more":
                    fragment = MoreFragment.Companion.newInstance();
                    break;
                case "fragment_reports":
                    fragment = ReportsHomeFragment.Companion.newInstance();
                    break;
                case "fragment_dashboard":
                default:
                    fragment = AdminDashboardFragment.newInstance();
                    break;
            }
            // The previous fragment is hidden in the same transaction, so only one tab fragment is
            // visible after commit.
            if (this.currentTag != null)
                fragmentTransaction.hide(getSupportFragmentManager().findFragmentByTag(this.currentTag));
            fragmentTransaction.add(R.id.fragment_container, fragment, tag);
        } else {
            // Passing the current tag again hides and shows the same fragment in one transaction,
            // leaving it visible.
            if (this.currentTag != null)
                fragmentTransaction.hide(getSupportFragmentManager().findFragmentByTag(this.currentTag));
            fragmentTransaction.show(fragment);
        }
        fragmentTransaction.commit();

        // commit is asynchronous, so the visibility callback waits 300 ms. It fires only if the
        // fragment is visible by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fragment instanceof IFragmentVisibleListener) {
                    if (fragment.isVisible())
                        ((IFragmentVisibleListener) fragment).onFragmentVisible();
                }
            }
        }, 300);

        this.currentTag = tag;
    }

    /**
     * Every listed case does the same lookup by tag. Any other tag returns null, which makes
     * setFragment create a new fragment.
     */
    private Fragment getFragment(String tag){
        switch (tag) {
            case "fragment_dashboard":
                return getSupportFragmentManager().findFragmentByTag(tag);

            case "fragment_broadcast":
                return getSupportFragmentManager().findFragmentByTag(tag);

            case "fragment_clients":
                return getSupportFragmentManager().findFragmentByTag(tag);

            case "fragment_more":
                return getSupportFragmentManager().findFragmentByTag(tag);

            case "fragment_reports":
                return getSupportFragmentManager().findFragmentByTag(tag);
        }
        return null;
    }

}
