/*
 * Contract for starting a login from school code and credentials.
 */
package com.zennolix.activities.login;

import android.content.Context;

public interface LoginPresenter {

	// Login user
	void login(Context context, String schoolCode, String username, String password);
}
