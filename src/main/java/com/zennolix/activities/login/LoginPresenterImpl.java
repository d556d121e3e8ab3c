/*
 * Sends the login form to the server and turns the reply into stored preferences. login() shows
 * progress, blocks input, builds the form with credentials and device identity, normalizes the
 * school code and runs the request. Callbacks restore the UI and report network errors. On success
 * they either save at once or first show a declaration dialog whose listener triggers the save.
 * saveUserData writes user, session and role-specific data, then calls onLoginSuccess on the view.
 */
package com.zennolix.activities.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zennolix.R;
import com.zennolix.common.ESchoolApp;
import com.zennolix.common.SchoolRepository;
import com.zennolix.common.TimeSlotRepository;
import com.zennolix.networkOperations.ApiCallback;
import com.zennolix.networkOperations.ApiClient;

import app.declaration.ui.DeclarationDialog;
import app.prefs.UserPreferences;
import app.core.utils.MessageUtils;

import java.net.UnknownHostException;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenterImpl implements LoginPresenter {

	private LoginView view;

	public LoginPresenterImpl(LoginView view){
		this.view = view;
	}

	@Override
	public void login(final Context context,final String schoolCode, final String username, final String password) {
		// These are undone by onComplete, by the empty-code return and by the execute catch below.
		view.setProgressVisibility(View.VISIBLE);
		view.getActivity().disableEvents();
		FormBody.Builder bodyBuilder = new FormBody.Builder();
		// Only the username is trimmed; the school code is sent as received, while the normalized
		// finalSchoolCode is the value handed to execute.
		bodyBuilder = bodyBuilder.add("user_name", username.trim());
		bodyBuilder = bodyBuilder.add("password", password);
		bodyBuilder = bodyBuilder.add("school_code", schoolCode);
		bodyBuilder = bodyBuilder.add("device_id", view.getActivity().userInfo.getDeviceId());
		bodyBuilder = bodyBuilder.add("device_type", "android");
		bodyBuilder = bodyBuilder.add("device_token", view.getActivity().userInfo.getDeviceToken());

		FormBody formBody = bodyBuilder.build();
		// Example: " CEO_Abc " becomes "ceo_abc", then "_abc", then "abc". A code of just "ceo"
		// normalizes to empty and is rejected below.
		final String finalSchoolCode = schoolCode.trim().toLowerCase().replace("ceo", "").replace("_", "");

		ApiClient apiClient = new ApiClient(view.getActivity(), new ApiCallback() {

			@Override
			public void onError() {
			}

			@Override
			public void onComplete() {
				view.getActivity().enableEvents();
				view.setProgressVisibility(View.GONE);
			}

			@Override
			public void onSuccess(Object result) {
				if(view==null)
					return;
				UserPreferences userPreferences=view.getActivity().userInfo;
				try {
					JSONObject resObj = new JSONObject((String)result);
					boolean success=resObj.getBoolean("success");
					if(success){
						JSONObject mainObj=resObj.getJSONObject("result");
						int roleId = mainObj.getInt("role_id");
						JSONArray menuArray=mainObj.optJSONArray("menus");
						final int userId = mainObj.getInt("user_id");
						final int isDeclaration=mainObj.optInt("is_declaration",0);
						// A successful reply with a missing or empty menus array shows an error
						// and saves nothing.
						if(!(menuArray != null && menuArray.length() > 0)){ // account has no menus linked
							MessageUtils.showErrorMessage(context, R.string.your_account_not_linked_with_menu);
						}else {
							// The dialog appears only when restrictions are on globally or the
							// server sets is_declaration to 1, and the stored preference for this
							// user reports a pending declaration. In that case the save runs from
							// the dialog's listener instead of here.
							if ((ESchoolApp.hasLmRestrictions || isDeclaration == 1) && userPreferences.isDeclaration(userId)) {
								// show declarations alert
								Bundle bundle = new Bundle();
								bundle.putString("declaration", mainObj.getString("declaration"));
								bundle.putInt("user_id", userId);
								bundle.putInt("role_id", roleId);
								bundle.putString("school_code", finalSchoolCode);
								DeclarationDialog dialog = new DeclarationDialog();
								dialog.setArguments(bundle);
								dialog.show(view.getActivity().getSupportFragmentManager(), "DeclarationDialog");
								dialog.setListener(() -> saveUserDataAfterDeclaration(userPreferences, userId, schoolCode, username, password, roleId, mainObj, context));
							} else
								saveUserData(schoolCode, username, password, roleId, userPreferences, mainObj);
						}
					}else{
						// On failure, the server's messages.message text is shown as is.
						JSONObject messageObj=resObj.getJSONObject("messages");
						String message=messageObj.getString("message");
						MessageUtils.showToastMessage(context, message);
					}

				} catch (Exception e) {
					// Any parse failure or missing required key, including one thrown inside
					// saveUserData, clears the session and shows a generic error.
					e.printStackTrace();
					userPreferences.clearSession();
					MessageUtils.showToastMessage(context, context.getString(R.string.internet_error));
				}
			}

			private void saveUserDataAfterDeclaration(UserPreferences userPreferences, int userId, String schoolCode, String username, String password, int roleId, JSONObject mainObj, Context context) {
				try {
					// The pending flag is cleared before saving, so a failed save still leaves the
					// declaration marked done.
					userPreferences.setDeclaration(false, userId);
					saveUserData(schoolCode, username, password, roleId, userPreferences, mainObj);
				} catch (Exception e) {
					e.printStackTrace();
					MessageUtils.showToastMessage(context, context.getString(R.string.internet_error));
				}
			}

		});
		apiClient.setErrorListener(new ApiClient.ErrorListener() {
			@Override
			public void onException(final Exception e) {
				view.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An unresolvable host is reported as an unregistered school; any other
						// exception is reported as a network error. The message is posted to the
						// UI thread.
						if(e instanceof UnknownHostException)
							MessageUtils.showToastMessage(context, "School is not registered with CampusLink.Please contact with  School.");
						else
							MessageUtils.showErrorMessage(context, R.string.internet_error);
					}
				});
			}
		});
		// Checked after the client is built but before any request is made.
		if(TextUtils.isEmpty(finalSchoolCode)){
			MessageUtils.showToastMessage(context, "Please enter valid school code");
			view.getActivity().enableEvents();
			view.setProgressVisibility(View.GONE);
			return;
		}
		try {
			apiClient.execute("v1/login/loginV3.json", finalSchoolCode, formBody, false, ApiClient.RequestType.APP1);
		}catch (Exception e){
			view.setProgressVisibility(View.GONE);
			view.getActivity().enableEvents();
			MessageUtils.showToastMessage(context, "Please enter valid school code");
		}
	}

	private void saveUserData(String schoolCode, String username, String password, int roleId, UserPreferences userPreferences, JSONObject mainObj)
			throws JSONException {
		// Keys read with getString, getInt or getJSONArray are required and throw JSONException
		// when absent; keys read with opt* fall back to defaults.
		userPreferences.setName(mainObj.getString("name"));
		userPreferences.setUserId(mainObj.getInt("user_id"));
		userPreferences.setAvatar(mainObj.getString("avatar"));
		userPreferences.setRoleId(roleId);
		// Normalized the same way as finalSchoolCode.
		userPreferences.setSchoolCode(schoolCode.trim().toLowerCase().replace("ceo", "").replace("_", ""));
		userPreferences.setUsername(username.trim());
		userPreferences.setPassword(password);
		userPreferences.setRouteId(mainObj.optInt("route_id", 0));
		userPreferences.setRouteCode(mainObj.optString("route_code", ""));
		userPreferences.setSessionId(mainObj.getInt("session_id"));
		userPreferences.setDesignation(mainObj.optString("designation",""));
		userPreferences.setSessions(mainObj.getJSONArray("sessions").toString());
		userPreferences.setAboutUsUrl(mainObj.optString("about_us_url", "http://portal.example"));
		userPreferences.setSchoolLocation(mainObj.optString("lat", "") + "," + mainObj.optString("lng", ""));
		TimeSlotRepository.clear();
		// Role 100 stores a school list instead of time slots and class data. Its school code is
		// recomputed without lowercasing and overwrites the one set above. Because the "ceo"
		// removal is case-sensitive, " CEO_Abc " becomes "CEOAbc".
		if(roleId== 100){
			SchoolRepository.clear();
			userPreferences.setSchoolList(mainObj.getJSONArray("schools").toString());
			String schoolCode2 = schoolCode.trim().replace("ceo","").replace("_","");
			userPreferences.setSchoolCode(schoolCode2);
		}
		else {
			userPreferences.setTimeSlots(mainObj.optJSONArray("time_slots") != null ? mainObj.optJSONArray("time_slots").toString() : "");
			userPreferences.setAttendanceType(mainObj.getInt("attendance_type"));
			userPreferences.setSchoolName(mainObj.getString("school_name"));
			// Only role 4 or 5 reaches this branch, since none of the inequality checks excludes
			// them. These roles store students and specification; every other role stores
			// class_lists as the specification.
			if (roleId != 8 && roleId != 39 && roleId != 2 && roleId != 9 && roleId != 22 && roleId != 3
					&& roleId != 20 && roleId != 25 && roleId != 26
					&& (roleId == 4 || roleId == 5)) {
				if (mainObj.has("student_lists"))
					userPreferences.setStudentList(mainObj.getJSONArray("student_lists").toString());
				userPreferences.setSpecification(mainObj.optJSONArray("specification") != null ? mainObj.optJSONArray("specification").toString() : "");
			} else {
				userPreferences.setSpecification(mainObj.getJSONArray("class_lists").toString());
			}
		}
		userPreferences.setMenus(mainObj.getJSONArray("menus").toString());

		// Reached only after every write above succeeded.
		view.onLoginSuccess();
	}
}
