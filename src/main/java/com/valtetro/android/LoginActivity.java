/*
 * Runs the sign-in screen: onCreate reads the launching intent's extras, colors the fields and
 * buttons from the session's color configuration, then wires the buttons. Email login checks that
 * both fields are non-empty and calls the session's login-or-register helper. Facebook login,
 * shown only when the session has a Facebook handler, turns the returned email into a password and
 * uses the same helper. Each flow stores a progress dialog in mPg and dismisses it in its
 * callbacks; success saves the user, sends a local login broadcast and finishes with RESULT_OK, as
 * does a successful result from SignupActivity.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtetro.android.data.Success;
import com.valtetro.android.data.User;
import com.valtetro.android.facebook.FacebookAuthenticationHandler;
import com.valtetro.android.facebook.FacebookAuthenticationListener;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.widget.ProgressDialog;

import retrofit2.Response;

public class LoginActivity extends BaseActivity{

	/**
	 * Holds whichever progress dialog the latest request opened; callbacks check that it is
	 * non-null and showing before dismissing, because a failure can arrive when this flow never
	 * opened one.
	 */
	private Dialog mPg;
	private boolean mCheckout = false;
	/**
	 * Venue for email login, taken from the venue_id extra; if that is missing or empty, login()
	 * fills it from the settings and it is kept for later attempts.
	 */
	private String mVenueId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		// Both extras are read once at creation; the checkout flag defaults to false when the
		// caller leaves it out.
		mCheckout = this.getIntent().getBooleanExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false);
		mVenueId = this.getIntent().getStringExtra("venue_id");
		initViewsColorsFromColorConfigurator();
		
		initActionBar();

		initScreen();
	}
	
	/**
	 * Applies the configured text and background colors to both input fields, and the configured
	 * button background and text color to the login and register buttons; each value is read from
	 * the session singleton at the point of use.
	 */
	private void initViewsColorsFromColorConfigurator(){
		((EditText)findViewById(R.id.edit_email)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getLogin().getLoginFieldsTextColor());
		((EditText)findViewById(R.id.edit_password)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getLogin().getLoginFieldsTextColor());
		
		AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.btn_login), this);
		((Button)findViewById(R.id.btn_login)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
		
		AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.btn_register), this);
		((Button)findViewById(R.id.btn_register)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
	
		findViewById(R.id.edit_email).setBackgroundColor(AppetizeSession.getInstance(this).getColorConfigurator().getLogin().getLoginFieldsBackgroundColor());
		findViewById(R.id.edit_password).setBackgroundColor(AppetizeSession.getInstance(this).getColorConfigurator().getLogin().getLoginFieldsBackgroundColor());
	}

	private void initScreen(){
		EditText editText = (EditText) findViewById(R.id.edit_password);
		// The typeface is set explicitly before masking, and the transformation then shows each
		// typed character as a dot.
		editText.setTypeface(Typeface.DEFAULT);
		editText.setTransformationMethod(new PasswordTransformationMethod());
		
		Button loginBtn = (Button)findViewById(R.id.btn_login);
		// A configured label is used only when it is non-null and non-empty; an empty string, for
		// example, falls back to the string resource.
		if(AppetizeSession.getInstance(this).getAppetizeSettings().getLoginButtonText()!=null && AppetizeSession.getInstance(this).getAppetizeSettings().getLoginButtonText().length()>0){
			
			loginBtn.setText(AppetizeSession.getInstance(this).getAppetizeSettings().getLoginButtonText());
		}else{
			loginBtn.setText(R.string.login);
		}
		
		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				validateLogin();
			}
		});
		
		findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showRegister();
			}
		});
		
		findViewById(R.id.btn_forgot).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEmailControllerInBrowser();
			}
		});
		
		if(AppetizeSession.getInstance(this).getAppetizeSettings().getLoginScreenLogoVisible()){
			findViewById(R.id.logo).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.logo).setVisibility(View.GONE);
		}
		
		Button facebookLoginBtn = (Button) findViewById(R.id.btn_login_with_facebook);
		facebookLoginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The handler is checked again at click time, so a click does nothing if it is
				// absent, even though the button is hidden in that case below.
				if(AppetizeSession.getInstance(LoginActivity.this).getFacebookAuthenticationHandler()!=null){
					AppetizeSession.getInstance(LoginActivity.this).getFacebookAuthenticationHandler().startFacebookAuthentication(LoginActivity.this, new FacebookAuthenticationListener(){

						@Override
						public void onSuccess(final String email, final String name, final String profilePicture) {
							// Facebook users get a password derived from their email
							String password = AppUtil.md5(email+email);
							
							mPg = ProgressDialog.show(LoginActivity.this, getResources().getString(R.string.please_wait));
							AppetizeSession.loginOrRegisterUserWithEmail(email, password, profilePicture, name, LoginActivity.this, new User.UserLoginResponseHandler() {

								@Override
								public void onSuccess(User user) {
									if(mPg!=null && mPg.isShowing()){
										mPg.dismiss();
									}
									// The Facebook flag and the provider's photo are set before
									// save so the stored user carries them.
									user.setIsFacebookUser(true);
									user.setProfile_photo(profilePicture);
									user.save(LoginActivity.this);
									sendLoginBroadcast();
									setResult(RESULT_OK);
									finish();
								}

								@Override
								public void onFailure(Throwable throwable, String error) {
									if(mPg!=null && mPg.isShowing()){
										mPg.dismiss();
									}
									AppUtil.showErrorDialog(error, LoginActivity.this);
								}
							});
						}

						@Override
						public void onFailure(String error) {
							// This flow opens no dialog before the provider answers, so mPg may be
							// null or an earlier dialog here, hence the checks.
							if(mPg!=null && mPg.isShowing()){
								mPg.dismiss();
							}
							AppUtil.showErrorDialog(error, LoginActivity.this);
							
						}
					});
				}
			}
		});
		
		if(AppetizeSession.getInstance(this).getFacebookAuthenticationHandler()!=null){
			facebookLoginBtn.setVisibility(View.VISIBLE);
		}else{
			facebookLoginBtn.setVisibility(View.GONE);
		}
	}
	
	private void showEmailControllerInBrowser(){
		String url;
		// Staging or production address is chosen from the settings; a valtetro.reset_password.url
		// system property, when set, replaces either choice.
		if(AppetizeSession.getInstance(this).getAppetizeSettings().getUseStagingServer()){
			url = "https://connect.stg.vendor.example/login/reset_password";
		}else{
			url = "https://connect.vendor.example/login/reset_password";
		}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("valtetro.reset_password.url", url)));
		// Opens the reset page in whatever app handles ACTION_VIEW for the URL, leaving this
		// screen on the back stack.
		startActivity(browserIntent);
	}
	
	private void showEmailDialog(){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_email);

		((EditText)dialog.findViewById(R.id.edit_email)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getLogin().getLoginFieldsTextColor());
		AppUtil.setBtnBackgroundProgramatically( dialog.findViewById(R.id.btn_cancel), this);
		((Button)dialog.findViewById(R.id.btn_cancel)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
		
		AppUtil.setBtnBackgroundProgramatically(dialog.findViewById(R.id.btn_ok), this);
		((Button)dialog.findViewById(R.id.btn_ok)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
		
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(dialog.findViewById(R.id.edit_email).getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		
		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(dialog.findViewById(R.id.edit_email).getWindowToken(), 0);
				String email = ((EditText)dialog.findViewById(R.id.edit_email)).getText().toString();
				if(AppUtil.isEmailValid(email)){
					dialog.dismiss();
					forgotPassword(email);
				}else{
					Toast.makeText(LoginActivity.this, "Please enter valid email!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		dialog.show();
	}
	
	private void forgotPassword(String email){
		// The progress dialog is shown before the asynchronous request is queued; the callback
		// closes it, then shows either the server error or the confirmation message.
		mPg = ProgressDialog.show(this, getString(R.string.please_wait));
		RestCallback<Success> callback = new RestCallback<Success>() {
			
			@Override
			public void failure(String error, boolean codeFailure) {
				if(mPg!=null && mPg.isShowing()){
					mPg.dismiss();
				}
				AppUtil.showErrorDialog(error, LoginActivity.this);
			}
			
			@Override
			public void success(Success result, Response response) {
				if(mPg!=null && mPg.isShowing()){
					mPg.dismiss();
				}
				AppUtil.showDialogWithMessage(LoginActivity.this, getString(R.string.forgot_password_msg), false);
				
			}
		};
		
		RestClient.getUserApi(this).forgotPassword(email, "a", AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken()).enqueue(callback);
	}
	
	private void showRegister(){
		Intent intent = new Intent(this, SignupActivity.class);
		// 3432 is the request code matched in onActivityResult to recognize the signup screen's
		// result.
		startActivityForResult(intent, 3432);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Every result is first handed to the Facebook handler, when one exists, so it can process
		// results of flows it started; the signup check runs after that.
		FacebookAuthenticationHandler handler = AppetizeSession.getInstance(this).getFacebookAuthenticationHandler();
		if(handler!=null){
			handler.onActivityResult(requestCode, resultCode, intent);
		}
		// A successful signup closes this screen as well and reports RESULT_OK to whoever opened
		// it.
		if(requestCode == 3432 && resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private void validateLogin(){
		EditText emailText = (EditText)findViewById(R.id.edit_email);
		EditText passwordText = (EditText)findViewById(R.id.edit_password);

		String email = emailText.getText().toString();
		String password = passwordText.getText().toString();

		// Only emptiness is checked, not email format, and the email check comes first: with both
		// fields blank, only the email message is shown.
		if(email==null || email.length()<=0){

			String msg = getResources().getString(R.string.valid_email);
			DialogUtil.showErrorDialog(this,msg );
		}else{
			if(password.length()>0){
				login(email, password);
			}else{
				String msg = getResources().getString(R.string.valid_password);
				DialogUtil.showErrorDialog(this, msg);
			}
		}
	}
	
	private void login(String email, String pass){
		mPg = ProgressDialog.show(this, getString(R.string.please_wait));
		
		// Falls back to the settings' venue identifier, turned into text with String.valueOf, and
		// stores it in the field for any retry.
		if(mVenueId==null||mVenueId.length()==0){
			mVenueId= String.valueOf(AppetizeSession.getInstance(this).getAppetizeSettings().getVenueIdentifier());
		}
		
		// Unlike the Facebook flow, this overload passes the venue id, null picture and name, and
		// false.
		AppetizeSession.loginOrRegisterUserWithEmail(mVenueId, email, pass, null, null, false, this, new User.UserLoginResponseHandler() {

			@Override
			public void onSuccess(User user) {
				if(mPg!=null && mPg.isShowing()){
					mPg.dismiss();
				}
				
				// The user is saved before broadcasting and finishing, in the same order as the
				// Facebook path.
				user.save(LoginActivity.this);

				
				sendLoginBroadcast();
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(Throwable throwable, String error) {
				if(mPg!=null && mPg.isShowing()){
					mPg.dismiss();
				}
				
				AppUtil.showErrorDialog(error, LoginActivity.this);
			}
		});
	}
	
	private void initActionBar(){
		// Shows the app logo and a back button, then applies configured colors to any action bar
		// buttons present.
		actionBarSetupHelper.showAppLogo();
		actionBarSetupHelper.showBack();
		setupActionBarButtonColorsIfTheyExist();
	}
	
	private void sendLoginBroadcast(){
		// A local broadcast reaches only receivers in this app process registered with
		// LocalBroadcastManager for this action.
		Intent intent = new Intent("com.appetizeapp.android.login");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
