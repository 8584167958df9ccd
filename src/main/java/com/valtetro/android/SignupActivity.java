/*
 * Collects a name, email and password for a new account, or signs the user in through Facebook and
 * registers or logs in with the profile data the Facebook handler returns. onCreate reads the
 * checkout flag, colors the fields from the session's color configurator, sets up the action bar
 * and then wires the listeners in initScreen. The sign-up button runs validateParams, which calls
 * signupNormal only once every field passes. Both sign-up paths share the mPg progress dialog and
 * dismiss it in their callbacks. On success they save the user, send a local login broadcast,
 * return RESULT_OK and finish.
 */
package com.valtetro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtetro.android.data.User;
import com.valtetro.android.facebook.FacebookAuthenticationListener;
import com.valtetro.android.widget.ProgressDialog;

public class SignupActivity extends BaseActivity {

	/**
	 * Set from the checkout extra in onCreate, and stays false when the caller leaves that extra
	 * out.
	 */
	private boolean mCheckout = false;
	/**
	 * Progress dialog shared by the normal and Facebook sign-up paths. Each callback checks that
	 * it is non-null and showing before dismissing it, because the Facebook failure callback can
	 * run before any dialog was created.
	 */
	private Dialog mPg;

	public static final int SIGNUP_REQUEST_CODE = 3432;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		mCheckout = getIntent().getBooleanExtra(
				"com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false);

		setViewColorsFromColorConfigurator();
		initActionBar();
		initScreen();
	}

