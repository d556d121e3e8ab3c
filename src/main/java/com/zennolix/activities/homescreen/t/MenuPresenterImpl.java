/*
 * Builds the home-screen menu from the menu JSON kept in the user's preferences, maps each menu id
 * to the fragment that opens for it, and runs logout and session changes against the server. The
 * constructor drives setup in a fixed order: it fills the view's lists from the stored JSON,
 * appends the fixed About Us (when the resource flag allows), Change Password and Logout entries,
 * then has the view build its GUI, show and refresh the menu, and report that it is ready.
 * getFragment handles the same numeric ids that loadMenuCategories accepts, and the role id from
 * preferences picks between variants for several of them. The view reference is the shared state:
 * onDestroy nulls it, and the network callbacks check it before touching the UI.
 */
package com.zennolix.activities.homescreen.t;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zennolix.R;
import com.zennolix.activities.feedback.FeedbackFragment;
import com.zennolix.activities.feedback.FeedbackFragment2;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.common.SchoolRepository;
import com.zennolix.common.StudentRepository;
import com.zennolix.common.TimeSlotRepository;
import com.zennolix.fragments.diary.FragmentDiary;
import com.zennolix.fragments.edoc.FragmentEDoc;
import com.zennolix.fragments.examination.ExaminationFragment;
import com.zennolix.fragments.examination.OnlineExamFragment;
import com.zennolix.fragments.examination.OnlineExamFragment2;
import com.zennolix.fragments.homework.FragmentHomework;
import com.zennolix.fragments.livestreaming.LiveStreamingFragment;
import com.zennolix.fragments.visitor.VisitorFragment;
import com.zennolix.models.Category;
import com.zennolix.models.School2;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.principal.homework.FragmentSelectClassSection;
import com.zennolix.CEOLogin.approvals.ApprovalTabsFragment;
import com.zennolix.CEOLogin.approvals.StudentLeaveApprovalFragment;

