/*
 * Shows an empty layout when the app is not active. Otherwise onViewAdded takes the class sections
 * from the logged-in user's data through ClassSectionRepository and hands them to
 * ClassSpecificationAdapter. The adapter reads them back through getSpecifications and reports
 * taps to onClassSelected. When a network connection is available, a tap parcels the chosen
 * Specification, its papers included, into the intent that opens CreateHomework.
 */
package com.zennolix.principal.homework;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.activities.creation.CreateHomework;
import com.zennolix.adapters.ClassSpecificationAdapter;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.NetworkUtils;

import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;
import app.ui.base.classselect.view.SelectClassView;
import app.core.utils.MessageUtils;
import app.ui.utils.SpacingItemDecoration;

import java.util.ArrayList;

/**
 * Homework menu of the staff roles: the user's class sections from the session; a tap opens that
 * section's homework in CreateHomework, as FragmentHomework does for role 4.
 */
public class FragmentSelectClassSection extends BaseFragment implements SelectClassView {

    private ArrayList<Specification> specificationList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reads the app-active flag from preferences each time the view is created to choose the
        // layout.
        return inflater.inflate(!UserPreferences.getInstance(mContext).isAppActive() ? R.layout.empty_layout :
                R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onViewAdded(View view, @Nullable Bundle savedInstanceState) {
        // Kept in a field because the adapter reads this same list through getSpecifications.
        specificationList = ClassSectionRepository.getInstance(getHomeActivity().userInfo.getSpecification()).getSpecifications();
        // The list is built locally, so there is nothing to refresh.
        view.findViewById(R.id.swiperefersh).setEnabled(false);
        // The empty view shows only when the user has no class sections.
        view.findViewById(R.id.llEmptyView).setVisibility(specificationList.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.updates);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.addItemDecoration(new SpacingItemDecoration(mContext));
        recyclerView.setAdapter(new ClassSpecificationAdapter(this));
    }

    @Override
    public ArrayList<Specification> getSpecifications() {
        return specificationList;
    }

    @Override
    public void onClassSelected(Specification specification, ProgressBar progressBar, View view) {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            Bundle args = new Bundle();
            // Sent under the key "specification"; Specification is Parcelable, so the section and
            // its papers travel inside the intent.
            args.putParcelable("specification", specification);
            startActivity(new Intent(mContext, CreateHomework.class).putExtras(args));
        } else {
            // Without a connection nothing opens, and the progress bar and view passed in are left
            // untouched.
            MessageUtils.showToast(mContext, R.string.internet);
        }
    }
}
