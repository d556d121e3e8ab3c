/*
 * Callbacks the presenter uses to reach the login screen's activity.
 */
package com.zennolix.activities.login;

import com.zennolix.activities.BaseActivity;

public interface LoginView {

	void onLoginSuccess();

	BaseActivity getActivity();

	void setProgressVisibility(int visibility);

}