	/**
	 * Text color and background for all three fields come from the login section of the color
	 * configurator. The sign-up button uses the general button text color instead. The session is
	 * looked up again for each view.
	 */
	private void setViewColorsFromColorConfigurator() {
		((EditText) findViewById(R.id.edit_name)).setTextColor(AppetizeSession
				.getInstance(this).getColorConfigurator().getLogin()
				.getLoginFieldsTextColor());
		((EditText) findViewById(R.id.edit_email))
				.setTextColor(AppetizeSession.getInstance(this)
						.getColorConfigurator().getLogin()
						.getLoginFieldsTextColor());
		((EditText) findViewById(R.id.edit_password))
				.setTextColor(AppetizeSession.getInstance(this)
						.getColorConfigurator().getLogin()
						.getLoginFieldsTextColor());

		// The button background is set through AppUtil first, and then its text color is set
		// separately.
		AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.btn_signup),
				this);
		((Button) findViewById(R.id.btn_signup))
				.setTextColor(AppetizeSession.getInstance(this)
						.getColorConfigurator().getGeneral()
						.getBasicButtonTextColor());

		findViewById(R.id.edit_email).setBackgroundColor(
				AppetizeSession.getInstance(this).getColorConfigurator()
						.getLogin().getLoginFieldsBackgroundColor());
		findViewById(R.id.edit_password).setBackgroundColor(
				AppetizeSession.getInstance(this).getColorConfigurator()
						.getLogin().getLoginFieldsBackgroundColor());
		findViewById(R.id.edit_name).setBackgroundColor(
				AppetizeSession.getInstance(this).getColorConfigurator()
						.getLogin().getLoginFieldsBackgroundColor());
	}

	private void initScreen() {
		EditText passwordEditText = (EditText) findViewById(R.id.edit_password);
		// keep the default typeface while masking the password
		passwordEditText.setTypeface(Typeface.DEFAULT);
		passwordEditText
				.setTransformationMethod(new PasswordTransformationMethod());

		((EditText) findViewById(R.id.edit_name))
				.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Clears the whole name field as soon as its text starts with a space, so
						// a leading space never stays; typing " Ann" empties the field. Setting
						// the text to "" fires this watcher again, but the empty string fails the
						// length check, so the clearing stops there.
						String input = s.toString();
						if (input.length() > 0 && input.startsWith(" ")) {
							((EditText) findViewById(R.id.edit_name))
									.setText("");
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						// do nothing
					}

					@Override
					public void afterTextChanged(Editable s) {
						// do nothing
					}
				});
		((EditText) findViewById(R.id.edit_email))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Uses the same leading-space rule as the name field: any email text that
						// begins with a space is wiped entirely.
						String input = s.toString();
						if (input.length() > 0 && input.startsWith(" ")) {
							((EditText) findViewById(R.id.edit_email))
									.setText("");

						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						// do nothing
					}

					@Override
					public void afterTextChanged(Editable s) {
						// do nothing
					}
				});

		findViewById(R.id.btn_signup).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Nothing is sent from the click itself; validateParams decides whether
						// registration starts.
						validateParams();
					}
				});

		// GONE hides the logo and also removes its space from the layout, unlike INVISIBLE.
		if (AppetizeSession.getInstance(this).getAppetizeSettings()
				.getLoginScreenLogoVisible()) {
			findViewById(R.id.logo).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.logo).setVisibility(View.GONE);

		}

		Button btnLoginWithFacebook = (Button) findViewById(R.id.btn_login_with_facebook);

		btnLoginWithFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks do nothing when no Facebook handler is configured; the button is also
				// hidden in that case further down.
				if (AppetizeSession.getInstance(SignupActivity.this)
						.getFacebookAuthenticationHandler() != null) {

					AppetizeSession.getInstance(SignupActivity.this)
							.getFacebookAuthenticationHandler()
							.startFacebookAuthentication(
									SignupActivity.this,
									new FacebookAuthenticationListener() {

										@Override
										public void onSuccess(String userEmail,
												String userName,
												final String pictureUrl) {

											final String USER_PASSWORD = AppUtil.md5(userEmail+userEmail);

											// Shown only after Facebook reports success, so the
											// dialog covers just the server login-or-register
											// call.
											mPg = ProgressDialog
													.show(SignupActivity.this,
															getResources()
																	.getString(
																			R.string.please_wait));

											// The Facebook name and picture URL are passed along
											// with the email, so the server can create the account
											// if it does not exist yet.
											AppetizeSession
													.loginOrRegisterUserWithEmail(
															userEmail,
															USER_PASSWORD,
															pictureUrl,
															userName,
															SignupActivity.this,
															new User.UserLoginResponseHandler() {

																@Override
																public void onSuccess(
																		User user) {

																	if (mPg != null
																			&& mPg.isShowing()) {
																		mPg.dismiss();
																	}
																	// The returned user is marked as a Facebook user and
																	// given the picture URL before it is saved, so the
																	// stored copy carries both.
																	user.setIsFacebookUser(true);
																	user.setProfile_photo(pictureUrl);
																	user.save(SignupActivity.this);
																	sendLoginBroadcast();
																	setResult(Activity.RESULT_OK);
																	finish();
																}

																@Override
																public void onFailure(
																		Throwable error,
																		String msg) {

																	if (mPg != null
																			&& mPg.isShowing()) {
																		mPg.dismiss();
																	}

																	// Shows the server's failure message and keeps the
																	// screen open so the user can try again.
																	AppUtil.showErrorDialog(
																			msg,
																			SignupActivity.this);
																}
															}

															);
										}

										@Override
										public void onFailure(String msg) {
											// mPg may still be null here, or may be left over from
											// an earlier attempt, hence the check before
											// dismissing.
											if (mPg != null && mPg.isShowing()) {
												mPg.dismiss();
											}
											AppUtil.showErrorDialog(msg,
													SignupActivity.this);
										}
									});

				}
			}
		});

		// Button visibility follows the same handler check that the click listener uses.
		if (AppetizeSession.getInstance(SignupActivity.this)
				.getFacebookAuthenticationHandler() != null) {
			btnLoginWithFacebook.setVisibility(View.VISIBLE);

		} else {
			btnLoginWithFacebook.setVisibility(View.GONE);

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every result to the Facebook handler so it can complete a login that was
		// started from this activity.
		super.onActivityResult(requestCode, resultCode, data);
		AppetizeSession.getInstance(this)
				.getFacebookAuthenticationHandler()
				.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks the fields in this order: name, email, password presence, then password length. It
	 * shows only the first failing message, so an empty name together with an empty email reports
	 * only the name. A password one character shorter than SIGNUP_MIN_CHARACTER_COUNT is rejected,
	 * and that minimum is formatted into the short_pswd message.
	 */
	private void validateParams() {
		EditText nameEditText = (EditText) findViewById(R.id.edit_name);
		EditText emailEditText = (EditText) findViewById(R.id.edit_email);
		EditText passwordEditText = (EditText) findViewById(R.id.edit_password);

		String name = nameEditText.getText().toString();
		String email = emailEditText.getText().toString();
		String password = passwordEditText.getText().toString();

		if (name == null || name.length() == 0) {
			AppUtil.showErrorDialog(getString(R.string.msg_fields_not_empty),
					this);
		} else if (email == null || email.length() == 0) {
			AppUtil.showErrorDialog(getString(R.string.email_not_empty), this);
		} else if (password == null || password.length() == 0) {
			AppUtil.showErrorDialog(getString(R.string.valid_password), this);
		} else if (password.length() < Preferences.SIGNUP_MIN_CHARACTER_COUNT) {
			AppUtil.showErrorDialog(String.format(
					getString(R.string.short_pswd), Preferences.SIGNUP_MIN_CHARACTER_COUNT),
					this);
		} else {

			signupNormal(name, email, password);
		}

	}

	private void signupNormal(String name, String email, String password) {
		// The dialog is shown before the request starts, and each callback dismisses it.
		mPg = ProgressDialog.show(this,getString(R.string.please_wait));
		// The picture URL is null because normal sign-up has no profile photo.
		AppetizeSession.registerUserWithParameters(email, password, null,
				name, this, new User.UserLoginResponseHandler() {

					public void onSuccess(User user) {
						if (mPg != null && mPg.isShowing()) {
							mPg.dismiss();
						}
						// The user is saved before the broadcast is sent, so the stored user
						// exists by the time receivers are notified.
						user.save(SignupActivity.this);
						sendLoginBroadcast();
						setResult(Activity.RESULT_OK);
						finish();
					}

					public void onFailure(Throwable e, String msg) {
						if (mPg != null && mPg.isShowing()) {
							mPg.dismiss();
						}
						AppUtil.showErrorDialog(msg, SignupActivity.this);
					}
				});

	}

	private void initActionBar() {
		// Back button and app logo are shown, then any configured button colors are applied.
		actionBarSetupHelper.showBack();
		actionBarSetupHelper.showAppLogo();
		setupActionBarButtonColorsIfTheyExist();
	}

	private void sendLoginBroadcast() {
		// LocalBroadcastManager delivers only within this app's process, to receivers registered
		// for this action string.
		Intent i = new Intent("com.appetizeapp.android.login");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
