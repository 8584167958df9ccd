/*
 * Displays a fixed progress layout, inflated without being attached to the container; it has no
 * arguments, state or callbacks.
 */
package com.valtetro.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valtetro.android.R;

/**
 * A fragment that displays a progress indicator.
 */
public class ProgressFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragment_progress, container, false);
    }

}
