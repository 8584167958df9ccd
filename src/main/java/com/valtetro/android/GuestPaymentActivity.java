/*
 * Collects a guest's card number, expiry month and year, email and (when settings ask for it) a
 * name, and validates each field live as the user types. Each text watcher sets one validity flag
 * and calls notifyDataChanged, which enables the continue button and switches the last field's
 * keyboard action between Next and Done. Submitting goes through tryGuestSignup to guestSignup,
 * which registers the guest through the session, and then to checkout, which hands the card data
 * to CartCheckoutController. One progress dialog stays up across both network calls; success
 * returns the user, card type, cart and order summary as the activity result.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtetro.android.AppUtil.CreditCardType;
import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.widget.ProgressDialog;

import java.util.regex.Pattern;

public class GuestPaymentActivity extends BaseActivity {

	/**
	 * Card number with the display spaces removed; set by tryGuestSignup and read by checkout,
	 * also for detecting the card type.
	 */
	private String mCard;
	/**
	 * Expiry as the month text, a slash and the year text, e.g. "07/26"; built in tryGuestSignup.
	 */
	private String mExpiry;
	private SeatInfo mSeatInfo;
	private Counter mCounter;
	private Venue mStadium;
	private String mNonce;
	/**
	 * Progress dialog shared by guestSignup and both checkout callbacks; each failure path and the
	 * final success dismiss it.
	 */
	private Dialog mPg;
	private CartCheckoutController cartController;
	private CartInfo mCartInfo = null;
	private View saveBtn;
	/**
	 * Each validity flag is written by one text watcher; notifyDataChanged combines all of them.
	 */
	private boolean validCardNumber = false;
	private boolean validMonth = false;
	private boolean validYear = false;
	private boolean validEmail = false;
	private boolean validName = false;
	private EditText editEmail;
	private EditText editName;
	/**
	 * Read from settings in onCreate before initScreen, because initScreen chooses the name or
	 * email field for the Done action based on it. When false, validName is ignored and the name
	 * field is hidden.
	 */
	private boolean showEditName;
	
	/**
	 * Needs non-whitespace on both sides of an '@', e.g. "a@b" passes and "a b@c" fails. There is
	 * no check on the domain.
	 */
	private static final String EMAIL_REGULAR_EXPRESSION = "^\\S+@\\S+$";	
	/**
	 * Used with Pattern.matches, so the whole text must match one alternative: "1" to "9", "01" to
	 * "09", or "10" to "12". "00" and "13" fail.
	 */
	private static final String MONTH_REGULAR_EXPRESSION = "^(0?[1-9])|(1[0-2])$";
	
	private User mUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.guest_payment);
		// Must be read before initScreen, which sets up different listeners depending on this
		// value.
		showEditName = AppetizeSession.getInstance(this).getAppetizeSettings().shouldCollectNameWithCreditCard();
		mCounter = getIntent().getParcelableExtra("counter");
		mStadium = getIntent().getParcelableExtra("stadium");
		mSeatInfo = getIntent().getParcelableExtra("seat_info");
		mCartInfo = getIntent().getParcelableExtra("cart_info");
		
		// The controller keeps the cart from the intent and later runs the checkout and supplies
		// the order summary.
		cartController = new CartCheckoutController(this,
				mCartInfo);
		initActionBar();
		initScreen();		
		setViewColorsFromColorConfigurator();
	}

	/**
	 * Applies the configured payment text color to all five inputs and the configured button style
	 * to the continue button.
	 */
	private void setViewColorsFromColorConfigurator() {
		editEmail.setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getPayment().getEditPaymentProfileTextColor());
		editName.setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getPayment().getEditPaymentProfileTextColor());
		((EditText)findViewById(R.id.edit_card_number)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getPayment().getEditPaymentProfileTextColor());
		((EditText)findViewById(R.id.edit_exp_month)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getPayment().getEditPaymentProfileTextColor());
		((EditText)findViewById(R.id.edit_exp_year)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getPayment().getEditPaymentProfileTextColor());
		AppUtil.setBtnBackgroundProgramatically((findViewById(R.id.btn_continue)), this);
		((Button)findViewById(R.id.btn_continue)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
	}

	private void initActionBar(){
		actionBarSetupHelper.showBack();
		actionBarSetupHelper.showAppLogo();
		setupActionBarButtonColorsIfTheyExist();
	}

	/**
	 * Despite the parameter name, notifyDataChanged passes whole-form validity here. The target is
	 * the last field shown: the name field when names are collected, otherwise email. Done submits
	 * through its editor-action listener, while Next moves on.
	 */
	private void updateImeForYearTextView(boolean isValidMonth) {
		EditText editText = null;
		if (showEditName){
			editText = editName;
		}else{
			editText = editEmail;
		}
	    // Type and cursor are saved so the field can be restored exactly after the TYPE_NULL reset
	    // below.
	    int currentInputType = editText.getInputType();
	    int cursorPosition = editText.getSelectionStart();
	    // Resetting the input type forces the keyboard to pick up the new IME action
	    editText.setInputType(InputType.TYPE_NULL);
	    if (isValidMonth) {
	        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
	    } else {
	        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	    }
	    editText.setInputType(currentInputType);
	    editText.setSelection(cursorPosition);
	}
	
	private void notifyDataChanged() {
		// The name counts only when it is shown. The same expression gates the button, so the Done
		// action and the enabled button always agree.
		updateImeForYearTextView(validCardNumber && validMonth && validYear && validEmail && (!showEditName || validName));
		saveBtn.setEnabled(validCardNumber && validMonth && validYear && validEmail && (!showEditName||validName));
	}


	private void initScreen() {
		final EditText edit_credit_card = (EditText) findViewById(R.id.edit_card_number);
		final EditText edit_exp_month = (EditText) findViewById(R.id.edit_exp_month);
		final EditText edit_exp_year = (EditText) findViewById(R.id.edit_exp_year);
		editEmail = (EditText) findViewById(R.id.edit_email);
		editName = (EditText)findViewById(R.id.edit_name);

		// The month field is passed as the next focus target, so a complete card number jumps
		// straight to it.
		edit_credit_card.addTextChangedListener(getCreditCardNumberTextWatcher(edit_exp_month, edit_credit_card));

		// The length filter runs first; a non-null result (truncated input) is returned as is.
		// Otherwise the text as it would be after the edit is checked against empty, one digit, 01
		// to 09, or 10 to 12. For example, typing "3" after "1" gives "13", which is rejected,
		// while typing "2" after "1" is kept. This looser pattern lets partial input through;
		// validMonth uses the strict one.
		edit_exp_month.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2){
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				CharSequence input = super.filter(source, start, end, dest, dstart, dend);
				if (input != null) {
					return input;
				}
				String data = dest.toString();
				if(Pattern.matches("^(0[1-9])|(1[0-2])|([0-9]?)$", 
						data.substring(0, dstart).concat(source.subSequence(start, end).toString())
								.concat(data.substring(dend)))){
					// Null keeps the edit as typed, and the empty string drops it.
					return null;
				}else{
					return "";
				}    	
			}
		}
		});

		edit_exp_month.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Only insertions advance focus, so deleting a character in the month never moves
				// the user to the year.
				if (count > 0) {
					if (s.length() == 2) {
						edit_exp_year.requestFocus();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				validMonth = Pattern.matches(MONTH_REGULAR_EXPRESSION, s);
				notifyDataChanged();
			}
		});

		edit_exp_year.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Only the length is checked, so any two characters count as a valid year.
				validYear = s.length() == 2;
				notifyDataChanged();
			}
		});

		editEmail.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The saved email set later in initScreen also passes through here, so a prefilled
				// address counts as valid.
				validEmail = Pattern.matches(EMAIL_REGULAR_EXPRESSION, s);
				notifyDataChanged();
			}
		});
		// With names collected, the name needs more than two characters ("Al" fails, "Ann" passes)
		// and its Done action submits. Otherwise the field is made INVISIBLE, which keeps its
		// layout space, and email's Done submits instead.
		if (showEditName){
			editName.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					validName = s.length()>2;
					notifyDataChanged();
					
				}
			});
			
			editName.setOnEditorActionListener(new TextView.OnEditorActionListener(){

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Returning true consumes the Done action so the keyboard does not also run
					// its default handling.
					if(EditorInfo.IME_ACTION_DONE==actionId){
						tryGuestSignup();
						return true;
					}
					return false;
				}
			});
		}else{
			editName.setVisibility(View.INVISIBLE);
			editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener(){

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(EditorInfo.IME_ACTION_DONE==actionId){
						tryGuestSignup();
						return true;
					}
					return false;
				}
			});
		}		
		
		// A settings flag decides whether the banner logo is shown or removed from the layout.
		boolean showChaseBanners = AppetizeSession.getInstance(this).getAppetizeSettings().getShowChaseBanners();
		if(showChaseBanners){
			findViewById(R.id.banner_logo).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.banner_logo).setVisibility(View.GONE);
		}

		// saveBtn must be assigned before the saved email is set below, because setText fires the
		// email watcher, and notifyDataChanged then uses saveBtn.
		saveBtn = findViewById(R.id.btn_continue);
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				tryGuestSignup();
			}
		});

		// Prefills the email stored in the session, if one exists and is not empty.
		String savedEmail = AppetizeSession.getInstance(this).getUserInfoStoringType(this, AppetizeSession.UserInfoStoringTypes.UserEmailStoringType);
		if (savedEmail != null && savedEmail.length() > 0) {
			editEmail.setText(savedEmail);
		}
	}
	
	/**
	 * Reached from the button and from the keyboard Done action. It checks only for empty fields
	 * and shows the same compulsory-fields toast for each missing one; the format flags gate only
	 * the button.
	 */
	private void tryGuestSignup() {
		String email = editEmail.getText().toString();
		// Removes the spaces that the card watcher inserts for display.
		mCard = ((EditText) findViewById(R.id.edit_card_number)).getText().toString().replaceAll(" ", "");
		mExpiry = ((EditText) findViewById(R.id.edit_exp_month))
				.getText().toString()
				+ "/"
				+ ((EditText) findViewById(R.id.edit_exp_year))
				.getText().toString();
		String name = null;
		if (showEditName){
			name = editName.getText().toString();
		}
		if (TextUtils.isEmpty(mCard)
				|| TextUtils.isEmpty(mExpiry)
				|| (TextUtils.isEmpty(name) && showEditName)) {
			Toast.makeText(
					GuestPaymentActivity.this,
					getString(R.string.msg_all_compulsory),
					Toast.LENGTH_SHORT).show();

		} else if (email.length() != 0) {
			guestSignup(email, name);
		} else { 
			Toast.makeText(
					GuestPaymentActivity.this,
					getString(R.string.msg_all_compulsory),
					Toast.LENGTH_SHORT).show();
		}
	}

	private TextWatcher getCreditCardNumberTextWatcher(
			final View nextFocusedView, final EditText edit_credit_card) {
		// Reformats the card number into groups as the user types and keeps validCardNumber
		// current. Calling setText inside onTextChanged re-enters this watcher, so skipProcessing
		// makes the nested call return at once.
		return new TextWatcher() {
			private boolean skipProcessing = false;
			@Override
			public void onTextChanged(CharSequence str, int start, int before,
					int count) {
				if(skipProcessing){
					return;
				}
				// Detection runs on the raw text, spaces included, and restyles the form for every
				// change, so clearing the field restores the default look.
				AppUtil.CreditCardType cardType = AppUtil.CreditCardType.getCardType(str.toString());

				updateViewOnCCType(cardType);

				// Only insertions are reformatted; deleting a digit leaves the spacing as it is.
				if (count > 0) {
					String inputStringNumbersOnly = str.toString().replaceAll("[^0-9]", "");
					skipProcessing=true;
					// AMEX is grouped 4-6-5. The second space goes at index 11 of the spaced text,
					// after 10 digits. For example, 15 digits "378282246310005" become "3782
					// 822463 10005".
					if (cardType != null && cardType.equals(CreditCardType.AMEX)) {

						if (inputStringNumbersOnly.length() == CreditCardType.AMEX
								.getLength()) {
							if (nextFocusedView != null) {
								nextFocusedView.requestFocus();
							}
						}

						if (inputStringNumbersOnly.length() > 4) {
							// If the edit began where a space is inserted, start moves past the
							// space so the cursor lands after the new digit.
							if (start == 4) {
								start += 1;
							}
							inputStringNumbersOnly = inputStringNumbersOnly
									.substring(0, 4)
									.concat(" ")
									.concat(inputStringNumbersOnly.substring(4));
						}

						if (inputStringNumbersOnly.length() > 11) {
							if (start == 11) {
								start += 1;
							}
							inputStringNumbersOnly = inputStringNumbersOnly
									.substring(0, 11)
									.concat(" ")
									.concat(inputStringNumbersOnly.substring(11));
						}
					} else {
						// Precedence makes this (detected type and its length) or (VISA length for
						// any prefix), so any number of VISA length advances focus.
						if (cardType != null
								&& inputStringNumbersOnly.length() == cardType
								.getLength()
								|| inputStringNumbersOnly.length() == CreditCardType.VISA
								.getLength()) {
							if (nextFocusedView != null) {
								nextFocusedView.requestFocus();
							}
						}

						// Other cards are grouped 4-4-4-4 with spaces at indexes 4, 9 and 14. For
						// example, "4111111111111111" becomes "4111 1111 1111 1111".
						if (inputStringNumbersOnly.length() > 4) {
							if (start == 4) {
								start += 1;
							}
							inputStringNumbersOnly = inputStringNumbersOnly
									.substring(0, 4)
									.concat(" ")
									.concat(inputStringNumbersOnly.substring(4));
						}
						if (inputStringNumbersOnly.length() > 9) {
							if (start == 9) {
								start += 1;
							}
							inputStringNumbersOnly = inputStringNumbersOnly
									.substring(0, 9)
									.concat(" ")
									.concat(inputStringNumbersOnly.substring(9));
						}
						if (inputStringNumbersOnly.length() > 14) {
							if (start == 14) {
								start += 1;
							}
							inputStringNumbersOnly = inputStringNumbersOnly
									.substring(0, 14)
									.concat(" ")
									.concat(inputStringNumbersOnly.substring(14));
						}
					}
					// For example, typing a fifth digit into "1234" gives start 4, then 5. The
					// text becomes "1234 5" and the cursor goes to min(6, 5 + 1) = 6, the end of
					// the text.
					edit_credit_card.setText(inputStringNumbersOnly);
					edit_credit_card.setSelection(Math.min(
							inputStringNumbersOnly.length(), start + count));
				}
				// Cleared after the nested setText call has returned, so the next real edit is
				// processed.
				skipProcessing=false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				String creditCarNumber = s.toString().replaceAll("[^0-9]", "");
				CreditCardType cardType = AppUtil.CreditCardType.getCardType(creditCarNumber);
				// Valid when the digit count matches the detected type's length, or the VISA
				// length for any prefix. The same rule drives the auto-advance above.
				validCardNumber = (cardType != null && creditCarNumber.length() == cardType.getLength())
						|| creditCarNumber.length() == CreditCardType.VISA
						.getLength();
				notifyDataChanged();
			}
		};
	}
	
	/**
	 * Create a drawable to be used as a background for EditTexts in order to show different colors
	 * 
	 * @param color the color to be filled in the shape drawable
	 * 
	 * @return a shape drawable with the sent color
	 */
	private GradientDrawable getShapeDrawableWithColorForInput (int color) {
		// A new drawable is built for every call, so each input gets its own rounded, filled
		// background.
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setCornerRadius(getResources().getDimension(R.dimen.bg_drawable_corner_radius_small));
		
		return shape;
	}

	/**
	 * For a recognised brand, the inputs are set to translucent gray, the brand background and
	 * logo are shown, and the details label is hidden. For null or any other type, the default
	 * background, label and configured input color are restored.
	 */
	private void updateViewOnCCType(CreditCardType cardType) {
		if (CreditCardType.VISA.equals(cardType)) {

			findViewById(R.id.edit_card_number).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));

			findViewById(R.id.layout_main).setBackgroundResource(
					R.drawable.rounded_filled_visa_blue);

			((ImageView) findViewById(R.id.image_payment_type))
			.setImageResource(R.drawable.visa_white);

			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);

			findViewById(R.id.label_payment_details).setVisibility(View.GONE);

		} else if (CreditCardType.MASTERCARD.equals(cardType)) {

			findViewById(R.id.edit_card_number).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));

			findViewById(R.id.layout_main).setBackgroundResource(
					R.drawable.rounded_filled_master_yellow);

			((ImageView) findViewById(R.id.image_payment_type))
			.setImageResource(R.drawable.mastercard_white);

			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);

			findViewById(R.id.label_payment_details).setVisibility(View.GONE);

		} else if (CreditCardType.AMEX.equals(cardType)) {

			findViewById(R.id.edit_card_number).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.layout_main).setBackgroundResource(
					R.drawable.rounded_filled_amex_blue);

			((ImageView) findViewById(R.id.image_payment_type))
			.setImageResource(R.drawable.amex_white);

			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);

			findViewById(R.id.label_payment_details).setVisibility(View.GONE);

		} else if (CreditCardType.DISCOVER.equals(cardType)) {

			findViewById(R.id.edit_card_number).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(
					getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));

			findViewById(R.id.layout_main).setBackgroundResource(
					R.drawable.rounded_filled_discover_orange);

			((ImageView) findViewById(R.id.image_payment_type))
			.setImageResource(R.drawable.discover_white);

			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);

			findViewById(R.id.label_payment_details).setVisibility(View.GONE);

		} else {

			findViewById(R.id.layout_main).setBackgroundResource(
					R.drawable.rounded_gray_bg);
			findViewById(R.id.image_payment_type).setVisibility(View.GONE);
			findViewById(R.id.label_payment_details).setVisibility(
					View.VISIBLE);
			findViewById(R.id.edit_card_number)
			.setBackgroundDrawable(
					getShapeDrawableWithColorForInput(AppetizeSession.getInstance(this)
					.getColorConfigurator().getPayment()
					.getCreditCardInputColor()));
			findViewById(R.id.edit_exp_month)
			.setBackgroundDrawable(
					getShapeDrawableWithColorForInput(AppetizeSession.getInstance(this)
					.getColorConfigurator().getPayment()
					.getCreditCardInputColor()));
			findViewById(R.id.edit_exp_year)
			.setBackgroundDrawable(
					getShapeDrawableWithColorForInput(AppetizeSession.getInstance(this)
					.getColorConfigurator().getPayment()
					.getCreditCardInputColor()));
		}
		// The AMEX note is shown only when the card is AMEX and the fee-reduction setting is on;
		// any other state hides it.
		TextView amexThanksTextView = (TextView)findViewById(R.id.amex_thanks_label);
		if(CreditCardType.AMEX.equals(cardType)
				&&AppetizeSession.getInstance(this).getAppetizeSettings().getShouldAmexCardReduceFee() ){
			amexThanksTextView.setVisibility(View.VISIBLE);
		}else{
			amexThanksTextView.setVisibility(View.GONE);
		}

	}

	private void guestSignup(final String email, final String name) {
		// A new progress dialog is created only when none is showing, so retries from the error
		// dialog do not stack dialogs.
		if (null == mPg || (null != mPg && !mPg.isShowing())) {
			mPg = ProgressDialog
					.show(this, getResources().getString(R.string.please_wait));
		}
		// On success the user is stored and checkout starts while the progress dialog is still up;
		// it is dismissed only in checkout's callbacks.
		AppetizeSession.guestSignupWithParameters(this, email, null, name, new User.UserLoginResponseHandler() {

			@Override
			public void onSuccess(User user) {
				mUser = user;
				checkout();
			}

			@Override
			public void onFailure(Throwable e, String errorMessage) {
				if (mPg != null && mPg.isShowing()) {
					mPg.dismiss();
				}
				AppUtil.showErrorDialog(errorMessage, GuestPaymentActivity.this, new AppUtil.DialogListener() {

					@Override
					public void onOkClick() {
						// OK retries with the same email and name. Cancel leaves the screen open
						// for editing.
						guestSignup(email, name);
					}

					@Override
					public void onCancelClick() {

					}
				});
			}
		});
	}

	private void checkout() {
		// Detection runs on the space-free number; the type's string form, or null if no type is
		// detected, is sent with the checkout and returned in the result.
		final String finalCardType = AppUtil.CreditCardType.getCardType(mCard) != null ? AppUtil.CreditCardType
				.getCardType(mCard).toString() : null;
		cartController.checkout(
				this,
				mCard,
				mExpiry,
				finalCardType,
				new CartInfo.CartResponseHandler() {

					@Override
					public void onSuccess() {
						if (mPg != null && mPg.isShowing()) {
							mPg.dismiss();
						}
						// The result carries the signed-up user, card type, cart and the
						// controller's order summary back to the caller.
						Intent intent = new Intent();
						intent.putExtra("USER", mUser);
						intent.putExtra("card_type", finalCardType);
						intent.putExtra("cart_info", mCartInfo);
						intent.putExtra("com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY", cartController.getOrderSummary());
						setResult(RESULT_OK, intent);
						finish();
						// Passing zero for both animations closes the screen without a transition.
						overridePendingTransition(0, 0);
					}

					@Override
					public void onFailure(Throwable e, String errorMessage) {
						if (mPg != null && mPg.isShowing()) {
							mPg.dismiss();
						}
						AppUtil.showErrorDialog(errorMessage,
								GuestPaymentActivity.this,
								new AppUtil.DialogListener() {

							@Override
							public void onOkClick() {
								// OK retries the checkout with the stored card, expiry and user.
								checkout();
							}

							@Override
							public void onCancelClick() {
								
							}

						});
					}

				});
	}

	private void sendCheckoutCompleteBroadcast() {
		cartController.clearCart();
		// user type 1 is a guest account
		if(mUser!=null&&mUser.getUserType()==1){
			mUser.clear(this);
		}

		Intent intent = new Intent("com.appetizeapp.android.checkout_complete");
		intent.putExtra("cart_info", mCartInfo);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
