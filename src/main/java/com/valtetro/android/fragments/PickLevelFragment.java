/*
 * Presents a list of Level entries on one scrolling wheel and reports the user's choice when the
 * confirm button is pressed. The levels and an optional title travel in the fragment's arguments.
 * The wheel's changing listener keeps selectedIndex in step with the wheel, and the confirm click
 * looks up the Level at that index and passes both to the registered OnLevelSelectedListener. A
 * selection requested through selectLevel before the view is shown is parked in the arguments and
 * applied once in onViewCreated, while a recreation restores the index from the saved state.
 */
package com.valtetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.R;
import com.valtetro.android.data.Level;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelHighlightTextAdapter;

public class PickLevelFragment extends Fragment {

    private static final String ARGUMENT_LEVELS_TITLE = "ARGUMENT_LEVELS_TITLE";

    public static final String ARGUMENT_LEVELS_LIST = "ARGUMENT_LEVELS_LIST";

    /**
     * Key used both in the saved instance state and, for a pending pre-selection, in the arguments
     * bundle.
     */
    private static final String STATE_SELECTED_INDEX = "STATE.selectedIndex";

    private static final String TAG = "PickLevelFragment";

    public interface OnLevelSelectedListener {
        /**
         * Indicates that a level has been selected by the user.
         * @param position The index of the selected level in the levels list
         * @param selectedLevel The selected Level object itself
         */
        public void onLevelSelected(int position, Level selectedLevel);
    }

    private LevelAdapter mAdapter;
    private WheelView mWheel;

    /**
     * Index of the highlighted level; written by the wheel listener, by selectLevel and on
     * restore, and read by the confirm click.
     */
    private int selectedIndex;
    private OnWheelChangedListener mOnChangingListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            selectedIndex = newValue;
        }
    };

    private OnLevelSelectedListener mOnLevelSelectedListener = null;

    /** Create and return a new instance.
     * @param levels List of Level entries that should be offered to the user for selection
     */
    public static PickLevelFragment newInstance(ArrayList<Level> levels) {
        // A null title makes onViewCreated fall back to the level string resource, because
        // Bundle.getCharSequence returns its default for a key mapped to null.
        return newInstance(levels, null);
    }

    /** Create and return a new instance.
     * @param levels List of Level entries that should be offered to the user for selection
     * @param levelsTitle Title shown above the levels list
     */
    public static PickLevelFragment newInstance(ArrayList<Level> levels, CharSequence levelsTitle) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARGUMENT_LEVELS_LIST, levels);
        args.putCharSequence(ARGUMENT_LEVELS_TITLE, levelsTitle);

        PickLevelFragment f = new PickLevelFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_level, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt(STATE_SELECTED_INDEX, 0);
        }

        // A pending index left in the arguments by selectLevel takes priority over the saved
        // value. Removing it afterwards makes it one-shot, so a later recreation uses the saved
        // state instead.
        selectedIndex = getArguments().getInt(STATE_SELECTED_INDEX, selectedIndex);
        getArguments().remove(STATE_SELECTED_INDEX);

        mWheel = (WheelView) view.findViewById(R.id.wheel);
        mWheel.setVisibleItems(6);
        mWheel.addChangingListener(mOnChangingListener);

        mAdapter = new LevelAdapter(getActivity(), mWheel,
                                    getArguments().<Level>getParcelableArrayList(ARGUMENT_LEVELS_LIST));
        mAdapter.setItemResource(R.layout.wheel_text);
        AppUtil.configHighlitedText(getActivity(), mAdapter);
        mWheel.setViewAdapter(mAdapter);
        // Positions the wheel on the restored or pending index; for example, it lands on 2 when
        // selectLevel matched the third level before the view existed.
        mWheel.setCurrentItem(selectedIndex);

        view.findViewById(R.id.btn_confirm_level).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: btn_confirm_level" + selectedIndex);
                // getItem indexes the list directly, so the list must hold at least selectedIndex
                // + 1 entries here.
                Level selection = mAdapter.getItem(selectedIndex);
                if (mOnLevelSelectedListener != null) {
                    mOnLevelSelectedListener.onLevelSelected(selectedIndex, selection);
                }
            }
        });

        ((TextView) view.findViewById(R.id.level_title))
            .setTextColor(AppetizeSession.getInstance(getActivity()).getColorConfigurator()
                .getLevelAndSeat().getLevelTitleTextColor());
        ((TextView) view.findViewById(R.id.level_title))
            .setText(getArguments().getCharSequence(ARGUMENT_LEVELS_TITLE, getString(R.string.level)));

        // Styles the confirm button's background and text color from the session's color
        // configuration, in the same way as the title above.
        AppUtil.setBtnBackgroundProgramatically((Button) view.findViewById(R.id.btn_confirm_level), getActivity());
        ((Button) view.findViewById(R.id.btn_confirm_level))
            .setTextColor(AppetizeSession.getInstance(getActivity()).getColorConfigurator()
                .getGeneral().getBasicButtonTextColor());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the index so the next onViewCreated can restore it when no pending selection is in
        // the arguments.
        outState.putInt(STATE_SELECTED_INDEX, selectedIndex);
    }

    public void setOnLevelChosenListener(OnLevelSelectedListener l) {
        mOnLevelSelectedListener = l;
    }

    /**
     * Searches the levels in the arguments for the first one whose id equals levelId; no match
     * leaves the selection unchanged. A visible fragment moves the wheel directly, and the
     * listener then mirrors the index. Otherwise the index goes into the arguments for
     * onViewCreated to pick up.
     */
    public void selectLevel(long levelId) {

        Bundle args = getArguments();
        ArrayList<Level> levels = args.getParcelableArrayList(ARGUMENT_LEVELS_LIST);
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).getId() == levelId) {

                selectedIndex = i;

                boolean visible = isVisible();
                if (visible) {
                    // If this fragment is currently being displayed, we just
                    // move to selected option
                    mWheel.setCurrentItem(selectedIndex);
                } else {
                    // If this fragment is not yet being displayed we store the
                    // index of the level which should pre selected when
                    // fragment is being displayed.
                    args.putInt(STATE_SELECTED_INDEX, selectedIndex);
                }
                break;
            }
        }
    }

    /**
     * Wheel adapter that shows each Level's name; a null or empty list yields zero items and empty
     * text.
     */
    public static class LevelAdapter extends AbstractWheelHighlightTextAdapter {

        ArrayList<Level> levelList;

        public LevelAdapter(Context context, WheelView mWheel, ArrayList<Level> levelList2) {
            super(context, mWheel);
            levelList = levelList2;
        }

        /**
         * Leaves levelList null, so this adapter reports zero items until the field is assigned.
         */
        public LevelAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemsCount() {
            return (levelList == null || levelList.size() <= 0) ? 0 : levelList.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return (levelList == null || levelList.size() <= 0) ? "" : levelList.get(index).getName();
        }

        /**
         * Requires a non-null list and a valid index; the null and empty guards of the count and
         * text methods do not apply here.
         */
        public Level getItem(int index) {
            return  levelList.get(index);
        }
    }
}