import app.expense.ExpenseFragment;
import fees.view.TeacherFeeFragment;
import app.core.ceo.income.IncomeFragment;
import app.ui.base.ContentUpdateFragment;
import app.core.fragments.alerts.ImportantAlertsFragment;
import app.core.fragments.assignments.AssignmentsFragment;
import app.attendance.AttendanceFragment;
import app.attendance.VcAttendanceFragment;
import app.core.fragments.calendar.CalendarFragment;
import app.course.ui.CourseFragment;
import app.course.ui.VirtualClassFragment;
import app.core.fragments.eclass.EClassFragment;
import app.core.fragments.events.EventsFragment;
import fees.view.FeeFragment;
import app.gallery.GalleryFragment;
import app.schoolinfo.SchoolInfoFragment;
import app.core.fragments.leave.LeaveFragment;
import app.core.fragments.listening.ListeningFragment;
import app.core.fragments.locate.LocateFragment;
import app.core.fragments.locate.StaffLocateFragment;
import app.core.fragments.messages.MessagesFragment;
import app.core.fragments.messages.StudentMessagesFragment;
import app.core.fragments.newsletter.ViewHandlerFragment;
import app.core.fragments.quiz.OnlineQuizFragment;
import app.core.fragments.reminder.ReminderFragment;
import app.core.fragments.schedule.ScheduleFragment;
import app.core.fragments.streaming.StreamingFragment;
import app.core.fragments.studymaterial.StudyMaterialFragment;
import app.core.fragments.syllabus.SyllabusFragment;
import app.timetable.TimetableFragment;
import app.almanac.updates.AlmanacUpdatesFragment;
import app.prefs.UserPreferences;
import app.core.teacher.attendance.TeacherAttendanceFragment;
import app.core.utils.MessageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuPresenterImpl implements MenuPresenter{

    /**
     * Set once by the constructor and nulled by onDestroy; the logout and changeSession callbacks
     * return early when it is null, so a destroyed screen is not touched when a late reply
     * arrives.
     */
    private MenuView view;

    /**
     * Returns a new fragment on each call. The menu id picks the screen, and for ids 2, 3, 4, 7,
     * 14, 16, 22 and 35 the role id picks between variants. Any id without a case, such as 21, 37
     * or the fixed 1000 to 1002 entries, gets ContentUpdateFragment.
     */
    @Override
    public Fragment getFragment(Category category) {
        // Preferences are read through the view, so this must not be called after onDestroy, or it
        // throws NullPointerException.
        UserPreferences userPreferences = view.getActivity().userInfo;
        Fragment fragment;
        switch (category.id) {
            case 1:
                fragment = new AlmanacUpdatesFragment();
                break;
            case 2: {
                // Role 100 gets its own attendance screen, and the nine roles listed (8, 39, 2, 9,
                // 22, 3, 20, 25, 26) get TeacherAttendanceFragment. Every other role gets
                // AttendanceFragment: role 4, for example, fails the first test and passes every
                // "not equal" check. changeSession treats the same nine roles as one group, so
                // keep the two lists in step.
                int role = userPreferences.getRoleId();
                // 100: CEO
                if (userPreferences.getRoleId() == 100)
                    fragment = new app.ui.attendance.AttendanceFragment();
                else if (role != 8 && role != 39 && role != 2 && role != 9 && role != 22 && role != 3 && role != 20 && role != 25 && role != 26)
                    fragment = new AttendanceFragment();
                else
                    fragment = new TeacherAttendanceFragment();
                break;
            }
            case 3:
                // Only role 4 gets StudentLeaveApprovalFragment; every other role gets the tabbed
                // approval screen.
                if (userPreferences.getRoleId() == 4)
                    fragment = new StudentLeaveApprovalFragment();
                else
                    fragment = new ApprovalTabsFragment();
                break;
            case 4:
                // Roles 4 and 5 open the homework list directly, while any other role first goes
                // through class-section selection.
                if (userPreferences.getRoleId() != 4 && userPreferences.getRoleId() != 5)
                    fragment = new FragmentSelectClassSection();
                else
                    fragment = new FragmentHomework();
                break;
            case 5:
                fragment = new IncomeFragment();
                break;
            case 6:
                fragment = new ExpenseFragment();
                break;
            case 7:
                // Roles 5 and 4 get the same FeeFragment. Role 100 gets the fee fragment from the
                // CEO package, written with its full name because its simple name clashes with the
                // imported FeeFragment. All other roles get TeacherFeeFragment.
                if (userPreferences.getRoleId() == 5) {
                    fragment = new FeeFragment();
                } else if (userPreferences.getRoleId() == 4) {
                    fragment = new FeeFragment();
                } else if (userPreferences.getRoleId() == 100) {
                    fragment = new app.core.ceo.fee.FeeFragment();
                } else {
                    fragment = new TeacherFeeFragment();
                }
                break;
            case 8:
                fragment = new EventsFragment();
                break;
            case 9:
                fragment = new GalleryFragment();
                break;
            case 10:
                fragment = new SchoolInfoFragment();
                break;
            case 11:
                fragment = new LiveStreamingFragment();
                break;
            case 12:
                fragment = new FragmentEDoc();
                break;
            case 13:
                fragment = new EClassFragment();
                break;
            case 14:
                // Same role test as case 4. It reads view.getActivity().userInfo directly, which
                // is the same object held in userPreferences.
                if (view.getActivity().userInfo.getRoleId() != 4 && view.getActivity().userInfo.getRoleId() != 5)
                    fragment = new StaffLocateFragment();
                else
                    fragment = new LocateFragment();
                break;
            case 15:
                fragment = new ExaminationFragment();
                break;
            case 16:
                // Only role 5 gets StudentMessagesFragment.
                if (userPreferences.getRoleId() == 5)
                    fragment = new StudentMessagesFragment();
                else
                    fragment = new MessagesFragment();
                break;
            case 17:
                fragment = new TimetableFragment();
                break;
            case 18:
                fragment = new LeaveFragment();
                break;
            case 19:
                fragment = new ReminderFragment();
                break;
            case 20:
                fragment = new SyllabusFragment();
                break;
            case 22:
                // Role 5 gets FeedbackFragment2; every other role gets FeedbackFragment with the
                // int argument "type" set to 5.
                if (userPreferences.getRoleId() == 5)
                    fragment = new FeedbackFragment2();
                else {
                    Bundle argument = new Bundle();
                    argument.putInt("type", 5);
                    fragment = new FeedbackFragment();
                    fragment.setArguments(argument);
                }
                break;
            case 23:
                // Id 23 opens ViewHandlerFragment with no arguments, and id 28 opens the same
                // class with "type" set to 1; that argument is the only difference between the
                // two.
                fragment = new ViewHandlerFragment();
                break;
            case 24:
                fragment = new FragmentDiary();
                break;
            case 25:
                fragment = new VisitorFragment();
                break;
            case 26:
                fragment = new CalendarFragment();
                break;
            case 27:
                fragment = new ScheduleFragment();
                break;
            case 28: {
                fragment = new ViewHandlerFragment();
                Bundle argument = new Bundle();
                argument.putInt("type", 1);
                fragment.setArguments(argument);
                break;
            }
            case 29:
                fragment = new OnlineQuizFragment();
                break;
            case 30:
                fragment = new AssignmentsFragment();
                break;
            case 31:
                fragment = new ListeningFragment();
                break;
            case 32:
                fragment = new StreamingFragment();
                break;
            case 33:
                fragment = new ImportantAlertsFragment();
                break;
            case 34:
                fragment = new VirtualClassFragment();
                break;
            case 35:
                // Only role 5 gets OnlineExamFragment2.
                if (userPreferences.getRoleId() == 5)
                    fragment = new OnlineExamFragment2();
                else
                    fragment = new OnlineExamFragment();
                break;
            case 36:
                fragment = new StudyMaterialFragment();
                break;
            case 38:
                fragment = new CourseFragment();
                break;
            case 39:
                fragment = new VcAttendanceFragment();
                break;
            default:
                // Catch-all for ids with no case.
                fragment = new ContentUpdateFragment();
                break;
        }
        return fragment;
    }

    /**
     * The order matters: the server categories are loaded first so that they come before the fixed
     * entries, and setGUI, initMenu and onMenuReady run only once the list is complete. If
     * loadMenuCategories hits a JSON error it calls onLogout, and the constructor still goes on to
     * add the fixed entries and run the GUI steps.
     */
    public MenuPresenterImpl(MenuView view){
        this.view = view;
        loadMenuCategories();
        // About Us is added only when the boolean resource about_us is true.
        if (view.getActivity().getResources().getBoolean(R.bool.about_us)) {
            // About Us
            Category category = new Category();
            category.setName("About Us");
            // The fixed entries use ids 1000 to 1002, outside the 1 to 39 range that
            // loadMenuCategories accepts, so they never match a server category. They go only into
            // getMenuItems and never into getAllCategories.
            category.id = 1002;
            category.setIcon(R.drawable.feedback_icon);
            view.getMenuItems().add(category);
        }
        // Change Password
        Category category = new Category();
        category.setName("Change Password");
        category.id = 1001;
        category.setIcon(R.drawable.log_out_icon);
        view.getMenuItems().add(category);
        // Logout
        category = new Category();
        category.setName("Logout");
        category.id = 1000;
        category.setIcon(R.drawable.log_out_icon);
        view.getMenuItems().add(category);
        // setGUI comes first, then initMenu shows, unhides and refreshes the menu, and onMenuReady
        // runs last.
        view.setGUI();
        initMenu();
        view.onMenuReady();
    }

    /**
     * Parses the JSON array string from userInfo.getMenus(); each object must have a string "name"
     * and an int "id". For example, [{"name":"Fees","id":7},{"name":"X","id":21}] adds one entry,
     * Fees with the fee icon, because 21 has no icon case. Each accepted category is appended to
     * both view lists, so calling this twice duplicates entries. Any JSONException ends the loop,
     * keeps the entries already added, shows a message and calls onLogout.
     */
    public void loadMenuCategories() {
        try {
            JSONArray jsonArray = new JSONArray(view.getActivity().userInfo.getMenus());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Category c = new Category();
                c.setName(jsonObject.getString("name"));

                // Menus without a known icon are skipped
                switch (c.id = jsonObject.getInt("id")) {
                    case 1:
                        c.setIcon(R.drawable.updates_icon);
                        break;
                    case 2:
                    case 39:
                        c.setIcon(R.drawable.attendance_icon);
                        break;
                    case 3:
                        c.setIcon(R.drawable.approvals_icon);
                        break;
                    case 4:
                    case 30:
                    case 38:
                        c.setIcon(R.drawable.homework_icon);
                        break;
                    case 5:
                        c.setIcon(R.drawable.income_icon);
                        break;
                    case 6:
                        c.setIcon(R.drawable.expense_icon);
                        break;
                    case 7:
                        c.setIcon(R.drawable.fee_icon);
                        break;
                    case 8:
                    case 26:
                        c.setIcon(R.drawable.events_icon);
                        break;
                    case 9:
                        c.setIcon(R.drawable.gallery_icon);
                        break;
                    case 10:
                        c.setIcon(R.drawable.information_icon);
                        break;
                    case 11:
                    case 32:
                        c.setIcon(R.drawable.video_streaming_icon);
                        break;
                    case 12:
                    case 36:
                        c.setIcon(R.drawable.edoc_icon);
                        break;
                    case 13:
                    case 34:
                        c.setIcon(R.drawable.eclass_icon);
                        break;
                    case 14:
                        c.setIcon(R.drawable.locate_icon);
                        break;
                    case 15:
                    case 25:
                    case 28:
                    case 29:
                    case 35:
                        c.setIcon(R.drawable.examination_icon);
                        break;
                    case 16:
                    case 19:
                        c.setIcon(R.drawable.message_icon);
                        break;
                    case 17:
                    case 27:
                        c.setIcon(R.drawable.timetable_icon);
                        break;
                    case 18:
                        c.setIcon(R.drawable.leave_icon);
                        break;
                    case 20:
                        c.setIcon(R.drawable.syllabus_icon);
                        break;
                    case 22:
                        c.setIcon(R.drawable.feedback_icon);
                        break;
                    case 23:
                        c.setIcon(R.drawable.news_letter_icon);
                        break;
                    case 24:
                        c.setIcon(R.drawable.diary_icon);
                        break;
                    case 31:
                        c.setIcon(R.drawable.listening_icn);
                        break;
                    case 33:
                        c.setIcon(R.drawable.important_icn);
                        break;
                    default:
                        // continue skips both add calls, so an unlisted id ends up in neither
                        // list.
                        continue;
                }
                view.getMenuItems().add(c);
                view.getAllCategories().add(c);
            }
        } catch (JSONException e) {
            // A malformed or missing menu string ends the session: the user sees a message and the
            // view is told to log out.
            e.printStackTrace();
            MessageUtils.showMessage(view.getActivity(), "App menus are missing.");
            view.onLogout();
        }
    }

    /**
     * Does nothing once onDestroy has run. Otherwise it shows the menu, hides the loading
     * indicator and then refreshes the list.
     */
    public void initMenu() {
        if (view != null) {
            view.showMenu();
            view.hideLoading();
            view.refreshMenu();
        }
    }

    /**
     * The tapped view is made unclickable while the request runs, so repeated taps cannot start
     * more requests, and it is made clickable again when the reply arrives. onLogout runs only
     * when the request succeeds and the body's "success" is true. A false status or a false
     * "success" just re-enables the view with no message.
     */
    @Override
    public void logout(View logout) {
        if (view == null)
            return;
        logout.setClickable(false);
        ApiRequest.logout(view.getActivity(), view.getActivity().userInfo, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean status, Object result) {
                // If the screen was destroyed during the request, the view stays unclickable and
                // nothing else happens.
                if (view == null)
                    return;
                logout.setClickable(true);
                if (status) {
                    try {
                        // The result is cast to String, so a successful request must return the
                        // raw response body as text.
                        JSONObject response = new JSONObject((String) result);
                        if (response.getBoolean("success"))
                            view.onLogout();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not valid JSON or has no boolean "success" shows the
                        // server-issue message.
                        MessageUtils.showMessageRes(view.getActivity(), R.string.an_internal_server_issue_found);
                    }
                }
            }
        });
    }

    /**
     * Shows the progress view, blocks the activity's events, and asks the server to switch to the
     * school's session. On success it rewrites preferences, clears the cached repositories and
     * restarts HomeScreen. When "success" is false it shows the server's message; on a network or
     * JSON failure it shows the internet error. Every path past the null check hides the progress
     * view or restarts the activity, and calls enableEvents.
     */
    @Override
    public void changeSession(School2 school, View progressView) {
        progressView.setVisibility(View.VISIBLE);
        // Uses view before any null check, so this must not be called after onDestroy.
        view.getActivity().disableEvents();
        ApiRequest.changeSession(view.getActivity(), view.getActivity().userInfo, school.id, (status, result) -> {
            if (view == null)
                return;
            if (status) {
                try {
                    JSONObject response = new JSONObject((String) result);
                    if (response.getBoolean("success")) {
                        JSONObject resObject = response.getJSONObject("result");
                        UserPreferences prefs = view.getActivity().userInfo;
                        // optInt and optString fall back to 0 and an empty string when the route
                        // keys are missing, unlike the getInt, getString and getJSONArray calls
                        // below, which throw into the catch block.
                        prefs.setRouteId(resObject.optInt("route_id", 0));
                        prefs.setRouteCode(resObject.optString("route_code", ""));
                        // The stored session id is the same school.id that was sent to the server.
                        prefs.setSessionId(school.id);
                        prefs.setDesignation(resObject.optString("designation",""));
                        // Student and class-section caches are cleared for every role. The school
                        // cache is cleared only for role 100, and the time-slot cache only for
                        // roles outside the nine-role group. If a later required key is missing,
                        // preferences already written above stay changed even though the error
                        // path runs.
                        StudentRepository.clear();
                        ClassSectionRepository.clear();
                        int role = prefs.getRoleId();
                        // 100: CEO
                        if (role == 100) {
                            SchoolRepository.clear();
                            JSONArray jArray = resObject.getJSONArray("schools");
                            prefs.setSchoolList(jArray.toString());
                            // Resets the selected index when it falls outside the new list. The
                            // check uses >=, so index 2 with a two-school list also resets to 0.
                            if (prefs.getSelectedIndex() >= jArray.length())
                                prefs.setSelectedIndex(0);
                        } else {
                            // Both keys are required for every role other than 100; if either is
                            // missing the code jumps to the catch block and shows the internet
                            // error.
                            prefs.setAttendanceType(resObject.getInt("attendance_type"));
                            prefs.setSchoolName(resObject.getString("school_name"));
                            // Same nine roles as case 2 of getFragment. For them "lat", "lng" and
                            // "class_lists" are required, and class_lists is stored as the
                            // specification.
                            if (role == 8 || role == 39 || role == 2 || role == 9 ||
                                    role == 22 || role == 3 || role == 20 ||
                                    role == 25 || role == 26) {
                                // The location is stored as one "lat,lng" string, for example
                                // "12.9,77.6".
                                prefs.setSchoolLocation(resObject.getString("lat") + "," + resObject.getString("lng"));
                                prefs.setSpecification(resObject.getJSONArray("class_lists").toString());
                            } else {
                                // For the other roles every key is optional. "lng" is still read
                                // without a check once "lat" is present.
                                if (resObject.has("lat"))
                                    prefs.setSchoolLocation(resObject.getString("lat") + "," + resObject.getString("lng"));
                                if (resObject.has("student_lists")) {
                                    JSONArray jArray = resObject.getJSONArray("student_lists");
                                    prefs.setStudentList(jArray.toString());
                                    // Same range reset as the school list, applied to the new
                                    // student list.
                                    if (prefs.getSelectedIndex() >= jArray.length())
                                        prefs.setSelectedIndex(0);
                                }
                                TimeSlotRepository.clear();
                                // time_slots is stored as an empty string when it is missing or
                                // not an array.
                                prefs.setTimeSlots(resObject.optJSONArray("time_slots") != null ? resObject.optJSONArray("time_slots").toString() : "");
                                // The specification is overwritten only when the key exists. It
                                // becomes an empty string if the value is not an array; otherwise
                                // the earlier value is kept.
                                if (resObject.has("specification"))
                                    prefs.setSpecification(resObject.optJSONArray("specification") != null ? resObject.optJSONArray("specification").toString() : "");
                            }
                        }
                        // NEW_TASK together with CLEAR_TASK starts a fresh HomeScreen and removes
                        // the existing activities in the task; the current one is then finished
                        // and events are re-enabled before returning.
                        view.getActivity().startActivity(new Intent(view.getActivity(), HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        view.getActivity().finish();
                        view.getActivity().enableEvents();
                        return;
                    }
                    // Reached when "success" is false: the error text is read from
                    // messages.message. If that object is missing, the catch block runs instead.
                    progressView.setVisibility(View.GONE);
                    JSONObject messageObject = response.getJSONObject("messages");
                    MessageUtils.showMessage(view.getActivity(), messageObject.getString("message"));
                    view.getActivity().enableEvents();
                    return;
                } catch (JSONException e) {
                    // A JSON error falls through to the generic internet-error message below.
                    progressView.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            } else
                progressView.setVisibility(View.GONE);
            // Reached when the request failed or the response could not be parsed.
            MessageUtils.showMessage(view.getActivity(), view.getActivity().getString(R.string.internet_error));
            view.getActivity().enableEvents();
        });
    }

    /**
     * After this, pending logout and changeSession callbacks stop at their null checks.
     * getFragment and changeSession must not be called again.
     */
    @Override
    public void onDestroy() {
        view = null;
    }
}
