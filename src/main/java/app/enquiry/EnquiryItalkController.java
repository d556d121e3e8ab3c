/*
 * Runs the enquiry list screen and its iTalk follow-up conversation. It loads enquiries page by
 * page into the screen's shared user list, fetches the purpose, enquiry-type and source-type
 * lookup lists, and opens pickers and option sheets. Network work is asynchronous: results come
 * back through listener or ApiCallback callbacks, which check screen for null before touching
 * views, because release() clears it when the screen goes away. The iTalk dialog lets a user post
 * a message with an open or closed status and an optional next schedule. A successful post is
 * appended to the visible list and can also create a calendar event with a reminder. The loading
 * flag and pageCount link each paging request to its response.
 */
package app.enquiry;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.zennolix.R;
import com.zennolix.common.SchoolRepository;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiCallback;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.prefs.UserPreferences;
import app.core.utils.MessageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnquiryItalkController {
    private EnquiryView screen;
    /**
     * True from the moment loadEnquiries sends a request until onEnquiryListLoaded finishes. While
     * it is set, no further page request is sent, and an iTalk result leaves the list's progress
     * and refresh indicators alone.
     */
    private boolean loading = false;
    /**
     * Page count from the last successful list response. Next-page loads run only when it is above
     * 1, so starting at 0 blocks paging until a first list arrives.
     */
    private int pageCount = 0;
    private TimePickerDialog timePickerDialog;
    /**
     * These lists are never cleared here. Each successful lookup response appends to them in
     * server order.
     */
    public ArrayList<String> enquiryTypes = new ArrayList<>(), sourceTypes = new ArrayList<>(), purposes = new ArrayList<>();
    /**
     * Sent as enquiry_status: 1 keeps the enquiry open and 0 closes it. It is reset to 1 whenever
     * a postable iTalk dialog is built, and becomes 0 only after the close confirmation is
     * accepted.
     */
    private int enquiryStatus = 1;
    /**
     * One field is shared by the iTalk dialog and the option bottom sheet. showOptionsDialog refuses
     * to open while either is showing.
     */
    private Dialog dialog;
    /**
     * Passed unchanged to every enquiry list request, so one controller always asks for the same
     * kind of list.
     */
    private String listType;
    /**
     * Hides the keyboard before a date or time picker opens from the iTalk dialog.
     */
    private InputMethodManager inputMethodManager;

    /**
     * Starts the lookup request at once with no listener, so its only effect is to fill the three
     * lists.
     */
    public EnquiryItalkController(EnquiryView screen, String listType) {
        this.listType = listType;
        this.screen = screen;
        inputMethodManager = (InputMethodManager) screen.getHomeScreen().getSystemService(Context.INPUT_METHOD_SERVICE);
        loadPurposeAndTypes(null);
    }

    /**
     * After this, pending callbacks return without touching views. Public methods other than
     * loadEnquiries use screen directly, so they expect it to be set.
     */
    public void release() {
        screen = null;
    }

    /**
     * The purpose list is read as a JSON array. enquiryType and sourceTypes are read as objects
     * keyed "1", "2" and so on. An object of length 2 is read by key "1" and then key "2", so
     * entries land in key order rather than iteration order. A missing key or bad JSON throws, is
     * caught, and the listener gets false, but any entries already appended stay. The listener
     * gets true only when all three parts parse. If screen is null after a successful load,
     * nothing is parsed and the listener is not called.
     */
    private void onPurposeAndTypeLoaded(ApiRequest.ApiRequestListener listener, boolean loaded, Object result) {
        JSONArray data;
        if (loaded) {
            if (screen == null) return;
            try {
                JSONObject jsonObject = new JSONObject((String) result);
                data = jsonObject.getJSONArray("purpose");
                for (int i = 0; i < data.length(); i++)
                    purposes.add(data.getString(i));
                JSONObject jsonObject1 = jsonObject.getJSONObject("enquiryType");
                for (int i = 0; i < jsonObject1.length(); i++)
                    enquiryTypes.add(jsonObject1.getString(String.valueOf(i + 1)));
                jsonObject1 = jsonObject.getJSONObject("sourceTypes");
                for (int i = 0; i < jsonObject1.length(); i++)
                    sourceTypes.add(jsonObject1.getString(String.valueOf(i + 1)));
                if (listener != null) listener.result(true, "");
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when the request failed or parsing threw.
        if (listener != null) listener.result(false, "");
    }

    public void loadPurposeAndTypes(ApiRequest.ApiRequestListener listener) {
        // Uses the logged-in user's own school code, with no role-based school choice.
        ApiRequest.getEnquiryPurposeAndType(screen.getHomeScreen(), screen.getHomeScreen().userInfo.getSchoolCode(), (loaded, result) -> {
            onPurposeAndTypeLoaded(listener, loaded, result);
        });
    }

    /**
     * Opens a single-selection calendar starting on today, with earlier dates blocked. OK hands
     * the selection to onDateSelected, which fills tvDate and may chain into the time picker.
     */
    public void showDatePicker(MyTextView tvDate, MyTextView tvTime) {
        View view = LayoutInflater.from(screen.getHomeScreen()).inflate(R.layout.dialog_calendarview, null);
        MaterialCalendarView materialCalendarView = view.findViewById(R.id.calendarView);
        materialCalendarView.setSelectedDate(CalendarDay.today());
        materialCalendarView.setCurrentDate(CalendarDay.today());
        // The minimum date takes effect only through the state builder's commit().
        MaterialCalendarView.StateBuilder stateBuilder = materialCalendarView.state().edit();
        stateBuilder.setMinimumDate(CalendarDay.today());
        stateBuilder.commit();
        AlertDialog dialog = new AlertDialog.Builder(screen.getHomeScreen())
                .setTitle(R.string.select_date)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                    onDateSelected(materialCalendarView, tvTime, tvDate, dialog1, which);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The button colour is set on show because the dialog's buttons are only available once it
        // is displayed.
        dialog.setOnShowListener(dialog1 -> {
            styleDialogButton(dialog, dialog1);
        });
        materialCalendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        dialog.show();
    }

    /**
     * Writes the selected date as year-month-day with zero padding. For example, year Y with
     * getMonth 2 and getDay 5 gives "Y-03-05", because one is added to getMonth. This text is
     * later joined to the time and parsed with "yyyy-MM-dd".
     */
    private void onDateSelected(MaterialCalendarView materialCalendarView, MyTextView tvTime, MyTextView tvDate, DialogInterface dialog, int which) {
        // A selection is accepted only when it is not before today.
        // Otherwise OK closes the dialog without changing the date field.
        if (materialCalendarView.getSelectedDates().size() > 0 && !materialCalendarView.getSelectedDate().isBefore(CalendarDay.today())) {
            String sMonth, sDay;
            CalendarDay calendarDay = materialCalendarView.getSelectedDate();
            int m = calendarDay.getMonth() + 1;
            int d = calendarDay.getDay();
            sMonth = m > 9 ? "" + m : "0" + m;
            sDay = d > 9 ? "" + d : "0" + d;
            // The time picker opens only when no time has been chosen yet. The picker is
            // asynchronous, so the date text below is set while it is still showing.
            if (tvTime.length() < 1) {
                showTimePicker(tvTime);
            }
            tvDate.setText(calendarDay.getYear() + "-" + sMonth + "-" + sDay);
        }
    }

    private void styleDialogButton(AlertDialog dialog, DialogInterface dialog1) {
        // Only the negative button gets the orange colour; the OK button keeps the theme colour.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(screen.getHomeScreen(), R.color.orange));
    }

    /**
     * Any picker still showing is dismissed, so only one is tracked. The dialog opens at the
     * current hour and minute in 12-hour mode, since the last argument is false.
     */
    private void showTimePicker(MyTextView tvTime) {
        if (timePickerDialog != null && timePickerDialog.isShowing())
            timePickerDialog.dismiss();
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(System.currentTimeMillis());
        timePickerDialog = new TimePickerDialog(screen.getHomeScreen(), (view, hours, minutes) -> {
            CharSequence sTime;
            String format = "PM";
            // Converts the 24-hour callback value to 12-hour text. For example, 0:05 gives "12:05
            // AM", 12:30 gives "12:30 PM", 15:07 gives "03:07 PM" and 9:45 gives "09:45 AM". The
            // result matches the "hh:mm a" part that addCalendarReminder parses.
            if (hours == 0) {
                hours += 12;
                format = "AM";
            } else if (hours == 12) {
                format = "PM";
            } else if (hours > 12) {
                hours -= 12;
            } else {
                format = "AM";
            }
            sTime = hours < 10 ? "0" + hours + "" : hours + "";
            sTime = TextUtils.concat(sTime, ":", minutes < 10 ? "0" + minutes : "" + minutes, " ", format);
            tvTime.setText(sTime);
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        timePickerDialog.show();
    }

    /**
     * Fetches the iTalk history for one enquiry and shows it in a full-screen dialog. The icon is
     * dimmed and unclickable until any response arrives, so a second request cannot start
     * meanwhile.
     */
    public void showItalkList(ImageView image, HashMap<String, String> map) {
        if (!NetworkUtils.isConnected(screen.getHomeScreen())) {
            MessageUtils.showSnackbar(screen.getRootView(), R.string.internet);
            return;
        }
        image.setClickable(false);
        image.setAlpha(.4f);
        ApiRequest.getEnquiryChat(screen.getHomeScreen(), screen.getHomeScreen().userInfo, map.get("id"), new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean loaded, Object result) {
                JSONArray data;
                if (screen == null) return;
                image.setClickable(true);
                image.setAlpha(1f);
                // While a list page is loading, that request owns the indicators, so this result
                // leaves them alone.
                if (!loading) {
                    screen.setProgressVisibility(View.GONE);
                    screen.getSwipeRefreshLayout().setRefreshing(false);
                }
                if (loaded) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) result);
                        // When isPost is 1, the message box, schedule row, status radios and
                        // submit button are shown. Otherwise the dialog is read-only.
                        int isPost = jsonObject.optInt("isPost", 0);
                        data = jsonObject.getJSONArray("result");
                        ArrayList<Spanned> items = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            // Newlines become <br> because HTML rendering drops raw line breaks.
                            // API 24 and up use the compact flag; older versions use the
                            // one-argument fromHtml.
                            items.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(data.getString(i).replaceAll("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(data.getString(i).replaceAll("\n", "<br>")));
                        }
                        // Replaces whatever the shared dialog field holds, whether an earlier
                        // iTalk dialog or an option sheet.
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        dialog = new Dialog(screen.getHomeScreen(), R.style.AppFullScreenDialog);
                        dialog.setContentView(R.layout.dialog_enquiry_italk_list);
                        ListView mList = dialog.findViewById(R.id.mList);
                        // These stay null unless posting is enabled. The final copies below exist
                        // so the click lambdas can capture them.
                        LinearLayout llSchedule = null;
                        TextView tvNoRecords = dialog.findViewById(R.id.tvNoRecord), tvCancel = dialog.findViewById(R.id.tvCancel);
                        MyEditText edtMsg = null;
                        MyTextView tvSchedule = null, tvTime = null, tvSubmit = null;
                        RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);
                        AppCompatRadioButton rbOpen = dialog.findViewById(R.id.open), rbClose = dialog.findViewById(R.id.close);
                        ArrayAdapter adapter = new ArrayAdapter(screen.getHomeScreen(), R.layout.bottomsheet_list_row, items);
                        mList.setAdapter(adapter);
                        if (isPost == 1) {
                            // Resets to open for each new dialog, so a close chosen in an earlier
                            // dialog does not carry over.
                            enquiryStatus = 1;
                            llSchedule = dialog.findViewById(R.id.llSchedule);
                            edtMsg = dialog.findViewById(R.id.edtMsg);
                            tvSchedule = dialog.findViewById(R.id.tvSchedule);
                            tvTime = dialog.findViewById(R.id.tvTime);
                            tvSubmit = dialog.findViewById(R.id.tvSubmit);
                            edtMsg.setVisibility(View.VISIBLE);
                            llSchedule.setVisibility(View.VISIBLE);
                            tvSubmit.setVisibility(View.VISIBLE);
                            radioGroup.setVisibility(View.VISIBLE);
                            MyEditText finalEdtMsg = edtMsg;
                            MyTextView finalTvSchedule = tvSchedule;
                            MyTextView finalTvTime = tvTime;
                            MyTextView finalTvSubmit = tvSubmit;
                            tvSchedule.setOnClickListener(v -> {
                                // A 150 ms click lockout stops a double tap from opening two
                                // pickers.
                                v.setClickable(false);
                                v.postDelayed(() -> v.setClickable(true), 150);
                                inputMethodManager.hideSoftInputFromWindow(finalEdtMsg.getWindowToken(), 0);
                                showDatePicker(finalTvSchedule, finalTvTime);
                            });
                            tvTime.setOnClickListener(v -> {
                                v.setClickable(false);
                                v.postDelayed(() -> v.setClickable(true), 150);
                                inputMethodManager.hideSoftInputFromWindow(finalEdtMsg.getWindowToken(), 0);
                                showTimePicker(finalTvTime);
                            });
                            tvSubmit.setOnClickListener(v -> {
                                // Whitespace-only text is rejected with a toast.
                                if (finalEdtMsg.length() > 0 && finalEdtMsg.getText().toString().trim().length() > 0) {
                                    sendItalk(finalTvSubmit, map, finalEdtMsg, finalTvSchedule, finalTvTime, items, adapter);
                                } else {
                                    MessageUtils.showToast(screen.getHomeScreen(), R.string.please_enter_i_talk_text);
                                }
                            });
                            // Choosing close asks for confirmation first. Cancel or back re-checks
                            // Open, which fires this listener again with the open id and sets
                            // enquiryStatus back to 1. Only Confirm sets 0.
                            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                                if (checkedId == R.id.open) {
                                    enquiryStatus = 1;
                                } else {
                                    AlertDialog dialog1 = new AlertDialog.Builder(screen.getHomeScreen())
                                            .setMessage("Are you sure you want to close?")
                                            .setNegativeButton(R.string.cancel, (dialog2, which) -> {
                                                rbOpen.setChecked(true);
                                                rbClose.setChecked(false);
                                            })
                                            .setOnCancelListener(dialog2 -> {
                                                rbOpen.setChecked(true);
                                                rbClose.setChecked(false);
                                            })
                                            .setPositiveButton(R.string.confirm, (dialog2, which) -> {
                                                enquiryStatus = 0;
                                            }).create();
                                    dialog1.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                                    dialog1.show();
                                }
                            });
                        }
                        // With no history entries, the server's message fills the empty-state
                        // text.
                        if (items.isEmpty()) {
                            tvNoRecords.setVisibility(View.VISIBLE);
                            tvNoRecords.setText(jsonObject.getString("message"));
                        }
                        // The view is made unclickable before dismissing, so a quick second tap
                        // does nothing.
                        tvCancel.setOnClickListener(v -> {
                                    v.setClickable(false);
                                    dialog.dismiss();
                                }
                        );
                        // Only Cancel or the back key closes this dialog; taps outside it do not.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // On a parse error no dialog is shown; only the error snackbar appears.
                        MessageUtils.showSnackbar(screen.getRootView(), R.string.internet_error);
                    }
                }
                // This runs after success and failure alike.
                screen.setNoRecordVisibility(screen.getUsersList().size() < 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Checks run in this order: an open enquiry needs a date; a date longer than one character
     * needs a time; then connectivity is checked. Closing with neither filled is allowed and sends
     * schedule_date as a single space, from an empty date, a space and an empty time.
     */
    private void sendItalk(MyTextView tvSubmit, HashMap<String, String> hashMap, MyEditText edtMsg, MyTextView tvSchedule, MyTextView tvTime, ArrayList<Spanned> items, ArrayAdapter adapter) {
        if (enquiryStatus == 1 && tvSchedule.length() < 1) {
            MessageUtils.showToast(screen.getHomeScreen(), R.string.please_select_schedule_date);
            return;
        }
        if (tvSchedule.length() > 1 && tvTime.length() < 1) {
            MessageUtils.showToast(screen.getHomeScreen(), R.string.please_select_schedule_time);
            return;
        }
        if (!NetworkUtils.isConnected(screen.getHomeScreen())) {
            MessageUtils.showSnackbar(screen.getRootView(), R.string.internet);
            return;
        }
        // Stays disabled until onComplete, so a second tap cannot post twice.
        tvSubmit.setClickable(false);
        tvSubmit.setAlpha(.4f);

        final UserPreferences userInfo = screen.getHomeScreen().userInfo;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", "" + userInfo.getUserId());
        builder.add("role_id", "" + userInfo.getRoleId());
        builder.add("session_id", "" + userInfo.getSessionId());
        builder.add("enquiry_id", (String) hashMap.get("id"));
        builder.add("enquiry_status", "" + enquiryStatus);
        builder.add("i_talk_text", edtMsg.getText().toString().trim());
        // Joins "yyyy-MM-dd" with "hh:mm a", the same layout addCalendarReminder parses back.
        builder.add("schedule_date", tvSchedule.getText().toString() + " " + tvTime.getText().toString());
        FormBody formBody = builder.build();
        ApiClient apiClient = new ApiClient(screen.getHomeScreen(), new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                if (screen == null) return;
                try {
                    JSONObject jsonObject = new JSONObject((String) result);
                    // The server message is shown whether or not success is true.
                    MessageUtils.showToast(screen.getHomeScreen(), jsonObject.getString("message"));
                    if (jsonObject.getBoolean("success")) {
                        // Local posting time, used only in the line appended to the visible list.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yy hh:mm a", Locale.ENGLISH);
                        String formattedDate = "";
                        String timeStamp = formatter.format(System.currentTimeMillis());
                        if (tvSchedule.length() > 1) {
                            String nextSchedule = tvSchedule.getText().toString() + " " + tvTime.getText().toString();
                            formattedDate = ", <b>Next Schedule:</b> " + nextSchedule;
                            String msg = edtMsg.getText().toString();
                            // The reminder is added when the permission check returns true, or
                            // later from its callback when that reports a grant.
                            if (screen.getHomeScreen().checkCalenderPermissions((isGranted) -> {
                                if (isGranted)
                                    addCalendarReminder(hashMap, msg, nextSchedule);
                            }))
                                addCalendarReminder(hashMap, msg, nextSchedule);
                        }
                        // The new entry is appended locally instead of reloading the history. The
                        // fields are then cleared, but enquiryStatus keeps its current value.
                        items.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                Html.fromHtml(edtMsg.getText().toString().trim() + " ---- <b>Date:</b> " + timeStamp + formattedDate, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(edtMsg.getText().toString().trim() + " ---- <b>Date:</b> " + timeStamp + formattedDate));
                        adapter.notifyDataSetChanged();
                        edtMsg.setText("");
                        tvSchedule.setText("");
                        tvTime.setText("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                // Runs after success or error and re-enables the submit button.
                if (screen == null) return;
                tvSubmit.setClickable(true);
                tvSubmit.setAlpha(1f);
            }

            @Override
            public void onError() {
                if (screen == null) return;
                MessageUtils.showToast(screen.getHomeScreen(), R.string.internet_error);
            }

        });
        // role 100 posts with the code of the currently selected school
        apiClient.execute("enquiry/postItalk", userInfo.getRoleId() == 100 ?
                SchoolRepository.getInstance(userInfo).getCurrentSchool().schoolCode : userInfo.getSchoolCode(), formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Builds a calendar event titled with the enquiry's name, optional child name and mobile
     * number, and purpose. nextSchedule is parsed with an English "yyyy-MM-dd hh:mm a" pattern
     * matching the picker output, and the event starts and ends at that instant. Any failure, such
     * as a parse error or a null insert result, is caught and printed, and no reminder is added.
     * Maps built in onEnquiryListLoaded always hold the child_name and mobile_no keys.
     */
    private void addCalendarReminder(HashMap<String, String> hashMap, String msg, String nextSchedule) {
        try {
            StringBuilder title = new StringBuilder((String) hashMap.get("name"));
            if (hashMap.containsKey("child_name"))
                title.append("\n" + (String) hashMap.get("child_name"));
            if (hashMap.containsKey("mobile_no"))
                title.append("\n" + (String) hashMap.get("mobile_no"));
            title.append("\n" + (String) hashMap.get("purpose"));
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.ENGLISH);
            Date date = formatter.parse(nextSchedule);
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, 1);
            values.put(CalendarContract.Events.TITLE, "Enquiry follow up \n" + title.toString());
            values.put(CalendarContract.Events.DESCRIPTION, msg);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, "com.example.schoolapp");
            values.put(CalendarContract.Events.DTSTART, date.getTime());
            values.put(CalendarContract.Events.DTEND, date.getTime());
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            values.put(CalendarContract.Events.HAS_ALARM, 1);
            values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
            Uri event = screen.getHomeScreen().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            // The inserted event's id is the last path segment of the returned URI. It links the
            // reminder below to that event.
            long event_id = Long.parseLong(event.getLastPathSegment());
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, event_id);
            // An alert reminder one minute before the event starts.
            reminder.put(CalendarContract.Reminders.MINUTES, 1);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            screen.getHomeScreen().getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the new value for one enquiry field. The label is written to tvValue only on success,
     * and the response text is shown as a snackbar. A failure changes nothing on screen.
     */
    public void changeEnquiry(MyTextView tvValue, String value, String label, String id) {
        if (!NetworkUtils.isConnected(screen.getHomeScreen())) {
            MessageUtils.showSnackbar(screen.getRootView(), R.string.internet);
            return;
        }
        ApiRequest.changeEnqyuiry(screen.getHomeScreen(), id, value, (loaded, result) -> applyChangeResult(tvValue, label, loaded, result));
    }

    /**
     * Sends a notification for one enquiry. All parameters go in the query string, and the form
     * body is empty. The icon stays dimmed until onComplete.
     */
    public void sendNotification(ImageView imageView, String id, String type) {
        if (!NetworkUtils.isConnected(screen.getHomeScreen())) {
            MessageUtils.showSnackbar(screen.getRootView(), R.string.internet);
            return;
        }
        imageView.setClickable(false);
        imageView.setAlpha(.4f);

        final UserPreferences userInfo = screen.getHomeScreen().userInfo;
        FormBody.Builder builder = new FormBody.Builder();
        FormBody formBody = builder.build();
        ApiClient apiClient = new ApiClient(screen.getHomeScreen(), new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                if (screen == null) return;
                try {
                    JSONObject jsonObject = new JSONObject((String) result);
                    MessageUtils.showSnackbar(screen.getRootView(), jsonObject.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                if (screen == null) return;
                MessageUtils.showSnackbar(screen.getRootView(), R.string.internet_error);
            }

            @Override
            public void onComplete() {
                if (screen == null) return;
                imageView.setClickable(true);
                imageView.setAlpha(1f);
            }
        });
        String url_ = "enquiry/sendNotification?"
                + "user_id=" + userInfo.getUserId()
                + "&enquiry_id=" + id
                + "&message=" + type
                + "&session_id=" + userInfo.getSessionId();
        // The school code is chosen by role, as in sendItalk.
        apiClient.execute(url_, userInfo.getRoleId() == 100 ?
                SchoolRepository.getInstance(userInfo).getCurrentSchool().schoolCode : userInfo.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * With hasSearch true, it fetches the page after the last loaded row, keyed by that row's
     * createdDate, and appends to the list. get(size - 1) needs the list to be non-empty. With
     * hasSearch false, it sends an empty last id, shows the pull-to-refresh spinner, and the list
     * is replaced when the response arrives.
     */
    public void loadEnquiries(boolean hasSearch, String date1, String date2, String enquiryNo, String classId, String enquiryType) {
        if (screen == null) return;
        if (!NetworkUtils.isConnected(screen.getHomeScreen())) {
            MessageUtils.showSnackbar(screen.getRootView(), R.string.internet);
            return;
        }
        StringBuilder lastId = new StringBuilder("");
        if (hasSearch) {
            // Skips paging when the last response reported one page or fewer, or when a request is
            // already in flight.
            if (pageCount <= 1 || loading)
                return;
            screen.setProgressVisibility(View.VISIBLE);
            lastId.append((String) screen.getUsersList().get(screen.getUsersList().size() - 1).get("createdDate"));
        } else {
            screen.getSwipeRefreshLayout().setRefreshing(true);
        }
        // Set before the request goes out, so the flag already covers the whole request.
        loading = true;
        ApiRequest.getEnquiryList(screen.getHomeScreen(), listType, screen.getHomeScreen().userInfo, lastId.toString(),
                date1, date2, enquiryNo, classId, enquiryType, ((loaded, result) -> onEnquiryListLoaded(hasSearch, loaded, result)));
    }

    /**
     * Shows a bottom sheet of list1. It does nothing while the shared dialog is open, so a second
     * sheet cannot stack on an iTalk dialog or another sheet.
     */
    public void showOptionsDialog(ArrayList<String> list1, OptionSelectListener listener) {
        if (dialog != null && dialog.isShowing()) return;
        View view = screen.getHomeScreen().getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = view.findViewById(R.id.mBottomList);
        listView.setAdapter(new ArrayAdapter(screen.getHomeScreen(), R.layout.bottomsheet_list_row, list1));
        MyTextView tvCancel = view.findViewById(R.id.cancel);
        tvCancel.setOnClickListener(v -> {
            dismissDialog(v);
        });
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            onOptionClicked(listener, list1, parent, view1, position, id);
        });
        dialog = new BottomSheetDialog(screen.getHomeScreen(), R.style.BottomSheetTheme);
        dialog.setContentView(view);
        dialog.show();
    }

    private void dismissDialog(View view) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * The sheet is dismissed before the listener runs. The listener gets the 1-based position as
     * text, so the third row gives ("3", list1.get(2)). For enquiryTypes this equals the server
     * key it was read from. Exceptions from the listener are caught and printed.
     */
    private void onOptionClicked(OptionSelectListener listener, ArrayList<String> list1, AdapterView<?> parent, View view, int position, long id) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        try {
            listener.onSelect((position + 1) + "", list1.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both indicators are cleared first, whatever the outcome. pageCount is updated from
     * no_of_pages.
     */
    private void onEnquiryListLoaded(boolean hasSearch, boolean loaded, Object result) {
        if (screen == null) return;
        screen.setProgressVisibility(View.GONE);
        screen.getSwipeRefreshLayout().setRefreshing(false);
        if (loaded) {
            try {
                JSONObject jsonObject = new JSONObject((String) result);
                screen.getHomeScreen().setIsPost(jsonObject.optInt("isPost", 0));
                if (jsonObject.getBoolean("success")) {
                    JSONObject resultObject = jsonObject.getJSONObject("result");
                    pageCount = resultObject.getInt("no_of_pages");
                    // previousSize is captured before any clearing, so an append can notify
                    // exactly the new range. For example, with 20 rows loaded and 20 returned,
                    // this gives notifyItemRangeInserted(20, 20).
                    int previousSize = screen.getUsersList().size();
                    if (!hasSearch) {
                        screen.getUsersList().clear();
                    }
                    JSONArray details = resultObject.getJSONArray("results");
                    for (int i = 0; i < details.length(); i++) {
                        JSONObject object = details.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", object.getInt("id") + "");
                        map.put("name", object.getString("name"));
                        map.put("child_name", object.getString("child_name"));
                        map.put("mobile_no", object.getString("mobile_no"));
                        // A JSON null reads back as the text "null" and is stored as an empty
                        // string.
                        map.put("address", object.getString("address").equalsIgnoreCase("null") ? "" : object.getString("address"));
                        map.put("purpose", object.getString("purpose").equalsIgnoreCase("null") ? "" : object.getString("purpose"));
                        map.put("class_section", object.getString("class_section").equalsIgnoreCase("null") ? "" : object.getString("class_section"));
                        map.put("enquiry_status", object.getString("enquiry_status").equalsIgnoreCase("null") ? "" : object.getString("enquiry_status"));
                        map.put("date", object.getString("date"));
                        map.put("type", object.getString("type"));
                        // isTypeChange comes from the top-level response, so every row of one page
                        // gets the same value.
                        map.put("isTypeChange", (jsonObject.optInt("isTypeChange", 0)) + "");
                        map.put("schedule_date", object.getString("schedule_date"));
                        map.put("createdDate", object.getString("createdDate"));
                        screen.getUsersList().add(map);
                    }
                    if (hasSearch)
                        screen.getAdapter().notifyItemRangeInserted(previousSize, screen.getUsersList().size() - previousSize);
                    else
                        screen.getAdapter().notifyDataSetChanged();
                } else {
                    MessageUtils.showSnackbar(screen.getRootView(), jsonObject.getString("message"));
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        // Cleared on every path, including failure and parse errors, so paging can resume
        // afterwards.
        loading = false;
        screen.setNoRecordVisibility(screen.getUsersList().size() < 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * On failure nothing is shown; the label changes only on success.
     */
    private void applyChangeResult(MyTextView textView, String label, boolean loaded, Object result) {
        if (screen == null) return;
        if (loaded) {
            textView.setText(label);
            MessageUtils.showSnackbar(screen.getRootView(), (String) result);
        }
    }

    /**
     * id is the 1-based row position as text, and label is that row's string.
     */
    interface OptionSelectListener {
        void onSelect(String id, String label);
    }

}
