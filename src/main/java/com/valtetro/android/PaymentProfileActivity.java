/*
 * Collects a credit card number and expiry from a signed-in user, shows the card already on file
 * when there is one, and then either saves the card to the user's payment profile or hands it back
 * to a checkout caller. onCreate reads two intent flags and calls initScreen, which wires text
 * watchers. These watchers format the number, keep three validity flags and call
 * notifyDataChanged, which enables the save button and switches the year field's keyboard action.
 * Saving goes through saveCardData. In checkout it returns the number and MM/YY in the result
 * intent. Otherwise createPaymentProfile resolves a venue and picks either a Braintree nonce path
 * (token fetch, setup, tokenize) or a direct card upload, and both end in updateCreditCard. The
 * progress dialog field mPg is shared by these asynchronous steps, and every REST and setup
 * callback dismisses it before moving on.
 */
package com.valtetro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.CreditCardInfo;
import com.valtetro.android.data.PaymentToken;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.proxy.ActionBarSettings;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.ProgressDialog;
import com.braintreepayments.api.APCBraintree;
import com.braintreepayments.api.models.APCCardBuilder;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import retrofit2.Response;

/**
 * Uses state inherited from MenuBaseActivity, including mUser, mStadium, cartController, the menu
 * and back proxies and actionBarSetupHelper; the input wiring only runs after onCreate has checked
 * mUser, so later methods assume a signed-in user.
 */
public class PaymentProfileActivity extends MenuBaseActivity implements ActionBarSettings {

	/**
	 * Last payment profile fetched from the server; its non-empty fields are copied into mUser,
	 * and the screen reads mUser rather than this object.
	 */
	private CreditCardInfo mCreditCartInfo;
	/**
	 * True when opened during checkout; the button then reads as place order, and saving returns
	 * the card in the result intent instead of uploading it.
	 */
	private boolean mCheckout;
	/**
	 * Defaults to true when the extra is absent; true fetches the stored profile from the server
	 * on open, false only shows what mUser already holds.
	 */
	private boolean mGetCard = true;
	
	/**
	 * The three validity flags are recomputed by the field watchers, and notifyDataChanged enables
	 * saving only while all three are true.
	 */
	private boolean validCardNumber = false;
	private boolean validMonth = false;
	private boolean validYear = false;
	/**
	 * True only while the saved masked number is written into the field, so the card watcher's
	 * onTextChanged skips type styling and regrouping of that text.
	 */
	private boolean mShowingSavedCard = false;
	private Button saveBtn;
	/**
	 * Kept as a field because notifyDataChanged, updateImeForYearTextView and saveCardData reach
	 * it after initScreen has finished.
	 */
	private EditText editExpYear;

	/**
	 * Used with Pattern.matches, so the whole text must fit: "1" to "9", "01" to "09", and "10" to
	 * "12" are valid, while "0", "00" and "13" are not.
	 */
	private static final String MONTH_REGULAR_EXPRESSION = "^(0?[1-9])|(1[0-2])$";
	
	private Dialog mPg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// In non-client builds with a menu proxy, the proxy places the layout inside its
		// navigation container; otherwise the layout is set directly.
		if(!AppUtil.isClientApp(this) && mMenuProxy != null ) {
			mMenuProxy.setContentViewWithNavigation(this, R.layout.add_payment);
		} else {
			setContentView(R.layout.add_payment);
		}
		// Both extras are optional; when both are missing the screen fetches the stored card and
		// behaves as a profile editor, not a checkout step.
		mGetCard = getIntent().getBooleanExtra("com.appetizeapp.android.intent_get_card", true);
		mCheckout = getIntent().getBooleanExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", false);
		
		initActionBar();

