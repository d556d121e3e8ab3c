/*
 * Builds the approvals screen: a TabLayout tied to a ViewPager whose pages come from a
 * role-dependent adapter. The role id from the home activity's user info decides both the tab mode
 * and the set of pages. Role 100 gets four pages, and roles 8 and 9 get two when
 * ESchoolApp.hasLmRestrictions is set. Every other case gets five. setGUI runs from onViewCreated,
 * after the layout is inflated, so its findViewById lookups find the tab and pager views.
 */
package com.zennolix.CEOLogin.approvals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zennolix.R;
import com.zennolix.common.ESchoolApp;

import app.ui.base.BaseFragment;
import app.core.utils.ViewUtils;

/**
 * Approval home screen tabs.
 */
public class ApprovalTabsFragment extends BaseFragment {
    private void setGUI(View view) {
        int userRole = getHomeActivity().userInfo.getRoleId();

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        // Fixed mode is used for the two- and four-page layouts, where the tabs can share the
        // width. The five-page layout scrolls. The condition repeats the adapter's getCount
        // branches, so both must change together.
        tabLayout.setTabMode(userRole == 100 ? TabLayout.MODE_FIXED :
                (ESchoolApp.hasLmRestrictions && (userRole == 8 || userRole == 9)) ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
        ViewUtils.setTabSpacing(tabLayout, getHomeActivity().getResources().getDimensionPixelSize(R.dimen.size_4));

        ViewPager viewPager = view.findViewById(R.id.mViewPager);
        // Binding happens before the adapter is set. TabLayout then builds its tabs from
        // getPageTitle when the adapter arrives on the next line.
        tabLayout.setupWithViewPager(viewPager);
        // A limit of four covers up to four pages on each side, so with at most five pages every
        // created page fragment is kept. Switching tabs then does not recreate a page or trigger
        // its initial load again.
        viewPager.setOffscreenPageLimit(4);
        // The child fragment manager scopes the page fragments to this fragment's lifecycle.
        viewPager.setAdapter(new ApprovalsPagerAdapter(getChildFragmentManager()));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_approvals, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setGUI(view);
    }

    private class ApprovalsPagerAdapter extends FragmentStatePagerAdapter {

        private int userRole;

        public ApprovalsPagerAdapter(FragmentManager fragmentManager) {
            // With this behavior only the visible page is moved to RESUMED. Off-screen pages stop
            // at STARTED.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            // The role is read once, when the adapter is built. getCount and getItem use this
            // cached value.
            userRole = getHomeActivity().userInfo.getRoleId();
        }

        @Override
        public int getCount() {
            // For example, a restricted role 9 gives 2 pages, role 100 gives 4, and role 3 gives
            // 5. Role 100 can never match 8 or 9, so the order of the first two checks does not
            // change the result.
            if (ESchoolApp.hasLmRestrictions && (userRole == 8 || userRole == 9)) {
                return 2;
            } else if (userRole == 100) {
                return 4;
            } else
                return 5;
        }

        @Override
        public Fragment getItem(int position) {

            // For example, role 100 at position 2 yields EventApprovalFragment. Any position of 3
            // or more yields HomeworkApproval.
            if (userRole == 100) {
                if (position == 0) {
                    return new StaffLeaveApprovalFragment();
                } else if (position == 1) {
                    return new ExpenseApprovalFragment();
                } else if (position == 2) {
                    return new EventApprovalFragment();
                } else {
                    return new HomeworkApproval();
                }
            }

            if (ESchoolApp.hasLmRestrictions && (userRole == 8 || userRole == 9)) {
                if (position == 0) {
                    return new StudentLeaveApprovalFragment();
                } else {
                    return new StaffLeaveApprovalFragment();
                }
            }

            if(position == 0) {
                return new StudentLeaveApprovalFragment();
            } else if (position == 1) {
                return new StaffLeaveApprovalFragment();
            } else if (position == 2) {
                return new ExpenseApprovalFragment();
            } else if (position == 3) {
                return new EventApprovalFragment();
            } else {
                return new HomeworkApproval();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles must follow the same position order as getItem. Restricted roles 8 and 9 fall
            // through to the general switch. There, positions 0 and 1 give "STUDENT LEAVES" and
            // "STAFF LEAVES", matching the two fragments they receive.
            if (getHomeActivity().userInfo.getRoleId() == 100) {
                switch (position) {
                    case 0: return "STAFF LEAVES";
                    case 1: return "EXPENSES";
                    case 2: return "REQUESTS";
                    case 3: return "HOMEWORK";
                    default: return super.getPageTitle(position);
                }
            }

            switch (position) {
                case 0: return "STUDENT LEAVES";
                case 1: return "STAFF LEAVES";
                case 2: return "EXPENSES";
                case 3: return "REQUESTS";
                case 4: return "HOMEWORK";
                default: return super.getPageTitle(position);
            }
        }
    }
}
