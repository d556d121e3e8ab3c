/*
 * Shows a visitor register with a paged, pull-to-refresh list, an OTP search dialog whose rows
 * open a verify dialog, and an options-menu entry that opens the add-visitor form. The fragment
 * owns the two visitor lists and the adapters that draw them. VisitorPresenter reads and fills
 * those lists through getVisitors and getOtpVisitors, then calls back through the VisitorView
 * methods to redraw them and to toggle the loader and empty view. Every list load goes through
 * presenter.loadVisitorPage. It is called on the first view, on swipe, on reaching the bottom and
 * on return from the add form. The presenter must be detached when the view goes.
 */
package com.zennolix.fragments.visitor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.fragments.visitor.mvp.VisitorPresenter;
import com.zennolix.fragments.visitor.mvp.VisitorView;
import com.zennolix.models.Visitor;

import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;

import java.util.ArrayList;

/**
 * Visitor register (menu 25): the paged visitor list, the OTP look-up with its verify dialog, and
 * the way to the add-visitor form. The presenter fills the two lists in place.
 */
public class VisitorFragment extends BaseFragment implements VisitorView {
    /**
     * The menu item ids are told apart in onOptionsItemSelected; both items are added with
     * Menu.NONE as group and order.
     */
    private static final int MENU_VERIFY_OTP = 1;
    private static final int MENU_ADD_VISITOR = 2;

