/*
 * Wires a ShotTrackerFragment's view fields to the views inside a source view and routes their
 * clicks back to the fragment, then undoes all of it in unbind. The constructor looks up each view
 * by id, casts it and stores it on the target. For the seven clickable buttons it also keeps its
 * own reference and attaches a listener that calls a fragment method. unbind is meant to run once
 * after construction: it nulls the target's fields, detaches every listener and refuses a second
 * call.
 */
package com.belravel.nba.mobile.gamestats.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belravel.common.android.ui.AbsoluteIconView;
import com.belravel.common.android.ui.fonts.FontButton;
import com.belravel.nba.mobile.gamestats.shottracker.ShotTrackerTable;
import com.belravel.nba.mobileapp.R;

public class ShotTrackerFragment_ViewBinding implements Unbinder {
  private ShotTrackerFragment target;

  /**
   * Each of these seven fields holds the same view as the matching target field; unbind nulls the
   * target fields first, so these are what it uses to remove the listeners afterwards.
   */
  private View buttonAwayView;

  private View buttonHomeView;

  private View button1stView;

  private View button2ndView;

  private View button3rdView;

  private View button4thView;

  private View buttonOTView;

  /**
   * findRequiredView fails with the given description if the id is not under source, so the layout
   * must contain every id used here.
   */
  public ShotTrackerFragment_ViewBinding(final ShotTrackerFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.shot_tracker_away_btn, "field 'buttonAway' and method 'onClickAwayTeam'");
    target.buttonAway = Utils.castView(view, R.id.shot_tracker_away_btn, "field 'buttonAway'", FontButton.class);
    buttonAwayView = view;
    // The debouncing listener drops a second click that comes before the first one's reset has
    // run, so a fast double tap calls onClickAwayTeam only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAwayTeam();
      }
    });
    view = Utils.findRequiredView(source, R.id.shot_tracker_home_btn, "field 'buttonHome' and method 'onClickHomeTeam'");
    target.buttonHome = Utils.castView(view, R.id.shot_tracker_home_btn, "field 'buttonHome'", FontButton.class);
    buttonHomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickHomeTeam();
      }
    });
    view = Utils.findRequiredView(source, R.id.shot_tracker_btn_1st, "field 'button1st' and method 'toggleButtonClicked'");
    target.button1st = Utils.castView(view, R.id.shot_tracker_btn_1st, "field 'button1st'", FontButton.class);
    button1stView = view;
    // The four period buttons and the OT button all share toggleButtonClicked and pass the clicked
    // view, which is how the fragment tells them apart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleButtonClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.shot_tracker_btn_2nd, "field 'button2nd' and method 'toggleButtonClicked'");
    target.button2nd = Utils.castView(view, R.id.shot_tracker_btn_2nd, "field 'button2nd'", FontButton.class);
    button2ndView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleButtonClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.shot_tracker_btn_3rd, "field 'button3rd' and method 'toggleButtonClicked'");
    target.button3rd = Utils.castView(view, R.id.shot_tracker_btn_3rd, "field 'button3rd'", FontButton.class);
    button3rdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleButtonClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.shot_tracker_btn_4th, "field 'button4th' and method 'toggleButtonClicked'");
    target.button4th = Utils.castView(view, R.id.shot_tracker_btn_4th, "field 'button4th'", FontButton.class);
    button4thView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleButtonClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.shot_tracker_btn_ot, "field 'buttonOT' and method 'toggleButtonClicked'");
    target.buttonOT = Utils.castView(view, R.id.shot_tracker_btn_ot, "field 'buttonOT'", FontButton.class);
    buttonOTView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleButtonClicked(p0);
      }
    });
    // These four views get no click handling, so they are found and cast in one step and need no
    // separate reference for unbind.
    target.shotCourtImage = Utils.findRequiredViewAsType(source, R.id.shot_tracker_court_image, "field 'shotCourtImage'", ImageView.class);
    target.shotCourt = Utils.findRequiredViewAsType(source, R.id.shot_tracker_court, "field 'shotCourt'", AbsoluteIconView.class);
    target.table = Utils.findRequiredViewAsType(source, R.id.shot_tracker_table, "field 'table'", ShotTrackerTable.class);
    target.flowPreviewText = Utils.findRequiredViewAsType(source, R.id.preview_text, "field 'flowPreviewText'", TextView.class);
  }

  @Override
  public void unbind() {
    ShotTrackerFragment target = this.target;
    // A null target means unbind already ran; the guard fails fast instead of calling
    // setOnClickListener on the nulled view references below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buttonAway = null;
    target.buttonHome = null;
    target.button1st = null;
    target.button2nd = null;
    target.button3rd = null;
    target.button4th = null;
    target.buttonOT = null;
    target.shotCourtImage = null;
    target.shotCourt = null;
    target.table = null;
    target.flowPreviewText = null;

    // The anonymous listeners capture the fragment, so detaching them stops the views from holding
    // the fragment after unbind.
    buttonAwayView.setOnClickListener(null);
    buttonAwayView = null;
    buttonHomeView.setOnClickListener(null);
    buttonHomeView = null;
    button1stView.setOnClickListener(null);
    button1stView = null;
    button2ndView.setOnClickListener(null);
    button2ndView = null;
    button3rdView.setOnClickListener(null);
    button3rdView = null;
    button4thView.setOnClickListener(null);
    button4thView = null;
    buttonOTView.setOnClickListener(null);
    buttonOTView = null;
  }
}
