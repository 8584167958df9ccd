/*
 * Shows a list or grid of checkable options, as a dialog or embedded, and reports the chosen flags
 * to the hosting activity. createInstance stores the options, a copy of the initial flags, the
 * column count and the selection mode in the arguments. onCreateView picks the layout manager and
 * onViewCreated builds the adapter over those arrays and wires the confirm button. Taps go through
 * onOptionClicked, which edits the adapter's flag array in place, so the listener receives that
 * same edited array.
 */
package com.valtetro.android.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtetro.android.R;

import java.util.Arrays;

public class OptionsChooserFragment extends DialogFragment {
    //region Constants
    private static final String KEY_OPTIONS = "OptionsChooserFragment.OPTIONS";
    private static final String KEY_SELECTED = "OptionsChooserFragment.SELECTED";
    private static final String KEY_COLUMNS_NUMBER = "OptionsChooserFragment.COLUMNS_NUMBER";
    private static final String KEY_MULTI_SELECTION = "OptionsChooserFragment.MULTI_SELECTION";
    //endregion

    //region Views
    private RecyclerView mRecyclerView;
    //endregion

    //region Adapter
    private OptionsAdapter mAdapter;
    //endregion

    //region Variables
    private boolean mMultiselectMode;
    //endregion

    //region Constructors
    public static OptionsChooserFragment createInstance(@NonNull CharSequence[] options, @NonNull boolean[] selected) {
        // Defaults to multi-selection in a single column.
        return createInstance(options, selected, true);
    }

    public static OptionsChooserFragment createInstance(@NonNull CharSequence[] options, @NonNull boolean[] selected, boolean multiSelection) {
        return createInstance(options, selected, 1, multiSelection);
    }

    public static OptionsChooserFragment createInstance(@NonNull CharSequence[] options, @NonNull boolean[] selected,
                                                        int columnsNumber, boolean multiSelection) {
        OptionsChooserFragment fragment = new OptionsChooserFragment();
        Bundle args = new Bundle();
        args.putCharSequenceArray(KEY_OPTIONS, options);
        // The flags are copied, so toggles in the chooser never change the caller's array.
        args.putBooleanArray(KEY_SELECTED, Arrays.copyOf(selected, selected.length));
        args.putInt(KEY_COLUMNS_NUMBER, columnsNumber);
        args.putBoolean(KEY_MULTI_SELECTION, multiSelection);
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region Fragment Lifecycle
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.dialog_title_choose_options);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_options_chooser, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.options_recycler_view);
        // More than one column gives a grid; 1, anything lower, or a missing key gives a vertical
        // list.
        if (getArguments().getInt(KEY_COLUMNS_NUMBER, 1) > 1) {
            mRecyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), getArguments().getInt(KEY_COLUMNS_NUMBER)));
        } else {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Mode is read here, before any tap can reach onOptionClicked; a missing key means
        // multi-selection.
        mMultiselectMode = args.getBoolean(KEY_MULTI_SELECTION, true);
        // Options and flags must be the same length, since each row indexes both by position.
        mAdapter = new OptionsAdapter(getLayoutInflater(savedInstanceState), args.getCharSequenceArray(KEY_OPTIONS), args.getBooleanArray(KEY_SELECTED));
        mRecyclerView.setAdapter(mAdapter);

        view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the activity is checked; if it does not implement the listener the choice
                // is not delivered, but the chooser still closes.
                if (getActivity() instanceof OnOptionsSelectedListener) {
                    ((OnOptionsSelectedListener) getActivity()).onOptionsSelected(OptionsChooserFragment.this, mAdapter.selectedOptions);
                }

                // Closes the same way it was shown: dismissed as a dialog, or removed with a
                // closing transition when embedded.
                if (getShowsDialog()) {
                    dismiss();
                } else {
                    getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(OptionsChooserFragment.this).commit();
                }
            }
        });
    }
    //endregion

    //region Options Click Handling
    private void onOptionClicked(int position) {
        // Single mode clears the first checked row, then checks the tapped one; flags [F,T,F] and
        // a tap on row 2 give [F,F,T]. Tapping the checked row clears and rechecks it, so it stays
        // checked. Only the first checked row is cleared, so at most one row stays checked only if
        // at most one started checked. Multi mode flips the tapped flag.
        if (!mMultiselectMode) {
            for (int i = 0; i < mAdapter.selectedOptions.length; i++) {
                if (mAdapter.selectedOptions[i]) {
                    mAdapter.selectedOptions[i] = false;
                    mAdapter.notifyItemChanged(i);
                    break;
                }
            }
            mAdapter.selectedOptions[position] = true;
            mAdapter.notifyItemChanged(position);
        } else {
            mAdapter.selectedOptions[position] = !mAdapter.selectedOptions[position];
            mAdapter.notifyItemChanged(position);
        }
    }
    //endregion

    //region Recycler's Adapter/ViewHolder
    private class OptionsAdapter extends RecyclerView.Adapter<OptionViewHolder> {

        private final CharSequence[] options;
        /**
         * Same array the fragment edits on taps and hands to the listener.
         */
        private final boolean[] selectedOptions;
        private final LayoutInflater inflater;

        private OptionsAdapter(LayoutInflater inflater, CharSequence[] options, boolean[] selectedOptions) {
            this.inflater = inflater;
            this.options = options;
            this.selectedOptions = selectedOptions;
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OptionViewHolder(inflater.inflate(R.layout.fragment_options_chooser_item, parent, false));
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, final int position) {
            holder.optionTextView.setText(options[position]);
            holder.optionTextView.setChecked(selectedOptions[position]);
            holder.optionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionClicked(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return options.length;
        }
    }

    /**
     * The item layout's root view itself is cast, so it must be a CheckedTextView.
     */
    private static class OptionViewHolder extends RecyclerView.ViewHolder {
        private final CheckedTextView optionTextView;

        private OptionViewHolder(View itemView) {
            super(itemView);
            optionTextView = (CheckedTextView) itemView;
        }
    }
    //endregion

    public interface OnOptionsSelectedListener {
        /**
         * Receives the fragment and the flag array, indexed like the options passed to
         * createInstance.
         */
        void onOptionsSelected(OptionsChooserFragment fragment, boolean[] selectedOptions);
    }
}
