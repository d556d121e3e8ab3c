/*
 * Loads the student records for the view's current section from the server and turns them into the
 * view's sections list. refresh checks the network, shows the refresh spinner and requests the
 * list using getDisplayCount. Its callback parses StudentDetails into lists of StudentKeyValue,
 * sets update mode from isUpdate, and shows the empty view when no sections are left. detach
 * clears the view so late callbacks return early.
 */
package app.updates;

import android.view.View;

import com.zennolix.R;
import com.zennolix.models.StudentKeyValue;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.core.utils.MessageUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatesPresenter {

  private UpdatesView view;

  public UpdatesPresenter(UpdatesView view) {
    this.view = view;
  }

  public void refresh() {
    if (view == null) return;
    // Without a network it only shows a message, so the list and the spinner stay as they were.
    if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
      MessageUtils.showMessage(view.getRootView(), R.string.internet);
      return;
    }
    view.getSwipeRefreshLayout().setRefreshing(true);

    ApiRequest.getStudentsList(
        view.getHomeScreen(),
        view.getHomeScreen().userInfo,
        String.valueOf(view.getDisplayCount()),
        new ApiRequest.ApiRequestListener() {

          @Override
          public void result(boolean success, Object obj) {
            // The view may have been detached while the request was running.
            if (view == null) return;
            view.getSwipeRefreshLayout().setRefreshing(false);

            if (success) {
              try {
                JSONObject jsonObject = new JSONObject((String) obj);
                if (jsonObject.getBoolean("success")) {
                  JSONObject resultObject = jsonObject.getJSONObject("result");

                  JSONArray sectionArray = resultObject.getJSONArray("StudentDetails");
                  // Sections are cleared only once a successful response is being parsed, so a
                  // failed request keeps the old rows.
                  view.getSections().clear();

                  for (int i = 0; i < sectionArray.length(); i++) {
                    JSONArray array = sectionArray.getJSONObject(i).getJSONArray("Fields");
                    ArrayList<StudentKeyValue> fields = new ArrayList<>();

                    for (int j = 0; j < array.length(); j++) {
                      obj = array.getJSONObject(j);
                      // turn the field into a bean
                      StudentKeyValue bean =
                          new StudentKeyValue(
                              ((JSONObject) obj).getString("name"),
                              ((JSONObject) obj).getString("value"));
                      // Fields whose name is blank or the text "null" in any case are skipped.
                      // Blank or "null" values are kept but set to "", e.g. a value of "NULL"
                      // becomes empty.
                      if (bean.key.equalsIgnoreCase("null")
                          || bean.key.trim().length() <= 0) continue;

                      if (bean.value.isEmpty()
                          || bean.value.equalsIgnoreCase("null")
                          || bean.value.trim().length() == 0) bean.value = "";
                      fields.add(bean);
                    }
                    view.getSections().add(fields);
                  }
                  // Editing is turned on only when isUpdate equals 1; any other number turns it
                  // off.
                  view.setUpdateMode(resultObject.getInt("isUpdate") == 1);
                } else
                  MessageUtils.showMessageText(view.getRootView(), jsonObject.getString("message"));
              } catch (JSONException e) {
                e.printStackTrace();
                // A malformed response is reported as a network error; rows parsed before the
                // failure stay in sections.
                MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
              }
            }

            // Runs after success or failure alike, so the empty view always matches what sections
            // now holds.
            if (view.getSections().size() < 1) view.setNoRecordVisibility(View.VISIBLE);
            else view.setNoRecordVisibility(View.GONE);
            view.getSwipeRefreshLayout().setRefreshing(false);
          }
        });
  }

  public void detach() {
    view = null;
  }
}
