/*
 * Connects a game-flow chart, its cursor overlay and a GameFlowData so that touches select the
 * nearest data point. Each gesture maps an x position to a fraction of the chart's plottable
 * width, finds the closest point, moves the cursor and calls every registered listener. setData
 * must run before touches do anything, because handleTouchEvent returns false while flowData is
 * null. A null currentPoint means the cursor follows the latest point, so new data moves it
 * forward automatically.
 */
package com.belravel.nba.mobile.gamestats.gameflow;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.belravel.common.android.util.DLog;
import com.belravel.nba.mobile.gamestats.gameflow.data.GameFlowData;
import com.belravel.nba.mobile.gamestats.gameflow.data.Point;
import com.belravel.nba.mobile.util.LogoFactory;
import com.belravel.nba.mobile.util.config.Config;
import com.belravel.nba.mobileapp.R;

import java.util.HashSet;
import java.util.Set;

public class GameFlowCoordinator {

	private static final String TAG = "GameFlowCoordinator";

	private BaseGameFlowView gameFlowView;
	private CursorView cursorView;
	private GameFlowData flowData;

	/**
	 * Null means the cursor follows the latest point; otherwise it holds the point the user
	 * picked.
	 */
	private Point currentPoint;

	private GestureDetector detector;
	private Set<GameFlowListener> mListeners = new HashSet<>();
	View rootView;

	/**
	 * Down, tap and scroll all snap to the closest point and notify listeners, so the cursor
	 * follows the finger from the first contact.
	 */
	private static class HorizontalDragListener extends GestureDetector.SimpleOnGestureListener {

		GameFlowCoordinator coordinator;

		public HorizontalDragListener(GameFlowCoordinator gameFlowCoordinator) {
			coordinator = gameFlowCoordinator;
		}
	
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The cursor is made visible by the first drag if it was hidden.
			if (coordinator.cursorView.getVisibility() == View.INVISIBLE) {
				coordinator.cursorView.setVisibility(View.VISIBLE);
			}
			
