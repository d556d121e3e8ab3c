/*
 * loadUsers fetches the users of the requested role, parses each one into a User, and refreshes
 * the list, the empty view and the submit bar. The users list is shared with AttendanceAdapter2
 * through getUsersList. A user's selection holds the mark chosen on the row, while an
 * attendance_status of NONE marks a user who is not yet saved. submit sends only the unsaved
 * users, numbered from 0 in the form. On success it copies each sent code into attendance_status,
 * so those users count as saved from then on.
 */
package com.zennolix.principal.impli;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.adapters.AttendanceAdapter2;
import com.zennolix.common.SchoolRepository;
import com.zennolix.models.AttendanceStatus;
import com.zennolix.models.User;
import com.zennolix.networkOperations.ApiCallback;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;
import app.core.utils.MessageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The principal marks today's attendance of one role ("type" argument: 6 students, 4 teachers).
 * Users already marked show their status; the others are tapped through present / absent / not
 * marked or given a leave, and the submit bar shows while any is marked.
 */
public class PrincipalAttendanceFragment extends BaseFragment {

    /**
     * Final and cleared in place, so the adapter, which was given this fragment, keeps seeing the
     * same list object.
     */
    private final ArrayList<User> users = new ArrayList<>();
    private AttendanceAdapter2 adapter;
    private LinearLayout bottomBar, emptyView;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_principal_attendance, container, false);
    }

    private int getRoleType() {
        // Falls back to 4 when there are no arguments or no "type" key.
        return getArguments() == null ? 4 : getArguments().getInt("type", 4);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        bottomBar = view.findViewById(R.id.llAttendanceBottomBar);
        emptyView = view.findViewById(R.id.llEmptyView);
        progressBar = view.findViewById(R.id.pbPrincipalAttendance);
        RecyclerView list = view.findViewById(R.id.rvPrincipalAttendance);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new AttendanceAdapter2(this);
        list.setAdapter(adapter);
        view.findViewById(R.id.tvSubmitAttendance).setOnClickListener(v -> submit());
        loadUsers();
    }

    public ArrayList<User> getUsersList() {
        return users;
    }

    /**
     * True while some user without a saved status has been marked on the row.
     */
    public boolean isMarkingEnabled() {
        // Users with a saved status are skipped even if selected; a selection of 0, the field's
        // default, counts as unmarked.
        for (User user : users)
            if (user.attendance_status == AttendanceStatus.NONE && user.selection > 0)
                return true;
        return false;
    }

    public void setBottomBarVisibility(int visibility) {
        bottomBar.setVisibility(visibility);
    }

    /**
     * Matches the server's code against each status's toString, ignoring case, and never matches
     * NONE itself; an empty or unknown code gives NONE, so that user is treated as not yet marked.
     */
    private static AttendanceStatus parseStatus(String code) {
        for (AttendanceStatus status : AttendanceStatus.values())
            if (status != AttendanceStatus.NONE && status.toString().equalsIgnoreCase(code))
                return status;
        return AttendanceStatus.NONE;
    }

    private void loadUsers() {
        UserPreferences prefs = UserPreferences.getInstance(mContext);
        // When offline, the users list is left as it was, and only the empty view and the message
        // are shown.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            emptyView.setVisibility(View.VISIBLE);
            MessageUtils.showMessage(mContext, R.string.internet);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        ApiRequest.getSchoolAttendance(getActivity(), prefs, getRoleType(), (success, response) -> {
            // The fragment's view may be gone by the time the reply arrives; in that case nothing
            // is touched.
            if (getView() == null) return;
            progressBar.setVisibility(View.GONE);
            // Cleared before parsing, so a failed reply leaves an empty list rather than stale
            // rows.
            users.clear();
            if (success) {
                try {
                    JSONObject json = new JSONObject((String) response);
                    if (json.getBoolean("success")) {
                        JSONArray result = json.getJSONArray("result");
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject item = result.getJSONObject(i);
                            User user = new User(item.getInt("id"), item.getString("name"));
                            // Missing optional keys fall back to the requested role, -1 for leave
                            // type, or empty strings, so only id and name are required; a missing
                            // id or name throws into the catch and ends parsing, keeping the users
                            // read so far.
                            user.role_id = item.optInt("role_id", getRoleType());
                            user.role_name = item.optString("role_name", "");
                            user.mobile_no = item.optString("mobile_no", "");
                            user.roll_no = item.optString("roll_no", "");
                            user.reg_no = item.optString("reg_no", "");
                            user.father_name = item.optString("father_name", "");
                            user.avatar = item.optString("avatar", "");
                            user.attendance_status = parseStatus(item.optString("attendance_status", ""));
                            user.leave_type = item.optInt("leave_type", -1);
                            users.add(user);
                        }
                    } else {
                        MessageUtils.showMessage(mContext, json.optString("message", getString(R.string.internet_error)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(mContext, R.string.internet_error);
                }
            } else {
                MessageUtils.showMessage(mContext, R.string.internet_error);
            }
            // Runs for every outcome, so the list, the empty view and the bar match whatever users
            // now holds.
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
            // New User objects start with selection 0, so after a load the bar stays hidden until
            // a row is marked.
            setBottomBarVisibility(isMarkingEnabled() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Sends the marks of the users without a saved status: P, A, NM, or L with the leave code.
     * On success they take the sent status and the activity reports RESULT_OK.
     */
    private void submit() {
        UserPreferences prefs = UserPreferences.getInstance(mContext);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("created_by", prefs.getUserId() + "");
        builder.add("role_id", getRoleType() + "");
        // Formats the device's current time as year-month-day in English digits.
        builder.add("attendance_date", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(System.currentTimeMillis()));
        builder.add("session_id", prefs.getSessionId() + "");
        int count = 0;
        for (User user : users) {
            // Users with a saved status are left out, and the rest are numbered from 0: with users
            // A (saved), B and C, B goes as userInfo[0] and C as userInfo[1].
            if (user.attendance_status != AttendanceStatus.NONE)
                continue;
            builder.add("userInfo[" + count + "][user_id]", user.id + "");
            // Every unsaved user is sent, including one never tapped, whose selection of 0 goes as
            // NM.
            builder.add("userInfo[" + count + "][attendance_status]", codeOf(user));
            // A leave code is sent only with L, and it is whatever leave_type holds, -1 by
            // default.
            if (user.selection == 4)
                builder.add("userInfo[" + count + "][leave_type]", user.leave_type + "");
            count++;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Disabled while the request runs; onComplete enables it again.
        bottomBar.setEnabled(false);
        // A CEO (role 100) posts to the code of the currently chosen school; every other role uses
        // its own school code.
        new ApiClient(getActivity(), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                if (getView() == null) return;
                try {
                    JSONObject json = new JSONObject((String) response);
                    // The server's message is shown whether or not the reply reports success.
                    MessageUtils.showMessage(mContext, json.optString("message", ""));
                    if (json.getBoolean("success")) {
                        for (User user : users)
                            if (user.attendance_status == AttendanceStatus.NONE)
                                user.attendance_status = parseStatus(codeOf(user));
                        adapter.notifyDataSetChanged();
                        setBottomBarVisibility(View.GONE);
                        // Tells the hosting activity's caller that attendance was saved.
                        getActivity().setResult(Activity.RESULT_OK);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(mContext, R.string.internet_error);
                }
            }

            @Override
            public void onError() {
                if (getView() == null) return;
                MessageUtils.showMessage(mContext, R.string.internet_error);
            }

            @Override
            public void onComplete() {
                if (getView() == null) return;
                progressBar.setVisibility(View.GONE);
                bottomBar.setEnabled(true);
            }
        }).execute("principal/attendances/take_attendance",
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                builder.build(), false, ApiClient.RequestType.APP1);
    }

    /**
     * Maps a row selection to the server's code: 1 gives P, 2 gives A, 4 gives L, and 3, 0 or any
     * other value gives NM.
     */
    private static String codeOf(User user) {
        switch (user.selection) {
            case 1:
                return "P";
            case 2:
                return "A";
            case 4:
                return "L";
            default:
                return "NM";
        }
    }
}
