/*
 * Drives the sign-in screen, where a view switcher holds the login form and a forgot-password
 * fragment, and the fields are prefilled from stored preferences. The sign-in button or the
 * keyboard's done/enter action runs local checks, then hands the credentials to a presenter. The
 * presenter calls back through the view interface to toggle the progress bar and, on success, to
 * open the home screen. The back key is offered to the fragment first.
 */
package com.zennolix.activities.login;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.password.ForgotPassword;
import com.zennolix.customViews.MyEditText;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.notification.BirthdayReceiver;

import app.core.utils.DialogUtils;
import app.core.utils.MessageUtils;
import app.core.utils.ViewUtils;

public class Login extends BaseActivity implements LoginView,View.OnClickListener,View.OnFocusChangeListener {
	private ViewSwitcher viewSwitcher;
	private MyEditText emailInput, passwordInput, schoolCodeInput;
	private Button signInButton;
	private LoginPresenter presenter;
	private ProgressBar progressBar;
	private ForgotPassword forgotPasswordFragment;

	/**
	 * Disables the link for 200 ms to swallow repeat taps. It copies any typed school code and any
	 * non-blank trimmed email into the fragment, then advances the switcher to the forgot-password
	 * panel.
	 */
	private void onForgotPasswordClick(View v) {
		// Debouncing onClicks
		v.setClickable(false);
		v.postDelayed(() -> v.setClickable(true),200L);
		// pre-filling school code and email
		if(schoolCodeInput.length() > 0)
			forgotPasswordFragment.setSchoolCode(schoolCodeInput.getText().toString());
		if(emailInput.length() > 0 && !(emailInput.getText().toString().trim().length() <= 0))
			forgotPasswordFragment.setEmail(emailInput.getText().toString().trim());
		viewSwitcher.showNext();
	}

	@Override
	public void onLoginSuccess() {
		// Clears the two static fields on BaseActivity and schedules the birthday alarm only for
		// role 5. It then opens HomeScreen and finishes, so back does not return here.
		BaseActivity.zoom_app_key = "";
		BaseActivity.zoom_app_secret = "";
		if(userInfo.getRoleId() == 5)
			BirthdayReceiver.scheduleBirthdayAlarm(getApplicationContext(), true);
		startActivity(new Intent(mContext, HomeScreen.class));
		finish();
	}

	@Override
	public BaseActivity getActivity() {
		return this;
	}

	@Override
	public void setProgressVisibility(int visibility) {
		progressBar.setVisibility(visibility);
	}

	@Override
	public void onBackPressed() {
		// If the fragment does not take the back press, back leaves the activity only from the
		// login panel; from any other panel it steps back to the login panel.
		if (forgotPasswordFragment != null && forgotPasswordFragment.handleBackPress()) {
			return;
		} else if (viewSwitcher.getCurrentView().getId() == R.id.rlLogin)
			super.onBackPressed();
		else
			viewSwitcher.showPrevious();
	}

	@Override
	public void onClick(View v) {
		attemptLogin();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		FILE_MAX_SIZE = 104857600;
		presenter = new LoginPresenterImpl(this);
		setGUI();
		applyCustomTypeface();
		// Because this restore runs after setGUI, saved field text overrides the values setGUI
		// copied from preferences.
		if (savedInstanceState != null) {
			schoolCodeInput.setText(savedInstanceState.getString("SchoolCode"));
			emailInput.setText(savedInstanceState.getString("email"));
			passwordInput.setText(savedInstanceState.getString("password"));
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// The password field is wiped every time it gains focus, including a password prefilled
		// from preferences.
		if(hasFocus){
			passwordInput.setText("");
		}
	}

	/**
	 * Check values and log in the user if values are valid.
	 */
	public void attemptLogin() {
		int message;

		// Checks run in order and only the first failure is shown; with a blank school code and a
		// blank email, only the school code message appears. School code and email fail when they
		// are empty or all whitespace. The password is measured untrimmed and needs at least 3
		// characters, so "  a" passes.
		if (schoolCodeInput.length() <= 0 || schoolCodeInput.getText().toString().trim().length() <= 0)
			message = R.string.please_enter_your_school_code;
		else if (emailInput.length() <= 0 ||  emailInput.getText().toString().trim().length() <= 0)
			message = R.string.please_enter_username;
		else if (passwordInput.length() <= 0 || passwordInput.length() <= 2)
			message = R.string.please_enter_atleast_3_character_password;
		else if (!NetworkUtils.isConnected(mContext))
			message = R.string.internet;
		else {
			// Only the school code is lowercased here; the presenter trims the email and sends the
			// password unchanged.
			presenter.login(mContext, schoolCodeInput.getText().toString().toLowerCase(), emailInput.getText().toString(), passwordInput.getText().toString());
			return;
		}
		MessageUtils.showErrorMessage(mContext, message);
	}

	/**
	 * Sets GUI Components
	 */
	public void setGUI() {
		Resources resources = getResources();
		int screenWidth = resources.getDisplayMetrics().widthPixels;
		int screenHeight = resources.getDisplayMetrics().heightPixels;
		ViewUtils.setBackgroundDrawable(findViewById(R.id.activity_login), new BitmapDrawable(resources,
				ViewUtils.decodeSampledBitmap(resources, R.drawable.loginbg, screenWidth, screenHeight)));
		viewSwitcher = findViewById(R.id.mViewSwitcher);
		schoolCodeInput = findViewById(R.id.schoolCode);
		emailInput = findViewById(R.id.email);
		passwordInput = findViewById(R.id.password);
		signInButton = findViewById(R.id.sign_in);
		progressBar = findViewById(R.id.loader);

		signInButton.setOnClickListener(this);
		schoolCodeInput.setText(userInfo.getSchoolCode());
		if(schoolCodeInput.length()>0)
			schoolCodeInput.setSelection(schoolCodeInput.length());
		emailInput.setText(userInfo.getUsername());
		passwordInput.setText(userInfo.getPassword());
		passwordInput.setOnFocusChangeListener(this);
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns false for any other editor action so it keeps its default handling; an
				// enter key event or IME done hides the keyboard and submits.
				if (!(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && actionId != EditorInfo.IME_ACTION_DONE) {
					return false;
				}
				// hide virtual keyboard
				DialogUtils.hideKeyboard(mContext);
				attemptLogin();
				return true;
			}
		});
		findViewById(R.id.tvForgotPassword).setOnClickListener(v -> onForgotPasswordClick(v));
		forgotPasswordFragment = (ForgotPassword) getSupportFragmentManager().findFragmentById(R.id.mForgotPassword);
	}

	/**
	 * Writes the given credentials into both the fields and stored preferences, then switches back
	 * to the login panel.
	 */
	public void fillCredentials(String schoolCode,String email,String hsPassword) {
		schoolCodeInput.setText(schoolCode);
		emailInput.setText(email);
		passwordInput.setText(hsPassword);
		userInfo.setUsername(email);
		userInfo.setSchoolCode(schoolCode);
		userInfo.setPassword(hsPassword);
		viewSwitcher.showPrevious();
	}

	public void applyCustomTypeface(){
		signInButton.setTypeface(mCustomTypeFace.regularFont);
	}

}