        // The id is parsed with Long.valueOf, so it must be numeric text, and only a value above
        // zero counts as a signed-in user.
        boolean valid = mUser != null && mUser.getId() != null && Long.valueOf(mUser.getId()) > 0;
        if(valid) {
            initScreen();
            // Runs after initScreen because it styles saveBtn, which initScreen assigns; called
            // earlier, saveBtn would still be null.
            setViewColorsFromColorConfigurator();
        }else{
            // Without a valid user none of the inputs are wired, and the only way forward is the
            // OK button, which closes the screen.
            AppUtil.showAlertWithOkButton(getString(R.string.please_sign_in_to_edit_profile_settings),
                    this, new AppUtil.DialogOKListener() {

                @Override
                public void onOkClick() {
                    // finish activity
                    finish();
                }
            });
        }
	}

	/**
	 * @desc set color of down view from color configurator
	 */
	private void setViewColorsFromColorConfigurator(){
		((EditText)findViewById(R.id.edit_card_number)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getPayment().getEditPaymentProfileTextColor());
		((EditText)findViewById(R.id.edit_exp_month)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getPayment().getEditPaymentProfileTextColor());
		((EditText)findViewById(R.id.edit_exp_year)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getPayment().getEditPaymentProfileTextColor());
		
		AppUtil.setBtnBackgroundProgramatically(findViewById(R.id.btn_modify), this);
		((Button) findViewById(R.id.btn_modify)).setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
		
		AppUtil.setBtnBackgroundProgramatically(saveBtn, this);
		saveBtn.setTextColor(AppetizeSession.getInstance(this).getColorConfigurator().getGeneral().getBasicButtonTextColor());
	}

	/**@desc set up the action bar and sliding menu
	 */
	private void initActionBar() {
		// set sliding menu mode and touch mode
		getSlidingMenu().setMode(1);
		getSlidingMenu().setTouchModeAbove(2);
		// Client builds overwrite the mode and touch mode that were set just above.
		if( AppUtil.isClientApp(this)) {
			getSlidingMenu().setMode(0);
			getSlidingMenu().setTouchModeAbove(1);
		}
		
		actionBarSetupHelper.showAppLogo();
		
		// show hamburger menu
		actionBarSetupHelper.showHamburgerMenu();

        // Only non-client builds pick the left action bar button from a proxy; client builds keep
        // the logo and hamburger set above.
        if(!AppUtil.isClientApp(this)){
            initActionBarBasedOnProxy();
        }
        setupActionBarButtonColorsIfTheyExist();
	}

    /**
     * @desc if menu proxy or onBackProxyExist display action bar menu button accordingly
     */
    private void initActionBarBasedOnProxy() {
        // if menu proxy set, show hamburger menu
        // if on back proxy set, show close button
        // else hide action bar
        if(mMenuProxy != null ) {
            // The menu proxy wins when both proxies are set, so the back proxy is consulted only
            // when there is no menu proxy.
            actionBarSetupHelper.showHamburgerMenu();

            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mMenuProxy.handleNavigationDrawer(PaymentProfileActivity.this);
                }
            });
        } else if(mOnBackProxy != null ) {
            actionBarSetupHelper.showClose();
            mOnBackProxy.setupActionBar(actionBarSetupHelper);
            actionBarSetupHelper.setLeftMenuClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mOnBackProxy.onNavigationPress(PaymentProfileActivity.this);
                }
            });
        } else {
            // With neither proxy present, the whole action bar is hidden.
            findViewById(R.id.actionBar).setVisibility(View.GONE);
        }
    }
	
	/**@desc set up the card input fields and the save button
	 */
	private void initScreen() {
		final EditText edit_card_number = (EditText) findViewById(R.id.edit_card_number);
		final EditText editExpMonth = (EditText) findViewById(R.id.edit_exp_month);
		editExpYear = (EditText) findViewById(R.id.edit_exp_year);


		// The month field is passed as the focus target, so completing the card number moves the
		// cursor to the month.
		edit_card_number.addTextChangedListener(getCreditCardNumberTextWatcher(editExpMonth, edit_card_number));

		// LengthFilter runs first; a non-null result means the input did not fit within two
		// characters, and that truncated text is kept without the pattern check below.
		InputFilter filter = new InputFilter.LengthFilter(2) {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				CharSequence c = super.filter(source, start, end, dest, dstart, dend);
				if (c != null) {
					return c;
				}
				// Builds the text as it would look after this edit so the whole candidate can be
				// tested; for example, dest "1" plus typed "3" gives "13".
				String destString = dest.toString();
				String resultingTxt = destString.substring(0, dstart)
						+ source.subSequence(start, end).toString()
						+ destString.substring(dend);
				// Allows the empty string and any single digit so the user can type partway; "13"
				// or "00" are refused by returning "", while "12" passes and null keeps the edit
				// unchanged.
				if (!Pattern.matches("^(0[1-9])|(1[0-2])|([0-9]?)$", resultingTxt)) {
					return "";
				}
				return null;
			}
		};

		editExpMonth.setFilters(new InputFilter[]{filter});

		editExpMonth.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Uses the stricter constant, so a partial "0" that the filter lets through still
				// leaves the month invalid.
				validMonth = Pattern.matches(MONTH_REGULAR_EXPRESSION, s);
				notifyDataChanged();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Jumps to the year once a typed insertion leaves two characters; deletions have
				// count 0 and never move focus.
				if (count > 0 && s.length() == 2)
				{
					editExpYear.requestFocus();
				}
			}
		});

		editExpYear.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Any two characters make the year valid; the digits are not range-checked here.
				validYear = s.length() == 2;
				notifyDataChanged();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// Pressing Done on the year keyboard saves directly; notifyDataChanged switches the action
		// to Done only when all three flags are true.
		editExpYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView view, int action, KeyEvent event) {
				if (EditorInfo.IME_ACTION_DONE == action) {
					saveCardData();
					return true;
				}
				return false;
			}
		});
		
		// show the chase banner logo during checkout if enabled in settings
		if (mCheckout && AppetizeSession.getInstance(this).getAppetizeSettings().getShowChaseBanners()) {
			findViewById(R.id.banner_logo).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.banner_logo).setVisibility(View.GONE);
		}
		
		updateActionBarTotal();
		
		// Must be assigned before showCreditCardInfo runs below, because writing the saved text
		// fires the watchers, and their notifyDataChanged uses saveBtn.
		saveBtn = ((Button) findViewById(R.id.btn_save));

		if(mCheckout) {
			saveBtn.setText(R.string.place_order);
		}else{
			saveBtn.setText(R.string.save);
		}
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				saveCardData();
			}
		});
		
		// if mGetCard is true, get current information from server
		if(mGetCard) {
			// The fetch is asynchronous, so the form stays as a blank entry form until the
			// response fills it.
			updateCreditCardData();
		} else {
			// When no fetch is requested and this is not checkout, whatever card mUser already
			// holds is shown; during checkout the form starts empty.
			if (!mCheckout)
			{
				showCreditCardInfo();
			}
		}
	}

	/**
	 * Reached from both the save button and the year field's Done action; it tests only that the
	 * fields are non-empty, not the validity flags.
	 */
	private void saveCardData() {
		if(isAllRequiredFieldNonEmpty()){
			// create payment profile, or return the card data to checkout
			if(!mCheckout){
				createPaymentProfile();
			}else{
				// Strips the grouping spaces, so "1234 5678" becomes "12345678"; the expiry is
				// joined as typed, for example "07" and "25" give "07/25".
				String card_number = ((EditText) findViewById(R.id.edit_card_number)).getText().toString().replaceAll(" ", "");
				String card_expiration_date = ((EditText) findViewById(R.id.edit_exp_month)).getText().toString()+"/"+ editExpYear.getText().toString();
				Intent intent = new Intent();
				
				intent.putExtra("creditCard", card_number);
				intent.putExtra("expiration_date", card_expiration_date);
				// The checkout caller receives the raw number and expiry as extras; nothing is
				// sent to the server from this branch.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
		else{
			// Shown when any of the three fields is empty.
			DialogUtil.showErrorDialog(PaymentProfileActivity.this, "Please fill empty fields to proceed.");
		}
	}

	private void updateImeForYearTextView(boolean forwardToSaveAction){
		// input type is reset so the keyboard picks up the new IME action
		final int inputType= editExpYear.getInputType();
		int posStart = editExpYear.getSelectionStart();
		editExpYear.setInputType(InputType.TYPE_NULL);
		if(forwardToSaveAction) {
			editExpYear.setImeOptions(EditorInfo.IME_ACTION_DONE);
		} else {
			editExpYear.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
		editExpYear.setInputType(inputType);
		editExpYear.setSelection(posStart);
	}

	private void notifyDataChanged(){
		// Called from every field watcher; the year keyboard offers Done only when the number,
		// month and year are all valid, and Next otherwise.
		updateImeForYearTextView(validCardNumber && validMonth && validYear);
		saveBtn.setEnabled(validCardNumber && validMonth && validYear);
	}

	/**
	 * Tests only for emptiness, so a month of "1" with a year of "2" passes here even though the
	 * year is not valid.
	 */
	private boolean isAllRequiredFieldNonEmpty() {
		String card_number = ((EditText) findViewById(R.id.edit_card_number)).getText().toString().replaceAll(" ", "");
		String expiration_month = ((EditText) findViewById(R.id.edit_exp_month)).getText().toString();
		String expiration_year = ((EditText) findViewById(R.id.edit_exp_year)).getText().toString();

		return ((card_number!=null && card_number.length()>0) &&
				(expiration_month!=null && expiration_month.length()>0) &&
				(expiration_year!=null && expiration_year.length()>0));

	}

	private void updateCreditCardData()
	{
		// Does nothing, with no dialog or message, when the user is not logged in.
		if(User.isUserLoggedIn(this))
		{
			
			// Reuses a dialog that is already showing instead of stacking a second one.
			if(mPg==null || (mPg!=null && !mPg.isShowing()))
			{
				mPg = ProgressDialog.show(PaymentProfileActivity.this, "Please wait");
			}
		
			// The profile is looked up by user id, the venue identifier sent as a string, and the
			// session API token.
			RestClient.getUserApi(this).getPaymentProfile(
					mUser.getId(),
					String.valueOf(AppetizeSession.getInstance(PaymentProfileActivity.this).getAppetizeSettings().getVenueIdentifier()),
					AppetizeSession.getInstance(PaymentProfileActivity.this).getAppetizeSettings().getAPIToken())
					.enqueue(new RestCallback<CreditCardInfo>() {

						@Override
						public void failure(String message, boolean willHandleFailure) {
							if(mPg!=null && mPg.isShowing())
							{
								mPg.dismiss();
							}
							DialogUtil.showErrorDialog(PaymentProfileActivity.this, message);
						}

						@Override
						public void success(CreditCardInfo object, Response response) {
							if(mPg!=null && mPg.isShowing())
							{
								mPg.dismiss();
							}
							// A null body only dismisses the dialog and leaves the form unchanged.
							if(object!=null)
							{
								mCreditCartInfo = object;
								// Each field is copied only when non-empty, so an empty server
								// value never erases a card stored locally.
								if(mCreditCartInfo.getCardNumber()!=null && mCreditCartInfo.getCardNumber().length()>0)
								{
									mUser.setCreditCard(mCreditCartInfo.getCardNumber());
								}
								if(mCreditCartInfo.getExpirationDate()!=null && mCreditCartInfo.getExpirationDate().length()>0)
								{
									mUser.setExpiration_date(mCreditCartInfo.getExpirationDate());
								}
								if(mCreditCartInfo.getCardType()!=null && mCreditCartInfo.getCardType().length()>0) {
									// also set card type if it is valid
									mUser.setCard_type(mCreditCartInfo.getCardType());
								}
								
								// save updated card info locally
								mUser.save(PaymentProfileActivity.this);
								
								// showCreditCardInfo reads from mUser, which is why the fields are
								// copied and saved before it is called.
								showCreditCardInfo();
							}
						}
						
					});
		}
	}
	
	private void showCreditCardInfo()
	{
		// The saved card is shown only when the user is logged in and the card type, number and
		// expiry are all non-empty; otherwise the form stays a new-card form.
		if(User.isUserLoggedIn(this) && mUser.getCard_type()!=null && mUser.getCard_type().length()>0 && mUser.getCreditCard()!=null && mUser.getCreditCard().length()>0 && mUser.getExpiration_date()!=null && mUser.getExpiration_date().length()>0)
		{
			findViewById(R.id.layout_btn).setVisibility(View.VISIBLE);
			// Swaps the save button for the modify button layout while a saved card is displayed.
			saveBtn.setVisibility(View.GONE);
			
			// afterTextChanged still runs during this setText, so a masked value such as
			// "XXXX1234" leaves validCardNumber false from its four digits.
			mShowingSavedCard = true;
			(((EditText)findViewById(R.id.edit_card_number))).setText(mUser.getCreditCard());
			mShowingSavedCard = false;
			findViewById(R.id.edit_card_number).setEnabled(false);
			
			String cardType = mUser.getCard_type();
			if(cardType!=null)
			{
				// "MASTER" is accepted as an alias for Mastercard; a type that matches no branch
				// calls no styling here.
				if(cardType.toUpperCase().equals(AppUtil.CreditCardType.MASTERCARD.toString()) || cardType.toUpperCase().equals("MASTER"))
				{
					updateViewOnCCType(AppUtil.CreditCardType.MASTERCARD);
				}
				else if(cardType.toUpperCase().equals(AppUtil.CreditCardType.VISA.toString()))
				{
					updateViewOnCCType(AppUtil.CreditCardType.VISA);
				}
				else if(AppUtil.CreditCardType.isAmex(cardType))
				{
					updateViewOnCCType(AppUtil.CreditCardType.AMEX);
				}
				else if(cardType.toUpperCase().equals(AppUtil.CreditCardType.DINERS_CLUB.toString()))
				{
					updateViewOnCCType(AppUtil.CreditCardType.DINERS_CLUB);
				}
				else if(cardType.toUpperCase().equals(AppUtil.CreditCardType.DISCOVER.toString()))
				{
					updateViewOnCCType(AppUtil.CreditCardType.DISCOVER);
				}
				else if(cardType.toUpperCase().equals(AppUtil.CreditCardType.JCB.toString()))
				{
					updateViewOnCCType(AppUtil.CreditCardType.JCB);
				}
			}
			
			((TextView) findViewById(R.id.sub_title)).setText((getString(R.string.modify_payment_method)));
			
			String expirationDate = mUser.getExpiration_date();
			// The stored expiry is split on "/", and the year field gets the last two characters,
			// so "07/2025" shows "07" and "25".
			String[] splitted_exp = expirationDate.split("/");
			
			// The fields are disabled while a saved card is shown; only the modify button unlocks
			// them.
			findViewById(R.id.edit_exp_month).setEnabled(false);
			((EditText) findViewById(R.id.edit_exp_month)).setText(splitted_exp[0]);
			
			findViewById(R.id.edit_exp_year).setEnabled(false);
			((EditText) findViewById(R.id.edit_exp_year)).setText(splitted_exp[1].substring(splitted_exp[1].length() - 2 ));
			
			// Clearing the fields fires the watchers, so all three flags drop to false and the
			// save button stays disabled until new data is entered.
			findViewById(R.id.btn_modify).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					findViewById(R.id.edit_exp_month).setEnabled(true);
					((EditText) findViewById(R.id.edit_exp_month)).setText("");
					
					findViewById(R.id.edit_exp_year).setEnabled(true);
					((EditText) findViewById(R.id.edit_exp_year)).setText("");
					
					findViewById(R.id.edit_card_number).setEnabled(true);
					((EditText)findViewById(R.id.edit_card_number)).setText("");
					findViewById(R.id.edit_card_number).requestFocus();
					
					
					findViewById(R.id.layout_btn).setVisibility(View.GONE);
					saveBtn.setVisibility(View.VISIBLE);
					
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(findViewById(R.id.edit_card_number), 0);
				}
			});
		}
	}
	
	
	/*   UTILITY RELATED METHODS  */
	/**
	 * @desc update total on action bar
	 */
	public void updateActionBarTotal() {
		// The cart total is formatted with Money.FORMAT_PRICE and shown on the action bar cart
		// button.
		BigDecimal total = cartController.getTotal();
		String totalStr = Money.FORMAT_PRICE.format(total);
		((TextView) findViewById(R.id.btn_actionbar_cart)).setText(totalStr);
	}
	
	/**
	 * Returns a TextWatcher that groups the credit card number with spaces and moves focus
	 * to the given view once the number is complete.
	 * Also it will take care of showing card type view based on current credit card number
	 * @param nextFocusedView view to focus once the card number is complete
	 * @param edit_card_number the card number input
	 * @return the card number TextWatcher
	 */
	private TextWatcher getCreditCardNumberTextWatcher(final View nextFocusedView, final EditText edit_card_number)
	{
		return new TextWatcher() {
            // Guards against re-entry: the setText call inside onTextChanged fires this watcher
            // again, and the flag makes that nested call return at once.
            private boolean skipProcessing = false;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(skipProcessing || mShowingSavedCard)
				{
					return;
				}
				// Type detection and background styling run on every user edit, including
				// deletions.
				AppUtil.CreditCardType type = AppUtil.CreditCardType.getCardType(s.toString());
				updateViewOnCCType(type);
				// Regrouping runs only on insertions (count > 0); deletions leave the existing
				// spaces in place.
				if(count > 0)
				{
					// Strips every non-digit, including earlier grouping spaces, so the groups are
					// rebuilt from scratch each time.
					String strCardNumber = s.toString().replaceAll("[^0-9]", "");
					skipProcessing = true;
					// Amex numbers are grouped 4-6-5: spaces go after 4 and after 11 characters,
					// so "123456789012345" becomes "1234 567890 12345".
					if(type!=null && type.equals(AppUtil.CreditCardType.AMEX))
					{
						if(strCardNumber.length() == AppUtil.CreditCardType.AMEX.getLength())
						{
							if (nextFocusedView != null) {
								nextFocusedView.requestFocus();
							}
						}
						// When the edit started exactly where a space is inserted, start is bumped
						// so the caret ends up after that space.
						if(strCardNumber.length() > 4) {
							if(start == 4) {
								start++;
							}
							strCardNumber = strCardNumber.substring(0, 4) + " " + strCardNumber.substring(4);
						}
						if(strCardNumber.length() > 11) {
							if(start == 11) {
								start++;
							}
							strCardNumber = strCardNumber.substring(0, 11) + " " + strCardNumber.substring(11);
						}

					} else {
						// Focus also moves on when the digit count equals the Visa length,
						// whatever type was detected.
						if((type!=null && strCardNumber.length() == type.getLength()) || strCardNumber.length() == AppUtil.CreditCardType.VISA.getLength())
						{
							if (nextFocusedView != null)
								nextFocusedView.requestFocus();
						}
						// Other numbers are grouped in fours, with spaces at 4, 9 and 14, so
						// "1234567812345678" becomes "1234 5678 1234 5678".
						if(strCardNumber.length() > 4) {
							if(start == 4) {
								start++;
							}
							strCardNumber = strCardNumber.substring(0, 4) + " " + strCardNumber.substring(4);
						}
						if(strCardNumber.length() > 9) {
							if(start == 9) {
								start++;
							}
                            strCardNumber = strCardNumber.substring(0, 9) + " " + strCardNumber.substring(9);
						}
						if(strCardNumber.length() > 14) {
							if(start == 14) {
								start++;
							}
                            strCardNumber = strCardNumber.substring(0, 14) + " " + strCardNumber.substring(14);
						}
					}
					edit_card_number.setText(strCardNumber);
					// Places the caret after the inserted text, limited to the length; typing a
					// fifth digit at start 4 bumps start to 5, so the caret lands at 6, after
					// "1234 5".
					edit_card_number.setSelection(Math.min(strCardNumber.length(), start + count));
				}
                // Reset so that the next user edit is processed again.
                skipProcessing = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) { 
				// Validity is based on digits only: true when the count equals the detected type's
				// length, or equals the Visa length for any type.
				String strCardNumber = s.toString().replaceAll("[^0-9]", "");
				AppUtil.CreditCardType type = AppUtil.CreditCardType.getCardType(strCardNumber);
				validCardNumber = (type!=null && strCardNumber.length() == type.getLength()) ||
						strCardNumber.length() == AppUtil.CreditCardType.VISA.getLength();
				notifyDataChanged();
			} 
		};
	}
	
	/**
	 * Visa, Mastercard, Amex and Discover get a colored card background, a white logo and gray
	 * inputs; any other type, including null, gets the gray background, a hidden logo and the
	 * configured input color.
	 */
	private void updateViewOnCCType(AppUtil.CreditCardType type)
	{ 
		// set background based on type
		if(AppUtil.CreditCardType.VISA.equals(type) )
		{
			findViewById(R.id.edit_card_number).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_filled_visa_blue);
			
			((ImageView) findViewById(R.id.image_payment_type)).setImageResource(R.drawable.visa_white);
			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);
			findViewById(R.id.label_payment_details).setVisibility(View.GONE);
		}
		else if(AppUtil.CreditCardType.MASTERCARD.equals(type) )
		{
			findViewById(R.id.edit_card_number).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_filled_master_yellow);
			
			((ImageView) findViewById(R.id.image_payment_type)).setImageResource(R.drawable.mastercard_white);
			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);
			findViewById(R.id.label_payment_details).setVisibility(View.GONE);
		}
		else if(AppUtil.CreditCardType.AMEX.equals(type) )
		{
			findViewById(R.id.edit_card_number).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_filled_amex_blue);
			
			((ImageView) findViewById(R.id.image_payment_type)).setImageResource(R.drawable.amex_white);
			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);
			findViewById(R.id.label_payment_details).setVisibility(View.GONE);
		}
		else if(AppUtil.CreditCardType.DISCOVER.equals(type) )
		{
			findViewById(R.id.edit_card_number).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(getShapeDrawableWithColorForInput(getResources().getColor(R.color.transaprent_gray)));
			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_filled_discover_orange);
			
			((ImageView) findViewById(R.id.image_payment_type)).setImageResource(R.drawable.discover_white);
			findViewById(R.id.image_payment_type).setVisibility(View.VISIBLE);
			findViewById(R.id.label_payment_details).setVisibility(View.GONE);
		}
		else 
		{
			findViewById(R.id.layout_main).setBackgroundResource(R.drawable.rounded_gray_bg);
			findViewById(R.id.image_payment_type).setVisibility(View.GONE);
			findViewById(R.id.label_payment_details).setVisibility(View.VISIBLE);
			findViewById(R.id.edit_card_number).setBackgroundDrawable(getShapeDrawableWithColorForInput(AppetizeSession.getInstance(this).getColorConfigurator().getPayment().getCreditCardInputColor()));
			findViewById(R.id.edit_exp_month).setBackgroundDrawable(getShapeDrawableWithColorForInput(AppetizeSession.getInstance(this).getColorConfigurator().getPayment().getCreditCardInputColor()));
			findViewById(R.id.edit_exp_year).setBackgroundDrawable(getShapeDrawableWithColorForInput(AppetizeSession.getInstance(this).getColorConfigurator().getPayment().getCreditCardInputColor()));
		}

		// update text for subtitle based on amex
		TextView subTitle = ((TextView)findViewById(R.id.sub_title));
		// The fee-reduction thanks text appears only when that setting is on and the type is Amex;
		// every other call resets the subtitle to the add-payment text.
		if(AppetizeSession.getInstance(this).getAppetizeSettings().getShouldAmexCardReduceFee() && AppUtil.CreditCardType.AMEX.equals(type)) {
			subTitle.setText(R.string.amex_card_thanks_string);
			subTitle.setTextColor(getResources().getColor(R.color.amex_thank_text_color_payment_profile));
			subTitle.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			subTitle.setText(R.string.add_payment_method);
			subTitle.setTextColor(getResources().getColor(R.color.transaprent_gray));
			subTitle.setTypeface(Typeface.DEFAULT);
		}
		
	}
	
	private void createPaymentProfile()
	{
            // Read once, before any asynchronous call, and captured by the callbacks below.
            String card_number = ((EditText) findViewById(R.id.edit_card_number)).getText().toString().replaceAll(" ", "");
            String card_expiration_date = ((EditText) findViewById(R.id.edit_exp_month)).getText().toString() + "/" + ((EditText) findViewById(R.id.edit_exp_year)).getText().toString();

            // The venue id comes from mStadium when known, else from the settings when positive,
            // else 0.
            long venueId;
            if (mStadium != null) {
                venueId = mStadium.getId();
            } else if (AppetizeSession.getInstance(this).getAppetizeSettings().getVenueIdentifier() > 0) {
                venueId = AppetizeSession.getInstance(this).getAppetizeSettings().getVenueIdentifier();
            } else {
                venueId = 0;
            }
            // Fetches the venue only when an id is known but no venue object is, because the
            // Braintree decision needs the venue's flags.
            if (venueId > 0 && mStadium == null) {
                mPg = ProgressDialog.show(this, getString(R.string.loading));

                final long finalVenueId = venueId;
                RestClient.getVenueApi(this).getVenue(String.valueOf(venueId), AppetizeSession.getInstance(this).getAppetizeSettings().getAPIToken()).enqueue(new RestCallback<Venue>() {
                    @Override
                    public void failure(String message, boolean willHandleFailure) {
                        if (mPg != null && mPg.isShowing()) {
                            mPg.dismiss();
                        }

                        DialogUtil.showErrorDialog(PaymentProfileActivity.this, message);
                    }

                    @Override
                    public void success(Venue object, Response response) {
                        if (mPg != null && mPg.isShowing()) {
                            mPg.dismiss();
                        }

                        if (object != null) {
                            mStadium = object;
                            // Braintree venues on the live gateway go through token fetch and
                            // tokenize; on the sandbox gateway the card number is passed in the
                            // nonce slot, which also makes updateCreditCard mark the gateway as
                            // Braintree.
                            if (mStadium.getUseBraintree() == 1) {
                                if (!mStadium.usesSandboxGateway()) {
                                    getGatewayTokenWithGivenVenueId(
                                            String.valueOf(mStadium.getId()),
                                            card_number,
                                            card_expiration_date);
                                } else {
                                    updateCreditCard(String.valueOf(mStadium.getId()), null, null, card_number);
                                }
                            } else {
                                // Non-Braintree venues upload the number and expiry directly,
                                // together with the venue id.
                                if (finalVenueId > 0) {
                                    updateCreditCard(String.valueOf(finalVenueId), card_number, card_expiration_date, null);
                                } else {
                                    updateCreditCard(null, card_number, card_expiration_date, null);
                                }
                            }
                        } else {
                            if (mPg != null && mPg.isShowing()) {
                                mPg.dismiss();
                            }

                            DialogUtil.showErrorDialog(PaymentProfileActivity.this, "Error during retrieving venue info. Please try again.");
                        }
                    }
                });
            } else {
                // Same decision without a fetch, used when mStadium is already set or no venue id
                // exists; with an id of 0 the request carries a null venue.
                if (mStadium != null && mStadium.getUseBraintree() == 1) {
                    if (!mStadium.usesSandboxGateway()) {
                        getGatewayTokenWithGivenVenueId(String.valueOf(mStadium.getId()), card_number, card_expiration_date);
                    } else {
                        updateCreditCard(String.valueOf(mStadium.getId()), null, null, card_number);
                    }
                } else {
                    if (venueId > 0) {
                        updateCreditCard(String.valueOf(venueId), card_number, card_expiration_date, null);
                    } else {
                        updateCreditCard(null, card_number, card_expiration_date, null);
                    }
                }
            }
	}
	
	/**
	 * Fetches a Braintree client token for the given venue and continues with Braintree setup.
	 * @param venueIdentifier venue id
	 * @param card_number card number
	 * @param card_expiration_date expiration date as MM/YY
	 */
	private void getGatewayTokenWithGivenVenueId(final String venueIdentifier, final String card_number, final String card_expiration_date) {

        // Requests a client token for this user and venue; it is needed before the card can be
        // tokenized.
        mPg = ProgressDialog.show(PaymentProfileActivity.this, getString(R.string.loading));
        RestClient.getUserApi(this).getBraintreeToken(mUser.getId(),
                                                                    venueIdentifier,
                									 AppetizeSession.getInstance(PaymentProfileActivity.this).getAppetizeSettings().getAPIToken()).enqueue(new RestCallback<PaymentToken>() {

            @Override
            public void failure(String message, boolean willHandleFailure) {
                    if(mPg != null && mPg.isShowing())
						{
                            mPg.dismiss();
                    }
					DialogUtil.showErrorDialog(PaymentProfileActivity.this, message);
			}

            @Override
            public void success(PaymentToken object, Response response) {
                    if(mPg != null && mPg.isShowing())
						{
                            mPg.dismiss();
                    }
				// A response flagged as unsuccessful ends the flow with an error dialog and no
				// retry.
				if(object.getSuccess())
				{
					braintreeSetup(venueIdentifier, card_number, card_expiration_date, object.getClientToken());
				}
				else
				{
					if(mPg!=null && mPg.isShowing())
					    {
                            mPg.dismiss();
                    }
					DialogUtil.showErrorDialog(PaymentProfileActivity.this, "Error during retrieving payment token");
				}
			}
		});
	}

	private void braintreeSetup(final String venueId, final String card_number, final String card_expiration_date, String clientToken)
	{
		// A new dialog covers the setup; it is dismissed in both outcomes of the setup callback.
		mPg = ProgressDialog.show(PaymentProfileActivity.this, "Please wait.");

		APCBraintree.setup(this, clientToken, new APCBraintree.BraintreeSetupFinishedListener() {

			@Override
			public void onBraintreeSetupFinished(boolean setupSuccessful, APCBraintree braintree, String errorMessage, Exception error) {
				//get token from card information
				if(setupSuccessful)
				{
					if(mPg!=null && mPg.isShowing())
						{
                            mPg.dismiss();
                    }

					// The builder receives the spaceless number and the MM/YY expiry captured in
					// createPaymentProfile.
					APCCardBuilder cardBuilder = new APCCardBuilder().cardNumber(card_number).expirationDate(card_expiration_date);
					// The nonce listener is added before tokenize is called; the nonce it
					// receives, not the card number, is what gets saved.
					braintree.addListener(new APCBraintree.PaymentMethodNonceListener() {

						@Override
						public void onPaymentMethodNonce(String paymentMethodNonce) {
                            updateCreditCard(venueId, null, null, paymentMethodNonce);
						}
					});
					braintree.tokenize(cardBuilder);
				}
				else
				{
					if(mPg!=null && mPg.isShowing())
						{
                            mPg.dismiss();
                    }
					DialogUtil.showErrorDialog(PaymentProfileActivity.this, "Error during retrieving payment token");
				}
			}
		});
	}
	
	/**
	 * Saves the user's payment method, either as card data or as a Braintree nonce,
	 * and stores the updated card info locally on success.
	 * @param venueId venue id, may be null
	 * @param card_number card number, null when a nonce is sent
	 * @param card_expiration expiration date, null when a nonce is sent
	 * @param nonce Braintree payment method nonce, may be null
	 */
	private void updateCreditCard(final String venueId, final String card_number, final String card_expiration, String nonce) {
	    // Every path to saving ends here; the gateway field is "braintree" only when a nonce is
	    // sent and null otherwise.
	    mPg = ProgressDialog.show(PaymentProfileActivity.this, getString(R.string.loading));
        String gateway = null;
        if (nonce != null) {
            gateway = "braintree";
        }
        RestClient.getUserApi(this).savePaymentMethod(mUser.getId(),
                venueId,
                gateway,
                nonce,
                card_number,
                card_expiration,
                AppetizeSession.getInstance(PaymentProfileActivity.this).getAppetizeSettings().getAPIToken()).enqueue(new RestCallback<Object>() {
			@Override
			public void failure(String message, boolean willHandleFailure) {
                if(mPg!=null && mPg.isShowing())
                {
                    mPg.dismiss();
                }

                // Logging happens only when the session's log setting is enabled.
                if (AppetizeSession.getInstance(PaymentProfileActivity.this).getAppetizeSettings().getAppetizeLogEnabled()) {
                    Log.d("APPETIZE_SDK_LOG","Update payment unsuccessful with email");
                }

                DialogUtil.showErrorDialog(PaymentProfileActivity.this, message);
			}

            @Override
			public void success(Object object, Response response) {
                if(mPg!=null && mPg.isShowing())
                    {
                        mPg.dismiss();
                }
                // Success re-reads the form fields, still containing spaces, because the
                // parameters are null on the nonce path.
                String card_number = ((EditText) findViewById(R.id.edit_card_number)).getText().toString();
                String card_expiration_date = ((EditText) findViewById(R.id.edit_exp_month)).getText().toString()+"/"+ ((EditText) findViewById(R.id.edit_exp_year)).getText().toString();

                if (AppetizeSession.getInstance(PaymentProfileActivity.this).getAppetizeSettings().getAppetizeLogEnabled()) {
                    Log.d("APPETIZE_SDK_LOG","Update payment successful with card XXXX" + card_number.substring(card_number.length() - 4));
                }

                if (card_number != null && card_number.length() > 4)
                {
                    // Only the last four characters are kept locally behind a mask, so "1234 5678
                    // 1234 5678" is stored as "XXXX5678".
                    mUser.setCreditCard("XXXX" + card_number.substring(card_number.length() - 4));
                }

                // The joined expiry is stored only when it has at least four characters, for
                // example "07/25".
                if(card_expiration_date!=null && card_expiration_date.length()>=4)
                {
                    mUser.setExpiration_date(card_expiration_date);
                }

                // The type is detected from the displayed number; if no type is recognised, the
                // previously stored type is kept.
                AppUtil.CreditCardType cardType = AppUtil.CreditCardType.getCardType(card_number);
                if(cardType != null) {
                    mUser.setCard_type(cardType.toString());
                }

                // save updated card info locally
                mUser.save(PaymentProfileActivity.this);

                // send Update User broadcast
                sendUpdateUserBroadcast();

                // return the updated user to the caller
                Intent returnIntent = new Intent();
                // The caller receives the updated user as the "USER" extra along with RESULT_OK.
                returnIntent.putExtra("USER", mUser);
                setResult(Activity.RESULT_OK, returnIntent);

                finish();
			}
		});
	}

	private void sendUpdateUserBroadcast() {
		// Sent through LocalBroadcastManager, so only receivers registered with it in this app
		// process see the update.
		Intent intent = new Intent("com.appetizeapp.android.user_updated"); 
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	@Override
	protected void onLogin() {
		
	}

	@Override
	protected void onLogout() {
		// Logging out closes the screen with no transition animation.
		finish();
		overridePendingTransition(0,0);
	}
	
	/**
	 * Builds a rounded rectangle filled with the given color, with its corner radius taken from a
	 * dimension resource.
	 */
	private GradientDrawable getShapeDrawableWithColorForInput(int color) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setCornerRadius(getResources().getDimension(R.dimen.bg_drawable_corner_radius_small));
		return shape;
	}
	
	@Override
	protected void stopAdavertisingBeacon()
	{

	}

	@Override
	protected void onUpdateCartInfo(CartInfo cartInfo) {
		// Only stores the cart info; the action bar total is not recomputed here.
		mCartInfo = cartInfo;
	}
	
	@Override
	public void updateCartInfoOnly(CartInfo cartInfo) {
		mCartInfo = cartInfo;
	}

	@Override
	protected void onUpdateSeatInfo(SeatInfo seatInfo) {
		mSeatInfo = seatInfo;
	}

	@Override
	public void closeSlidingMenu() {
		// Toggles only while the secondary menu is showing, so the toggle always closes it.
		if(getSlidingMenu().isSecondaryMenuShowing()) {
			getSlidingMenu().toggle();
		}
	}

    @Override
    public void setActionBarImageResource(int id) {

    }

    @Override
    public void setActionBarTitle(String title) {

    }

    @Override
    public void setActionBarTitleFontFromAssets(String relativeFontPath) {

    }

    @Override
    public void setActionBarTitleFontSize(float fontSize) {

    }

}
