package com.belravel.common.android.fragment;

import androidx.fragment.app.Fragment;

/** Base of the team app's fragments. */
public class YinzSupportFragment extends Fragment {
}
