/*
 * Runs the cart panel: it lists cart items, lets the user edit counts, pick a tip and apply a
 * promo code, and drives checkout through a chain of dialogs and activities. State arrives in the
 * arguments Bundle as counter, venue, cart, seat and user. A CartCheckoutController built from
 * that CartInfo performs every cart mutation and money calculation, and the fragment reads the
 * results back to refresh its views. Checkout starts at the checkout button and runs through
 * checkSeatBeforeCheckout. It then branches into either the campus delivery/payment-method path
 * ending in doMiniCheckout, or the phone dialog, user-type routing and card steps ending in
 * checkoutCart. Activity results come back through onActivityResult, keyed by request code, and
 * local broadcasts keep other screens in step; the checkout_complete broadcast also clears this
 * fragment's own cart.
 */
package com.valtetro.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.CampusDeliveryOptionActivity;
import com.valtetro.android.CheckoutObserver;
import com.valtetro.android.ConfirmationActivity;
import com.valtetro.android.GuestPaymentActivity;
import com.valtetro.android.LevelActivity;
import com.valtetro.android.LoginActivity;
import com.valtetro.android.OrderConfirmationActivity;
import com.valtetro.android.PaymentProfileActivity;
import com.valtetro.android.R;
import com.valtetro.android.SelectMultipleCardsActivity;
import com.valtetro.android.SharedPreferencesUtil;
import com.valtetro.android.controllers.CartCheckoutController;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.CheckoutEventDescriptor;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.Item;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.OrderCheckoutSummary;
import com.valtetro.android.data.PaymentMethod;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.User;
import com.valtetro.android.data.Venue;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.util.DialogUtil;
import com.valtetro.android.util.Money;
import com.valtetro.android.widget.MImageLoader;
import com.valtetro.android.widget.ProgressDialog;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Implements OnRefreshItemsListener so the host can reset the cart when venue items reload. The
 * host may also implement CartFragmentCallbacks, ItemsRefreshable and
 * DialogUtil.OnRequestPermissionListener, each detected with instanceof. The checkout success,
 * cancel and seat-change paths call mCartFragmentCallbacks directly, so those flows need a host
 * that implements CartFragmentCallbacks.
 */
public class CartFragment extends Fragment implements OnRefreshItemsListener {

  /**
   * Request code for LevelActivity seat picking. The result carries seat_info and possibly a
   * different counter, and onActivityResult either resumes checkout or offers a counter switch.
   */
  public static final int RESULT_SEAT_CHECKOUT = 200;
  /**
   * Request code for PaymentProfileActivity. An OK result carries creditCard and expiration_date,
   * which are passed straight into checkoutCart.
   */
  public static final int ADD_PAYMENT_RESPONSE = 1001;
  /**
   * Request code for GuestPaymentActivity. An OK result carries USER, card_type, cart_info and the
   * order summary, and these are forwarded to ConfirmationActivity without another checkout call.
   */
  public static final int GUEST_PAYMENT_RESPONSE = 2002;

  private static final String TAG = "CartFragment";
  /**
   * Private request codes that onActivityResult tests before its data-null guard, so their
   * handlers run even when the result Intent is null; they only read data on RESULT_OK.
   */
  private static final int REQUEST_SELECT_PAYMENT_METHODS = 6682;
  private static final int REQUEST_CHOOSE_DELIVERY_OPTIONS = 56026;

  /**
   * Rebuilt from stored state with new User(mContext) on login, logout and updateUser, and
   * replaced by the user returned from login, signup or guest payment; its user type picks the
   * checkout route.
   */
  private User mUser;
  private View mRoot;
  private Venue mStadium;
  private Counter mCounter;
  /**
   * Handed to the controller at creation. After each controller call, the fragment reads items,
   * tip, promo code and delivery type back from this field.
   */
  private CartInfo mCartInfo;

  /**
   * Read by CartAdapter.getView to show or hide each row's add/remove buttons. It is set true by
   * the edit button and false by update, cancel and onCloseCartFragment. Rows only redraw after
   * the adapter is notified.
   */
  private boolean mIsEditingCart = false;
  private CartFragmentCallbacks mCartFragmentCallbacks;

  private ListView mCartList;
  private CartAdapter mCartAdapter;
  private SeatInfo mSeatInfo;
  /**
   * One progress dialog shared by the login, checkout and mini-checkout steps. Each show is
   * guarded by isShowing so at most one spinner is up, and the success and failure handlers
   * dismiss it.
   */
  private Dialog mPg;

  private Context mContext;
  /**
   * Set by the order-option radio group; it stays null until a radio is checked. It is handed to
   * the controller only when the Update button is pressed.
   */
  private String mSelectedDeliveryType;
  private ItemsRefreshable mRefreshHandler;

  /**
   * Formats the percentage convenience fee with at most one decimal and a literal percent sign,
   * e.g. 2.5 gives "2.5%" and 3.0 gives "3%".
   */
  private static final DecimalFormat FORMAT_PERCENT = new DecimalFormat("#.#'%'");

  /**
   * Created only in onCreateView when arguments are present; every later cart mutation and total
   * goes through it.
   */
  private CartCheckoutController cartController;

