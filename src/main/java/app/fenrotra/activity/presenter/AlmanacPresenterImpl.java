/*
 * Loads activity lists from the server into a list the view owns, and drives the view's refresh
 * spinner, bottom loader and empty state while it does so. A constructor picks the first load from
 * the activity type, and it only fetches when the list is empty. After that, a load with the
 * spinner on replaces the list, and a sync call asks for the next page using the sync date of the
 * last loaded item. Every list reply has one shape: success with result.no_of_pages and
 * result.activity_lists, or messages.message when success is false. A separate course flow first
 * fetches two endpoint URLs, then uses them to verify a code and to sync lists filtered by theme,
 * week and day. onDestroy drops the view, and callbacks that arrive afterwards do nothing.
 */
package app.fenrotra.activity.presenter;

import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennolix.R;
import com.zennolix.common.AlmanacParser;
import com.zennolix.common.ESchoolApp;
import com.zennolix.common.SchoolRepository;
import com.zennolix.models.KeyValue;
import com.zennolix.models.Paper;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.course.ui.CourseView;
import app.course.ui.VirtualClassView;
import app.prefs.UserPreferences;
import app.core.utils.DialogUtils;
import app.core.utils.MessageUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlmanacPresenterImpl implements AlmanacPresenter {

    /**
     * Set by the constructor and cleared by onDestroy, and every reply callback checks it for null
     * before touching the screen. Some paths cast it to CourseView or VirtualClassView, so for
     * those types the screen must implement the matching interface.
     */
    private AlmanacView view;
    /**
     * Endpoint URL read from result.api in handleDlpmResponse. fetchCourseByCode builds its
     * request on it, so a successful fetchDlpmCourse reply must come first.
     */
    private String codeApiUrl;
    /**
     * Holds the URL read from result.api2 in handleDlpmResponse, and serves as the base of every
     * syncActivities request.
     */
    private String handleSyncResponse;
    /**
     * Type 6 sends the first constructor to fetchActivityType6. In the second constructor, 10000
     * starts the course flow and 15 may start theme selection. Otherwise the value is passed as
     * the type argument of getActivity and getActivityV2.
     */
    private int activityType = 0;
    /**
     * Pending list request shared by fetchActivities, fetchActivitiesWithSpec and syncActivities.
     * Each one cancels the request stored here before storing its own. fetchActivityType6 never
     * stores its request here.
     */
    private ApiClient activityRequest;

    /**
     * Constructor for the plain list. It prepares the view, then loads the first page only if the
     * list is empty, so a view that already holds items keeps them. Type 6 goes to
     * fetchActivityType6 and every other type to fetchActivities, both with an empty school code.
     */
    public AlmanacPresenterImpl(AlmanacView view, int activityType) {
        this.view = view;
        this.activityType = activityType;
        // The view's own root view is laid out and its adapter set before any request starts,
        // because the fetch paths and their callbacks read the list, the refresh layout and the
        // adapter.
        view.setGUI(view.getRootView());
        view.setAdapter();
        if (view.getAlmanacList().size() < 1) {
            if (NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
                // The spinner is turned on before the first load because reply handlers clear the
                // list only when isRefreshing() is true, and they turn it off again for non-sync
                // loads.
                view.getSwipeRefreshLayout().setRefreshing(true);
                if(activityType == 6)
                    fetchActivityType6(false, "");
                else
                    fetchActivities(false, "");
            } else {
                // Offline with an empty list: the empty state and the no-internet message are
                // shown, nothing is requested and no retry is set up here.
                view.setNoRecordVisibility(View.VISIBLE);
                MessageUtils.showResMessage(view.getRootView(), R.string.internet);
            }
        }
    }

    /**
     * Second constructor, told apart from the first only by the order of its arguments. It routes
     * on the type: 10000 goes to fetchDlpmCourse. 15 goes to fetchThemeWeekDay when
     * ESchoolApp.hasLmRestrictions is set and the user's session id is not 1. Anything else goes
     * to fetchActivitiesWithSpec with no filters. For example, type 15 with session id 1 takes the
     * spec list path.
     */
    public AlmanacPresenterImpl(int activityType, AlmanacView view) {
        this.view = view;
        this.activityType = activityType;
        view.setGUI(view.getRootView());
        view.setAdapter();
        if (view.getAlmanacList().size() < 1) {
            // The course and theme paths make their own network check and show their own loader,
            // so the spinner and offline handling below cover only the spec list.
            if(activityType == 10000){
                fetchDlpmCourse();
            }
            else if( ESchoolApp.hasLmRestrictions && activityType == 15 && view.getHomeScreen().userInfo.getSessionId() != 1){
                fetchThemeWeekDay();
            }
            else {
                if (NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
                    view.getSwipeRefreshLayout().setRefreshing(true);
                    fetchActivitiesWithSpec(false, "", null);
                } else {
                    view.setNoRecordVisibility(View.VISIBLE);
                    MessageUtils.showResMessage(view.getRootView(), R.string.internet);
                }
            }
        }
    }

    /**
     * Reply handler for syncActivities. It follows the same steps as the fetch callbacks but
     * parses entries with AlmanacParser.addBasicAlmanacs. Because a refresh clears the list before
     * parsing, a failed refresh leaves the list empty and shows the empty state, while a failed
     * sync keeps the pages already loaded.
     */
    private void handleActivityResponse(boolean isSync, boolean success, Object object) {
        if (view == null) return;

        // A running spinner marks this reply as a full reload, so the list is emptied, and the
        // adapter told, before anything is parsed into it.
        if (view.getSwipeRefreshLayout().isRefreshing()) {
            view.getAlmanacList().clear();
            view.notityChangedAdapter();
        }
        if (success) {
            try {
                JSONObject jsonResponse = new JSONObject((String) object);
                // A reply that arrived can still carry success false. Then messages.message is
                // shown and the list stays as the clearing step left it.
                if (jsonResponse.getBoolean("success")) {
                    JSONObject jsonResult = jsonResponse.getJSONObject("result");
                    // no_of_pages is handed to the view through setTotalPage before the
                    // activity_lists entries are parsed.
                    int totalPage = jsonResult.getInt("no_of_pages");
                    view.setTotalPage(totalPage);
                    JSONArray jsonArray = jsonResult.getJSONArray("activity_lists");

                    AlmanacParser.addBasicAlmanacs(view.getAlmanacList(), jsonArray, jsonResult, false);
                    view.notityChangedAdapter();
                } else {
                    JSONObject errorJsonObj = jsonResponse.getJSONObject("messages");
                    MessageUtils.showMessage(view.getRootView(), errorJsonObj.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MessageUtils.showMessage(view.getRootView(), view.getHomeScreen().getString(R.string.internet_error));
            }
        }
        // Runs on every outcome: loading is turned off, the empty state follows the final list
        // size, and the matching loader stops (the bottom loader for a sync, the spinner
        // otherwise).
        view.setLoading(false);
        if (view.getAlmanacList().size() < 1)
            view.setNoRecordVisibility(View.VISIBLE);
        else
            view.setNoRecordVisibility(View.GONE);

        if (isSync)
            view.hideBottomLoader();
        else
            view.getSwipeRefreshLayout().setRefreshing(false);
    }

    /**
     * The view parameter is the CourseView cast of the field and hides it, so this.view is used
     * for the null check and for messages. The theme loader is hidden on every outcome. On
     * success, result.api goes to codeApiUrl and result.api2 to handleSyncResponse. A failed call
     * shows nothing.
     */
    private void handleDlpmResponse(CourseView view, boolean success, Object object) {
        if (this.view == null) return;

        view.getThemeLoader().setVisibility(View.GONE);

        if (success) {
            try {
                JSONObject jsonResponse = new JSONObject((String) object);
                if (jsonResponse.getBoolean("success")) {
                    JSONObject jsonResult = jsonResponse.getJSONObject("result");
                    codeApiUrl = jsonResult.getString("api");
                    handleSyncResponse = jsonResult.getString("api2");
                } else {
                    JSONObject errorJsonObj = jsonResponse.getJSONObject("messages");
                    MessageUtils.showMessage(this.view.getRootView(), errorJsonObj.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MessageUtils.showMessage(this.view.getRootView(), this.view.getHomeScreen().getString(R.string.internet_error));
            }
        }
    }

    /**
     * Reply to fetchCourseByCode. Only a success reply saves the code through setDlpmCode, fills
     * the theme, topic and chapter options, hides the code card and returns. Every other outcome
     * shows one message and resets the verify button: the server's message when success is false,
     * or internet_error for a failed call or bad JSON.
     */
    private void handleThemesResponse(String code, CourseView view, boolean success, Object object) {
        if (this.view == null) return;
        // The wait dialog the screen opened for the check ends with its reply.
        DialogUtils.dismissDialogs(this.view.getHomeScreen());

        String errorMessage = this.view.getHomeScreen().getString(R.string.internet_error);
        if (success) {
            try {
                JSONObject jsonObject = new JSONObject((String) object);
                if (jsonObject.getBoolean("success")) {
                    JSONObject jsonResult = jsonObject.getJSONObject("result");
                    JSONArray themes = jsonResult.getJSONArray("Themes");
                    JSONArray topics = jsonResult.getJSONArray("Topics");
                    JSONArray chapters = jsonResult.getJSONArray("Chapters");
                    this.view.getHomeScreen().userInfo.setDlpmCode(code);
                    // The option lists are passed as Themes, Topics, Chapters. parseKeyValues
                    // throws on any element missing id, name or url, and that lands in the catch
                    // below.
                    view.showOptions(parseKeyValues(themes), parseKeyValues(topics), parseKeyValues(chapters));
                    view.hideCodeCard();
                    return;
                } else {
                    // Unlike the list replies, this error text comes from a top-level message key
                    // rather than messages.message. If that key is missing, the JSONException
                    // leaves internet_error as the message.
                    errorMessage = jsonObject.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        MessageUtils.showMessage(this.view.getRootView(), errorMessage);
        view.resetVerifyButton();
    }

    /**
     * Same flow as fetchActivities, but it always sends type 6 and parses with
     * AlmanacParser.addEventAlmanacs. Because its request is not stored in activityRequest, it
     * neither cancels the other list fetches nor is cancelled by them.
     */
    @Override
    public void fetchActivityType6(boolean isSync, String schoolCode) {
        if (view == null) return;
        view.setLoading(true);
        String sync_date = "";
        if (isSync) {
            // A sync asks for the page after the last loaded item's sync date, so isSync needs a
            // non-empty list. On an empty list, get(-1) throws IndexOutOfBoundsException.
            sync_date = view.getAlmanacList().get(view.getAlmanacList().size() - 1).getSyncDate();
            view.showBottomLoader();
        }
        ApiRequest.getActivity(view.getHomeScreen(), view.getHomeScreen().userInfo, 6, sync_date, schoolCode, new ApiRequest.ApiRequestListener() {

            @Override
            public void result(boolean success, Object object) {
                if (view == null) return;

                // As in handleActivityResponse, a running spinner means this reply replaces the
                // list.
                if (view.getSwipeRefreshLayout().isRefreshing()) {
                    view.getAlmanacList().clear();
                    view.notityChangedAdapter();
                }
                if (success) {
                    try {
                        JSONObject jsonResponse = new JSONObject((String) object);
                        if (jsonResponse.getBoolean("success")) {
                            JSONObject jsonResult = jsonResponse.getJSONObject("result");
                            int totalPage = jsonResult.getInt("no_of_pages");
                            view.setTotalPage(totalPage);
                            JSONArray jsonArray = jsonResult.getJSONArray("activity_lists");
                            AlmanacParser.addEventAlmanacs(view.getAlmanacList(), jsonArray, jsonResult);
                            view.notityChangedAdapter();
                        } else {
                            JSONObject errorJsonObj = jsonResponse.getJSONObject("messages");
                            MessageUtils.showMessage(view.getRootView(), errorJsonObj.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MessageUtils.showMessage(view.getRootView(), view.getHomeScreen().getString(R.string.internet_error));
                    }
                }
                view.setLoading(false);
                if (view.getAlmanacList().size() < 1)
                    view.setNoRecordVisibility(View.VISIBLE);
                else
                    view.setNoRecordVisibility(View.GONE);

                if (isSync)
                    view.hideBottomLoader();
                else
                    view.getSwipeRefreshLayout().setRefreshing(false);
            }
        });
    }

    /**
     * Loads papers for a VirtualClassView and hands them over only when at least one arrives, so
     * an empty reply keeps the papers already shown. The success flag is not read: the reply is
     * parsed either way, and any exception, including one from the casts, is only logged.
     */
    @Override
    public void filterPapers() {
        ApiRequest.filterPaperList(view.getHomeScreen(), view.getHomeScreen().userInfo, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object object) {
                if (view == null) return;
                try {
                    JSONObject jsonResponse = new JSONObject((String) object);
                    String res = jsonResponse.getJSONArray("result").toString();
                    // The TypeToken subclass keeps the ArrayList<Paper> element type that erasure
                    // would drop, so Gson builds Paper objects rather than maps.
                    Type type = new TypeToken<ArrayList<Paper>>() {
                    }.getType();
                    ArrayList<Paper> papers = new Gson().fromJson(res, type);
                    if(papers.size()>0) {
                        ((VirtualClassView)view).setPapers(papers);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the list by activityType with an optional school code and parses entries with
     * AlmanacParser.addAlmanacs. For a non-sync call to replace the list, the caller must turn the
     * spinner on first; otherwise nothing is cleared.
     */
    @Override
    public void fetchActivities(boolean isSync, String schoolCode) {
        if (view == null) return;
        if (activityRequest != null)
            activityRequest.cancel();
        view.setLoading(true);
        String sync_date = "";
        if (isSync) {
            // Same non-empty list precondition as in fetchActivityType6.
            sync_date = view.getAlmanacList().get(view.getAlmanacList().size() - 1).getSyncDate();
            view.showBottomLoader();
        }
        activityRequest = ApiRequest.getActivity(view.getHomeScreen(), view.getHomeScreen().userInfo, activityType, sync_date, schoolCode,
                new ApiRequest.ApiRequestListener() {

                    @Override
                    public void result(boolean success, Object object) {
                        if (view == null) return;

                        if (view.getSwipeRefreshLayout().isRefreshing()) {
                            view.getAlmanacList().clear();
                            view.notityChangedAdapter();
                        }
                        if (success) {

                            try {
                                JSONObject jsonResponse = new JSONObject((String) object);
                                if (jsonResponse.getBoolean("success")) {
                                    JSONObject jsonResult = jsonResponse.getJSONObject("result");
                                    int totalPage = jsonResult.getInt("no_of_pages");
                                    view.setTotalPage(totalPage);
                                    JSONArray jsonArray = jsonResult.getJSONArray("activity_lists");

                                    AlmanacParser.addAlmanacs(view.getAlmanacList(), jsonArray, jsonResult, false);
                                    view.notityChangedAdapter();
                                } else {
                                    JSONObject errorJsonObj = jsonResponse.getJSONObject("messages");
                                    MessageUtils.showMessage(view.getRootView(), errorJsonObj.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                MessageUtils.showMessage(view.getRootView(), view.getHomeScreen().getString(R.string.internet_error));
                            }
                        }
                        view.setLoading(false);
                        if (view.getAlmanacList().size() < 1)
                            view.setNoRecordVisibility(View.VISIBLE);
                        else
                            view.setNoRecordVisibility(View.GONE);

                        if (isSync)
                            view.hideBottomLoader();
                        else
                            view.getSwipeRefreshLayout().setRefreshing(false);
                    }
                });
    }

    /**
     * Only later requests use the new type; nothing is reloaded here.
     */
    @Override
    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    @Override
    public int getActivityType() {
        return this.activityType;
    }

    /**
     * Variant that calls getActivityV2 with a search string and an optional Specification (null
     * for none). When the view is a VirtualClassView, its selected theme, week, day and paper ids
     * are sent as the theme, chapter, topic and dlpm topic codes; other views send empty strings.
     * Replies go through the same clear, parse and loader steps as fetchActivities.
     */
    @Override
    public void fetchActivitiesWithSpec(boolean isSync, String search, Specification specification) {
        if (view == null) return;
        if (activityRequest != null)
            activityRequest.cancel();
        view.setLoading(true);
        String sync_date = "";
        if (isSync) {
            sync_date = view.getAlmanacList().get(view.getAlmanacList().size() - 1).getSyncDate();
            view.showBottomLoader();
        }
        String theme_code = "";
        String chapter_code = "";
        String topic_code = "";
        String dlpm_topic_code = "";
        // Example: with theme t1, week w2, day d3 and paper p4 selected, the request carries
        // theme_code t1, chapter_code w2, topic_code d3 and dlpm_topic_code p4.
        if(view instanceof VirtualClassView) {
            theme_code = ((VirtualClassView) view).getSelectedThemeId();
            chapter_code = ((VirtualClassView) view).getSelectedWeekId();
            topic_code = ((VirtualClassView) view).getSelectedDayId();
            dlpm_topic_code = ((VirtualClassView) view).getSelectedPaperId();
        }
        activityRequest = ApiRequest.getActivityV2(view.getHomeScreen(), view.getHomeScreen().userInfo, activityType, sync_date,
                search, specification, theme_code, chapter_code, topic_code, dlpm_topic_code,
                new ApiRequest.ApiRequestListener() {

                    @Override
                    public void result(boolean success, Object object) {
                        if (view == null) return;

                        if (view.getSwipeRefreshLayout().isRefreshing()) {
                            view.getAlmanacList().clear();
                            view.notityChangedAdapter();
                        }
                        if (success) {

                            try {
                                JSONObject jsonResponse = new JSONObject((String) object);
                                if (jsonResponse.getBoolean("success")) {
                                    JSONObject jsonResult = jsonResponse.getJSONObject("result");
                                    int totalPage = jsonResult.getInt("no_of_pages");
                                    view.setTotalPage(totalPage);
                                    JSONArray jsonArray = jsonResult.getJSONArray("activity_lists");

                                    AlmanacParser.addAlmanacs(view.getAlmanacList(), jsonArray, jsonResult, false);
                                    view.notityChangedAdapter();
                                } else {
                                    JSONObject errorJsonObj = jsonResponse.getJSONObject("messages");
                                    MessageUtils.showMessage(view.getRootView(), errorJsonObj.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                MessageUtils.showMessage(view.getRootView(), view.getHomeScreen().getString(R.string.internet_error));
                            }
                        }
                        view.setLoading(false);
                        if (view.getAlmanacList().size() < 1)
                            view.setNoRecordVisibility(View.VISIBLE);
                        else
                            view.setNoRecordVisibility(View.GONE);

                        if (isSync)
                            view.hideBottomLoader();
                        else
                            view.getSwipeRefreshLayout().setRefreshing(false);
                    }
                });
    }

    /**
     * First step of the course flow for type 10000. It checks the network, shows the theme loader
     * and asks for the two endpoint URLs that handleDlpmResponse stores. Role 100 takes the school
     * code from the current school in SchoolRepository, and every other role uses the user's own
     * school code. Offline, it only shows the no-internet message and requests nothing.
     */
    private void fetchDlpmCourse() {
        final CourseView courseView = (CourseView) view;
        if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
            MessageUtils.showResMessage(view.getRootView(), R.string.internet);
            return;
        }
        courseView.getThemeLoader().setVisibility(View.VISIBLE);
        UserPreferences userPreferences = view.getHomeScreen().userInfo;
        String school_code = "";
        if (userPreferences.getRoleId() == 100) {
            school_code = SchoolRepository.getInstance(userPreferences).getCurrentSchool().schoolCode;
        } else {
            school_code = userPreferences.getSchoolCode();
        }
        // The school code is both the host prefix and a query value. For school code "abc" the
        // host is abc.campus-api.example. Values are appended without URL encoding.
        // The system property school.api.url points this host at another server too.
        String URL = String.format(System.getProperty("school.api.url", "https://%s.campus-api.example/api/"), school_code) + "DlpmCourse/getDlpmApi?school_code=" + school_code + "&user_id=" + userPreferences.getUserId() + "&role_id=" + userPreferences.getRoleId() + "&device_id=" + userPreferences.getDeviceId();
        // The reply goes to handleDlpmResponse together with the CourseView cast, and that handler
        // hides the loader shown above.
        ApiRequest.getDlpmApi(view.getHomeScreen(), URL, (s, o) -> handleDlpmResponse(courseView, s, o));
    }
    /**
     * Start path for type 15. It clears the current selections even when offline, then loads
     * theme, week and day options. On success the layout is built before the options are filled. A
     * failed call falls back to the unfiltered spec list, while a success-false reply or bad JSON
     * only shows a message.
     */
    public void fetchThemeWeekDay() {
        final VirtualClassView courseView = (VirtualClassView) view;
        courseView.clearSelections();
        if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
            MessageUtils.showResMessage(view.getRootView(), R.string.internet);
            return;
        }
        courseView.getThemeLoader().setVisibility(View.VISIBLE);
        ApiRequest.getThemeWeekDay(view.getHomeScreen(), view.getHomeScreen().userInfo, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object object) {
                if(view == null) return;
                courseView.getThemeLoader().setVisibility(View.GONE);
                if (success) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) object);
                        if (jsonObject.getBoolean("success")) {
                            JSONObject jsonResult = jsonObject.getJSONObject("result");
                            JSONArray themes = jsonResult.getJSONArray("Themes");
                            // This reply uses the keys Weeks and Days, whereas the code-verify
                            // reply uses Topics and Chapters.
                            JSONArray Week = jsonResult.getJSONArray("Weeks");
                            JSONArray Days = jsonResult.getJSONArray("Days");

                            courseView.initThemeWeeksDaysLayout();
                            courseView.showSelectionOptions(parseKeyValues(themes), parseKeyValues(Week), parseKeyValues(Days));
                        } else {
                            JSONObject errorJsonObj = jsonObject.getJSONObject("messages");
                            MessageUtils.showMessage(view.getRootView(), errorJsonObj.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MessageUtils.showMessage(view.getRootView(), view.getHomeScreen().getString(R.string.internet_error));
                    }
                }
                else {
                    // Themes could not be loaded: fall back to the plain activity list
                    view.getSwipeRefreshLayout().setRefreshing(true);
                    fetchActivitiesWithSpec(false, "", null);
                }
            }
        });
    }
    /**
     * Builds one KeyValue per element from its id, name and url strings, in array order. For
     * [{"id":"1","name":"A","url":"u"}] it returns one KeyValue("1","A","u"), and an empty array
     * gives an empty list. An element lacking any of the three keys throws JSONException to the
     * caller, which then discards the whole reply.
     */
    private ArrayList<KeyValue> parseKeyValues(JSONArray array) throws JSONException {
        ArrayList<KeyValue> keyValues = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            keyValues.add(new KeyValue(object.getString("id"), object.getString("name"), object.getString("url")));
        }
        return keyValues;
    }

    /**
     * Loads a page of the course list from the URL held in handleSyncResponse, filtered by the
     * CourseView's theme, week and day codes, and routes the reply through handleActivityResponse.
     * It needs handleDlpmResponse to have stored that URL first, and the view must be a
     * CourseView.
     */
    public void syncActivities(boolean isSync) {
        if (view == null) return;

        if (activityRequest != null)
            activityRequest.cancel();
        view.setLoading(true);
        String sync_date = "";
        if (isSync) {
            sync_date = view.getAlmanacList().get(view.getAlmanacList().size() - 1).getSyncDate();
            view.showBottomLoader();
        }

        CourseView courseView = (CourseView) view;
        UserPreferences userInfo = view.getHomeScreen().userInfo;
        // Values are appended without URL encoding. For user 7, role 3, an empty sync date and
        // theme T, the query begins ?user_id=7&role_id=3&sync_date=&theme_id=T.
        String URL = handleSyncResponse
                + "?user_id=" + userInfo.getUserId()
                + "&role_id=" + userInfo.getRoleId()
                + "&sync_date=" + sync_date
                + "&theme_id=" + courseView.getThemeCode()
                + "&chapter_id=" + courseView.getWeekCode()
                + "&topic_id=" + courseView.getDayCode()
                + "&device_id=" + userInfo.getDeviceId();

        activityRequest = ApiRequest.getDlpmApi(view.getHomeScreen(), URL, (success, object) -> {
            handleActivityResponse(isSync, success, object);
        });
    }

    /**
     * Verifies a course code. The request is built on codeApiUrl, so fetchDlpmCourse must have had
     * a successful reply first. The code is passed along so handleThemesResponse can save it on
     * success. The school code is chosen by role, as in fetchDlpmCourse.
     */
    public void fetchCourseByCode(String code) {
        UserPreferences userPreferences = view.getHomeScreen().userInfo;
        String school_code = "";
        if (userPreferences.getRoleId() == 100) {
            school_code = SchoolRepository.getInstance(userPreferences).getCurrentSchool().schoolCode;
        } else {
            school_code = userPreferences.getSchoolCode();
        }
        // The code goes into the query unencoded, alongside the user, role, school and device
        // values.
        String URL = codeApiUrl + "?user_id=" + userPreferences.getUserId() + "&role_id=" + userPreferences.getRoleId() + "&code=" + code + "&school_code=" + school_code + "&device_id=" + userPreferences.getDeviceId();
        CourseView view = (CourseView) this.view;
        ApiRequest.getDlpmApi(this.view.getHomeScreen(), URL, (success, response) -> handleThemesResponse(code, view, success, response));
    }

    @Override
    public void onDestroy() {
        // Every reply callback checks this field and returns at once once it is null.
        view = null;
    }
}
