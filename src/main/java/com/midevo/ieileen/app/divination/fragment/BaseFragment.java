package com.midevo.ieileen.app.divination.fragment;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Base of the divination fragments shown in DivinationMainActivity.
 */
public class BaseFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the fragments.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
