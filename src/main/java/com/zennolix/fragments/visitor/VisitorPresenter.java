/*
 * Fetches class sections and contact users for the visitor screen and posts the finished visitor
 * form, reporting back through a VisitorView. Each request shows a loading or upload state and
 * disables events on the base activity, and the completion callbacks restore them. detach nulls
 * the view, and every callback returns early when the view is null.
 */
package com.zennolix.fragments.visitor;

import android.view.View;
import android.widget.TextView;

import com.zennolix.R;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.models.User;
import com.zennolix.networkOperations.ApiCallback;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorPresenter {
    private VisitorView view;

    public VisitorPresenter(VisitorView view) {
        this.view = view;
    }

    public void detach() {
        view = null;
    }

    /**
     * With false the method only fills the cache; with true it also opens the sheet once the data
     * is ready.
     */
    public void loadClassSections(final boolean isShowSheet) {
        if (view == null) return;

        ClassSectionRepository repository = ClassSectionRepository.getInstance("[]", false);
        // An empty cached list triggers a request; otherwise the cached list is used directly with
        // no network call.
        if (repository.getSpecifications().size() < 1) {
            view.setLoading(View.VISIBLE);
            view.getBaseActivity().disableEvents();
            ApiRequest.getClassSections(view.getBaseActivity(), view.getBaseActivity().userInfo.getSchoolCode(), 1000, new ApiRequest.ApiRequestListener() {
                @Override
                public void result(boolean isSuccess, Object postResult) {
                    if (view == null) return;
                    view.getBaseActivity().enableEvents();
                    view.setLoading(View.GONE);

                    if (isSuccess) {
                        // The cache is cleared and rebuilt from the response string, so later
                        // calls skip the request.
                        ClassSectionRepository.clear();
                        ClassSectionRepository repository = ClassSectionRepository.getInstance((String) postResult, true);
                        if (isShowSheet)
                            view.showClassSectionSheet(repository.getSpecifications());
                    } else
                        MessageUtils.showMessage(view.getBaseActivity(), R.string.internet_error);
                }
            });
        } else if (isShowSheet)
            view.showClassSectionSheet(repository.getSpecifications());
    }

    public void loadUserList(int role, int classId) {
        // Role and class go in the query string; for example, role 6 and class 12 give
        // visitors/getUserList?role_id=6&class_section_id=12, and the session id is appended at
        // execute.
        String fetch_url = "visitors/getUserList" + "?role_id=" + role + "&class_section_id=" + classId;

        view.setLoading(View.VISIBLE);
        view.getBaseActivity().disableEvents();

        // Empty form body, since every parameter travels in the URL.
        FormBody requestBody = new FormBody.Builder()
                .build();

        ApiClient fetcher = new ApiClient(view.getBaseActivity(), new ApiCallback() {
            @Override
            public void onError() {
                if (view == null) return;
                MessageUtils.showMessage(view.getBaseActivity(), R.string.internet_error);
            }

            @Override
            public void onComplete() {
                if (view == null) return;
                view.getBaseActivity().enableEvents();
                view.setLoading(View.GONE);
            }

            @Override
            public void onSuccess(Object result) {
                if (view == null) return;

                try {
                    JSONObject object = new JSONObject((String) result);
                    // Only code 200 builds the list; any other code shows the server's message.
                    if (object.getInt("code") == 200) {
                        ArrayList<User> users = new ArrayList<>();
                        // An "Other" entry with id 0 always heads the list, which lets the screen
                        // switch to a typed contact person.
                        User user = new User();
                        user.id = 0;
                        user.name = "Other";
                        users.add(user);
                        JSONArray jsonArray = object.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            User newUser = new User();
                            newUser.id = obj.getInt("id");
                            newUser.name = obj.getString("name");
                            users.add(newUser);
                        }
                        view.showContactMenu(users);
                    } else
                        MessageUtils.showMessageText(view.getBaseActivity(), object.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that is not valid JSON is reported as a network error.
                    MessageUtils.showMessage(view.getBaseActivity(), R.string.internet_error);
                }
            }
        });
        fetcher.execute(fetch_url + "&session_id=" + view.getBaseActivity().userInfo.getSessionId(),
                view.getBaseActivity().userInfo.getSchoolCode(), requestBody, true, ApiClient.RequestType.APP1);

    }

    public void saveVisitor(String name, String mobile, String address, String purpose, int contactRole, int contactToId,
                            TextView contactPersonTv, String uploadedPhotoUrl, String documentUrl,
                            int forClass, String cardId) {
        view.showUploadProgress(View.VISIBLE);
        view.getBaseActivity().disableEvents();

        FormBody.Builder formBuilder = new FormBody.Builder();

        // Add data to params
        formBuilder.add("name", name);
        formBuilder.add("mobile_no", mobile);
        // Numeric values are turned into strings by appending an empty string.
        formBuilder.add("session_id", view.getBaseActivity().userInfo.getSessionId() + "");
        formBuilder.add("address", address);
        formBuilder.add("purpose", purpose);
        // The contact person text is read from the given view at call time and trimmed.
        formBuilder.add("contact_person", contactPersonTv.getText().toString().trim());
        formBuilder.add("to_user_id", contactToId + "");
        formBuilder.add("to_role_id", contactRole + "");
        formBuilder.add("photo", uploadedPhotoUrl);
        formBuilder.add("documents", documentUrl);
        formBuilder.add("dn_name", view.getBaseActivity().userInfo.getSchoolCode());
        formBuilder.add("created_by", view.getBaseActivity().userInfo.getUserId() + "");
        formBuilder.add("class_section_id", forClass + "");
        formBuilder.add("card_id", cardId + "");

        FormBody formBody = formBuilder.build();

        ApiClient fetcher = new ApiClient(view.getBaseActivity(), new ApiCallback() {
            @Override
            public void onError() {
                if (view == null) return;
                MessageUtils.showMessage(view.getBaseActivity(), R.string.internet_error);
            }

            @Override
            public void onComplete() {
                if (view == null) return;
                view.getBaseActivity().enableEvents();
                view.showUploadProgress(View.GONE);
            }

            @Override
            public void onSuccess(Object result) {
                if (view == null) return;

                try {
                    JSONObject object = new JSONObject((String) result);
                    // On success the server message is shown and the form is cleared; on failure
                    // only the message is shown, so the entries stay for correction.
                    if (object.getBoolean("success")) {
                        MessageUtils.showMessageText(view.getBaseActivity(), object.getString("message"));
                        view.clearForm();
                    } else {
                        MessageUtils.showMessageText(view.getBaseActivity(), object.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(view.getBaseActivity(), R.string.internet_error);
                }
            }
        });
        fetcher.execute("visitors.json", view.getBaseActivity().userInfo.getSchoolCode(), formBody, false, ApiClient.RequestType.APP1);
    }
}