			Point newPoint = coordinator.findClosestPoint(e2.getX());
			coordinator.setCurrentPoint(newPoint);
			coordinator.notifyListeners();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			DLog.v("single tap up: x: " + e.getX() + " y: " + e.getY());
			Point newPoint = coordinator.findClosestPoint(e.getX());
			coordinator.setCurrentPoint(newPoint);
			coordinator.notifyListeners();
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			Log.d(TAG, "onDown event");
			Point newPoint = coordinator.findClosestPoint(e.getX());
			coordinator.setCurrentPoint(newPoint);
			coordinator.notifyListeners();
			return true;
		}
	}

	// claims horizontal drags from the parent view once the touch slop is passed
	private class ConsumingGestureDetector extends GestureDetector {

		private final int mSlop;
		float preX = 0;
		float preY = 0;
		boolean isDown = false;
		boolean isTracking = false;

		public ConsumingGestureDetector(Activity activity, HorizontalDragListener listener, int slop) {
			super(activity, listener);

			mSlop = slop;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Compared at the end so the parent is told only when tracking changes.
			boolean wasTracking = isTracking;

			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			// DOWN is always consumed so later MOVE events arrive here; tracking is reset for the
			// new gesture.
			case MotionEvent.ACTION_DOWN:

				preX = ev.getX();
				preY = ev.getY();
				isDown = true;
				isTracking = false;
				super.onTouchEvent(ev);
				return true;
			case MotionEvent.ACTION_MOVE:

				float absDiffX = Math.abs(preX - ev.getX());
				float absDiffY = Math.abs(preY - ev.getY());
				// Decided once per gesture, on the first move past the slop on either axis. With a
				// slop of 16, dx 20 and dy 5 start tracking; dx 5 and dy 20 do not, and isDown
				// becomes false, so the gesture stays untracked.
				if (isDown && (absDiffX > mSlop || absDiffY > mSlop)) {
					isDown = false;
					isTracking = absDiffX > absDiffY;
				}

				break;
			case MotionEvent.ACTION_UP:
				isTracking = false;
				isDown = false;
				break;
			}

			// While tracking, the parent (for example a scrolling list) may not steal the
			// horizontal drag; it gets touch interception back once tracking ends.
			if (wasTracking != isTracking) {
				if (isTracking) {
					rootView.getParent().requestDisallowInterceptTouchEvent(true);
				} else {
					rootView.getParent().requestDisallowInterceptTouchEvent(false);
				}
			}

			// Before tracking starts, MOVE events are not forwarded, so the listener's onScroll
			// does not fire for a vertical drag.
			if (isTracking && ev.getAction() != MotionEvent.ACTION_CANCEL) {
				super.onTouchEvent(ev);
			}
			return isTracking;
		}
	}

	public GameFlowCoordinator(Activity parentActivity, View rootView, boolean usingGoogleInterference) {

		this.rootView = rootView;
		gameFlowView = rootView.findViewById(R.id.game_flow_view_id);
		gameFlowView.setParentActivity(parentActivity);

		if (Config.isAFLApp()) {
			gameFlowView.showBottomSectionMarkers(true);
		}

		cursorView = rootView.findViewById(R.id.game_flow_cursor_view);
		gameFlowView.setCursor(cursorView);
		// The flag selects the detector that claims horizontal drags from the parent; otherwise a
		// plain GestureDetector is used.
		if (usingGoogleInterference) {
			final int scaledTouchSlop = ViewConfiguration.get(parentActivity).getScaledTouchSlop();
			detector = new ConsumingGestureDetector(parentActivity, new HorizontalDragListener(this), scaledTouchSlop);
		} else {
			detector = new GestureDetector(parentActivity, new HorizontalDragListener(this));
		}
		// With long press disabled, holding still does not stop the scroll callbacks.
		detector.setIsLongpressEnabled(false);

	}

	/**
	 * A negative or zero x is clamped to ratio 0. Otherwise ratio = x / plottable width, so x 150
	 * on a width of 300 gives 0.5. An x past the width gives a ratio above 1, which is passed
	 * through unchanged.
	 */
	private Point findClosestPoint(float eventX) {

		if (eventX <= 0.0f) {
			return flowData.getClosestPoint(0);
		}

		float ratio = eventX / gameFlowView.getPlottableWidth();
		return flowData.getClosestPoint(ratio);
	}

	// set the current active point based upon an id
	public void setCurrentPoint(int id) {
		// An unknown id gives null, which leaves currentPoint unchanged but passes null to the
		// cursor.
		Point point = flowData.point_map.get(id);
		setCurrentPoint(point);
	}

	public void setCurrentPoint(Point currentPoint) {

		if (flowData != null && !flowData.isEmpty() && currentPoint != null) {
			// Choosing the latest point returns to follow mode, unless that point is the final
			// "End Game" point, which is pinned.
			if (flowData.isLatestPoint(currentPoint) && !"End Game".equals(currentPoint.description)) {

				// in this case, we don't need to track the current point since
				// the current point should ALWAYS be the latest one, we can
				// track it here by setting current point to null
				this.currentPoint = null;
			} else {
				this.currentPoint = currentPoint;
			}
		}
		// The cursor receives the passed point even when the field was set to null for follow mode
		// or left unchanged.
		cursorView.setCurrentPoint(currentPoint);
	}

	public void setData(GameFlowData gameFlowData) {
		flowData = gameFlowData;

		if (!flowData.isEmpty()) {
			Point latestPoint = flowData.getLatestPoint();

			// Colors are from the client's side: if client_is_home, homeColor is the home team's
			// color; if not, the tri-codes are swapped, so homeColor is still the client's team.
			int homeColor = LogoFactory.primaryColorIntForTriCode(flowData.client_is_home ? latestPoint.home_team : latestPoint.away_team);
			int awayColor = LogoFactory.primaryColorIntForTriCode(flowData.client_is_home ? latestPoint.away_team : latestPoint.home_team);
			gameFlowView.setData(flowData);

			if (Config.isAFLApp()) {
				// AFL takes the team colors in swapped order
				gameFlowView.setTeamColors(awayColor, homeColor);
			} else {
				gameFlowView.setTeamColors(homeColor, awayColor);
			}

		}
		// The cursor bound is set even for empty data.
		cursorView.setXBound(gameFlowView.getPlottableWidth());

		// An empty currentPoint becomes the latest point, which setCurrentPoint then turns back
		// into null unless it is "End Game", so follow mode survives new data.
		if (currentPoint == null) {
			currentPoint = flowData.getLatestPoint();
		}

		setCurrentPoint(currentPoint);

		notifyListeners();
	}

	private void notifyListeners() {

		// Listeners receive currentPoint as stored, so null means the latest point is selected.
		for (GameFlowListener listener : mListeners) {
			listener.populate(flowData, currentPoint);
		}
	}

	public boolean handleTouchEvent(MotionEvent event) {
		Log.d(TAG, "Touch Event!");
		if (flowData == null) {
			return false;
		}
		return detector.onTouchEvent(event);
	}

	public void addListener(GameFlowListener listener) {
		// A HashSet ignores duplicate adds, and the order in which listeners are called is not
		// fixed.
		this.mListeners.add(listener);
	}

	public void hideView() {
	}

	public void showView() {
	}
}
