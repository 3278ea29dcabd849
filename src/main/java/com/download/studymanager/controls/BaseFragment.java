package com.download.studymanager.controls;

import android.support.v4.app.Fragment;

/**
 * The base of the app's screens.
 */
public class BaseFragment extends Fragment {
}