  // clears the cart once a checkout has completed
  private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Registered in onCreate, so it also hears the broadcast this fragment sends itself after a
      // successful checkout. The cart is emptied through the controller first, then
      // onCheckoutComplete rebinds the list and totals to the now-empty cart.
      final String action = intent.getAction();
      if ("com.appetizeapp.android.checkout_complete".equals(action)) {
        cartController.clearCart();
        updateEditCartButtonsView();
        onCheckoutComplete();
      }
    }
  };

  /**
   * The order matters. mContext and the host interfaces are captured before any view setup,
   * arguments are read before the controller is built, and initScreen creates mCartList and
   * mCartAdapter before the amount and fee views are filled.
   */
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    mRoot = inflater.inflate(R.layout.cart_fragment, container, false);

    mContext = getActivity();

    // Hosts that do not implement these interfaces leave the fields null; most call sites check
    // for null before using them.
    if (getActivity() instanceof CartFragmentCallbacks) {
      mCartFragmentCallbacks = (CartFragmentCallbacks) getActivity();
    }
    if (getActivity() instanceof ItemsRefreshable) {
      mRefreshHandler = (ItemsRefreshable) getActivity();
    }

    Bundle b = getArguments();
    if (b != null) {
      mCounter = b.getParcelable("counter");
      mStadium = b.getParcelable("stadium");
      mCartInfo = b.getParcelable("cart_info");
      mSeatInfo = b.getParcelable("seat_info");
      mUser = b.getParcelable("USER");
      // Every later path uses cartController and mCartInfo, so the fragment expects an arguments
      // Bundle that contains at least cart_info.
      cartController = new CartCheckoutController(getActivity(), mCartInfo);
    }

    setViewColorsFromColorConfigurator();

    // initScreen wires all listeners and ends with initList. updateAmountViews then reads
    // controller totals for the tax, fee, total and tip rows.
    initScreen();
    updateAmountViews();
    // Fills the convenience-fee caption, which depends only on counter settings and so is set once
    // per view creation.
    updateFeeCovenienceView();

    return mRoot;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // The receiver is registered here rather than in onCreateView, so it stays live across view
    // recreation until onDestroy unregisters it.
    super.onCreate(savedInstanceState);
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
        new IntentFilter("com.appetizeapp.android.checkout_complete"));
  }


  /**
   * Applies the session colour configurator to the promo field, promo button, sign-in button and
   * checkout button. The promo hint deliberately reuses the promo text colour.
   */
  private void setViewColorsFromColorConfigurator() {

    /**
     * promo code area elements
     */

    final EditText promocodeText = (EditText) mRoot.findViewById(R.id.promo_edit_text);
    final Button promoButton = (Button) mRoot.findViewById(R.id.apply_promo_btn);
    final Button signInButton = (Button) mRoot.findViewById(R.id.btn_login);
    // A fresh GradientDrawable is built for the checkout button so its fill uses the configured
    // checkout colour with the default corner radius.
    final GradientDrawable checkoutBackground = new GradientDrawable();

    // promo code text color
    promocodeText.setTextColor(AppetizeSession.getInstance(mContext)
        .getColorConfigurator()
        .getCart()
        .getPromoCodeTextColor());
    // promo code hint color
    promocodeText.setHintTextColor(AppetizeSession.getInstance(mContext)
        .getColorConfigurator()
        .getCart()
        .getPromoCodeTextColor());

    // apply promo button color
    AppUtil.setBtnBackgroundProgramatically(mRoot.findViewById(R.id.apply_promo_btn), mContext);
    // Button text for the promo, sign-in and checkout labels all share the general basic-button
    // text colour.
    promoButton.setTextColor(AppetizeSession.getInstance(mContext)
        .getColorConfigurator()
        .getGeneral()
        .getBasicButtonTextColor());

    /**
     * signin button area elements
     */

    AppUtil.setBtnBackgroundProgramatically(mRoot.findViewById(R.id.btn_login), mContext);
    signInButton.setTextColor(AppetizeSession.getInstance(mContext)
        .getColorConfigurator()
        .getGeneral()
        .getBasicButtonTextColor());

    /**
     * Checkout button area elements
     */

    checkoutBackground.setColor(AppetizeSession.getInstance(mContext)
        .getColorConfigurator()
        .getCart()
        .getCheckoutButtonColor());
    // The dimension resource is in pixels, so it can be passed directly as the corner radius.
    checkoutBackground.setCornerRadius(
        getResources().getDimension(R.dimen.bg_drawable_corner_radius_default));
    // Replaces the checkout button's background entirely; the rounded, coloured drawable above is
    // the only background it gets.
    mRoot.findViewById(R.id.btn_checkout).setBackgroundDrawable(checkoutBackground);
    ((TextView) mRoot.findViewById(R.id.checkout_label))
        .setTextColor(AppetizeSession.getInstance(mContext)
            .getColorConfigurator()
            .getGeneral()
            .getBasicButtonTextColor());
    ((TextView) mRoot.findViewById(R.id.checkout_email_label))
        .setTextColor(AppetizeSession.getInstance(mContext)
            .getColorConfigurator()
            .getGeneral()
            .getBasicButtonTextColor());
  }


  /**
   * Refreshes the three areas that depend on state outside this view: the tip choice in mCartInfo,
   * the promo state in the cart, preferences and session, and mSeatInfo.
   */
  @Override
  public void onResume() {
    super.onResume();

    updateTipView();
    updatePromos();
    updateSeatText();
  }

  @Override
  public void onDestroy() {
    // Mirrors the registration in onCreate; unregistering before super keeps the receiver from
    // firing into a destroyed fragment.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    super.onDestroy();
  }


  /**
   * Wires every button once per view creation and applies per-view colours. It finishes by
   * initialising the promo, tip and list sections; initList runs last and is what assigns
   * mCartList.
   */
  private void initScreen() {
    // Entering edit mode turns on the controller's temporary edit mode, so row counters show
    // getTempInCart values. The normal sections are hidden, the edit panel with its own total is
    // shown, and the dividers are widened to 6 px. notifyDataSetChanged redraws every row so the
    // add/remove buttons appear.
    mRoot.findViewById(R.id.edit_cart_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {

        mIsEditingCart = true;
        cartController.turnOnTempEditMode();
        mRoot.findViewById(R.id.edit_cart_layout).setVisibility(View.GONE);
        mRoot.findViewById(R.id.rule).setVisibility(View.GONE);
        mRoot.findViewById(R.id.promo_layout).setVisibility(View.GONE);
        mRoot.findViewById(R.id.before_editing_cart).setVisibility(View.GONE);

        mRoot.findViewById(R.id.on_editing_cart).setVisibility(View.VISIBLE);
        final String totalString = retrieveTotalValueText();
        ((TextView) mRoot.findViewById(R.id.total_on_edit)).setText(totalString);

        mCartList.setDivider(
            new ColorDrawable(mContext.getResources().getColor(R.color.light_gray)));
        mCartList.setDividerHeight(6);
        mCartAdapter.notifyDataSetChanged();


        // The order-option frame appears only for counters with campus info. A non-delivery cart
        // hides the radio group. Otherwise the stored order type pre-checks a radio, which fires
        // the listener registered further down and so seeds mSelectedDeliveryType; a null stored
        // type checks neither radio.
        if ((mCounter != null) && (mCounter.getCampus_info() != null)) {
          mRoot.findViewById(R.id.order_option_frame).setVisibility(View.VISIBLE);

          if (!mCartInfo.isDelivery()) {
            mRoot.findViewById(R.id.order_option_choose).setVisibility(View.GONE);
          } else {
            if (mCartInfo.getCampusSelectedOrderType() != null) {
              if ("PICKUP".equals(mCartInfo.getCampusSelectedOrderType())) {
                ((RadioButton) mRoot.findViewById(R.id.order_option_pickup)).setChecked(true);
              } else {
                ((RadioButton) mRoot.findViewById(R.id.order_option_delivery)).setChecked(true);
              }
            }
          }

          ((TextView) mRoot.findViewById(R.id.order_option_restaurant_name))
              .setText(mCounter.getName());
          ((TextView) mRoot.findViewById(R.id.order_option_restaurant_address))
              .setText(mCounter.getCampus_info().getAddress());
        }
      }
    });

    // The update, cancel and edit buttons share the themed background helper so they match the
    // other configured buttons.
    AppUtil.setBtnBackgroundProgramatically(mRoot.findViewById(R.id.update_cart_layout),
        getActivity());
    AppUtil.setBtnBackgroundProgramatically(mRoot.findViewById(R.id.cancel_cart_layout),
        getActivity());
    AppUtil.setBtnBackgroundProgramatically(mRoot.findViewById(R.id.edit_cart_layout),
        getActivity());

    // One text colour is reused for the three button labels, the edit icon tint and both compound
    // icons below.
    int btnTextColor = AppetizeSession.getInstance(getActivity())
        .getColorConfigurator()
        .getGeneral()
        .getBasicButtonTextColor();

    ((TextView) mRoot.findViewById(R.id.btn_cancel)).setTextColor(btnTextColor);
    ((TextView) mRoot.findViewById(R.id.btn_update)).setTextColor(btnTextColor);
    ((TextView) mRoot.findViewById(R.id.btn_edit_cart)).setTextColor(btnTextColor);

    // The cast requires settings_gray to be a bitmap resource, because its Bitmap is recoloured
    // into a state drawable using the same colour for both states.
    BitmapDrawable normalIcon =
        (BitmapDrawable) getResources().getDrawable(R.drawable.settings_gray);

    ImageView btn_edit_cart_icon =
        ((ImageView) mRoot.findViewById(R.id.btn_edit_cart_icon));
    btn_edit_cart_icon.setImageDrawable(
        AppUtil.createStateDrawableWithColors(getResources(), normalIcon.getBitmap(),
            btnTextColor, btnTextColor));

    Drawable left;
    // Uses the theme-aware getDrawable overload on API 22 and up and the older single-argument
    // form below that; the icon is then tinted to the button text colour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      left = getResources().getDrawable(R.drawable.checkmark, null);
    } else {
      left = getResources().getDrawable(R.drawable.checkmark);
    }
    left.setColorFilter(AppUtil.getColorFilterWithColor(AppetizeSession.getInstance(getActivity())
        .getColorConfigurator()
        .getGeneral()
        .getBasicButtonTextColor()));
    ((TextView) mRoot.findViewById(R.id.btn_update))
        .setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
    // Same version split and tint as the checkmark, here for the cancel button's left icon.
    Drawable left2;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      left2 = getResources().getDrawable(R.drawable.cancel, null);
    } else {
      left2 = getResources().getDrawable(R.drawable.cancel);
    }
    left2.setColorFilter(AppUtil.getColorFilterWithColor(AppetizeSession.getInstance(getActivity())
        .getColorConfigurator()
        .getGeneral()
        .getBasicButtonTextColor()));
    ((TextView) mRoot.findViewById(R.id.btn_cancel))
        .setCompoundDrawablesWithIntrinsicBounds(left2, null, null, null);

    // campus venues (type 4) hide the delivery/pickup seat frame
    if ((mStadium != null) && (4 == mStadium.getType())) {
      mRoot.findViewById(R.id.order_delivery_frame).setVisibility(View.GONE);
    } else {
      // Non-campus venues, including a null venue, show the delivery/seat frame, with its label
      // and seat text in the configured seat text colour.
      mRoot.findViewById(R.id.order_delivery_frame).setVisibility(View.VISIBLE);
      ((TextView) mRoot.findViewById(R.id.label_order_delivery))
          .setTextColor(AppetizeSession.getInstance(getActivity())
              .getColorConfigurator()
              .getCart()
              .getCartDeliveryPickupSeatTextColor());
      ((TextView) mRoot.findViewById(R.id.seat))
          .setTextColor(AppetizeSession.getInstance(getActivity())
              .getColorConfigurator()
              .getCart()
              .getCartDeliveryPickupSeatTextColor());
    }

    /**
     * Edit cart view
     */
    mRoot.findViewById(R.id.update_cart_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Update ends temporary edit mode with true, while cancel passes false.
        // onEditCartDoneAndUpdate then pushes the edited cart to the views, other screens and the
        // host.
        mIsEditingCart = false;

        cartController.turnOffTempEditMode(true);
        onEditCartDoneAndUpdate();
      }
    });
    mRoot.findViewById(R.id.cancel_cart_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mIsEditingCart = false;

        // Cancel only restores the non-editing layout; unlike update, it sends no broadcast and
        // does not refresh totals or notify the host.
        cartController.turnOffTempEditMode(false);
        closeEditCartView();
      }
    });

    mRoot.findViewById(R.id.btn_checkout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // An empty cart stops checkout here with an error dialog, before any seat, login or
        // payment step runs.
        if (!mCartInfo.isCartEmpty()) {
          checkSeatBeforeCheckout();
        } else {
          DialogUtil.showErrorDialog(mContext, getString(R.string.error_cart_empty));
        }
      }
    });
    mRoot.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // This button toggles. When a user is logged in it signs them out and refreshes the
        // checkout buttons and totals. Otherwise it opens LoginActivity with request code 3001,
        // whose OK result resumes checkout. The logged-out path reads mStadium's id, so a venue
        // must be present.
        if (User.isUserLoggedIn(getActivity())) {
          AppetizeSession.getInstance(getActivity()).signoutCurrentUser();
          updateLoginCheckoutButtons();
          updateThanksUsingAmexLabel();
          updateAmountViews();
        } else {
          Intent intent = new Intent(mContext, LoginActivity.class);
          intent.putExtra("venue_id", String.valueOf(mStadium.getId()));
          intent.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);

          startActivityForResult(intent, 3001);
        }
      }
    });

    ((RadioGroup) mRoot.findViewById(R.id.order_option_choose)).setOnCheckedChangeListener(
        new RadioGroup.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any checked id other than the delivery radio maps to PICKUP, including the -1
            // reported when the group's selection is cleared.
            mSelectedDeliveryType = (checkedId == R.id.order_option_delivery)
                ? "DELIVERY"
                : "PICKUP";
          }
        });

    // These refreshes run before the promo, tip and list sections are built, so they must not rely
    // on mCartList.
    updateEditCartButtonsView();
    updateLoginCheckoutButtons();
    updateThanksUsingAmexLabel();

    initPromoLayout();
    initTipLayout();
    initList();
  }


  /**
   * Public counterpart of the cancel button for the host: it drops temporary edits with false and
   * restores the normal layout.
   */
  public void onCloseCartFragment() {
    mIsEditingCart = false;

    cartController.turnOffTempEditMode(false);
    closeEditCartView();
  }

  /**
   * Rebuilds the user from stored state and refreshes everything that depends on login: the
   * checkout and login buttons, the Amex label and the totals. onLogout does the same.
   */
  public void onLogin() {
    mUser = new User(mContext);
    updateLoginCheckoutButtons();
    updateThanksUsingAmexLabel();
    updateAmountViews();
  }

  public void onLogout() {
    mUser = new User(mContext);
    updateLoginCheckoutButtons();
    updateThanksUsingAmexLabel();
    updateAmountViews();
  }

  private boolean shouldAmexThanksLabel() {
    // The Amex thanks label follows a session setting only; the selected card plays no part here.
    return AppetizeSession.getInstance(getActivity()).getAppetizeSettings()
        .getShouldAmexCardReduceFee();
  }

  public void updateThanksUsingAmexLabel() {
    if (shouldAmexThanksLabel()) {
      mRoot.findViewById(R.id.amex_thanks_label).setVisibility(View.VISIBLE);
    } else {
      mRoot.findViewById(R.id.amex_thanks_label).setVisibility(View.GONE);
    }
  }

  /********
   * SEAT *
   ********/

  private void checkSeatBeforeCheckout() {
    if (((mSeatInfo != null) && mSeatInfo.isSeatSelected()
        && (2 == mStadium.getSeatRequired())) || (
        2 != mStadium.getSeatRequired())) {
      // if login required
      if ((1 == mCounter.getLogin_required()) && !User.isUserLoggedIn(
          getActivity())) {
        DialogUtil.showErrorDialog(getActivity(), "No user logged in. Please log in.");
      } else {
        // Campus venues skip the seat dialog and phone-number step. Delivery carts go to the
        // delivery-options screen, and anything else is fixed to PICKUP and goes straight to
        // payment-method selection.
        if ((4 == mStadium.getType())) {
          if ("DELIVERY".equals(mCartInfo.getDeliveryType())) {
            showSelectDeliveryOptionsActivity();
          } else {
            cartController.setCampusSelectedOrderType("PICKUP");
            showSelectPaymentMethods();
          }
        } else {
          // The first operand already requires getSeatRequired() to be non-zero, so the
          // confirmation dialog shows exactly when seatRequired is non-zero and the counter's
          // seat_confirmation is non-zero. Otherwise checkout continues directly.
          if (0 != mStadium.getSeatRequired() && (
              0 != mCounter.getSeat_confirmation()
                  || 0 == mStadium.getSeatRequired())) {
            // Confirming the seat continues to doCheckout. The other button reopens LevelActivity
            // with RESULT_SEAT_CHECKOUT, and onActivityResult resumes checkout once a seat comes
            // back.
            DialogUtil.showSeatConfirmationDialog(mContext, mSeatInfo,
                new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                doCheckout();
              }
            }, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(mContext, LevelActivity.class);
                i.putExtra("stadium", mStadium);
                i.putExtra("counter", mCounter);
                i.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
                startActivityForResult(i, RESULT_SEAT_CHECKOUT);
              }
            });
          } else {
            doCheckout();
          }
        }
      }
    } else {
      // Reached when a seat is required but none is selected. The CHECKOUT_IN_PROCESS extra marks
      // this seat pick as part of a checkout.
      Intent i = new Intent(mContext, LevelActivity.class);
      i.putExtra("stadium", mStadium);
      i.putExtra("counter", mCounter);
      i.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
      startActivityForResult(i, RESULT_SEAT_CHECKOUT);
    }
  }

  /**
   * Always asks for a phone number first when a cart exists. A non-empty answer is stored in the
   * session as the mobile-storing value, which checkoutCart later copies onto mUser. Closing the
   * dialog with or without a number continues to the user-type routing.
   */
  private void doCheckout() {
    DialogUtil.OnRequestPermissionListener permissionListener =
        getActivity() instanceof DialogUtil.OnRequestPermissionListener
            ? (DialogUtil.OnRequestPermissionListener) getActivity() : null;
    if (mCartInfo != null) {

      DialogUtil.showPhoneNumberStoringDialog(getActivity(),
          new DialogUtil.CustomerPhoneNumberDialogHandler() {
            @Override
            public void onDialogClosed(String phone) {
              if (phone != null && phone.length() > 0) {
                AppetizeSession.getInstance(mContext)
                    .setUserInfoStoringType(mContext,
                        AppetizeSession.UserInfoStoringTypes.UserMobileStoringType, phone);
              }
              checkoutBasedOnUserType();
            }
          }, permissionListener);
    }
  }

  private void checkoutBasedOnUserType() {
    // User types 0 and 1 go through stored signup credentials, and type 2 goes straight to the
    // saved-card check; other values fall through the switch with no action.
    switch (mUser.getUserType()) {
      case 0:
      case 1:
        tryToSignInAndCheckoutWithStoredEmailAndPassword();
        break;
      case 2:
        checkCreditCard();
        break;
    }
  }

  /**
   * Without both a stored login and a stored password, the flow hands off to GuestPaymentActivity.
   * Otherwise a spinner is shown while the session logs in or registers with those credentials.
   * Success stores the user and continues to checkCreditCard, which dismisses the spinner. Failure
   * falls back to guestSignupAndCheckout, whose callbacks dismiss it.
   */
  private void tryToSignInAndCheckoutWithStoredEmailAndPassword() {
    String login = User.storedLoginForSignup(mContext);
    String password = User.storedPasswordForSignup(mContext);
    if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
      Intent intent = new Intent(mContext, GuestPaymentActivity.class);
      intent.putExtra("stadium", mStadium);
      intent.putExtra("counter", mCounter);
      intent.putExtra("seat_info", mSeatInfo);
      intent.putExtra("cart_info", mCartInfo);
      startActivityForResult(intent, GUEST_PAYMENT_RESPONSE);
    } else {
      if (mPg == null || !mPg.isShowing()) {
        mPg = ProgressDialog.show(mContext, getResources().getString(R.string.please_wait));
      }
      AppetizeSession.loginOrRegisterUserWithEmail(User.storedLoginForSignup(mContext),
          User.storedPasswordForSignup(mContext),
          null, "name", mContext, new User.UserLoginResponseHandler() {
            @Override
            public void onSuccess(final User user) {
              mUser = user;
              if (mCartFragmentCallbacks != null) {
                mCartFragmentCallbacks.updateUser(user);
              }
              checkCreditCard();
            }

            @Override
            public void onFailure(final Throwable exception, final String errorMessage) {
              guestSignupAndCheckout();
            }
          });
    }
  }

  /**
   * Lets other screens pick up the edited cart after Update is pressed; the whole CartInfo travels
   * in the Intent.
   */
  private void sendEditCartBroadcast() {
    Intent intent = new Intent("com.appetizeapp.android.edit_cart");
    intent.putExtra("cart_info", mCartInfo);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  /**
   * Reverses the edit-mode layout. Promo visibility goes through updatePromoLayoutVisibility
   * rather than plain VISIBLE because it depends on promo_enabled, and dividers return to 1 px
   * from the 6 px used while editing.
   */
  private void closeEditCartView() {
    mRoot.findViewById(R.id.edit_cart_layout).setVisibility(View.VISIBLE);
    mRoot.findViewById(R.id.rule).setVisibility(View.VISIBLE);
    updatePromoLayoutVisibility();
    mRoot.findViewById(R.id.before_editing_cart).setVisibility(View.VISIBLE);

    mRoot.findViewById(R.id.on_editing_cart).setVisibility(View.GONE);
    mCartList.setDivider(new ColorDrawable(mContext.getResources().getColor(R.color.light_gray)));
    mCartList.setDividerHeight(1);

    mRoot.findViewById(R.id.order_option_frame).setVisibility(View.GONE);
  }

  /**
   * The selected order type is handed over before the layout closes; if no radio was checked it is
   * still null. The adapter is normally already set by initList, so usually only a redraw is
   * needed. Totals and the host are refreshed last so they see the committed cart.
   */
  private void onEditCartDoneAndUpdate() {

    cartController.setCampusSelectedOrderType(mSelectedDeliveryType);
    closeEditCartView();

    sendEditCartBroadcast();

    if (mCartAdapter == null) {
      mCartAdapter = new CartAdapter(mContext, mCartInfo.getCartItems());
      mCartList.setAdapter(mCartAdapter);
    } else {
      mCartAdapter.notifyDataSetChanged();
    }

    updateEditCartButtonsView();
    updateAmountViews();
    if (mCartFragmentCallbacks != null) {
      mCartFragmentCallbacks.updateCartInfo(mCartInfo);
    }
  }

  /**
   * Binds the adapter to the list returned by getCartItems at this moment; later item changes show
   * through notifyDataSetChanged on this same list.
   */
  private void initList() {
    mCartList = (ListView) mRoot.findViewById(R.id.cart_list);
    mCartAdapter = new CartAdapter(mContext, mCartInfo.getCartItems());
    mCartList.setAdapter(mCartAdapter);
  }

  /**
   * With fast_pass_lane 0, the label shows the delivery text and the seat line is formatted from
   * level, section, row and seat names, or "-" without a seat. Any other value blanks the label
   * and shows the counter's pickup location, falling back to the generic pickup string when it is
   * null or empty. A null counter leaves both views untouched.
   */
  private void updateSeatText() {
    if (mCounter != null) {
      if (0 == mCounter.getFast_pass_lane()) {
        ((TextView) mRoot.findViewById(R.id.label_order_delivery))
            .setText(mContext.getResources().getString(R.string.label_order_delivery));
        if (mSeatInfo != null) {
          ((TextView) mRoot.findViewById(R.id.seat)).setText(
              String.format(getString(R.string.label_seat_format), mSeatInfo.getLevelName(),
                  mSeatInfo.getSectionName(),
                  mSeatInfo.getRowName(), mSeatInfo.getSeatName()));
        } else {
          ((TextView) mRoot.findViewById(R.id.seat)).setText("-");
        }
      } else {
        String pickupLocation = mCounter.getPickup_location();
        if (pickupLocation == null || pickupLocation.length() == 0) {
          pickupLocation = mContext.getResources().getString(R.string.label_pickup);
        }
        ((TextView) mRoot.findViewById(R.id.label_order_delivery)).setText("");
        ((TextView) mRoot.findViewById(R.id.seat)).setText(pickupLocation);
      }
    }
  }

  /***********
   * PROMO *
   ***********/

  private void updatePromoLayoutVisibility() {
    // The counter's promo flag takes precedence; the venue flag is consulted only when there is no
    // counter, and having neither hides the promo row.
    if (mCounter != null) {
      if (1 == mCounter.getPromo_enabled()) {
        mRoot.findViewById(R.id.promo_layout).setVisibility(View.VISIBLE);
      } else {
        mRoot.findViewById(R.id.promo_layout).setVisibility(View.GONE);
      }
    } else {
      // stadium con promo
      if (mStadium != null && 1 == mStadium.getPromo_enabled()) {
        mRoot.findViewById(R.id.promo_layout).setVisibility(View.VISIBLE);
      } else {
        mRoot.findViewById(R.id.promo_layout).setVisibility(View.GONE);
      }
    }
  }

  /**
   * The apply button is shown only while the field has text. updatePromos also calls setText,
   * which fires this watcher, so a pre-filled or applied code keeps the button visible for
   * applying or clearing.
   */
  private void initPromoLayout() {
    updatePromoLayoutVisibility();

    ((EditText) mRoot.findViewById(R.id.promo_edit_text)).addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.toString().length() > 0) {
          mRoot.findViewById(R.id.apply_promo_btn).setVisibility(View.VISIBLE);
        } else {
          mRoot.findViewById(R.id.apply_promo_btn).setVisibility(View.GONE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    mRoot.findViewById(R.id.apply_promo_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        // The promo request is only sent for a cart with at least one item; a null or empty item
        // list shows an error instead.
        if ((mCartInfo != null) && (mCartInfo.getCartItems() != null) && (mCartInfo.getCartItems()
            .size() > 0)) {
          applyOrResetPromoCode();
        } else {
          DialogUtil.showErrorDialog(getActivity(),
              "There are no items in cart. Please add some items to use promo code");
        }
      }
    });
  }

  /**********
   * TIP *
   **********/
  private void initTipLayoutColors() {

    // One selected and one inactive outline drawable are shared by all three StateListDrawables;
    // they differ only in stroke colour, with the same stroke width and radius.
    GradientDrawable selectedTip = new GradientDrawable();
    Resources res = getResources();
    int dimension = res.getDimensionPixelSize(R.dimen.btn_image_rectangle_stroke_default);
    float radius = res.getDimension(R.dimen.bg_drawable_corner_radius_default);

    selectedTip.setStroke(dimension, AppetizeSession.getInstance(getActivity())
        .getColorConfigurator()
        .getCart()
        .getTipButtonActiveColor());
    selectedTip.setCornerRadius(radius);

    GradientDrawable disabledTip = new GradientDrawable();
    disabledTip.setStroke(dimension, AppetizeSession.getInstance(getActivity())
        .getColorConfigurator()
        .getCart()
        .getTipButtonInactiveColor());
    disabledTip.setCornerRadius(radius);

    StateListDrawable tipButton10SL = new StateListDrawable();
    // The negative attribute marks the not-selected state, so each button switches outline as
    // setSelected toggles in updateTipView.
    tipButton10SL.addState(new int[]{android.R.attr.state_selected}, selectedTip);
    tipButton10SL.addState(new int[]{-android.R.attr.state_selected}, disabledTip);

    StateListDrawable tipButton15SL = new StateListDrawable();
    tipButton15SL.addState(new int[]{android.R.attr.state_selected}, selectedTip);
    tipButton15SL.addState(new int[]{-android.R.attr.state_selected}, disabledTip);

    StateListDrawable tipButton20SL = new StateListDrawable();
    tipButton20SL.addState(new int[]{android.R.attr.state_selected}, selectedTip);
    tipButton20SL.addState(new int[]{-android.R.attr.state_selected}, disabledTip);

    mRoot.findViewById(R.id.layout_btn_tip_10).setBackgroundDrawable(tipButton10SL);
    mRoot.findViewById(R.id.layout_btn_tip_15).setBackgroundDrawable(tipButton15SL);
    mRoot.findViewById(R.id.layout_btn_tip_20).setBackgroundDrawable(tipButton20SL);

    // The empty state set matches anything, so it must stay last; ColorStateList takes the first
    // matching entry, and selected views therefore get the selected text colour.
    int[][] states = new int[][]{
        new int[]{android.R.attr.state_selected}, // selected
        new int[]{}
    };

    int[] colors = new int[]{
        AppetizeSession.getInstance(getActivity())
            .getColorConfigurator()
            .getCart()
            .getTipButtonSelectedTextColor(),
        AppetizeSession.getInstance(getActivity())
            .getColorConfigurator()
            .getCart()
            .getTipButtonTextColor()
    };

    ColorStateList stateList = new ColorStateList(states, colors);

    ((TextView) mRoot.findViewById(R.id.btn_tip_10)).setTextColor(stateList);
    ((TextView) mRoot.findViewById(R.id.actual_tip_1)).setTextColor(stateList);
    ((TextView) mRoot.findViewById(R.id.btn_tip_15)).setTextColor(stateList);
    ((TextView) mRoot.findViewById(R.id.actual_tip_2)).setTextColor(stateList);
    ((TextView) mRoot.findViewById(R.id.btn_tip_20)).setTextColor(stateList);
    ((TextView) mRoot.findViewById(R.id.actual_tip_3)).setTextColor(stateList);
  }

  /**
   * The counter's tip flag wins; without a counter, tips show unless the venue's tip status is
   * "DISABLE", and having neither counter nor venue hides them. When the pre-select setting is on,
   * every view creation sets the tip to TEN before the view is refreshed.
   */
  private void initTipLayout() {

    boolean showTips = true;

    if (mCounter != null) {
      showTips = (1 == mCounter.getTip_enabled());
    } else {
      showTips =
          mStadium != null && !mStadium.getTipStatus().equals("DISABLE");
    }

    if (showTips) {
      mRoot.findViewById(R.id.tip_btn_layout).setVisibility(View.VISIBLE);
      initTipLayoutColors();

      boolean shouldSelectDefaultTip = AppetizeSession.getInstance(mContext)
          .getAppetizeSettings()
          .getShouldPreSelectDefaultTip();

      if (shouldSelectDefaultTip) {
        cartController.setEnumTip(CartInfo.Tip.TEN);
      }

      mRoot.findViewById(R.id.layout_btn_tip_10)
          .setOnClickListener(new TipButtonOnClickListener(CartInfo.Tip.TEN));
      mRoot.findViewById(R.id.layout_btn_tip_15)
          .setOnClickListener(new TipButtonOnClickListener(CartInfo.Tip.FIFTEEN));
      mRoot.findViewById(R.id.layout_btn_tip_20)
          .setOnClickListener(new TipButtonOnClickListener(CartInfo.Tip.TWENTY));

      updateTipView();
    } else {
      mRoot.findViewById(R.id.tip_btn_layout).setVisibility(View.GONE);
    }
  }

  /**
   * Each of the three buttons marks its layout, percentage label and amount label as selected only
   * when the cart's tip matches. NOT_SELECTED therefore clears all three. getEnumTip must not
   * return null here.
   */
  private void updateTipView() {
    boolean isTenTipEnabled = mCartInfo.getEnumTip().equals(CartInfo.Tip.TEN);
    mRoot.findViewById(R.id.layout_btn_tip_10).setSelected(isTenTipEnabled);
    mRoot.findViewById(R.id.btn_tip_10).setSelected(isTenTipEnabled);
    mRoot.findViewById(R.id.actual_tip_1).setSelected(isTenTipEnabled);

    boolean isFifteenTipEnabled = mCartInfo.getEnumTip().equals(CartInfo.Tip.FIFTEEN);
    mRoot.findViewById(R.id.layout_btn_tip_15).setSelected(isFifteenTipEnabled);
    mRoot.findViewById(R.id.btn_tip_15).setSelected(isFifteenTipEnabled);
    mRoot.findViewById(R.id.actual_tip_2).setSelected(isFifteenTipEnabled);

    boolean isTwentyTipEnabled = mCartInfo.getEnumTip().equals(CartInfo.Tip.TWENTY);
    mRoot.findViewById(R.id.layout_btn_tip_20).setSelected(isTwentyTipEnabled);
    mRoot.findViewById(R.id.btn_tip_20).setSelected(isTwentyTipEnabled);
    mRoot.findViewById(R.id.actual_tip_3).setSelected(isTwentyTipEnabled);
  }

  /**
   * Toggles the tip it was built for. Tapping a different tip selects it, and tapping the current
   * one sets NOT_SELECTED; e.g. with TEN active, tapping 10 clears it and tapping 15 picks
   * FIFTEEN. Views, totals, the tip broadcast and the host are then refreshed in that order.
   */
  private class TipButtonOnClickListener implements View.OnClickListener {
    private final CartInfo.Tip expectedTip;

    public TipButtonOnClickListener(CartInfo.Tip tip) {
      this.expectedTip = tip;
    }

    @Override public void onClick(final View v) {
      if (!mCartInfo.getEnumTip().equals(expectedTip)) {
        cartController.setEnumTip(expectedTip);
      } else {
        cartController.setEnumTip(CartInfo.Tip.NOT_SELECTED);
      }
      updateTipView();
      updateAmountViews();
      sendUpdateTipViewBroadcast();
      if (mCartFragmentCallbacks != null) {
        mCartFragmentCallbacks.updateCartInfoOnly(mCartInfo);
      }
    }
  }

  /**
   * Sends the cart and the controller's current order summary so listeners can redisplay totals
   * after a promo change.
   */
  private void sendCartUpdateBroadcast() {
    Intent intent = new Intent("com.appetizeapp.android.update_cart");
    intent.putExtra("cart_info", mCartInfo);
    intent.putExtra("com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY",
        cartController.getOrderSummary());
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  /**
   * Tells other screens about the new seat after a seat pick in onActivityResult.
   */
  private void sendUpdateSeatInfoBroadcast() {
    Intent intent = new Intent("com.appetizeapp.android.update_seat_info");
    intent.putExtra("seat_info", mSeatInfo);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  /**
   * Sent after a tip change so other screens showing the tip can redraw from the attached cart.
   */
  private void sendUpdateTipViewBroadcast() {
    Intent intent = new Intent("com.appetizeapp.android.tip_view");
    intent.putExtra("cart_info", mCartInfo);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  /*******
   * SUM *
   *******/

  private void updateCheckoutButtonVisibility(boolean show) {
    // When shown, the checkout button takes weight 1 in the button row and gets an 8 dp left
    // margin if the login-on-checkout setting is on or the counter does not require login;
    // otherwise no margin. When hidden, its weight and margin drop to 0 so the login button can
    // fill the row.
    if (show) {
      LinearLayout layout = (LinearLayout) mRoot.findViewById(R.id.btn_checkout);
      final LinearLayout.LayoutParams param =
          (LinearLayout.LayoutParams) layout.getLayoutParams();

      layout.setVisibility(View.VISIBLE);
      param.weight = 1;
      if (AppetizeSession.getInstance(getActivity())
          .getAppetizeSettings()
          .getShouldUseAppetizeLoginOnCheckout()
          || (mCounter != null && mCounter.getLogin_required() == 0)) {
        param.leftMargin = AppUtil.getPxValue(8, getActivity());
      } else {
        param.leftMargin = 0;
      }
    } else {
      LinearLayout layout = (LinearLayout) mRoot.findViewById(R.id.btn_checkout);
      LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) layout.getLayoutParams();
      layout.setVisibility(View.GONE);
      param.weight = 0;
      param.leftMargin = 0;
      layout.setLayoutParams(param);
    }
  }

  private void updateLogoutButtonVisibility(boolean show) {
    updateButtonLoginVisibilityWithText(show, R.string.signout);
  }

  private void updateLoginButtonVisibility(boolean show) {
    updateButtonLoginVisibilityWithText(show, R.string.signin);
  }

  /**
   * The label is set even when hiding, so the next show already carries the right sign-in or
   * sign-out text.
   */
  private void updateButtonLoginVisibilityWithText(boolean show, int textResId) {
    Button btn = (Button) mRoot.findViewById(R.id.btn_login);
    btn.setText(textResId);
    if (show) {
      btn.setVisibility(View.VISIBLE);
      final LinearLayout.LayoutParams param =
          (LinearLayout.LayoutParams) btn.getLayoutParams();
      param.weight = 1;
      btn.setLayoutParams(param);
    } else {
      btn.setVisibility(View.GONE);
    }
  }

  /**
   * Starts from a baseline of checkout shown and login hidden. The checkout label shows the user's
   * email when logged in and the show-user-name setting is on. With the login-on-checkout setting
   * on, a logged-in user may also get a sign-out button, and a logged-out user at a counter with
   * login_required 1 sees only the sign-in button.
   */
  public void updateLoginCheckoutButtons() {
    if (User.isUserLoggedIn(getActivity()) && AppetizeSession.getInstance(getActivity())
        .getAppetizeSettings()
        .getShouldShowUserNameOnCheckoutButton()) {
      ((TextView) mRoot.findViewById(R.id.checkout_label)).setText(R.string.label_checkout_as);
      (mRoot.findViewById(R.id.checkout_email_label)).setVisibility(View.VISIBLE);
      ((TextView) mRoot.findViewById(R.id.checkout_email_label)).setText(mUser.getEmail());
    } else {
      ((TextView) mRoot.findViewById(R.id.checkout_label)).setText(R.string.label_checkout);
      (mRoot.findViewById(R.id.checkout_email_label)).setVisibility(View.GONE);
    }

    updateCheckoutButtonVisibility(true);
    updateLoginButtonVisibility(false);

    if (AppetizeSession.getInstance(getActivity())
        .getAppetizeSettings()
        .getShouldUseAppetizeLoginOnCheckout()) {
      if (User.isUserLoggedIn(getActivity())) {
        if (AppetizeSession.getInstance(getActivity())
            .getAppetizeSettings()
            .getShouldShowLogoutButtonAtCheckout()) {
          updateLogoutButtonVisibility(true);
        }
      } else {
        if ((mCounter != null) && (mCounter.getLogin_required() == 1)) {
          updateLoginButtonVisibility(true);
          updateCheckoutButtonVisibility(false);
        }
      }
    }
  }

  /**
   * CHECKOUT *
   */

  private void checkCreditCard() {
    // Closes any spinner left from the credential login before a dialog or activity takes over.
    if (mPg != null) {
      mPg.dismiss();
    }
    // A non-empty saved card offers a reuse dialog; with no saved card the payment profile screen
    // opens to collect one.
    if (!TextUtils.isEmpty(mUser.getCreditCard())) {
      Log.i(TAG, "User is a member with saved CC. Showing dialog...");
      showSavedCreditCardDialog(mUser.getCreditCard());
    } else {
      Log.i(TAG, "User is member. Opening Edit Payment...");
      editPayment();
    }
  }

  private void editPayment() {
    // Opens the payment profile screen with intent_get_card false and the full checkout context;
    // an OK result returns a card and expiration that go straight to checkoutCart.
    Intent intent = new Intent(mContext, PaymentProfileActivity.class);
    intent.putExtra("stadium", mStadium);
    intent.putExtra("counter", mCounter);
    intent.putExtra("seat_info", mSeatInfo);
    intent.putExtra("cart_info", mCartInfo);
    intent.putExtra("com.appetizeapp.android.intent_get_card", false);
    intent.putExtra("com.valtetro.android.extra.CHECKOUT_IN_PROCESS", true);
    startActivityForResult(intent, ADD_PAYMENT_RESPONSE);
  }

  private void showSavedCreditCardDialog(final String creditCard) {
    // Yes checks out with no card number or expiration passed to the controller; No opens the
    // payment profile screen to enter a different card.
    DialogUtil.showSavedCreditCardDialog(mContext, creditCard,
        new DialogUtil.SavedCreditCardDialogHandler() {
          @Override
          public void onYes() {
            checkoutCart();
          }

          @Override
          public void onNo() {
            editPayment();
          }
        });
  }

  /**
   * The card type is derived from the number through AppUtil.CreditCardType. A null or empty
   * number, or one whose type is not recognised, sends a null type to the controller.
   */
  private void checkoutCart(final String card, final String expiration) {
    if (mPg == null || !mPg.isShowing()) {
      mPg = ProgressDialog.show(mContext, getString(R.string.please_wait));
    }
    String type = null;
    if (card != null && card.length() > 0 && AppUtil.CreditCardType.getCardType(card) != null) {
      type = AppUtil.CreditCardType.getCardType(card).toString();
    }

    cartController.checkout(mContext, card, expiration, type,
        new CartInfo.ExtendedCartResponseHandler() {
          @Override
          public void onSuccess(Bundle extras) {

          }

          // The promo_code preference is cleared so the next cart starts without it. When a card
          // was entered, its type and a masked copy are saved on the user, e.g. "1234567812345678"
          // becomes "XXXX5678". Stored email and phone are copied on and the user saved. The
          // confirmation screen starts before the checkout-complete broadcast whose receiver here
          // clears the cart.
          @Override
          public void onSuccess() {
            if (mPg != null && mPg.isShowing()) {
              mPg.dismiss();
            }
            notifyCheckoutObserver();
            SharedPreferencesUtil.putSharedPreferencesString(mContext, "promo_code",
                "");
            Intent intent = new Intent(mContext, ConfirmationActivity.class);
            if (card != null && card.length() > 0) {
              AppUtil.CreditCardType cardType = AppUtil.CreditCardType.getCardType(card);
              mUser.setCard_type(cardType != null ? cardType.toString() : null);
              mUser.setCreditCard(
                  "XXXX" + card.substring(card.length() - 4));
            }
            if (expiration != null && expiration.length() > 0) {
              mUser.setExpiration_date(expiration);
            }

            // saving user email and phone information
            String userEmail = AppetizeSession.getInstance(mContext).getUserInfoStoringType(mContext,
                AppetizeSession.UserInfoStoringTypes.UserEmailStoringType);
            String userMobile = AppetizeSession.getInstance(mContext).getUserInfoStoringType(mContext,
                AppetizeSession.UserInfoStoringTypes.UserMobileStoringType);
            if (userEmail != null && userEmail.length() > 0) mUser.setSecondaryEmail(userEmail);
            if (userMobile != null && userMobile.length() > 0) mUser.setMobile(userMobile);

            mUser.save(getActivity());

            intent.putExtra("stadium", mStadium);
            intent.putExtra("counter", mCounter);
            intent.putExtra("seat_info", mSeatInfo);
            intent.putExtra("cart_info", mCartInfo);
            intent.putExtra("com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY",
                cartController.getOrderSummary());
            intent.putExtra("USER", mUser);
            startActivity(intent);

            sendCheckoutCompleteBroadcast();
            mCartFragmentCallbacks.closeCartDrawer();
          }

          // Retrying calls checkoutCart again with the same card and expiration, starting a new
          // controller checkout; cancelling the dialog closes the sliding menu instead.
          @Override
          public void onFailure(final Throwable error, final String message) {
            if (mPg != null && mPg.isShowing()) {
              mPg.dismiss();
            }
            DialogUtil.showErrorDialog(mContext, message, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                checkoutCart(card, expiration); // trying again if failed
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                mCartFragmentCallbacks.closeSlidingMenu();
              }
            });
          }

          // This variant re-enqueues the failed call with its original callback rather than
          // rebuilding the request, and reshows the spinner first.
          @Override
          public void onFailure(Throwable error, String message, Call<ResponseBody> call,
              RestCallback<ResponseBody> callback) {
            if (mPg != null && mPg.isShowing()) {
              mPg.dismiss();
            }
            DialogUtil.showErrorDialog(mContext, message, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (mPg == null || !mPg.isShowing()) {
                  mPg = ProgressDialog.show(mContext, getString(R.string.please_wait));
                }
                // repeat the failed request
                call.enqueue(callback);
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                mCartFragmentCallbacks.closeSlidingMenu();
              }
            });
          }
        });
  }

  /**
   * Reports the checkout to a session observer when one is registered. The total comes from the
   * controller, so this runs before the checkout-complete broadcast that clears the cart. The user
   * id is converted with Long.valueOf, and the timestamp uses a literal Z with the formatter set
   * to UTC so the suffix matches the zone.
   */
  private void notifyCheckoutObserver() {
    CheckoutObserver observer = AppetizeSession.getInstance(mContext).getCheckoutObserver();

    if (observer != null) {
      CheckoutEventDescriptor eventDescriptor = new CheckoutEventDescriptor();
      eventDescriptor.setTotalAmount(cartController.getTotal().doubleValue());
      eventDescriptor.setUserId(Long.valueOf(mUser.getId()));
      eventDescriptor.setVendorId(mCounter.getId());

      Date now = new Date();
      final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      String timestamp = formatter.format(now);

      eventDescriptor.setTimestamp(timestamp);

      observer.appetizeCheckoutDidOccur(eventDescriptor);
    }
  }

  /**
   * Reuse-saved-card path: no card number or expiration is passed.
   */
  private void checkoutCart() {
    checkoutCart(null, null);
  }

  /**
   * A user of type 1 has their stored data cleared after checkout. The broadcast then reaches
   * every registered receiver, this fragment's included, which clears the cart.
   */
  private void sendCheckoutCompleteBroadcast() {
    if ((mUser != null) && (1 == mUser.getUserType())) {
      mUser.clear(mContext);
    }
    Intent intent = new Intent("com.appetizeapp.android.checkout_complete");
    intent.putExtra("cart_info", mCartInfo);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  /**
   * A new adapter rebinds to whatever list getCartItems returns after clearCart, rather than the
   * list the old adapter captured; totals and the host then reflect the empty cart.
   */
  private void onCheckoutComplete() {
    mCartAdapter = new CartAdapter(getActivity(), mCartInfo.getCartItems());
    mCartList.setAdapter(mCartAdapter);
    mCartAdapter.notifyDataSetChanged();

    updateAmountViews();
    if (mCartFragmentCallbacks != null) {
      mCartFragmentCallbacks.updateCartInfo(mCartInfo);
    }
  }

  /**
   * Fallback after a failed credential login. Missing credentials again go to
   * GuestPaymentActivity. Otherwise guest signup runs, and on success the payment profile screen
   * always opens, with no saved-card dialog. Failure shows the formatted error with a button that
   * only closes the dialog.
   */
  private void guestSignupAndCheckout() {
    String login = User.storedLoginForSignup(mContext);
    String password = User.storedPasswordForSignup(mContext);
    if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
      Intent intent = new Intent(mContext, GuestPaymentActivity.class);
      intent.putExtra("stadium", mStadium);
      intent.putExtra("counter", mCounter);
      intent.putExtra("seat_info", mSeatInfo);
      intent.putExtra("cart_info", mCartInfo);
      startActivityForResult(intent, GUEST_PAYMENT_RESPONSE);
    } else {
      AppetizeSession.guestSignupWithParameters(mContext, login, password,
          null, new User.UserLoginResponseHandler() {
            @Override
            public void onSuccess(final User user) {
              if (mPg != null && mPg.isShowing()) {
                mPg.dismiss();
              }
              mUser = user;
              if (mCartFragmentCallbacks != null) {
                mCartFragmentCallbacks.updateUser(user);
              }
              editPayment();
            }

            @Override
            public void onFailure(final Throwable exception, final String errorMessage) {
              if (mPg != null && mPg.isShowing()) {
                mPg.dismiss();
              }

              String errMessage = String.format(
                  mContext.getResources().getString(R.string.appetize_quest_login_failed_at_checkout_message_format),
                  errorMessage);

              DialogUtil.showErrorDialog(
                  mContext,
                  errMessage,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // do nothing here, just close dialog
                    }
                  },
                  null);
            }
          });
    }
  }

  /*******
   * CART *
   *******/

  public void onAddItemToCart(ItemCart itemInCart) {
    // Any change to cart contents drops an applied promo code first, so the user must apply it
    // again against the new contents.
    if (mCartInfo.hasAppliedPromoCode()) {
      cartController.clearPromoCodeInfo();
      updatePromos();
    }
    cartController.addCartItem(itemInCart);
    mCartAdapter.notifyDataSetChanged();
    updateEditCartButtonsView();
    updateAmountViews();
  }

  public void onRemoveItemFromCart(ItemCart itemInCart) {
    if (mCartInfo.hasAppliedPromoCode()) {
      cartController.clearPromoCodeInfo();
      updatePromos();
    }
    cartController.removeCartItem(itemInCart);
    mCartAdapter.notifyDataSetChanged();
    updateEditCartButtonsView();
    updateAmountViews();
  }

  /**
   * Same promo reset and refresh as the plain add, but the item goes through the controller's
   * mixer-specific add.
   */
  public void onAddMixerItemtoCart(ItemCart itemInCart) {
    if (mCartInfo.hasAppliedPromoCode()) {
      cartController.clearPromoCodeInfo();
      updatePromos();
    }
    cartController.addMixerCartItem(itemInCart);
    mCartAdapter.notifyDataSetChanged();
    updateEditCartButtonsView();
    updateAmountViews();
  }

  /**
   * Joins the item name with its mixers, e.g. "Rum" with mixers Cola and Lime gives "Rum and Cola,
   * Lime".
   */
  private static String buildCartItemMainTitle(ItemCart item) {
    final StringBuilder title = new StringBuilder();
    title.append(item.item.getName());
    // add mixer items if exist
    if ((item.selectedMixerItems != null) && item.selectedMixerItems.size() > 0) {
      title.append(" and ");
      int mixerItemsCount = item.selectedMixerItems.size();
      for (int i = 0; i < mixerItemsCount; i++) {
        title.append(item.selectedMixerItems.get(i).getName());
        if (i < mixerItemsCount - 1) {
          title.append(", ");
        }
      }
    }
    return title.toString();
  }

  /**
   * Returns null when there are no additional items, which getView treats as "hide the subtitle";
   * otherwise e.g. "with Cheese, Bacon".
   */
  private static String buildCartItemSubtitle(ItemCart item) {
    String subtitle = null;
    if ((item.selectedAdditionalItem != null) && (item.selectedAdditionalItem.size() > 0)) {
      StringBuilder subtitleBuilder = new StringBuilder();
      subtitleBuilder.append("with ");
      for (int i = 0; i < item.selectedAdditionalItem.size(); i++) {
        subtitleBuilder.append(item.selectedAdditionalItem.get(i).getName());
        if (i < item.selectedAdditionalItem.size() - 1) {
          subtitleBuilder.append(", ");
        }
      }
      subtitle = subtitleBuilder.toString();
    }
    return subtitle;
  }

  /**
   * Rows read the list reference given at construction. Edits made through the controller show
   * after a redraw, while rebinding to a different list needs a new adapter.
   */
  private class CartAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ItemCart> cartItems;
    private final LayoutInflater mInflater;

    public CartAdapter(Context context, ArrayList<ItemCart> cartItems) {
      this.context = context;
      this.cartItems = cartItems;
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      // A null item list counts as an empty list so the ListView shows no rows.
      if (cartItems != null) {
        return cartItems.size();
      } else {
        return 0;
      }
    }

    @Override
    public Object getItem(int position) {
      if (cartItems != null) {
        return cartItems.get(position);
      } else {
        return null;
      }
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Rows are recycled through a ViewHolder stored in the tag, so every field and both click
     * listeners are reset on each bind, and a recycled row always acts on the item at its current
     * position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.row_cart_item, parent, false);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.item_name.setTextColor(AppetizeSession.getInstance(mContext)
          .getColorConfigurator()
          .getItems()
          .getRowItemTextColor());

      final ItemCart itemCart = cartItems.get(position);
      final Item item = itemCart.item;

      holder.item_name.setText(buildCartItemMainTitle(itemCart));

      String subtitle = buildCartItemSubtitle(itemCart);
      if (TextUtils.isEmpty(subtitle)) {
        holder.additional_item_info.setVisibility(View.GONE);
      } else {
        holder.additional_item_info.setVisibility(View.VISIBLE);
        holder.additional_item_info.setText(subtitle);
      }

      // The row price is unit cost times the committed count, e.g. 4.50 × 3 = 13.50. item_count
      // shows that committed count, while label_count shows the temporary count edited in edit
      // mode.
      final double singleItemCost = itemCart.getCartItemCost();
      double itemsCost = singleItemCost * itemCart.getInCart();
      holder.item_cost.setText(Money.FORMAT_PRICE.format(itemsCost));
      holder.item_cost.setTextColor(AppetizeSession.getInstance(mContext)
          .getColorConfigurator()
          .getItems()
          .getItemMultipleTextColor());

      holder.item_count.setText("" + itemCart.getInCart());
      holder.item_count.setTextColor(AppetizeSession.getInstance(mContext)
          .getColorConfigurator()
          .getCart()
          .getCartItemCountColor());

      holder.label_count.setText("" + itemCart.getTempInCart());

      MImageLoader.displayIconForItem(context, holder.item_image, item);

      if (mIsEditingCart) {
        holder.view11.setVisibility(View.VISIBLE);
        holder.add_remove_btns.setVisibility(View.VISIBLE);
      } else {
        holder.view11.setVisibility(View.GONE);
        holder.add_remove_btns.setVisibility(View.GONE);
      }

      final TextView edit_count = holder.label_count;

      holder.list_btn_add.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Mixer-built items and items flagged is_alcohol 1 are checked against the counter's
          // drink limit before adding; other items are added without a check.
          boolean isAlcoholItem = "MIXER_BUILT".equals(item.getType()) || (item.getIs_alcohol() == 1);
          // do not add alcohol or mixer items if limit reached
          if (isAlcoholItem && AppUtil.isDrinkLimitReached(context, mCounter, cartItems, true)) {
            DialogUtil.showDrinkLimitDialog(context, mCounter, cartItems, true);
          } else {
            // In edit mode the add only updates this row's temporary count label and the
            // edit-panel total directly, without notifying the adapter or clearing the promo code.
            cartController.addCartItem(itemCart);
            edit_count.setText("" + itemCart.getTempInCart());
            String totalText = retrieveTotalValueText();
            ((TextView) mRoot.findViewById(R.id.total_on_edit)).setText(totalText);
          }
        }
      });

      holder.list_btn_remove.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Mirrors the add button without a limit check: the row's temporary count and the edit
          // total are redrawn in place.
          cartController.removeCartItem(itemCart);
          int newCount = itemCart.getTempInCart();
          edit_count.setText("" + newCount);
          String totalText = retrieveTotalValueText();
          ((TextView) mRoot.findViewById(R.id.total_on_edit)).setText(totalText);
        }
      });

      return convertView;
    }

    /**
     * Caches row subviews once per inflated row so that getView avoids repeated findViewById
     * calls.
     */
    private class ViewHolder {

      public final TextView item_name;
      public final TextView item_cost;
      public final TextView item_count;
      public final TextView additional_item_info;
      public final ImageView item_image;

      public final View view11;
      public final LinearLayout add_remove_btns;
      public final ImageButton list_btn_add;
      public final ImageButton list_btn_remove;

      public final TextView label_count;

      public ViewHolder(View v) {
        item_name = ((TextView) v.findViewById(R.id.item_name));
        item_cost = ((TextView) v.findViewById(R.id.item_cost));
        item_count = ((TextView) v.findViewById(R.id.item_count));
        additional_item_info = ((TextView) v.findViewById(R.id.additional_items));
        item_image = ((ImageView) v.findViewById(R.id.item_image));
        view11 = (View) v.findViewById(R.id.view11);
        add_remove_btns = ((LinearLayout) v.findViewById(R.id.add_remove_btns));
        list_btn_add = ((ImageButton) v.findViewById(R.id.list_btn_add));
        list_btn_remove = ((ImageButton) v.findViewById(R.id.list_btn_remove));
        label_count = ((TextView) v.findViewById(R.id.label_count));
      }
    }
  }

  /**
   * Refreshes the tax row, fee row, main total, the three tip amounts and, when a host is present,
   * the action-bar total, all from controller values.
   */
  private void updateAmountViews() {
    updateTaxValueTextView();
    updateFeeValueTextView();

    final String totalString = retrieveTotalValueText();
    ((TextView) mRoot.findViewById(R.id.total)).setText(totalString);

    updateTipValuesTextViews();

    if (mCartFragmentCallbacks != null) {
      mCartFragmentCallbacks.updateActionBarTotal(totalString);
    }
  }

  /**
   * The tip buttons show money amounts from the controller for 10, 15 and 20 percent beside the
   * percentage labels.
   */
  private void updateTipValuesTextViews() {
    ((TextView) mRoot.findViewById(R.id.actual_tip_1))
        .setText(Money.FORMAT_PRICE.format(cartController.getTipForTen()));
    ((TextView) mRoot.findViewById(R.id.actual_tip_2))
        .setText(Money.FORMAT_PRICE.format(cartController.getTipForFifteen()));
    ((TextView) mRoot.findViewById(R.id.actual_tip_3))
        .setText(Money.FORMAT_PRICE.format(cartController.getTipForTwenty()));
  }

  private String retrieveTotalValueText() {
    BigDecimal totalValue = cartController.getTotal();
    return Money.FORMAT_PRICE.format(totalValue);
  }

  private void updateTaxValueTextView() {
    // The tax row is shown only when the counter's collected tax rate is positive.
    if ((mCounter != null) && (mCounter.getCollected_tax_rate() > 0)) {
      mRoot.findViewById(R.id.tax_layout).setVisibility(View.VISIBLE);
      ((TextView) mRoot.findViewById(R.id.tax)).setText(
          Money.FORMAT_PRICE.format(cartController.getTax()));
    } else {
      mRoot.findViewById(R.id.tax_layout).setVisibility(View.GONE);
    }
  }

  private void updateFeeValueTextView() {
    // The fee row needs the counter's fee flag set to 1 and a positive convenience fee; otherwise
    // it is hidden.
    if ((mCounter != null) && (mCounter.getFee() == 1) && (mCounter.getConvince_fee() > 0)) {
      mRoot.findViewById(R.id.fee_layout).setVisibility(View.VISIBLE);
      ((TextView) mRoot.findViewById(R.id.fee))
          .setText(Money.FORMAT_PRICE.format(cartController.getFees()));
    } else {
      mRoot.findViewById(R.id.fee_layout).setVisibility(View.GONE);
    }
  }

  /**
   * The caption comes from the counter's custom fee text first, then from the percent format when
   * fee_in_percent is 1, e.g. 2.5 gives "2.5%", and otherwise from the dollar format, e.g. 1.5
   * gives "1.5". With the fee flag 1 but a fee of 0, the view is shown without new text; a null
   * counter leaves it untouched.
   */
  private void updateFeeCovenienceView() {
    if (mCounter != null) {
      TextView feeTextView = (TextView) mRoot.findViewById(R.id.convenience);
      if (mCounter.getFee() == 1) {
        feeTextView.setVisibility(View.VISIBLE);
        if (mCounter.getConvince_fee() > 0) {
          if (mCounter.getFee_text() != null && mCounter.getFee_text().length() > 0) {
            feeTextView.setText(mCounter.getFee_text());
          } else if (mCounter.getFee_in_percent() == 1) {
            feeTextView.setText(mContext.getString(R.string.convenience_percent,
                FORMAT_PERCENT.format(mCounter.getConvince_fee())));
            Log.d(TAG, "Convenience: " + mCounter.getConvince_fee());
            Log.d(TAG, "*****FeeText: " + mCounter.getFee_text());
          } else {
            feeTextView.setText(mContext.getString(R.string.convenience_dollar,
                String.valueOf(mCounter.getConvince_fee())));
          }
        }
      } else feeTextView.setVisibility(View.GONE);
    }
  }

  /**
   * Works as a toggle. With a code applied it clears the code and refreshes; otherwise it applies
   * the typed code, or warns with a toast when the field is empty. Success and failure both
   * broadcast the cart and refresh promo, totals and host. Failure also offers a retry that
   * re-runs this toggle on the current field text.
   */
  private void applyOrResetPromoCode() {
    if (hasAppliedPromoCode()) {
      cartController.clearPromoCodeInfo();
      sendCartUpdateBroadcast();
      updatePromos();
      updateEditCartButtonsView();
      updateCart();
    } else {
      if (((EditText) mRoot.findViewById(R.id.promo_edit_text)).getText().length() == 0) {
        Toast.makeText(mContext, R.string.promo_code_applying_empty_warning, Toast.LENGTH_LONG)
            .show();
      } else {
        // The loading indicator stays visible until either callback hides it.
        mRoot.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        cartController.applyPromoCode(
            ((EditText) mRoot.findViewById(R.id.promo_edit_text)).getText().toString(),
            new CartInfo.CartResponseHandler() {
              @Override
              public void onSuccess() {
                mRoot.findViewById(R.id.loading).setVisibility(View.GONE);
                sendCartUpdateBroadcast();
                updatePromos();
                updateEditCartButtonsView();
                updateCart();
              }

              @Override
              public void onFailure(final Throwable error, final String errorMessage) {
                mRoot.findViewById(R.id.loading).setVisibility(View.GONE);
                sendCartUpdateBroadcast();
                updatePromos();
                updateEditCartButtonsView();
                updateCart();
                DialogUtil.showErrorDialog(mContext, errorMessage,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        applyOrResetPromoCode();
                      }
                    }, null);
              }
            });
      }
    }
  }

  private boolean hasAppliedPromoCode() {
    return (mCartInfo != null) && mCartInfo.hasAppliedPromoCode();
  }

  /**
   * The field always starts from the cart's promo code. An applied code locks the field, switches
   * the button to clear and shows the discount. Otherwise the field unlocks and may be pre-filled:
   * a logged-in user's promo_code preference comes first, then the session promo id. A logged-out
   * user gets only the session promo id.
   */
  private void updatePromos() {
    EditText promo = (EditText) mRoot.findViewById(R.id.promo_edit_text);
    promo.setText(mCartInfo.getPromoCode());
    if (hasAppliedPromoCode()) {
      promo.setEnabled(false);
      ((Button) mRoot.findViewById(R.id.apply_promo_btn)).setText(
          R.string.promo_code_clear_button_text);
      mRoot.findViewById(R.id.discount).setVisibility(View.VISIBLE);
      updateDiscountValue();
    } else {
      promo.setEnabled(true);
      if (User.isUserLoggedIn(mContext)) {
        String promoCode = SharedPreferencesUtil.getSharedPreferencesString(mContext,
            "promo_code", "");
        if (promoCode != null && promoCode.length() > 0) {
          promo.setText(promoCode);
        } else {
          if (AppetizeSession.getInstance(mContext).getPromoId() != null
              && AppetizeSession.getInstance(mContext).getPromoId().length() > 0) {
            promo.setText(AppetizeSession.getInstance(mContext).getPromoId());
          }
        }
      } else if (AppetizeSession.getInstance(mContext).getPromoId() != null
          && AppetizeSession.getInstance(mContext).getPromoId().length() > 0) {
        promo.setText(AppetizeSession.getInstance(mContext).getPromoId());
      }

      ((Button) mRoot.findViewById(R.id.apply_promo_btn)).setText(
          R.string.promo_code_apply_button_text);
      mRoot.findViewById(R.id.discount).setVisibility(View.GONE);
    }
  }

  /**
   * The discount is always shown with a leading minus; a null discount leaves just "-".
   */
  private void updateDiscountValue() {
    BigDecimal discountValue = cartController.getDiscount();
    String discountValueString = "";
    if (discountValue != null) {
      discountValueString = Money.FORMAT_PRICE.format(discountValue);
    }
    ((TextView) mRoot.findViewById(R.id.discount)).setText("-" + discountValueString);
  }

  private void updateEditCartButtonsView() {
  }

  /**
   * Tells the host about the cart before the totals are redrawn locally.
   */
  private void updateCart() {
    if (mCartFragmentCallbacks != null) {
      mCartFragmentCallbacks.updateCartInfo(mCartInfo);
    }
    updateAmountViews();
  }

  /*******
   * CTC *
   *******/

  public void updateUser() {
    // Reloads the user from stored state without touching any views.
    mUser = new User(mContext);
  }

  /**
   * The two private request codes are routed first, with no data check. Every other code needs a
   * non-null Intent, except 3001 from LoginActivity. Seat, payment-profile, guest-payment and
   * login results then each resume or finish checkout in their own way.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (REQUEST_CHOOSE_DELIVERY_OPTIONS == requestCode) {
      processOrderTypeSelection(resultCode, data);
    } else if (REQUEST_SELECT_PAYMENT_METHODS == requestCode) {
      processPaymentMethodsSelection(resultCode, data);
    } else if (data != null || (requestCode == 3001)) {
      // The payment profile result refreshes the login-dependent views first, so the checkout that
      // follows uses an up-to-date mUser.
      if ((requestCode == ADD_PAYMENT_RESPONSE) && (resultCode == Activity.RESULT_OK)) {
        String creditCard = data.getStringExtra("creditCard");
        String expiration = data.getStringExtra("expiration_date");
        updateLoginCheckoutButtons();
        updateThanksUsingAmexLabel();
        updateAmountViews();
        checkoutCart(creditCard, expiration);
      } else if ((requestCode == RESULT_SEAT_CHECKOUT) && (resultCode == Activity.RESULT_OK)) {
        final SeatInfo seatInfo = data.getParcelableExtra("seat_info");
        final Counter counter = data.getParcelableExtra("counter");
        // A seat at a different counter needs confirmation. Accepting swaps counter and seat,
        // persists and broadcasts the seat, updates controller and host, and reloads items, but
        // does not resume checkout. The same or no counter keeps the current one, stores the seat
        // and continues to doCheckout.
        if (counter != null && counter.getId() != mCounter.getId()) {
          DialogUtil.showChangeCounterDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              mCounter = counter;
              mSeatInfo = seatInfo;
              AppUtil.saveSeatInfo(getActivity(), seatInfo);

              sendUpdateSeatInfoBroadcast();

              cartController.setCounter(mCounter);
              cartController.setSeatInfo(mSeatInfo);

              updateSeatText();
              mCartFragmentCallbacks.updateCounter(mCounter);
              mCartFragmentCallbacks.updateSeatInfo(seatInfo);
              if (mRefreshHandler != null) {
                mRefreshHandler.refreshItems();
              }
            }
          }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
        } else {
          this.mSeatInfo = seatInfo;
          AppUtil.saveSeatInfo(getActivity(), seatInfo);
          sendUpdateSeatInfoBroadcast();
          processSeatSelection();
        }
      } else if ((requestCode == GUEST_PAYMENT_RESPONSE) && (resultCode == Activity.RESULT_OK)) {
        // Guest payment has already placed the order, so this only forwards the returned user,
        // cart, card type and summary to the confirmation screen, then broadcasts completion,
        // which also clears this cart.
        mUser = data.getParcelableExtra("USER");
        String card = data.getStringExtra("card_type");
        CartInfo cartInfo = data.getParcelableExtra("cart_info");
        OrderCheckoutSummary summary = data.getParcelableExtra(
            "com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY");

        Intent intent = new Intent(mContext, ConfirmationActivity.class);
        intent.putExtra("stadium", mStadium);
        intent.putExtra("counter", mCounter);
        intent.putExtra("seat_info", mSeatInfo);
        intent.putExtra("cart_info", cartInfo);
        intent.putExtra("card_type", card);
        intent.putExtra("com.valtetro.android.data.extras.ORDER_CHECKOUT_SUMMARY",
            summary);
        intent.putExtra("USER", mUser);
        startActivity(intent);

        sendCheckoutCompleteBroadcast();
        mCartFragmentCallbacks.closeSlidingMenu();
      } else if ((requestCode == 3001) && (resultCode
          == Activity.RESULT_OK)) {
        updateLoginCheckoutButtons();
        updateThanksUsingAmexLabel();
        updateAmountViews();
        // After a successful login, checkout restarts from the seat gate, but only if the cart
        // still has items.
        if ((mCartInfo != null) && !mCartInfo.isCartEmpty()) {
          checkSeatBeforeCheckout();
        }
      }
    }
    // Called for every request code, after this fragment's own handling.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRefreshItems(Venue stadium, ArrayList<Item> items) {
    // A venue refresh replaces the venue and empties the cart. A new adapter is then bound to the
    // current item list, and the host and totals are updated.
    mStadium = stadium;

    cartController.clearCart();

    mCartAdapter = new CartAdapter(getActivity(), mCartInfo.getCartItems());
    mCartList.setAdapter(mCartAdapter);

    mCartFragmentCallbacks.updateCartInfo(mCartInfo);
    updateAmountViews();
  }

  /**
   * Continues checkout after a seat was chosen at the same counter.
   */
  private void processSeatSelection() {
    doCheckout();
  }

  private void showSelectDeliveryOptionsActivity() {
    // Opens the campus delivery screen with the cart, counter and venue; an OK result supplies
    // delivery type and address.
    Intent intent = new Intent(getActivity(), CampusDeliveryOptionActivity.class);
    intent.putExtra("cart_info", mCartInfo);
    intent.putExtra("counter", mCounter);
    intent.putExtra("stadium", mStadium);
    startActivityForResult(intent, REQUEST_CHOOSE_DELIVERY_OPTIONS);
  }

  private void showSelectPaymentMethods() {
    // Requests a single payment method; the selection comes back under
    // REQUEST_SELECT_PAYMENT_METHODS and goes to doMiniCheckout.
    Intent intent = new Intent(getActivity(), SelectMultipleCardsActivity.class);
    intent.putExtra("stadium", mStadium);
    intent.putExtra("cart_info", mCartInfo);
    intent.putExtra(
        "com.valtetro.android.SelectMultipleCardsActivity.EXTRA_REQUEST_SINGLE_METHOD",
        true);
    startActivityForResult(intent, REQUEST_SELECT_PAYMENT_METHODS);
  }

  private void processOrderTypeSelection(int resultCode, Intent data) {
    // Delivery type and address are stored on the controller before payment selection opens; a
    // non-OK result ends the flow here with no message.
    if (Activity.RESULT_OK == resultCode) {
      cartController.setCampusSelectedOrderType(
          data.getStringExtra("CampusDeliveryOptionActivity.EXTRA_DELIVERY_TYPE"));
      cartController.setCampusSelectedDeliveryAddressData(
          data.getBundleExtra("CampusDeliveryOptionActivity.EXTRA_DELIVERY_ADDRESS"));
      // after user has chosen delivery options, he/she has to choose payment system
      showSelectPaymentMethods();
    }
  }

  private void processPaymentMethodsSelection(int resultCode, Intent data) {
    // A cancelled payment selection is only logged, and the cart stays as it was.
    if (Activity.RESULT_OK == resultCode) {
      final ArrayList<PaymentMethod> selectedPaymentMethods =
          data.getParcelableArrayListExtra(
              "com.valtetro.android.SelectMultipleCardsActivity.EXTRA_SELECTED_PAYMENT_METHODS");
      doMiniCheckout(selectedPaymentMethods);
    } else {
      Log.i(TAG, "processPaymentMethodsSelection: selection canceled");
    }
  }

  /**
   * Campus checkout with the chosen payment methods. One success callback opens
   * OrderConfirmationActivity with the extras it receives. The other records the checkout with the
   * observer, broadcasts completion and closes the drawer. Failures offer a retry, either by
   * re-running this method or by re-enqueueing the failed call, and cancelling closes the sliding
   * menu.
   */
  private void doMiniCheckout(final ArrayList<PaymentMethod> selectedPaymentMethods) {
    Log.d(TAG, "doMiniCheckout: selected: " + selectedPaymentMethods);
    if (mPg == null || !mPg.isShowing()) {
      mPg = ProgressDialog.show(mContext, getString(R.string.please_wait));
    }

    CartInfo.ExtendedCartResponseHandler handler = new CartInfo.ExtendedCartResponseHandler() {
      @Override
      public void onSuccess(Bundle extras) {
        Intent intent = new Intent(mContext, OrderConfirmationActivity.class);
        intent.putExtras(extras);
        mContext.startActivity(intent);
      }

      @Override
      public void onFailure(Throwable error, String message, Call<ResponseBody> call,
          RestCallback<ResponseBody> callback) {
        if (mPg != null && mPg.isShowing()) {
          mPg.dismiss();
        }
        DialogUtil.showErrorDialog(mContext, message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (mPg == null || !mPg.isShowing()) {
              mPg = ProgressDialog.show(mContext, getString(R.string.please_wait));
            }
            // repeat the failed request
            call.enqueue(callback);
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            mCartFragmentCallbacks.closeSlidingMenu();
          }
        });
      }

      @Override
      public void onSuccess() {
        if (mPg != null && mPg.isShowing()) {
          mPg.dismiss();
        }
        notifyCheckoutObserver();
        sendCheckoutCompleteBroadcast();
        mCartFragmentCallbacks.closeCartDrawer();
      }

      @Override
      public void onFailure(Throwable error, String message) {
        if (mPg != null && mPg.isShowing()) {
          mPg.dismiss();
        }
        DialogUtil.showErrorDialog(mContext, message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            doMiniCheckout(selectedPaymentMethods); // trying again if failed
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            mCartFragmentCallbacks.closeSlidingMenu();
          }
        });
      }
    };

    cartController.miniCheckout(selectedPaymentMethods, handler);
  }

  /*********
   * CBACK *
   *********/

  public interface CartFragmentCallbacks {

    /**
     * Called after the user accepts a counter switch in onActivityResult, with the newly picked
     * seat.
     */
    void updateSeatInfo(SeatInfo seatInfo);

    /**
     * Called after a successful card or mini checkout so the host can close the cart panel.
     */
    void closeCartDrawer();

    /**
     * Receives the whole cart after edits, promo changes, refreshes and checkout completion.
     */
    void updateCartInfo(CartInfo cartInfo);

    /**
     * Called with the new counter once the user accepts a counter switch.
     */
    void updateCounter(Counter counter);

    /**
     * Receives the formatted total each time updateAmountViews runs.
     */
    void updateActionBarTotal(String totalString);

    /**
     * Called when an error dialog is cancelled and after a guest payment finishes.
     */
    void closeSlidingMenu();

    /**
     * The tip buttons use this instead of updateCartInfo when only the tip changed.
     */
    void updateCartInfoOnly(CartInfo cartInfo);

    /**
     * Receives the user returned by a credential login or a guest signup during checkout.
     */
    void updateUser(User mUser);
  }
}