    /**
     * Final so the reference never changes: the adapter and the presenter share this same list, so
     * it must be changed in place rather than replaced.
     */
    private final ArrayList<Visitor> visitors = new ArrayList<>();
    /**
     * The OTP dialog's adapter and the presenter share this list; it is cleared each time a new
     * dialog opens.
     */
    private final ArrayList<Visitor> otpVisitors = new ArrayList<>();
    private VisitorPresenter presenter;
    private VisitorAdapter adapter;
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar loader;
    private LinearLayout emptyView;
    private AlertDialog otpDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu is not invoked and the two menu items never
        // appear.
        setHasOptionsMenu(true);
        boolean isAppActive = UserPreferences.getInstance(mContext).isAppActive();
        // When the app is not active, a placeholder layout is inflated instead of the visitor
        // screen.
        return inflater.inflate(isAppActive ? R.layout.fragment_visitor : R.layout.empty_layout, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        rootView = view;
        swipeRefreshLayout = view.findViewById(R.id.swiperefersh);
        loader = view.findViewById(R.id.downLoader);
        emptyView = view.findViewById(R.id.llEmptyView);

        RecyclerView recyclerView = view.findViewById(R.id.rvVisitors);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // false marks the main list, so its rows get no tap action.
        adapter = new VisitorAdapter(visitors, false);
        recyclerView.setAdapter(adapter);
        // The presenter ignores load-more while a request runs or after a short page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Load more only when scrolling down, once a first page exists, and when the list
                // cannot scroll further down, that is, at its bottom.
                if (dy > 0 && !visitors.isEmpty() && !rv.canScrollVertically(1))
                    presenter.loadVisitorPage(true, "", "", "");
            }
        });

        // The presenter is created before the first load call below, and it needs this fragment as
        // its view.
        presenter = new VisitorPresenter(this);
        // A swipe asks for a fresh first page (false) with the same empty arguments as every other
        // call here.
        swipeRefreshLayout.setOnRefreshListener(() -> presenter.loadVisitorPage(false, "", "", ""));
        // The list lives on the fragment, not the view, so a rebuilt view that still has rows
        // skips the reload.
        if (visitors.isEmpty())
            presenter.loadVisitorPage(false, "", "", "");
    }

    @Override
    public void onDestroyView() {
        // The presenter may be null if the view was torn down before onViewAdded created it.
        if (presenter != null)
            presenter.detach();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The verify item has a literal title; the add item takes its title from a string
        // resource.
        menu.add(Menu.NONE, MENU_VERIFY_OTP, Menu.NONE, "Verify OTP");
        menu.add(Menu.NONE, MENU_ADD_VISITOR, Menu.NONE, R.string.add_visitor);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == MENU_VERIFY_OTP) {
            showOtpDialog();
            return true;
        }
        if (item.getItemId() == MENU_ADD_VISITOR) {
            // The request code ties the return from the form to the reload in onActivityResult.
            startActivityForResult(new Intent(mContext, AddVisitorDetail.class), BaseActivity.ACTION_ADD_VISITOR);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The form sets no result, so coming back from it always reloads the list.
        if (requestCode == BaseActivity.ACTION_ADD_VISITOR && presenter != null)
            presenter.loadVisitorPage(false, "", "", "");
    }

    /**
     * The search button is wired after show() so a tap doesn't close the dialog; the presenter
     * disables it while the look-up runs.
     */
    private void showOtpDialog() {
        // Stops a second OTP dialog from stacking on one that is already open.
        if (otpDialog != null && otpDialog.isShowing())
            return;
        View content = LayoutInflater.from(mContext).inflate(R.layout.dialog_visitor_otp, null);
        EditText otpText = content.findViewById(R.id.etOtp);
        ProgressBar progressBar = content.findViewById(R.id.pbOtp);
        RecyclerView otpList = content.findViewById(R.id.rvOtpVisitors);
        otpList.setLayoutManager(new LinearLayoutManager(mContext));
        // The OTP list is cleared so a new dialog never shows the rows of an earlier search.
        otpVisitors.clear();
        VisitorAdapter otpAdapter = new VisitorAdapter(otpVisitors, true);
        otpList.setAdapter(otpAdapter);

        otpDialog = new AlertDialog.Builder(mContext)
                .setTitle("Verify OTP")
                .setView(content)
                .setPositiveButton("Search", null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        otpDialog.show();
        otpDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String otp = otpText.getText().toString().trim();
            // A blank or whitespace-only OTP shows a field error and sends no request.
            if (otp.isEmpty()) {
                otpText.setError("Enter OTP");
                return;
            }
            // The presenter receives the dialog, the button, the progress bar and the adapter so
            // it can drive the whole look-up and refill otpVisitors.
            presenter.loadOtpVisitors(otpDialog, v, progressBar, otp, otpAdapter);
        });
    }

    /**
     * Builds "date inTime - outTime", leaving out empty parts. Only inTime "10:00" gives " 10:00",
     * trimmed to "10:00". Only outTime "11:30" gives "- 11:30". All empty gives "".
     */
    private static String visitTime(Visitor visitor) {
        String time = TextUtils.isEmpty(visitor.visitingDate) ? "" : visitor.visitingDate;
        if (!TextUtils.isEmpty(visitor.inTime))
            time += " " + visitor.inTime;
        if (!TextUtils.isEmpty(visitor.outTime))
            time += " - " + visitor.outTime;
        return time.trim();
    }

    @Override
    public HomeScreen getHomeScreen() {
        // The cast throws ClassCastException if the host activity is not a HomeScreen.
        return (HomeScreen) getActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void setNoRecordVisibility(int isVisible) {
        // Despite its name, the argument is a View visibility constant such as View.VISIBLE or
        // View.GONE.
        emptyView.setVisibility(isVisible);
    }

    @Override
    public void setProgressVisibility(int isVisible) {
        // Takes a View visibility constant, as setNoRecordVisibility does.
        loader.setVisibility(isVisible);
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    @Override
    public ArrayList<Visitor> getVisitors() {
        return visitors;
    }

    @Override
    public ArrayList<Visitor> getOtpVisitors() {
        return otpVisitors;
    }

    /**
     * The paged loader doesn't set the empty view itself, so it follows the list here.
     */
    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
        setNoRecordVisibility(visitors.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Verify is wired after show() so the dialog stays open until the presenter dismisses it on
     * success.
     */
    @Override
    public void showVerifyDialog(View view, Visitor visitor, VisitorActionListener visitorActionListener) {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(visitor.name)
                .setMessage(visitor.mobileNo + "\n" + visitTime(visitor))
                .setPositiveButton("Verify", null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
        // The listener passed in is the OTP adapter, so the presenter can redraw the OTP rows
        // after a verify.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> presenter.verifyVisitor(dialog, v, visitor, visitorActionListener));
    }

    /**
     * Rows of either list. In the OTP list a tap opens the verify dialog; the adapter is the
     * listener the presenter notifies when the OTP list is refilled.
     */
    private class VisitorAdapter extends RecyclerView.Adapter<VisitorAdapter.VisitorHolder> implements VisitorActionListener {
        /**
         * Holds the fragment's own list reference, so rows the presenter adds show after a notify.
         */
        private final ArrayList<Visitor> items;
        private final boolean otpMode;

        VisitorAdapter(ArrayList<Visitor> items, boolean otpMode) {
            this.items = items;
            this.otpMode = otpMode;
        }

        @NonNull
        @Override
        public VisitorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VisitorHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.visitor_items_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VisitorHolder holder, int position) {
            Visitor visitor = items.get(position);
            holder.name.setText(visitor.name);
            holder.mobile.setText(visitor.mobileNo);
            holder.purpose.setText(visitor.purpose);
            // The purpose line is hidden when the visitor has none.
            holder.purpose.setVisibility(TextUtils.isEmpty(visitor.purpose) ? View.GONE : View.VISIBLE);
            holder.visitTime.setText(visitTime(visitor));
            // Only isVerified == 1 counts as verified; every other value shows "Not verified".
            holder.status.setText(visitor.isVerified == 1 ? "Verified" : "Not verified");
            // Only OTP rows get a click listener; it is set again on each bind so it holds the
            // visitor now at this position.
            if (otpMode)
                holder.itemView.setOnClickListener(v -> showVerifyDialog(v, visitor, this));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class VisitorHolder extends RecyclerView.ViewHolder {
            TextView name, mobile, purpose, visitTime, status;

            VisitorHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.tvName);
                mobile = itemView.findViewById(R.id.tvMobile);
                purpose = itemView.findViewById(R.id.tvPurpose);
                visitTime = itemView.findViewById(R.id.tvVisitTime);
                status = itemView.findViewById(R.id.tvStatus);
            }
        }
    }
}
