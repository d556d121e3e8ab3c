/*
 * Shows gallery events in a two-column grid and opens an image viewer for a chosen event.
 * onViewAdded builds the views and starts the event load, and pull-to-refresh reloads it. The
 * presenter refills the list from getGalleryList in place and calls back through showRefreshing,
 * hideRefreshing, notifyAdapter and setNoRecordVisibility. Choosing an event asks the presenter
 * for that event's images behind a modal progress dialog, and the result comes back through
 * openGallery.
 */
package app.gallery;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.R;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.adapters.GalleryAdapter2;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.NetworkUtils;

import app.gallery.presenter.GalleryPresenter;
import app.gallery.presenter.GalleryPresenterImpl;
import app.gallery.presenter.GalleryView;
import app.ui.base.BaseFragment;
import app.prefs.UserPreferences;
import app.core.utils.GridSpacingDecoration;
import app.core.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryFragment extends BaseFragment implements GalleryView,
        SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    /**
     * Cleared and refilled in place by the presenter, so the reference handed out by
     * getGalleryList stays valid.
     */
    private ArrayList<HashMap<String, String>> galleryList = new ArrayList<>();
    private MyTextView noRecordText;
    private LinearLayout emptyView;
    private GalleryAdapter2 adapter;
    private View rootView;
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Tracks the spinner; set only by showRefreshing and hideRefreshing, and read by onRefresh.
     */
    private boolean refreshing = false;
    private GalleryPresenter presenter;


    @Override
    public void onEventSelected(HashMap<String, String> event) {
        // Uses the "event_id" key the presenter stores for each event.
        presenter.loadGalleryList(event.get("event_id"));
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }

    @Override
    public void showRefreshing() {
        refreshing = true;
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void hideRefreshing() {
        refreshing = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public HomeScreen getHomeScreen() {
        return (HomeScreen) getActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void notifyAdapter() {
        // The adapter is null until setAdapter has run.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void openGallery(ArrayList<HashMap<String, String>> galleryList) {
        Bundle args = new Bundle();
        // Sends the image list serialized under "gallery", with sharing allowed.
        args.putSerializable("gallery", galleryList);
        startActivity(new Intent(mContext, ShowImages.class).putExtras(args).putExtra("allow_sharing", true));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the same list layout as the almanac screen; setGUI looks up its ids.
        return inflater.inflate((!UserPreferences.getInstance(mContext).isAppActive()) ? R.layout.empty_layout : R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onDestroy() {
        if (presenter != null)
            presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null)
            presenter.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // When a load is already marked as running, no new load starts and the spinner is hidden.
        // Offline, the spinner is hidden and a toast is shown.
        if (!refreshing) {
            if (NetworkUtils.isNetworkAvailable(mContext))
                presenter.loadEventList();
            else {
                hideRefreshing();
                MessageUtils.showToast(mContext, R.string.internet);
            }
        } else
            hideRefreshing();
    }

    @Override
    public void onViewAdded(View view, @Nullable Bundle savedInstanceState) {
        this.rootView = view;
        presenter = new GalleryPresenterImpl(this);
        // setGUI must come first: setAdapter needs recyclerView, and the load needs
        // swipeRefreshLayout for its spinner.
        setGUI(view);
        setAdapter();
        if (NetworkUtils.isNetworkAvailable(mContext))
            presenter.loadEventList();
        else {
            setNoRecordVisibility(View.VISIBLE);
            MessageUtils.showSnackbar(rootView, R.string.internet);
        }
    }

    @Override
    public void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    public void setAdapter() {
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(mContext, 2);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new GalleryAdapter2(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.size_10);
        // The span count of 2 must match the GridLayoutManager's column count.
        recyclerView.addItemDecoration(new GridSpacingDecoration(2, spacingInPixels, true, 0));
        recyclerView.setAdapter(adapter);
    }

    public void setGUI(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.updates);
        noRecordText = (MyTextView) view.findViewById(R.id.tvNoRecord);
        noRecordText.setText(R.string.no_images_posted_for_gallery);
        emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        swipeRefreshLayout.setOnRefreshListener(this);
        progressDialog = new ProgressDialog(mContext);
        // Not cancelable by the user; it stays up until hideProgress cancels it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading.......");
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    @Override
    public ArrayList<HashMap<String, String>> getGalleryList() {
        return galleryList;
    }
}
