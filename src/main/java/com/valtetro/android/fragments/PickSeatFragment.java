/*
 * Lets the user pick a section, row and seat on three linked wheels and reports the trio when the
 * confirm button is pressed. Changing the section wheel reloads the rows wheel from that section,
 * and changing the rows wheel reloads the seats wheel; each lower wheel is reset to its first
 * entry. The section list and titles come from the arguments. A selection requested through
 * selectSectionRowAndSeat before the view is shown, or the indices saved across recreation, are
 * placed in the arguments and applied once in onViewCreated. setSections swaps in new seating data
 * and refreshes the wheels immediately only when the fragment is visible.
 */
package com.valtetro.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetro.android.AppUtil;
import com.valtetro.android.AppetizeSession;
import com.valtetro.android.R;
import com.valtetro.android.data.RowNew;
import com.valtetro.android.data.SeatNew;
import com.valtetro.android.data.SectionNew;
import com.valtetro.android.widget.RowWheelAdapter;
import com.valtetro.android.widget.SeatWheelAdapter;
import com.valtetro.android.widget.SectionWheelAdapter;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class PickSeatFragment extends Fragment {

    private static final String ARGUMENT_SECTIONS_LIST = "sections";

    /**
     * These keys serve both the saved instance state and, for a pending selection, the arguments
     * bundle.
     */
    private static final String STATE_SELECTED_SECTION_INDEX = "state.selected_section";
    private static final String STATE_SELECTED_ROW_INDEX = "state.selected_row";
    private static final String STATE_SELECTED_SEAT_INDEX = "state.selected_seat";

    private static final String ARGUMENT_SECTIONS_TITLE = "sections_title";
    private static final String ARGUMENT_ROWS_TITLE = "rows_title";
    private static final String ARGUMENT_SEATS_TITLE = "seats_title";


    public interface OnSeatSelectedListener {
        /**
         * Indicates that a seat has been selected by the user.
         */
        public void onSeatSelected(SectionNew selectedSection,
                                   RowNew selectedRow, SeatNew selectedSeat);
    }

    private OnSeatSelectedListener mOnSeatSelectedListener;

    private SectionWheelAdapter mSectionsAdapter;
    private RowWheelAdapter mRowsAdapter;
    private SeatWheelAdapter mSeatsAdapter;

    private ArrayList<SectionNew> mSeatsData;

    private WheelView mSectionsWheel;
    private WheelView mRowsWheel;
    private WheelView mSeatsWheel;

    /**
     * Only an actual index change reloads rows; the unchanged-index case is covered by the
     * explicit calls in the update methods.
     */
    private OnWheelChangedListener mSectionsOnWheelChangedListener = new OnWheelChangedListener() {

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {

            if (newValue != oldValue) {
                // Reloading rows also reloads seats through updateRowsWheel, so a section change
                // resets both lower wheels to index 0.
                updateRowsWheel(mSectionsAdapter
                        .getItem(newValue).getRows());
            }

        }
    };

    private OnWheelChangedListener mRowsOnWheelChangedListener = new OnWheelChangedListener() {

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (newValue != oldValue) {
                updateSeatsWheel(mRowsAdapter.getItem(newValue)
                        .getSeats());
            }
        }
    };

    /** Create and return a new instance.
     * @param seatData List of SectionNew items.
     */
    public static PickSeatFragment newInstance(ArrayList<SectionNew> seatData) {
        // Use the more complex method so that we send all arguments at
        // once, this way we no longer need references to the newly
        // created instance.
        return newInstance(seatData, null, null, null);
    }

    /** Create and return a new instance.
     * @param seatData List of SectionNew items.
     * @param sectionsTitle Title for sections list.
     * @param rowsTitle Title for rows list.
     * @param seatsTitle Title for seats list.
     */
    public static PickSeatFragment newInstance(ArrayList<SectionNew> seatData,
                                               CharSequence sectionsTitle,
                                               CharSequence rowsTitle,
                                               CharSequence seatsTitle) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARGUMENT_SECTIONS_LIST, seatData);
        // Null titles make onViewCreated use the default section, row and seat strings, because
        // getCharSequence returns its default for a null mapping.
        args.putCharSequence(ARGUMENT_SECTIONS_TITLE, sectionsTitle);
        args.putCharSequence(ARGUMENT_ROWS_TITLE, rowsTitle);
        args.putCharSequence(ARGUMENT_SEATS_TITLE, seatsTitle);

        PickSeatFragment f = new PickSeatFragment();
        f.setArguments(args);
        return f;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_seat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity a = getActivity();

        mSeatsData = getArguments().getParcelableArrayList(ARGUMENT_SECTIONS_LIST);

        mSectionsWheel = (WheelView) view.findViewById(R.id.sections);
        mSectionsWheel.setVisibleItems(5);
        // Adapters start with null lists and are filled by updateSectionsWheel below, after all
        // three wheels exist, because filling sections cascades into the rows and seats adapters.
        mSectionsAdapter = new SectionWheelAdapter(getActivity(), mSectionsWheel, null);
        mSectionsAdapter.setItemResource(R.layout.wheel_text);
        AppUtil.configHighlitedText(getActivity(), mSectionsAdapter);
        mSectionsWheel.setViewAdapter(mSectionsAdapter);
        mSectionsWheel.addChangingListener(mSectionsOnWheelChangedListener);

        mRowsWheel = (WheelView) view.findViewById(R.id.rows);
        mRowsWheel.setVisibleItems(5);
        mRowsAdapter = new RowWheelAdapter(getActivity(), mRowsWheel, null);
        mRowsAdapter.setItemResource(R.layout.wheel_text);
        AppUtil.configHighlitedText(getActivity(), mRowsAdapter);
        mRowsWheel.setViewAdapter(mRowsAdapter);
        mRowsWheel.addChangingListener(mRowsOnWheelChangedListener);

        mSeatsWheel = (WheelView) view.findViewById(R.id.seats);
        mSeatsWheel.setVisibleItems(5);
        mSeatsAdapter = new SeatWheelAdapter(getActivity(), mSeatsWheel, null);
        mSeatsAdapter.setItemResource(R.layout.wheel_text);
        AppUtil.configHighlitedText(getActivity(), mSeatsAdapter);
        // The seats wheel gets no changing listener, since no other wheel depends on it.
        mSeatsWheel.setViewAdapter(mSeatsAdapter);

        ((TextView) view.findViewById(R.id.section_title))
        .setText(getArguments().getCharSequence(ARGUMENT_SECTIONS_TITLE,
                                                a.getString(R.string.section)));
        ((TextView) view.findViewById(R.id.row_title))
        .setText(getArguments().getCharSequence(ARGUMENT_ROWS_TITLE,
                                                a.getString(R.string.row)));
        ((TextView) view.findViewById(R.id.seat_title))
        .setText(getArguments().getCharSequence(ARGUMENT_SEATS_TITLE,
                                                a.getString(R.string.seat)));

        Button confirmBtn = (Button) view.findViewById(R.id.btn_confirm_seat);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current wheel selection to the listener
                if (mOnSeatSelectedListener != null) {
                    // Reads the item under each wheel's current position, so the listener receives
                    // exactly what is shown; for example, section 1, row 0 and seat 3.
                    mOnSeatSelectedListener.onSeatSelected(
                        mSectionsAdapter.getItem(mSectionsWheel.getCurrentItem()),
                        mRowsAdapter.getItem(mRowsWheel.getCurrentItem()),
                        mSeatsAdapter.getItem(mSeatsWheel.getCurrentItem()));
                }
            }
        });

        AppUtil.setBtnBackgroundProgramatically(confirmBtn, getActivity());

        confirmBtn.setTextColor(AppetizeSession.getInstance(getActivity()).getColorConfigurator().getGeneral().getBasicButtonTextColor());

        // Fills all three wheels from the argument data and resets them to index 0 before any
        // stored selection is applied.
        updateSectionsWheel(mSeatsData);

        Bundle args = getArguments();
        // Saved indices are copied into the arguments only when no pending selection is already
        // there, so a selection requested before display takes priority over the saved state.
        if (savedInstanceState != null && !args.containsKey(STATE_SELECTED_SECTION_INDEX)
                && savedInstanceState.containsKey(STATE_SELECTED_SECTION_INDEX)) {
            args.putInt(STATE_SELECTED_SECTION_INDEX,
                        savedInstanceState.getInt(STATE_SELECTED_SECTION_INDEX));
            args.putInt(STATE_SELECTED_ROW_INDEX,
                        savedInstanceState.getInt(STATE_SELECTED_ROW_INDEX));
            args.putInt(STATE_SELECTED_SEAT_INDEX,
                        savedInstanceState.getInt(STATE_SELECTED_SEAT_INDEX));
        }
        // The order must be section, then row, then seat. Setting the section fires its listener,
        // which reloads the rows and resets them to 0, and setting the row then reloads the seats.
        // Each lower index must therefore be set after its parent. An absent row or seat key reads
        // as 0.
        if (args.containsKey(STATE_SELECTED_SECTION_INDEX)) {
            mSectionsWheel.setCurrentItem(args.getInt(STATE_SELECTED_SECTION_INDEX));
            args.remove(STATE_SELECTED_SECTION_INDEX); // Don't refer to this again.

            mRowsWheel.setCurrentItem(args.getInt(STATE_SELECTED_ROW_INDEX));
            args.remove(STATE_SELECTED_ROW_INDEX); // Don't refer to this again.

            mSeatsWheel.setCurrentItem(args.getInt(STATE_SELECTED_SEAT_INDEX));
            args.remove(STATE_SELECTED_SEAT_INDEX); // Don't refer to this again.

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The current wheel positions are saved so onViewCreated can restore them through the
        // arguments path above.
        outState.putInt(STATE_SELECTED_SECTION_INDEX,
                        mSectionsWheel.getCurrentItem());
        outState.putInt(STATE_SELECTED_ROW_INDEX,
                        mRowsWheel.getCurrentItem());
        outState.putInt(STATE_SELECTED_SEAT_INDEX,
                        mSeatsWheel.getCurrentItem());

    }

    /**
     * The listener only reacts when the index changes, so the rows are reloaded explicitly here.
     * For example, with the wheel already at 0 the listener does nothing, and this call is what
     * refreshes the rows.
     */
    private void updateSectionsWheel(ArrayList<SectionNew> sections) {
        mSectionsAdapter.setList(sections);
        mSectionsWheel.setCurrentItem(0);
        updateRowsWheel(mSectionsAdapter
                        .getItem(mSectionsWheel.getCurrentItem()).getRows());
    }

    /**
     * Same pattern one level down: load the rows, move to the first row, then load that row's
     * seats.
     */
    private void updateRowsWheel(ArrayList<RowNew> rows) {
        mRowsAdapter.setList(rows);
        mRowsWheel.setCurrentItem(0);
        updateSeatsWheel(mRowsAdapter.getItem(mRowsWheel.getCurrentItem())
                         .getSeats());
    }

    /**
     * Bottom of the cascade: only the list and the position change.
     */
    private void updateSeatsWheel(ArrayList<SeatNew> seats) {
        mSeatsAdapter.setList(seats);
        mSeatsWheel.setCurrentItem(0);
    }

    /**
     * Set the callback that will be executed when the user presses the Confirm button. Only one
     * such callback can be set at any one time.
     * @see OnSeatSelectedListener
     */
    public void setOnSeatSelectedListener(OnSeatSelectedListener l) {
        mOnSeatSelectedListener = l;
    }

    /**
     * Finds the first section with sectionId, then the row with rowId within it, then the seat
     * with seatId, and returns once the seat matches. When the fragment is visible, each index is
     * applied to its wheel as it is found. The section's listener reloads the rows before the row
     * index is set. Otherwise the indices go into the arguments for onViewCreated. A section or
     * row that matched without a matching seat stays applied, and the search goes on through later
     * entries.
     */
    public  void selectSectionRowAndSeat(long sectionId, long rowId, long seatId) {

        Bundle args = getArguments();
        ArrayList<SectionNew> sections = args.getParcelableArrayList(ARGUMENT_SECTIONS_LIST);

        // Visibility is read once, so all three indices take the same path.
        boolean visible = isVisible();

    	for (int sectionIndex = 0; sectionIndex < sections.size();
    			++sectionIndex) {
    		SectionNew section = sections.get(sectionIndex);

    		if (section.getSectionId() == sectionId) {

                if (visible) {
                    mSectionsWheel.setCurrentItem(sectionIndex);
                } else {
                    args.putInt(STATE_SELECTED_SECTION_INDEX, sectionIndex);
                }

    			// When visible, this is the list the rows wheel holds once the section above is
    			// selected, so rowIndex lines up with the wheel.
    			for (int rowIndex = 0; rowIndex < section.getRows().size();
    					++rowIndex) {
    				RowNew row = section.getRows().get(rowIndex);
    				if (row.getRowId() == rowId) {

                        if (visible) {
                            mRowsWheel.setCurrentItem(rowIndex);
                        } else {
                            args.putInt(STATE_SELECTED_ROW_INDEX, rowIndex);
                        }


    					for (int seatIndex = 0; seatIndex < row.getSeats().size();
    							++seatIndex) {
    						if (row.getSeats().get(seatIndex).getSeatId()
    								== seatId) {

                                if (visible) {
                                    mSeatsWheel.setCurrentItem(seatIndex);
                                } else {
                                    args.putInt(STATE_SELECTED_SEAT_INDEX, seatIndex);
                                }
    							return;
    						}
    					}
    				}
    			}
    		}
    	}
    }

    /**
     * Also stores the data in the arguments, so onViewCreated picks it up if the view is created
     * later. A visible fragment is refreshed now, which resets all three wheels to index 0.
     */
    public void setSections(ArrayList<SectionNew> seatingData) {

        mSeatsData = seatingData;
        getArguments().putParcelableArrayList(ARGUMENT_SECTIONS_LIST, seatingData);
        if (isVisible()) {
            updateSectionsWheel(seatingData);
        }

    }

}
