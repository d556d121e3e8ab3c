/*
 * Fetches gallery events and the images of one event, and hands the parsed results to a
 * GalleryView. Each load shows its indicator and sends an empty form body to an endpoint that
 * carries the session id. Its callback reads a JSON envelope, where "success" decides between
 * parsing result.gallery and showing the server's message. onDestroy drops the view, and each
 * callback checks for that, so a response that arrives after teardown is ignored. Both loads
 * choose the school code the same way: role id 100 uses the repository's current school, and any
 * other role uses the user's stored code.
 */
package app.gallery.presenter;

import android.view.View;

import com.zennolix.common.SchoolRepository;
import com.zennolix.networkOperations.ApiCallback;
import com.zennolix.networkOperations.ApiClient;

import app.prefs.UserPreferences;
import app.core.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryPresenterImpl implements GalleryPresenter {
    /**
     * Set to null by onDestroy; every entry point and callback checks it first.
     */
    GalleryView view;

    public GalleryPresenterImpl(GalleryView view) {
        this.view = view;
    }

    @Override
    public void loadGalleryList(String eventId) {
        if (view == null)
            return;
        view.showProgress();
        // The body is empty; the event id travels in the path and the session id in the query.
        FormBody requestBody = new FormBody.Builder().build();
        ApiClient apiClient = new ApiClient(view.getHomeScreen(), new ApiCallback() {

            @Override
            public void onError() {
            }

            @Override
            public void onSuccess(Object response) {
                try {
                    if (view == null)
                        return;
                    JSONObject json = new JSONObject((String) response);
                    if (json.getBoolean("success")) {
                        JSONArray jsonArray = json.getJSONObject("result").getJSONArray("gallery");
                        ArrayList<HashMap<String, String>> gallery = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject alObj = jsonArray.getJSONObject(i);
                            HashMap<String, String> currentObject = new HashMap<>();
                            currentObject.put("id", alObj.getString("id"));
                            // is_download defaults to 1 when absent and is stored as the string
                            // "1".
                            currentObject.put("is_download", String.valueOf(alObj.optInt("is_download", 1)));
                            currentObject.put("image_name", alObj.getString("image_name"));
                            // A missing or blank m_type falls back to "1".
                            currentObject.put("media_type", alObj.optString("m_type").trim().length() >= 1 ? alObj.optString("m_type") : "1");
                            // mime_type comes from the response's "media_type" field, while the
                            // map's media_type key holds m_type; optString yields "" when the
                            // field is absent.
                            currentObject.put("mime_type", alObj.optString("media_type") + "");
                            gallery.add(currentObject);
                        }
                        // Unlike events, the images are not stored in the view; they go straight
                        // to openGallery.
                        view.openGallery(gallery);
                    } else
                        MessageUtils.showSnackbarText(view.getRootView(), json.getJSONObject("messages").getString("message"));
                } catch (JSONException e) {
                    // A malformed response is only logged; nothing is shown to the user from here.
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                if (view == null)
                    return;
                view.hideProgress();
            }
        });


        UserPreferences userPreferences = view.getHomeScreen().userInfo;
        String endPoint = "gallery/gallery_list/" + eventId + "?session_id=" +
                userPreferences.getSessionId();
        // Role id 100 reads the school from the repository's current selection; any other role
        // uses the stored school code.
        String schoolCode = userPreferences.getRoleId() == 100 ?
                SchoolRepository.getInstance(userPreferences).getCurrentSchool().schoolCode
                : userPreferences.getSchoolCode();
        apiClient.execute(endPoint, schoolCode, requestBody, true, ApiClient.RequestType.APP1);
    }

    @Override
    public void loadEventList() {
        if (view == null)
            return;
        view.showRefreshing();
        FormBody requestBody = new FormBody.Builder().build();
        ApiClient apiClient = new ApiClient(view.getHomeScreen(), new ApiCallback() {

            @Override
            public void onError() {
            }

            @Override
            public void onSuccess(Object response) {
                try {
                    if (view == null)
                        return;
                    JSONObject json = new JSONObject((String) response);
                    if (json.getBoolean("success")) {
                        JSONArray jsonArray = json.getJSONObject("result").getJSONArray("gallery");
                        // Parses into a local list first, then clears and refills the view's own
                        // list in place, so the adapter must be notified afterwards.
                        ArrayList<HashMap<String, String>> events = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject alObj = jsonArray.getJSONObject(i);
                            // CREATING NEW HASHMAP and putting values to it
                            HashMap<String, String> currentObject = new HashMap<>();
                            currentObject.put("event_id", alObj.getString("event_id"));
                            currentObject.put("title", alObj.getString("title"));
                            currentObject.put("image_name", alObj.getString("image_name"));
                            currentObject.put("photo_count", alObj.getString("photo_count"));
                            // Events always get media_type "1"; no type is read from the response.
                            currentObject.put("media_type", "1");
                            currentObject.put("created_date", alObj.getString("created_date"));
                            events.add(currentObject);
                        }

                        view.getGalleryList().clear();
                        view.getGalleryList().addAll(events);
                        view.notifyAdapter();

                    } else
                        MessageUtils.showSnackbarText(view.getRootView(), json.getString("message"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                if (view == null)
                    return;
                view.hideRefreshing();
                // The empty state follows the list size after the callback. A failed reload leaves
                // earlier events in place, so they stay visible.
                view.setNoRecordVisibility(view.getGalleryList().size() < 1 ? View.VISIBLE : View.GONE);
            }
        });


        UserPreferences userPreferences = view.getHomeScreen().userInfo;
        String endPoint = "gallery?session_id=" + userPreferences.getSessionId();
        String schoolCode = userPreferences.getRoleId() == 100 ?
                SchoolRepository.getInstance(userPreferences).getCurrentSchool().schoolCode
                : userPreferences.getSchoolCode();
        apiClient.execute(endPoint, schoolCode, requestBody, true, ApiClient.RequestType.APP1);
    }

    @Override
    public void onDestroy() {
        // Detaches the view; later callbacks see null and return early.
        this.view = null;
    }
}
